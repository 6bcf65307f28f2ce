/*
 * Plain holder for a user's profile strings: row id, uid, head picture, nickname, an hx username,
 * a superscript and sex. Fields use camelCase while the accessors use snake_case names such as
 * getHead_pic. Any code that maps by bean property name therefore sees head_pic, not headPic.
 */
package com.torbero.entity;

/**
 * 用户的一些信息
 */
public class UserProfile {
	private String id;
	/**
	 * Stored separately from id; both are plain strings and nothing here ties one to the other.
	 */
	private String uid;
	private String headPic;
	private String nickname;
	private String hxUsername;
	private String superscript;
	private String sex;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getHead_pic() {
		return headPic;
	}

	public void setHead_pic(String head_pic) {
		this.headPic = head_pic;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getHx_username() {
		return hxUsername;
	}

	public void setHx_username(String hx_username) {
		this.hxUsername = hx_username;
	}

	public String getSuperscript() {
		return superscript;
	}

	public void setSuperscript(String superscript) {
		this.superscript = superscript;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

}
