/*
 * Read-only summary whose meaning depends on the constructor used: one sets the flag and a count,
 * another sets the flag and a praise state. The field left unset keeps its default of 0 or false,
 * and the no-argument form leaves the flag null.
 */
package com.torbero.entity;

/**
 *  评论总数
 */
public class CommentSummary {
	private int commentCount;
	private String strFlag;
	private boolean praised;

	public CommentSummary() {
	}

	public CommentSummary(String strFlag, int commentCount) {
		this.strFlag = strFlag;
		this.commentCount = commentCount;
	}
	public CommentSummary(String strFlag, boolean is_praise) {
		this.strFlag = strFlag;
		this.praised = is_praise;
	}

	public int getComment_count() {
		return commentCount;
	}

	public String getStr_flag() {
		return strFlag;
	}
	
	public boolean isIs_praise(){
		return praised;
	}

}
