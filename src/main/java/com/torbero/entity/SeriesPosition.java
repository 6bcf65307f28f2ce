/*
 * Stores one item's position within a series, with no checks; accessors expose itemId as id and
 * seriesId as series_id.
 */
package com.torbero.entity;

public class SeriesPosition {
	private String itemId;
	private String seriesId;
	private int position;

	public String getId() {
		return itemId;
	}

	public void setId(String id) {
		this.itemId = id;
	}

	public String getSeries_id() {
		return seriesId;
	}

	public void setSeries_id(String series_id) {
		this.seriesId = series_id;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

}
