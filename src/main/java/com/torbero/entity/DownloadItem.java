/*
 * Abstract base for one downloadable unit, storing its id, status code, progress, speed, clear
 * value, local path, download time and size. Subclasses supply only the display title and the
 * parent series id, so a list of mixed items can be shown and grouped without knowing their
 * concrete type.
 */
package com.torbero.entity;

import java.io.Serializable;

/**
 * 一条下载记录（视频一集或漫画一话）。status：1 下载中，2 完成，3 等待，4 暂停，5 出错。
 */
public abstract class DownloadItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private int status;
	private int progress;
	private long speed;
	private int clear;
	private String local_path;
	private long downloadTime;
	/**
	 * Size and speed are longs, so values above 2^31-1 still fit.
	 */
	private long size;

	/** 列表里显示的名称 */
	public abstract String getTitle();

	/** 所属的系列（视频）或漫画的 id */
	public abstract String getParentId();

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public int getProgress() { return progress; }
	public void setProgress(int progress) { this.progress = progress; }
	public long getSpeed() { return speed; }
	public void setSpeed(long speed) { this.speed = speed; }
	public int getClear() { return clear; }
	public void setClear(int clear) { this.clear = clear; }
	public String getLocal_path() { return local_path; }
	public void setLocal_path(String local_path) { this.local_path = local_path; }
	public long getDownloadTime() { return downloadTime; }
	public void setDownloadTime(long downloadTime) { this.downloadTime = downloadTime; }
	public long getSize() { return size; }
	public void setSize(long size) { this.size = size; }
}
