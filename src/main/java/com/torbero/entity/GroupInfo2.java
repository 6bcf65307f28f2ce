/*
 * Plain holder for a group's id, name, intro and an int build value, with no checks; accessors
 * expose isBuild under the name is_build.
 */
package com.torbero.entity;

public class GroupInfo2 {
	private String groupId;
	private String groupName;
	private String intro;
	private int isBuild;

	public int getIs_build() {
		return isBuild;
	}

	public void setIs_build(int is_build) {
		this.isBuild = is_build;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

}
