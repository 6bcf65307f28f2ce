/*
 * Serializable base record of a coser work that can be praised, holding its id and its praise
 * count as an int that starts at 0.
 */
package com.torbero.entity;

import java.io.Serializable;

/**
 * 可点赞的 coser 作品：id 与点赞数。
 */
public class Coser implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private int count_praise;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public int getCount_praise() { return count_praise; }
	public void setCount_praise(int count_praise) { this.count_praise = count_praise; }
}
