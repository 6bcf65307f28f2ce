/*
 * Holds a level and a name as strings, with no checks; both are null on a new instance.
 */
package com.torbero.entity;

public class LevelItem {
	private String level;
	private String name;
	/**
	 * @return the level
	 */
	public String getLevel() {
		return level;
	}

	public String getName() {
		return name;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public void setName(String name) {
		this.name = name;
	}

}
