/*
 * Holds one comment or reply as a serializable value object: its author and target as User2
 * objects, counters and creation time as strings, and the commented item's name, picture,
 * description and category. The praise flag is a single boolean reached through four accessors:
 * two boolean getters, and a string pair that maps it to and from "1" and "0".
 */
package com.torbero.entity;

import java.io.Serializable;

/**
 * 评论（视频、漫画、片单、游戏的评论及回复）。点赞状态只存一份：setIs_praise(boolean) 与 setIsPraise("1"/"0") 写的是同一个值。
 */
public class Comment implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String module;
	private String mid;
	private String content;
	private String to_uid;
	private String from_uid;
	/**
	 * Counts are kept as strings, so any arithmetic on good_num or reply_num needs parsing first.
	 */
	private String good_num;
	private String reply_num;
	private String create_time;
	private String mname;
	private String mpic;
	private String mdesc;
	private String mcategory;
	private String showday;
	private User2 from_user;
	private User2 to_user;
	/**
	 * The only store behind getIs_praise, isIs_praise, getIsPraise and setIsPraise; it is false
	 * until a setter runs.
	 */
	private boolean is_praise;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getModule() { return module; }
	public void setModule(String module) { this.module = module; }
	public String getMid() { return mid; }
	public void setMid(String mid) { this.mid = mid; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public String getTo_uid() { return to_uid; }
	public void setTo_uid(String to_uid) { this.to_uid = to_uid; }
	public String getFrom_uid() { return from_uid; }
	public void setFrom_uid(String from_uid) { this.from_uid = from_uid; }
	public String getGood_num() { return good_num; }
	public void setGood_num(String good_num) { this.good_num = good_num; }
	public String getReply_num() { return reply_num; }
	public void setReply_num(String reply_num) { this.reply_num = reply_num; }
	public String getCreate_time() { return create_time; }
	public void setCreate_time(String create_time) { this.create_time = create_time; }
	public String getMname() { return mname; }
	public void setMname(String mname) { this.mname = mname; }
	public String getMpic() { return mpic; }
	public void setMpic(String mpic) { this.mpic = mpic; }
	public String getMdesc() { return mdesc; }
	public void setMdesc(String mdesc) { this.mdesc = mdesc; }
	public String getMcategory() { return mcategory; }
	public void setMcategory(String mcategory) { this.mcategory = mcategory; }
	public String getShowday() { return showday; }
	public void setShowday(String showday) { this.showday = showday; }
	public User2 getFrom_user() { return from_user; }
	public void setFrom_user(User2 from_user) { this.from_user = from_user; }
	public User2 getTo_user() { return to_user; }
	public void setTo_user(User2 to_user) { this.to_user = to_user; }
	/**
	 * getIs_praise and isIs_praise return the same field, so either bean naming style reads the
	 * same value.
	 */
	public boolean getIs_praise() { return is_praise; }
	public boolean isIs_praise() { return is_praise; }
	public void setIs_praise(boolean is_praise) { this.is_praise = is_praise; }
	/** 点赞状态的字符串形式："1" 已赞，"0" 未赞 */
	public String getIsPraise() { return is_praise ? "1" : "0"; }
	/**
	 * Only the exact string "1" sets the flag; "0", "true", " 1", an empty string and null all
	 * give false. The comparison is called on the literal, so a null argument is never
	 * dereferenced.
	 */
	public void setIsPraise(String isPraise) { this.is_praise = "1".equals(isPraise); }
}
