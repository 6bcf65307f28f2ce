/*
 * Serializable image entry with small and large urls, a selection flag, a modification time and an
 * orientation. Its natural ordering sorts images from newest to oldest by date_modified.
 */
package com.torbero.entity;

import java.io.Serializable;

public class AlbumImage implements Serializable, Comparable<AlbumImage> {

	private String id;
	private String url_small;
	private String url_big;
	/**
	 * Selection flag flipped by callers; it plays no part in the ordering.
	 */
	private boolean selected;
	private int date_modified;
	private int orientation;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUrl_small() {
		return url_small;
	}

	public void setUrl_small(String url_small) {
		this.url_small = url_small;
	}

	public String getUrl_big() {
		return url_big;
	}

	public void setUrl_big(String url_big) {
		this.url_big = url_big;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public int getDate_modified() {
		return date_modified;
	}

	public void setDate_modified(int date_modified) {
		this.date_modified = date_modified;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	// 图库选图：最新修改的排在前面
	@Override
	public int compareTo(AlbumImage another) {
		// Descending by date_modified: 200 compared with 100 gives -1, so the newer image sorts
		// first, and equal times give 0. Comparing explicitly avoids the overflow that subtracting
		// could cause.
		return another.date_modified < date_modified ? -1 : (another.date_modified == date_modified ? 0 : 1);
	}
}
