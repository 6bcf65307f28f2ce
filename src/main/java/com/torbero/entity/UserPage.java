/*
 * Describes one page of a user list as a Serializable object: the users, how many this page holds,
 * a total, a next-page value, and last_id and last_num strings.
 */
package com.torbero.entity;

import java.io.Serializable;
import java.util.List;

public class UserPage implements Serializable {
	/**
	 * Fixed at 1 so saved pages keep loading after compatible changes.
	 */
	private static final long serialVersionUID = 1L;
	private int total;
	private String last_id;
	private String last_num;

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public String getLast_id() {
		return last_id;
	}

	public void setLast_id(String last_id) {
		this.last_id = last_id;
	}

	public String getLast_num() {
		return last_num;
	}

	public void setLast_num(String last_num) {
		this.last_num = last_num;
	}

	public int getList_num() {
		return list_num;
	}

	public void setList_num(int list_num) {
		this.list_num = list_num;
	}

	public int getHave_next() {
		return have_next;
	}

	public void setHave_next(int have_next) {
		this.have_next = have_next;
	}

	public List<User2> getList_user() {
		return list_user;
	}

	public void setList_user(List<User2> list_user) {
		this.list_user = list_user;
	}

	/**
	 * Set on its own, not computed from the size of list_user.
	 */
	private int list_num;// 该次获取的用户列表数量
	private int have_next;// 是否有下一页数据
	private List<User2> list_user;
}
