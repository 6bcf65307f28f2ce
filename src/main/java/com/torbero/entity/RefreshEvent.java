/*
 * Thin subclass of CommentSummary whose only constructor forwards a flag string and praise state
 * unchanged.
 */
package com.torbero.entity;

/**
 * 评论点赞状态变化的事件（"game_praise_refrash"）。它是一种 CommentSummary，
 * 订阅 onEventMainThread(CommentSummary) 的页面（如游戏详情）也会收到它。
 */
public class RefreshEvent extends CommentSummary {

	public RefreshEvent(String strFlag, boolean is_praise) {
		super(strFlag, is_praise);
	}
}
