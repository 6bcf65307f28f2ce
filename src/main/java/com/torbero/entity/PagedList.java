/*
 * One page of comments with a total, the id of the last item, the page size and a next-page
 * indicator. Total and last id are strings while size and indicator are ints. Nothing checks that
 * the list length matches the stored size.
 */
package com.torbero.entity;

import java.util.List;

/**
 * List<Comment>的拓充，带有总条数，是否还有更多
 */
public class PagedList {
	private String total;
	private String lastId;
	private int listNum;
	private int haveNext;
	private List<Comment> list;
	
	public String getLast_id() {
		return lastId;
	}
	public void setLast_id(String last_id) {
		this.lastId = last_id;
	}
	public int getList_num() {
		return listNum;
	}
	public void setList_num(int list_num) {
		this.listNum = list_num;
	}
	public int getHave_next() {
		return haveNext;
	}
	public void setHave_next(int have_next) {
		this.haveNext = have_next;
	}
	public List<Comment> getList() {
		return list;
	}
	public void setList(List<Comment> list) {
		this.list = list;
	}
	public String getTotal() {
		return total;
	}
	public void setTotal(String total) {
		this.total = total;
	}
	
	
}
