/*
 * Holds one joke for the joke list and detail screens. The string fields start as "" and the
 * picture arrays start empty, so a freshly built instance can be read without null checks. Being
 * Serializable lets FunnyDetails hand an updated copy back to FunFragment as an Intent extra.
 */
package com.qualelio.entity;

import java.io.Serializable;

/**
 * 乐一乐的一条笑话：文字、图片（第一张的类型与尺寸）、好评/差评数与评论数。字符串与数组都不为 null。
 */
public class Funny implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id = "";
	private String content = "";
	private String first_pic_type = "";
	/**
	 * FunFragment reads getPic_thumb().length directly, which relies on this empty default. Note
	 * that setPic and setPic_thumb store whatever they receive, including null.
	 */
	private String[] pic = new String[0];
	private String[] pic_thumb = new String[0];
	/**
	 * The counts and first-picture size default to 0 until their setters are called.
	 */
	private int good_num;
	private int bad_num;
	private int count_comment;
	private int first_pic_width;
	private int first_pic_height;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public String getFirst_pic_type() { return first_pic_type; }
	public void setFirst_pic_type(String first_pic_type) { this.first_pic_type = first_pic_type; }
	public String[] getPic() { return pic; }
	public void setPic(String[] pic) { this.pic = pic; }
	public String[] getPic_thumb() { return pic_thumb; }
	public void setPic_thumb(String[] pic_thumb) { this.pic_thumb = pic_thumb; }
	public int getGood_num() { return good_num; }
	public void setGood_num(int good_num) { this.good_num = good_num; }
	public int getBad_num() { return bad_num; }
	public void setBad_num(int bad_num) { this.bad_num = bad_num; }
	public int getCount_comment() { return count_comment; }
	public void setCount_comment(int count_comment) { this.count_comment = count_comment; }
	public int getFirst_pic_width() { return first_pic_width; }
	public void setFirst_pic_width(int first_pic_width) { this.first_pic_width = first_pic_width; }
	public int getFirst_pic_height() { return first_pic_height; }
	public void setFirst_pic_height(int first_pic_height) { this.first_pic_height = first_pic_height; }
	/**
	 * Short aliases that read the same fields as getFirst_pic_width and getFirst_pic_height; they
	 * have no setters of their own.
	 */
	public int getF_p_w() { return first_pic_width; }
	public int getF_p_h() { return first_pic_height; }
}
