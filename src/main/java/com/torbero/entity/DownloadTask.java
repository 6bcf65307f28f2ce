/*
 * Groups the DownloadItem entries of one series under its id, name and type, and carries the time
 * used to order groups against each other.
 */
package com.torbero.entity;

import java.util.ArrayList;

/**
 * 下载管理中的一个系列（视频或漫画）及其下载的各集；按最后下载时间排序，新的在前。
 */
public class DownloadTask implements Comparable<DownloadTask> {
	private String id;
	private String name;
	/** "video" 或 "book" */
	private String type;
	private ArrayList<DownloadItem> list;
	private long last_downloadTime;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public ArrayList<DownloadItem> getList() { return list; }
	public void setList(ArrayList<DownloadItem> list) { this.list = list; }
	public long getLast_downloadTime() { return last_downloadTime; }
	public void setLast_downloadTime(long last_downloadTime) { this.last_downloadTime = last_downloadTime; }

	@Override
	public int compareTo(DownloadTask another) {
		// Uses < and > instead of subtracting, because the difference of two longs cast to int
		// could flip sign. For example, this at 100 and another at 200 returns 1, so this sorts
		// after the newer task. Equal times return 0.
		if (another.last_downloadTime > last_downloadTime)
			return 1;
		else if (another.last_downloadTime < last_downloadTime)
			return -1;
		return 0;
	}
}
