/*
 * Serializable list entry for one title, as shown in channel, search and recommendation lists: id,
 * name, cover URL, intro, score, update text and time, completion state, area, category and two
 * int codes. Every accessor reads or writes its field directly, with no parsing or validation.
 */
package com.torbero.entity;

import java.io.Serializable;

/**
 * 频道、搜索和推荐列表里的一部动画。
 */
public class VideoItem2 implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String cover;
	private String intro;
	/**
	 * The score is kept as text; nothing here converts it, so comparing or sorting scores needs a
	 * conversion first.
	 */
	private String score;
	private String update;
	private String update_time;
	/**
	 * Completion state is stored as a string, not a boolean, and its values are not interpreted
	 * here.
	 */
	private String isOver;
	private String area;
	private String category;
	private int type;
	/**
	 * ios_dalete is copied in and out unchanged; nothing in this class reads it.
	 */
	private int ios_dalete;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getCover() { return cover; }
	public void setCover(String cover) { this.cover = cover; }
	public String getIntro() { return intro; }
	public void setIntro(String intro) { this.intro = intro; }
	public String getScore() { return score; }
	public void setScore(String score) { this.score = score; }
	public String getUpdate() { return update; }
	public void setUpdate(String update) { this.update = update; }
	public String getUpdate_time() { return update_time; }
	public void setUpdate_time(String update_time) { this.update_time = update_time; }
	public String getIsOver() { return isOver; }
	public void setIsOver(String isOver) { this.isOver = isOver; }
	public String getArea() { return area; }
	public void setArea(String area) { this.area = area; }
	public String getCategory() { return category; }
	public void setCategory(String category) { this.category = category; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public int getIos_dalete() { return ios_dalete; }
	public void setIos_dalete(int ios_dalete) { this.ios_dalete = ios_dalete; }
}
