/*
 * Mutable record for one contact-list entry: username, nickname, header and an unread count, held
 * in plain fields with direct accessors.
 */
package com.torbero.chat.domain;

/**
 * 通讯录中的一项（如"申请与通知"），带未读数
 */
public class User {
	private String username;
	private String nick;
	private String header;
	/**
	 * Starts at 0 and changes only through setUnreadMsgCount.
	 */
	private int unreadMsgCount;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public int getUnreadMsgCount() {
		return unreadMsgCount;
	}

	public void setUnreadMsgCount(int unreadMsgCount) {
		this.unreadMsgCount = unreadMsgCount;
	}
}
