/*
 * Download record for one comic episode, built on DownloadItem. Its title is the book name and
 * episode name joined by a space, and its parent id is the book id, which groups episodes under
 * their book.
 */
package com.torbero.entity;

/**
 * 下载的一话漫画；total_size 是图片张数。
 */
public class BookEpisode extends DownloadItem {
	private static final long serialVersionUID = 1L;
	private String book_id;
	private String book_name;
	private String episode_name;
	private String img_url;
	private int total_size;

	/**
	 * Example: book_name "X" with episode_name "3" gives "X 3"; a null part is concatenated as the
	 * text "null".
	 */
	@Override
	public String getTitle() { return book_name + " " + episode_name; }
	@Override
	public String getParentId() { return book_id; }

	public String getBook_id() { return book_id; }
	public void setBook_id(String book_id) { this.book_id = book_id; }
	public String getBook_name() { return book_name; }
	public void setBook_name(String book_name) { this.book_name = book_name; }
	public String getEpisode_name() { return episode_name; }
	public void setEpisode_name(String episode_name) { this.episode_name = episode_name; }
	public String getImg_url() { return img_url; }
	public void setImg_url(String img_url) { this.img_url = img_url; }
	public int getTotal_size() { return total_size; }
	public void setTotal_size(int total_size) { this.total_size = total_size; }
}
