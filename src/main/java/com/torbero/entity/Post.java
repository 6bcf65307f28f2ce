/*
 * Models a post with its text, creation time, author, album, images, the comments on it and the
 * users who praised it, as one Serializable object. comment_num and praise_num are strings set on
 * their own and are not derived from comment_list or praise_users, so the two can disagree.
 * Writing a post needs Comment2, User2, AlbumImage and Album to be Serializable whenever such
 * values are present.
 */
package com.torbero.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Post implements Serializable {
	private String id;
	private String cont;
	/**
	 * Kept as a string as received; nothing here parses or formats it.
	 */
	private String create_time;

	private String comment_num;
	private String praise_num;

	private boolean is_praised;

	private List<Comment2> comment_list;
	private ArrayList<User2> praise_users;

	private ArrayList<AlbumImage> imgs;
	private User2 user;
	private Album album;

	/**
	 * Fixed at 1 so saved posts keep loading after compatible changes.
	 */
	private static final long serialVersionUID = 1L;


	public String getCont() {
		return cont;
	}

	public void setCont(String cont) {
		this.cont = cont;
	}


	public List<Comment2> getComment_list() {
		return comment_list;
	}

	public void setComment_list(List<Comment2> comment_list) {
		this.comment_list = comment_list;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ArrayList<User2> getPraise_users() {
		return praise_users;
	}

	public void setPraise_users(ArrayList<User2> praise_users) {
		this.praise_users = praise_users;
	}

	public String getComment_num() {
		return comment_num;
	}

	public void setComment_num(String comment_num) {
		this.comment_num = comment_num;
	}

	public String getPraise_num() {
		return praise_num;
	}

	public void setPraise_num(String praise_num) {
		this.praise_num = praise_num;
	}

	public boolean isIs_praised() {
		return is_praised;
	}

	public void setIs_praised(boolean is_praised) {
		this.is_praised = is_praised;
	}

	public ArrayList<AlbumImage> getImgs() {
		return imgs;
	}

	public void setImgs(ArrayList<AlbumImage> imgs) {
		this.imgs = imgs;
	}

	public User2 getUser() {
		return user;
	}

	public void setUser(User2 user) {
		this.user = user;
	}

	public Album getAlbum() {
		return album;
	}

	public void setAlbum(Album album) {
		this.album = album;
	}

	public String getCreate_time() {
		return create_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}
}
