/*
 * Plain holder for one recommended app. The icon is stored as an int and the type as an int. It
 * does not implement Serializable, unlike the other entities here, so it cannot be passed as a
 * Serializable Intent extra.
 */
package com.qualelio.entity;

/**
 * 推荐应用：名称、下载地址、介绍、本地图标、类型（2为在应用内打开的市场）
 */
public class RecommendApp {
	private String title;
	private String url;
	private String intro;
	private int icon_src;
	private int type;

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getIntro() { return intro; }
	public void setIntro(String intro) { this.intro = intro; }
	public int getIcon_src() { return icon_src; }
	public void setIcon_src(int icon_src) { this.icon_src = icon_src; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
}
