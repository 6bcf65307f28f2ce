/*
 * Pairs a URL with the id of a group; both are plain strings set without checks.
 */
package com.torbero.entity;

public class GroupLink {
	private String url;
	private String groupId;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

}
