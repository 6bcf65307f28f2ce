/*
 * Serializable page record for the reader, combining the page index, the chapter id, name and page
 * count, the displayed and source image addresses, and a last-page flag. Nothing here derives
 * last_page from page_index and episode_size, so whoever builds the page sets both.
 */
package com.torbero.entity;

import java.io.Serializable;

/**
 * 阅读器中的一页：img_url 是要显示的图片（本地文件或网址），src_url 是原始网址，
 * episode_size 是该话的页数，last_page 标记该话最后一页。
 */
public class PageInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * page_index is an int that is 0 by default; whether counting starts at 0 or 1 is up to the
	 * code that fills it.
	 */
	private int page_index;
	private String episode_id;
	private String episode_name;
	private int episode_size;
	private String img_url;
	private String src_url;
	private boolean last_page;

	public int getPage_index() { return page_index; }
	public void setPage_index(int page_index) { this.page_index = page_index; }
	public String getEpisode_id() { return episode_id; }
	public void setEpisode_id(String episode_id) { this.episode_id = episode_id; }
	public String getEpisode_name() { return episode_name; }
	public void setEpisode_name(String episode_name) { this.episode_name = episode_name; }
	public int getEpisode_size() { return episode_size; }
	public void setEpisode_size(int episode_size) { this.episode_size = episode_size; }
	public String getImg_url() { return img_url; }
	public void setImg_url(String img_url) { this.img_url = img_url; }
	public String getSrc_url() { return src_url; }
	public void setSrc_url(String src_url) { this.src_url = src_url; }
	public boolean isLast_page() { return last_page; }
	public void setLast_page(boolean last_page) { this.last_page = last_page; }
}
