/*
 * Extends the praisable Coser record with display data for one work: name, description, image URL
 * with its pixel size, comment count, and whether it is already praised. The id and praise count
 * stay in Coser, so code that only updates praise can take either type.
 */
package com.torbero.entity;


/**
 * coser 作品：名称、介绍、图片及其尺寸、评论数、是否已赞。
 */
public class CoserInfo extends Coser {
	private static final long serialVersionUID = 1L;
	private String name;
	private String desc;
	private String img_url;
	/**
	 * Width and height are ints that read 0 when never set.
	 */
	private int img_width;
	private int img_height;
	private int count_comment;
	private boolean praised;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDesc() { return desc; }
	public void setDesc(String desc) { this.desc = desc; }
	public String getImg_url() { return img_url; }
	public void setImg_url(String img_url) { this.img_url = img_url; }
	public int getImg_width() { return img_width; }
	public void setImg_width(int img_width) { this.img_width = img_width; }
	public int getImg_height() { return img_height; }
	public void setImg_height(int img_height) { this.img_height = img_height; }
	public int getCount_comment() { return count_comment; }
	public void setCount_comment(int count_comment) { this.count_comment = count_comment; }
	public boolean isPraised() { return praised; }
	public void setPraised(boolean praised) { this.praised = praised; }
}
