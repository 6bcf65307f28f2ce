/*
 * Holds one convention event as ExhibitionFragment parses it from the list API and fills it
 * through the setters. Being Serializable lets the whole object travel as an Intent extra to the
 * detail screen. When that screen returns, the fragment writes its answer back through setPraised
 * and setCount_wish.
 */
package com.qualelio.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 漫展（动漫线下活动）：时间、城市、地点、票价、介绍、图片，想去人数及自己是否想去。
 */
public class AnimAction implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String date;
	private String area;
	private String address;
	private String price;
	private String intro;
	private String img_url;
	private boolean praised;
	private int count_wish;
	/**
	 * Starts as an empty list and has no setter. Callers append picture URLs to the list returned
	 * by getDesc_pics, so a new instance never exposes null here.
	 */
	private ArrayList<String> desc_pics = new ArrayList<String>();

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDate() { return date; }
	public void setDate(String date) { this.date = date; }
	public String getArea() { return area; }
	public void setArea(String area) { this.area = area; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public String getPrice() { return price; }
	public void setPrice(String price) { this.price = price; }
	public String getIntro() { return intro; }
	public void setIntro(String intro) { this.intro = intro; }
	public String getImg_url() { return img_url; }
	public void setImg_url(String img_url) { this.img_url = img_url; }
	public boolean isPraised() { return praised; }
	public void setPraised(boolean praised) { this.praised = praised; }
	public int getCount_wish() { return count_wish; }
	public void setCount_wish(int count_wish) { this.count_wish = count_wish; }
	public ArrayList<String> getDesc_pics() { return desc_pics; }
}
