/*
 * Mutable holder for one anime entry: an id, cover, name, description and update time kept as
 * plain strings, plus a boolean flag. Each value is read and written through its own getter and
 * setter, with no checks or conversion.
 */
package com.torbero.entity;

/**
 * 动漫
 */
public class Animation2 {

	private String id;
	private String cover;
	private String name;
	private String desc;
	private String update_time;
	private boolean have;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getCover() {
		return cover;
	}
	public void setCover(String cover) {
		this.cover = cover;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getUpdate_time() {
		return update_time;
	}
	public void setUpdate_time(String update_time) {
		this.update_time = update_time;
	}
	public boolean isHave() {
		return have;
	}
	public void setHave(boolean have) {
		this.have = have;
	}
	
}
