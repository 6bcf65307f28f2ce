/*
 * Serializable sheet record, kept as fields with getters and setters. EditSheetAcitivity receives
 * it as the "sheet" Intent extra, reads its name, intro, cover and id, and writes a new name and
 * intro into it after a successful edit. Counts are strings, and the liked flag is read through
 * isIs_like.
 */
package com.torbero.entity;

import java.io.Serializable;

/**
 * 片单：名称、简介、封面、收藏数、当前用户是否已收藏、视频数和创建者。
 */
public class Sheet implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String intro;
	private String cover;
	/**
	 * The like count is held as text, unlike the int counters in User2, so it must be parsed
	 * before any arithmetic.
	 */
	private String like_num;
	private boolean is_like;
	private String video_num;
	/**
	 * Serializing a sheet also serializes this owner, which works because User2 implements
	 * Serializable.
	 */
	private User2 ownerUser;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getIntro() { return intro; }
	public void setIntro(String intro) { this.intro = intro; }
	public String getCover() { return cover; }
	public void setCover(String cover) { this.cover = cover; }
	public String getLike_num() { return like_num; }
	public void setLike_num(String like_num) { this.like_num = like_num; }
	public boolean isIs_like() { return is_like; }
	public void setIs_like(boolean is_like) { this.is_like = is_like; }
	public String getVideo_num() { return video_num; }
	public void setVideo_num(String video_num) { this.video_num = video_num; }
	public User2 getOwnerUser() { return ownerUser; }
	public void setOwnerUser(User2 ownerUser) { this.ownerUser = ownerUser; }
}
