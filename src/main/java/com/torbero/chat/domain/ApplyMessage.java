/*
 * Plain record of one group join request or invitation: who sent it, when, which group by both ids
 * and name, the reason given, and its handling status. Fields are read and written directly
 * through getters and setters, with no checks.
 */
package com.torbero.chat.domain;

/**
 * 入团申请：谁(from)申请加入哪个团(groupId 为环信群id)，及处理状态
 */
public class ApplyMessage {
	private int id;
	private String from;
	private long time;
	private String groupId;
	private String groupName;
	private String reason;
	private String ourGroupId;
	private InviteStatus status;

	/** 状态以序号存入数据库 */
	public enum InviteStatus {
		/**
		 * Because the ordinal is what gets stored, new values must go at the end; reordering or
		 * removing a value would change what stored rows mean.
		 */
		BEINVITEED, BEAPPLYED, AGREED, REFUSED
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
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

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getOurGroupId() {
		return ourGroupId;
	}

	public void setOurGroupId(String ourGroupId) {
		this.ourGroupId = ourGroupId;
	}

	public InviteStatus getStatus() {
		return status;
	}

	public void setStatus(InviteStatus status) {
		this.status = status;
	}
}
