/*
 * Describes one group notice: title, content, picture, creation and update times, creator id and
 * creator user, group, and a top flag. It extends GroupEntity and also lists Serializable again,
 * which the parent already supplies.
 */
package com.torbero.entity;

import java.io.Serializable;

public class GroupNotice extends GroupEntity implements Serializable {

	/**
	 * This class declares its own id, and its getId and setId override GroupEntity's, so the
	 * parent's id field is not read or written through these methods. The inherited type is still
	 * reached through getType.
	 */
	private String id;
	private String title;
	private String content;
	private String pic;
	private String create_time;
	private String create_uid;
	private String group;
	private String update_time;
	private String is_top;
	private GroupNoticeUser create_user;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getCreate_time() {
		return create_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public String getCreate_uid() {
		return create_uid;
	}

	public void setCreate_uid(String create_uid) {
		this.create_uid = create_uid;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(String update_time) {
		this.update_time = update_time;
	}

	public String getIs_top() {
		return is_top;
	}

	public void setIs_top(String is_top) {
		this.is_top = is_top;
	}

	public GroupNoticeUser getCreate_user() {
		return create_user;
	}

	public void setCreate_user(GroupNoticeUser create_user) {
		this.create_user = create_user;
	}
}
