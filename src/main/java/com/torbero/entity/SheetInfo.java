/*
 * Serializable container for one page of a sheet detail: the sheet, its videos and the users who
 * liked it.
 */
package com.torbero.entity;

import java.util.List;
import java.io.Serializable;

/**
 * 片单详情接口的一页：片单本身、其中的视频和收藏了它的用户。
 */
public class SheetInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private Sheet sheet;
	/**
	 * Serializing a SheetInfo also needs these list objects and every element in them to be
	 * serializable.
	 */
	private List<Cartoon> video_list;
	private List<User2> like_user;

	public Sheet getSheet() { return sheet; }
	public void setSheet(Sheet sheet) { this.sheet = sheet; }
	public List<Cartoon> getVideo_list() { return video_list; }
	public void setVideo_list(List<Cartoon> video_list) { this.video_list = video_list; }
	public List<User2> getLike_user() { return like_user; }
	public void setLike_user(List<User2> like_user) { this.like_user = like_user; }
}
