/*
 * Serializable holder for one piece of share content: an id, a title, summary text, full and
 * thumbnail image URLs, a redirect URL, a chat type and an integer type code. It only stores these
 * values. Its getters and setters read and write the fields directly, and nothing here splits the
 * summary or checks the type code.
 */
package com.torbero.entity;

import java.io.Serializable;

/**
 * 分享内容。summary 以 "####" 分为两段：第一段给 QQ/QQ空间/微信，第二段给微博。type 1 视频、2 漫画、3 其它。
 */
public class ShareInfo implements Serializable {
	/**
	 * Fixed serial version, so serialized instances still read back as long as the field set is
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String title;
	private String summary;
	private String img_url;
	private String img_thumb_url;
	private String redirect_url;
	private String chat_type;
	private int type;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getSummary() { return summary; }
	public void setSummary(String summary) { this.summary = summary; }
	public String getImg_url() { return img_url; }
	public void setImg_url(String img_url) { this.img_url = img_url; }
	public String getImg_thumb_url() { return img_thumb_url; }
	public void setImg_thumb_url(String img_thumb_url) { this.img_thumb_url = img_thumb_url; }
	public String getRedirect_url() { return redirect_url; }
	public void setRedirect_url(String redirect_url) { this.redirect_url = redirect_url; }
	public String getChat_type() { return chat_type; }
	public void setChat_type(String chat_type) { this.chat_type = chat_type; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
}
