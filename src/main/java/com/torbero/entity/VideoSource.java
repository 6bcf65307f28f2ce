/*
 * Describes a video as a run of splits, each with a URL in urls and a duration in seconds, with
 * current_index marking the one in play. getSplit_seconds maps an index to its start time and
 * switchSplitIndexByPostion maps a millisecond position back to an index and an offset;
 * getCurrentUrl may swap in a local file. urls and seconds need at least split_num entries, since
 * the loops index them up to split_num.
 */
package com.torbero.entity;

import android.util.Log;

import java.io.Serializable;

import unnamed.AppConstants;
import unnamed.FileUtil;

public class VideoSource implements Serializable {
	private static final long serialVersionUID = 1L;


	public String id;


	public String video_name;
	
	public String resource_url;

	
	public String[] from_websites;

	public String[] from_ids;

	
	public float total_seconds;
	
	public int split_num;

	
	public String[] urls;
	
	public float[] seconds;
	public int current_clear;
	public int[] clears;
	public String str_m3u8;

	public String html5Url;

	public VideoSource() {
	}

	/**
	 * Builds one split holding video_url with a zero duration, so total_seconds stays 0 and
	 * position lookups land on split 0 with the whole position as offset.
	 */
	public VideoSource(String resource_url, String video_url) {

		this.total_seconds_downloaded = 0;
		this.split_num_downloaded = 0;
		this.resource_url = resource_url;
		this.split_num = 1;
		this.split_offset = 0;

		this.urls = new String[] { video_url };

		this.seconds = new float[1];
		split_cached = new boolean[split_num];

	}

	
	public VideoSource(String resource_url, int split_num, String[] urls, float[] seconds) {
		this.total_seconds_downloaded = 0;
		this.split_num_downloaded = 0;
		this.resource_url = resource_url;
		this.split_num = split_num;
		this.split_offset = 0;

		
		this.urls = urls;

		this.seconds = seconds;
		this.total_seconds = 0;
		for (float second : seconds) {
			total_seconds += second;
		}
		this.current_index = 0;
		split_cached = new boolean[split_num];
	}

	public String[] getUrls() {
		return urls;
	}

	public float[] getSeconds() {
		return seconds;
	}

	public void setSeconds(float[] seconds) {
		this.seconds = seconds;
	}

	public void setUrls(String[] urls) {
		this.urls = urls;
	}

	
	public boolean[] split_cached;
	
	public boolean is_current_split_local;
	
	public int current_index;
	
	public long[] split_bytes;
	
	public float total_seconds_downloaded;
	
	public float split_num_downloaded;
	
	public long split_offset;
	
	public String current_from;

	
	/**
	 * Whole seconds times 1000, so a start of 12.6 s becomes 13000.
	 */
	public int getSplitPosition(int index) {

		return getSplit_seconds(index) * 1000;
	}

	/**
	 * Rounds the summed durations before index: with seconds {10.4, 20}, index 1 gives 10, while
	 * an index of split_num or above truncates total_seconds instead.
	 */
	public int getSplit_seconds(int index) {
		int second = 0;
		if (index <= 0)
			second = 0;
		else if (index >= split_num) {
			second = (int) total_seconds;
		} else {
			float time_before = 0;
			for (int i = 0; i < index; i++) {
				time_before += seconds[i];
			}
			second = Math.round(time_before);
		}

		return second;

	}

	public String getCurrentUrl(boolean is_find_at_local) {
		String _current_url = urls[current_index];
		// If false, is_current_split_local is left as it was; if true, a local file found for this
		// split under this id replaces the online URL.
		if (is_find_at_local) {
			// 在线分片，查询本地视频是否有对应文件
			String file_name = current_index + AppConstants.VIDEO_EXTENSION;
			String _local_url = FileUtil.getVideoFromLocal(id, file_name);
			if (_local_url != null) {
				Log.i("test", "在线分片：" + _current_url + ",在本地文件找到对应地址：" + _local_url);
				_current_url = _local_url;
				is_current_split_local = true;
			} else {
				is_current_split_local = false;
			}
		}
		return _current_url;
	}

	/**
	 * 获取当前索引的时长
	 */
	public int getCurrentMilliSecond() {
		return Math.round(seconds[current_index] * 1000);
	}

	/**
	 * 获取当前位置的开始位置
	 */
	public int getCurrentSplitPosition() {

		return getSplitPosition(current_index);
	}

	/**
	 * 根据指定时刻，获取索引以及索引的偏移量，并返回索引是否有改变
	 * 
	 * @param position
	 */
	public boolean switchSplitIndexByPostion(long position) {
		// Truncates to whole seconds, e.g. 25300 ms gives 25.
		int p = (int) (position / 1000);
		float temp = 0;
		int _index = 0;
		// The first split whose end reaches p wins: with seconds {10, 20} and position 25300,
		// index 1 is chosen and split_offset is 25300 - 10000 = 15300.
		for (int i = 0; i < split_num; i++) {
			// 当前索引的时间终点
			temp = temp + seconds[i];
			// 此索引的时长为0，则写入最后一个索引
			if (seconds[i] == 0) {
				// 写入前一个索引
				if (i > 0) {
					_index = i - 1;
				} else {
					_index = 0;
				}
				// temp already holds the end of split i-1 because seconds[i] is 0, so this
				// measures the offset from that split's start.
				split_offset = (long) (position - (temp - seconds[_index]) * 1000);
				break;
			}

			if (temp >= p) {
				_index = i;
				// 累加位置
				float time_bef = temp - seconds[_index];
				split_offset = (long) (position - time_bef * 1000);
				break;
			}

		}
		// 如果索引有改变，更新当前索引
		boolean is_current_index_change = false;
		if (_index != current_index) {
			is_current_index_change = true;
			current_index = _index;
		} else {
			is_current_index_change = false;
		}
		return is_current_index_change;
	}

	/**
	 * 是否末尾片段
	 */
	public boolean isLastSplit() {
		boolean is_last = false;
		// Also true past the end, e.g. with split_num 3, for current_index 2 or more.
		if (current_index >= split_num - 1) {
			is_last = true;
		}
		return is_last;
	}
}
