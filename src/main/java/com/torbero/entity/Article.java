/*
 * Mutable holder for one article with id, title, content and picture strings and a boolean flag.
 * The setters store whatever they receive, null included, and the getters hand the same values
 * back unchanged.
 */
package com.torbero.entity;

/**
 * 文章
 */
public class Article {

	private String id;
	private String title;
	private String content;
	private String pic;
	private boolean have;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getPic() {
		return pic;
	}
	public void setPic(String pic) {
		this.pic = pic;
	}
	public boolean isHave() {
		return have;
	}
	public void setHave(boolean have) {
		this.have = have;
	}
	
}
