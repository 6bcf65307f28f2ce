/*
 * Holds one video list entry: id, name, cover, intro, a video count, owner and sheet type, all as
 * strings. The accessors for count and type use snake_case names, so bean-style mapping sees the
 * properties video_num and sheet_type.
 */
package com.torbero.entity;

/**
 * 
 * 视频清单
 */
public class VideoSheet{

	private String id;
	private String name;
	private String cover;
	private String intro;
	/**
	 * A count stored as text, so parse it before comparing; as strings, "10" sorts before "9".
	 */
	private String videoNum;
	private String owner;
	private String sheetType;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getCover() {
		return cover;
	}
	public void setCover(String cover) {
		this.cover = cover;
	}
	public String getIntro() {
		return intro;
	}
	public void setIntro(String intro) {
		this.intro = intro;
	}
	public String getVideo_num() {
		return videoNum;
	}
	public void setVideo_num(String video_num) {
		this.videoNum = video_num;
	}
	public String getOwner() {
		return owner;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	public String getSheet_type() {
		return sheetType;
	}
	public void setSheet_type(String sheet_type) {
		this.sheetType = sheet_type;
	}
	
	
	
	
}
