/*
 * One timeline entry with id, type code, time, title, picture, four free description strings, an
 * hx_id and a member flag. type is kept as a string, so callers comparing it with the codes must
 * compare strings such as "1", not ints.
 */
package com.torbero.entity;

/**
 * 个人主页时间线的一条动态。type：1 视频，2 片单，3 coser，4 群组，5 用户；desc1-4 是说明文字。
 */
public class NewsItem {
	private String id;
	private String type;
	private String time;
	private String title;
	private String pic;
	private String desc1;
	private String desc2;
	private String desc3;
	private String desc4;
	private String hx_id;
	/**
	 * is_member defaults to false; its accessors are isIs_member and setIs_member.
	 */
	private boolean is_member;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getTime() { return time; }
	public void setTime(String time) { this.time = time; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getPic() { return pic; }
	public void setPic(String pic) { this.pic = pic; }
	public String getDesc1() { return desc1; }
	public void setDesc1(String desc1) { this.desc1 = desc1; }
	public String getDesc2() { return desc2; }
	public void setDesc2(String desc2) { this.desc2 = desc2; }
	public String getDesc3() { return desc3; }
	public void setDesc3(String desc3) { this.desc3 = desc3; }
	public String getDesc4() { return desc4; }
	public void setDesc4(String desc4) { this.desc4 = desc4; }
	public String getHx_id() { return hx_id; }
	public void setHx_id(String hx_id) { this.hx_id = hx_id; }
	public boolean isIs_member() { return is_member; }
	public void setIs_member(boolean is_member) { this.is_member = is_member; }
}
