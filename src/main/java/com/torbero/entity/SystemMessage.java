/*
 * Holds one system message: id, type, time, text, image, icon, URL and title, plus a video's id,
 * title and description, a member flag and an hx id. Every field is a plain value with no checks,
 * so anything unset stays null or false.
 */
package com.torbero.entity;

public class SystemMessage {
	private String id;
	/**
	 * A free string; nothing here gives meaning to its values.
	 */
	private String type;
	/**
	 * Kept as a string; nothing here parses it.
	 */
	private String time;
	private String image;
	private String message;
	private String icon;
	private String url;
	private String title;
	private String vdesc;
	private String vtitle;
	private String vid;

	/**
	 * Accessors expose hxId and isMember as hx_id and is_member, the latter through isIs_member;
	 * both fields are declared further down.
	 */
	public String getHx_id() {
		return hxId;
	}

	public void setHx_id(String hx_id) {
		this.hxId = hx_id;
	}

	public boolean isIs_member() {
		return isMember;
	}

	public void setIs_member(boolean is_member) {
		this.isMember = is_member;
	}

	private boolean isMember;
	private String hxId;

	public String getVdesc() {
		return vdesc;
	}

	public void setVdesc(String vdesc) {
		this.vdesc = vdesc;
	}

	public String getVtitle() {
		return vtitle;
	}

	public void setVtitle(String vtitle) {
		this.vtitle = vtitle;
	}

	public String getVid() {
		return vid;
	}

	public void setVid(String vid) {
		this.vid = vid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
