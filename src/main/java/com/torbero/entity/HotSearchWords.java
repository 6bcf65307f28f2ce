/*
 * Holds three lists of hot search words, for all, anim and cartoon; accessors use the names
 * hot_all, hot_anim and hot_cartoon.
 */
package com.torbero.entity;

import java.util.List;

public class HotSearchWords {
	private List<String> hotAll;
	private List<String> hotAnim;

	public List<String> getHot_all() {
		return hotAll;
	}

	public void setHot_all(List<String> hot_all) {
		this.hotAll = hot_all;
	}

	public List<String> getHot_anim() {
		return hotAnim;
	}

	public void setHot_anim(List<String> hot_anim) {
		this.hotAnim = hot_anim;
	}

	public List<String> getHot_cartoon() {
		return hotCartoon;
	}

	public void setHot_cartoon(List<String> hot_cartoon) {
		this.hotCartoon = hot_cartoon;
	}

	/**
	 * Declared below its accessors; null until set.
	 */
	private List<String> hotCartoon;

}
