/*
 * Serializable pair of lists, one untyped and one of Cartoon items. Both start null, and the
 * setters store the given list references, so callers share the same list objects.
 */
package com.torbero.entity;

import java.io.Serializable;
import java.util.List;

public class SeriesResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<Object> list_object;
	private List<Cartoon> list_series;
	
	public List<Object> getList_object() {
		return list_object;
	}
	public void setList_object(List<Object> list_object) {
		this.list_object = list_object;
	}
	public List<Cartoon> getList_series() {
		return list_series;
	}
	public void setList_series(List<Cartoon> list_series) {
		this.list_series = list_series;
	}
}
