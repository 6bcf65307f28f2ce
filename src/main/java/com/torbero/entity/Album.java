/*
 * Serializable data holder for one album: its id, name, cover, intro, group and owner ids,
 * creation and update times, and several counts. Every accessor reads or writes its field
 * directly, with no validation or conversion.
 */
package com.torbero.entity;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the runtime derives one from the class shape, and adding or
 * removing fields changes it for already-serialized data.
 */
public class Album implements Serializable {

	private String id;
	private String name;
	private String cover;
	private String intro;
	private String group_id;
	private String uid;
	/**
	 * Both times are kept as strings exactly as given; nothing here parses or compares them.
	 */
	private String create_time;
	private String update_time;
	/**
	 * The int fields default to 0 until set.
	 */
	private int pic_num;
	private int type;
	private int comment_num;
	private int prase_num;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getGroup_id() {
		return group_id;
	}

	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getCreate_time() {
		return create_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public String getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(String update_time) {
		this.update_time = update_time;
	}

	public int getPic_num() {
		return pic_num;
	}

	public void setPic_num(int pic_num) {
		this.pic_num = pic_num;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getComment_num() {
		return comment_num;
	}

	public void setComment_num(int comment_num) {
		this.comment_num = comment_num;
	}

	public int getPrase_num() {
		return prase_num;
	}

	public void setPrase_num(int prase_num) {
		this.prase_num = prase_num;
	}
}
