/*
 * Pairs a name with a list of LevelItem entries; the one constructor takes both and passes them
 * through the setters, so there is no no-argument construction.
 */
package com.torbero.entity;

import java.util.List;

public class LevelGroup {
	private String name;
	private List<LevelItem> list;

	public List<LevelItem> getList() {
		return list;
	}

	public void setList(List<LevelItem> list) {
		this.list = list;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	public LevelGroup(String name, List<LevelItem> list) {
		super();
		this.setName(name);
		this.setList(list);
	}
}
