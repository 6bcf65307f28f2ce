/*
 * Carries everything shown about one group: identity and descriptive text, member counts, level
 * and progress values, labels and danmu lines, the owner user, lists of members and deputies, and
 * boolean flags about the current viewer's relation to the group. Most numbers arrive as strings,
 * while level_day and level_percent are ints. Every method is a plain getter or setter, so arrays
 * and lists are stored and returned as the same instances.
 */
package com.torbero.entity;

import java.io.Serializable;
import java.util.List;

public class GroupInfo implements Serializable {

	private String group_id;
	private String name;
	private String desc;
	/**
	 * total and cur_num are strings, so comparing or summing them needs parsing, and the caller
	 * must handle null or non-numeric text.
	 */
	private String total;
	private String cur_num;
	private String level;
	private String icon;
	private String pic;
	/**
	 * hx_id is kept apart from group_id, so the two identifiers can differ.
	 */
	private String hx_id;
	private String city;
	private String distance;
	private String superscript;
	private String deputy;
	private String is_black;
	private String hot_value;
	private String user_score;
	private String user_level_group;
	private String user_level_group_tip;
	/**
	 * level_day and level_percent read 0 until set, which cannot be told apart from a real 0.
	 */
	private int level_day;
	private int level_percent;
	/**
	 * The arrays keep the reference passed in, so later changes to the caller's array show here.
	 */
	private String[] level_tips;
	private String[] str_label;
	/**
	 * Declared as a concrete ArrayList rather than List, so setDanmu accepts only ArrayList
	 * values.
	 */
	private java.util.ArrayList<String> danmu;
	private User2 user;
	private List<User2> list_users;
	private List<User2> list_deputys;
	/**
	 * Four independent booleans: nothing here keeps is_in_group, is_memeber and is_owner
	 * consistent with each other, so each must be set on its own.
	 */
	private boolean is_in_group;
	private boolean is_memeber;
	private boolean is_owner;
	private boolean add_need_check;

	public String getGroup_id() {
		return group_id;
	}

	public void setGroup_id(String group_id) {
		this.group_id = group_id;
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

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public String getCur_num() {
		return cur_num;
	}

	public void setCur_num(String cur_num) {
		this.cur_num = cur_num;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getHx_id() {
		return hx_id;
	}

	public void setHx_id(String hx_id) {
		this.hx_id = hx_id;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getSuperscript() {
		return superscript;
	}

	public void setSuperscript(String superscript) {
		this.superscript = superscript;
	}

	public String getDeputy() {
		return deputy;
	}

	public void setDeputy(String deputy) {
		this.deputy = deputy;
	}

	public String getIs_black() {
		return is_black;
	}

	public void setIs_black(String is_black) {
		this.is_black = is_black;
	}

	public String getHot_value() {
		return hot_value;
	}

	public void setHot_value(String hot_value) {
		this.hot_value = hot_value;
	}

	public String getUser_score() {
		return user_score;
	}

	public void setUser_score(String user_score) {
		this.user_score = user_score;
	}

	public String getUser_level_group() {
		return user_level_group;
	}

	public void setUser_level_group(String user_level_group) {
		this.user_level_group = user_level_group;
	}

	public String getUser_level_group_tip() {
		return user_level_group_tip;
	}

	public void setUser_level_group_tip(String user_level_group_tip) {
		this.user_level_group_tip = user_level_group_tip;
	}

	public int getLevel_day() {
		return level_day;
	}

	public void setLevel_day(int level_day) {
		this.level_day = level_day;
	}

	public int getLevel_percent() {
		return level_percent;
	}

	public void setLevel_percent(int level_percent) {
		this.level_percent = level_percent;
	}

	public String[] getLevel_tips() {
		return level_tips;
	}

	public void setLevel_tips(String[] level_tips) {
		this.level_tips = level_tips;
	}

	public String[] getStr_label() {
		return str_label;
	}

	public void setStr_label(String[] str_label) {
		this.str_label = str_label;
	}

	/**
	 * Returns the stored list itself, which is null if never set.
	 */
	public java.util.ArrayList<String> getDanmu() {
		return danmu;
	}

	public void setDanmu(java.util.ArrayList<String> danmu) {
		this.danmu = danmu;
	}

	public User2 getUser() {
		return user;
	}

	public void setUser(User2 user) {
		this.user = user;
	}

	public List<User2> getList_users() {
		return list_users;
	}

	public void setList_users(List<User2> list_users) {
		this.list_users = list_users;
	}

	public List<User2> getList_deputys() {
		return list_deputys;
	}

	public void setList_deputys(List<User2> list_deputys) {
		this.list_deputys = list_deputys;
	}

	public boolean isIs_in_group() {
		return is_in_group;
	}

	public void setIs_in_group(boolean is_in_group) {
		this.is_in_group = is_in_group;
	}

	/**
	 * Accessor names follow the field name is_memeber exactly, giving isIs_memeber and
	 * setIs_memeber.
	 */
	public boolean isIs_memeber() {
		return is_memeber;
	}

	public void setIs_memeber(boolean is_memeber) {
		this.is_memeber = is_memeber;
	}

	public boolean isIs_owner() {
		return is_owner;
	}

	public void setIs_owner(boolean is_owner) {
		this.is_owner = is_owner;
	}

	public boolean isAdd_need_check() {
		return add_need_check;
	}

	public void setAdd_need_check(boolean add_need_check) {
		this.add_need_check = add_need_check;
	}
}
