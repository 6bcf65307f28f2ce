/*
 * Abstract base for download tasks run from a thread pool, each with an id and an integer status;
 * the volatile cancelled flag lets another thread signal a stop.
 */
package com.torbero.service;

/**
 * 下载任务的基类：在线程池里运行，通过 cancelled 标记停止。
 */
public abstract class BaseTask implements Runnable {
	public volatile boolean cancelled;

	public abstract String getTaskId();

	public abstract int getStatus();

	public abstract void setStatus(int status);

	/** 停止任务（暂停），已下载的文件保留 */
	public abstract void cancelTask();

	/** 停止任务并删除记录与文件 */
	public abstract void deleteTask();
}
