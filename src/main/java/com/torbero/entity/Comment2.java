/*
 * Carries a comment or reply with only its id, owning module and item id, text, sender and
 * receiver ids with their User2 objects, and creation time. Unlike Comment it has no counters,
 * item details or praise flag, and every member is a plain getter or setter over its field.
 */
package com.torbero.entity;

import java.io.Serializable;

public class Comment2 implements Serializable {

	private String id;
	private String module;
	private String mid;
	private String content;
	private String to_uid;
	private String from_uid;
	/**
	 * Creation time is kept as a string, in whatever form it was set.
	 */
	private String create_time;
	private User2 from_user;
	private User2 to_user;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTo_uid() {
		return to_uid;
	}

	public void setTo_uid(String to_uid) {
		this.to_uid = to_uid;
	}

	public String getFrom_uid() {
		return from_uid;
	}

	public void setFrom_uid(String from_uid) {
		this.from_uid = from_uid;
	}

	public String getCreate_time() {
		return create_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public User2 getFrom_user() {
		return from_user;
	}

	public void setFrom_user(User2 from_user) {
		this.from_user = from_user;
	}

	public User2 getTo_user() {
		return to_user;
	}

	public void setTo_user(User2 to_user) {
		this.to_user = to_user;
	}
}
