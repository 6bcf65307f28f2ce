/*
 * Carries one notice to a user: ids of the album, group and feed it refers to, a type string,
 * sender and receiver user ids, content, an update time and the sender's UserProfile. All are
 * plain values set from outside with no checks, and accessors follow the snake_case field names.
 */
package com.torbero.entity;

public class UserNotice {
	private String id;
	private String album_id;
	private String group_id;

	private String feed_id;

	private String type;
	private String to_uid;
	private String from_uid;
	private String content;
	/**
	 * Stored as given; nothing here parses it.
	 */
	private String update_time;

	/**
	 * Held beside from_uid; nothing here keeps the two in step.
	 */
	private UserProfile from_user;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAlbum_id() {
		return album_id;
	}

	public void setAlbum_id(String album_id) {
		this.album_id = album_id;
	}

	public String getGroup_id() {
		return group_id;
	}

	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}

	public String getFeed_id() {
		return feed_id;
	}

	public void setFeed_id(String feed_id) {
		this.feed_id = feed_id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(String update_time) {
		this.update_time = update_time;
	}

	public UserProfile getFrom_user() {
		return from_user;
	}

	public void setFrom_user(UserProfile from_user) {
		this.from_user = from_user;
	}

}
