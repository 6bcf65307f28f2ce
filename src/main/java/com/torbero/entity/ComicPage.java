/*
 * Reading-position record for a comic, built on TimedItem. It stores the book and episode as both
 * an id and a display name, the page index inside the episode, that page's image url, and whether
 * reading was in landscape. Every accessor reads or writes its field directly.
 */
package com.torbero.entity;

/**
 * 漫画阅读记录：读到的话与页，screen_landscape 为横屏阅读。
 */
public class ComicPage extends TimedItem {
	private String book_id;
	private String book_name;
	private String episode_id;
	private String episode_name;
	/**
	 * Defaults to 0 until set, as does screen_landscape, which defaults to false.
	 */
	private int page_index;
	private String img_url;
	private boolean screen_landscape;
	/**
	 * A string, like the history_index field of the same name on Cartoon.
	 */
	private String history_index;

	public String getBook_id() { return book_id; }
	public void setBook_id(String book_id) { this.book_id = book_id; }
	public String getBook_name() { return book_name; }
	public void setBook_name(String book_name) { this.book_name = book_name; }
	public String getEpisode_id() { return episode_id; }
	public void setEpisode_id(String episode_id) { this.episode_id = episode_id; }
	public String getEpisode_name() { return episode_name; }
	public void setEpisode_name(String episode_name) { this.episode_name = episode_name; }
	public int getPage_index() { return page_index; }
	public void setPage_index(int page_index) { this.page_index = page_index; }
	public String getImg_url() { return img_url; }
	public void setImg_url(String img_url) { this.img_url = img_url; }
	public boolean isScreen_landscape() { return screen_landscape; }
	public void setScreen_landscape(boolean screen_landscape) { this.screen_landscape = screen_landscape; }
	public String getHistory_index() { return history_index; }
	public void setHistory_index(String history_index) { this.history_index = history_index; }
}
