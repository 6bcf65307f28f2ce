/*
 * Records one playback entry: ids of the item and its series, a name, URL, position and several
 * int codes. It extends TimedItem, so playtime and the ordering by it come from there, and sorting
 * entries puts the largest playtime first.
 */
package com.torbero.entity;

public class PlayHistory extends TimedItem {
	private String id;
	private String vid;
	private String seriesId;
	private String vname;


	private int playType;
	private int vfrom;
	private String url;
	private int position;
	private int resourceType;
	/**
	 * Kept as a string although named as an index; nothing here parses it.
	 */
	private String historyIndex;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getVid() {
		return vid;
	}

	public void setVid(String vid) {
		this.vid = vid;
	}

	public String getSeriesId() {
		return seriesId;
	}

	public void setSeriesId(String seriesId) {
		this.seriesId = seriesId;
	}

	public String getVname() {
		return vname;
	}

	public void setVname(String vname) {
		this.vname = vname;
	}

	public int getVfrom() {
		return vfrom;
	}

	public void setVfrom(int vfrom) {
		this.vfrom = vfrom;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Accessors expose resourceType and historyIndex as resource_type and history_index.
	 */
	public int getResource_type() {
		return resourceType;
	}

	public void setResource_type(int resource_type) {
		this.resourceType = resource_type;
	}

	public String getHistory_index() {
		return historyIndex;
	}

	public void setHistory_index(String history_index) {
		this.historyIndex = history_index;
	}

	public int getPlayType() {
		return playType;
	}

	public void setPlayType(int playType) {
		this.playType = playType;
	}
}
