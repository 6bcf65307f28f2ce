/*
 * Gives subclasses a playtime and orders them by it, largest first.
 */
package com.torbero.entity;

public abstract class TimedItem implements Comparable<TimedItem> {
	private long playtime;

	public long getPlaytime() {
		return playtime;
	}

	public void setPlaytime(long playtime) {
		this.playtime = playtime;
	}

	/**
	 * With 200 against 100 it returns -1, so the 200 item sorts first.
	 */
	@Override
	public int compareTo(TimedItem another) {
		if (another.getPlaytime() > getPlaytime())
			return 1;
		else if (another.getPlaytime() < getPlaytime())
			return -1;
		else
			return 0;
	}
}
