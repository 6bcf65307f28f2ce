/*
 * Serializable base holding an id and an int type, which defaults to 0; GroupNotice extends it.
 */
package com.torbero.entity;

import java.io.Serializable;

public class GroupEntity implements Serializable {

	private String id;
	private int type;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
