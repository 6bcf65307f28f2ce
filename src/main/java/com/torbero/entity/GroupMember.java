/*
 * Serializable row for one group member: id, nickname, head picture, sex, superscript, last active
 * time, level group and its tip, last-time type, and a ban flag. Every value except ban is a
 * string, and each accessor only reads or writes its field.
 */
package com.torbero.entity;

import java.io.Serializable;

public class GroupMember implements Serializable {

	private String id;
	private String nickname;
	private String head_pic;
	private String sex;
	private String superscript;
	private String last_time;
	private String user_level_group;
	/**
	 * The field is spelled user_levle_group_tip, so its accessors are getUser_levle_group_tip and
	 * setUser_levle_group_tip, unlike GroupInfo's user_level_group_tip.
	 */
	private String user_levle_group_tip;
	private String user_last_time_type;
	/**
	 * ban starts false, so a member built without it reads as not banned.
	 */
	private boolean ban;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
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

	public String getSuperscript() {
		return superscript;
	}

	public void setSuperscript(String superscript) {
		this.superscript = superscript;
	}

	public String getLast_time() {
		return last_time;
	}

	public void setLast_time(String last_time) {
		this.last_time = last_time;
	}

	public String getUser_level_group() {
		return user_level_group;
	}

	public void setUser_level_group(String user_level_group) {
		this.user_level_group = user_level_group;
	}

	public String getUser_levle_group_tip() {
		return user_levle_group_tip;
	}

	public void setUser_levle_group_tip(String user_levle_group_tip) {
		this.user_levle_group_tip = user_levle_group_tip;
	}

	public String getUser_last_time_type() {
		return user_last_time_type;
	}

	public void setUser_last_time_type(String user_last_time_type) {
		this.user_last_time_type = user_last_time_type;
	}

	public boolean isBan() {
		return ban;
	}

	public void setBan(boolean ban) {
		this.ban = ban;
	}
}
