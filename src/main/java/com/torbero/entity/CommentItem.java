/*
 * Carries one comment as a flat set of strings: ids, the module and item it belongs to, the text,
 * sender and receiver uids, counts, a time and the item's name, picture and description, plus an
 * embedded User2 for the sender. Counts and the praise value stay strings, so a caller must parse
 * them before any arithmetic or comparison. No field is validated or defaulted, and every getter
 * returns exactly what its setter last stored, or null before that.
 */
package com.torbero.entity;

/**
 * 评论类
 */
public class CommentItem  {

	private String id;
	private String module;
	private String mid;
	private String content;
	private String to_uid;
	private String from_uid;
	/**
	 * Kept as text, so a count such as "12" must go through Integer.parseInt before adding or
	 * sorting. Comparing the raw strings would put "12" before "9".
	 */
	private String good_num;
	private String reply_num;
	private String create_time;
	private String mname;
	private String mpic;
	private String mdesc;
	private String is_praise;
	/**
	 * Holds a reference to a separate User2 object, and the getter returns that same instance.
	 * Changes made through it are therefore visible here too.
	 */
	private User2 from_user;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getModule() {
		return module;
	}
	public void setModule(String module) {
		this.module = module;
	}
	public String getMid() {
		return mid;
	}
	public void setMid(String mid) {
		this.mid = mid;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getTo_uid() {
		return to_uid;
	}
	public void setTo_uid(String to_uid) {
		this.to_uid = to_uid;
	}
	public String getFrom_uid() {
		return from_uid;
	}
	public void setFrom_uid(String from_uid) {
		this.from_uid = from_uid;
	}
	public String getGood_num() {
		return good_num;
	}
	public void setGood_num(String good_num) {
		this.good_num = good_num;
	}
	public String getReply_num() {
		return reply_num;
	}
	public void setReply_num(String reply_num) {
		this.reply_num = reply_num;
	}
	public String getCreate_time() {
		return create_time;
	}
	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}
	public String getMname() {
		return mname;
	}
	public void setMname(String mname) {
		this.mname = mname;
	}
	public String getMpic() {
		return mpic;
	}
	public void setMpic(String mpic) {
		this.mpic = mpic;
	}
	public String getMdesc() {
		return mdesc;
	}
	public void setMdesc(String mdesc) {
		this.mdesc = mdesc;
	}
	public String getIs_praise() {
		return is_praise;
	}
	public void setIs_praise(String is_praise) {
		this.is_praise = is_praise;
	}
	public User2 getFrom_user() {
		return from_user;
	}
	public void setFrom_user(User2 from_user) {
		this.from_user = from_user;
	}
	
}
