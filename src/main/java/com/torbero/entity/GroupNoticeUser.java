/*
 * Serializable profile of a notice's creator: id, username, nickname, mobile, head picture, sex,
 * sign, birthday and superscript, all held as strings. It is a separate type from User2 and
 * GroupMember, so moving data from one of them into it means copying field by field.
 */
package com.torbero.entity;

import java.io.Serializable;

public class GroupNoticeUser implements Serializable {

	private String id;
	private String username;
	private String nickname;
	private String mobile;
	private String head_pic;
	private String sex;
	private String sign;
	/**
	 * birthday is a string, so any date handling has to parse it from whatever text was set.
	 */
	private String birthday;
	private String superscript;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getHead_pic() {
		return head_pic;
	}

	public void setHead_pic(String head_pic) {
		this.head_pic = head_pic;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getSuperscript() {
		return superscript;
	}

	public void setSuperscript(String superscript) {
		this.superscript = superscript;
	}
}
