/*
 * Builds a VideoSource for an episode already on disk from the download record file in its video
 * directory. It returns null when the directory or record is missing, when no segment rows are
 * read, or when reading or parsing throws. Otherwise every segment is marked as downloaded and
 * local.
 */
package com.torbero.player;

import com.torbero.entity.VideoSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import unnamed.AppConstants2;
import unnamed.FileUtil;
import unnamed.SiteMapping;

/**
 * 已下载视频：从下载目录的 v_download 记录生成本地分片列表。
 * 首行：id vid total_seconds split_num seriesId name video_from clear（制表符分隔），
 * 之后每个分片一行：index seconds filename，最后是 #finished#。
 */
public class ApiVideoUrlLoader extends VideoUrlLoader {

	@Override
	public VideoSource getVideoM3u8(String video_id) {
		String dir = FileUtil.getVideoDir(video_id);
		if (dir == null) {
			return null;
		}
		File log = new File(dir, AppConstants2.VIDEO_DOWNLOAD_NAME);
		if (!log.exists()) {
			return null;
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(log));
			// The first line is the tab-separated header. Fields past index 0 are optional and
			// read only if present.
			String[] head = reader.readLine().trim().split("\t");
			ArrayList<String> urls = new ArrayList<String>();
			ArrayList<Float> seconds = new ArrayList<Float>();
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("#finished#")) {
					break;
				}
				String[] split = line.split("\t");
				// Rows with fewer than three fields are skipped. A row of 3, 10.5 and seg3.ts adds
				// 10.5 seconds and the path of seg3.ts inside the video directory.
				if (split.length < 3) {
					continue;
				}
				seconds.add(Float.parseFloat(split[1]));
				urls.add(new File(dir, split[2]).getAbsolutePath());
			}
			if (urls.isEmpty()) {
				return null;
			}
			float[] secs = new float[seconds.size()];
			for (int i = 0; i < secs.length; i++) {
				secs[i] = seconds.get(i);
			}
			VideoSource m3u8 = new VideoSource(dir, urls.size(), urls.toArray(new String[urls.size()]), secs);
			m3u8.id = head[0];
			if (head.length > 5) {
				m3u8.video_name = head[5];
			}
			if (head.length > 6) {
				// Header field 6 is an index into SiteMapping.FROM_NAMES, and an out-of-range
				// index leaves current_from unset.
				int from = Integer.parseInt(head[6]);
				if (from >= 0 && from < SiteMapping.FROM_NAMES.length) {
					m3u8.current_from = SiteMapping.FROM_NAMES[from];
				}
			}
			if (head.length > 7) {
				m3u8.current_clear = Integer.parseInt(head[7]);
			}
			for (int i = 0; i < m3u8.split_num; i++) {
				m3u8.split_cached[i] = true;
			}
			m3u8.is_current_split_local = true;
			m3u8.split_num_downloaded = m3u8.split_num;
			m3u8.total_seconds_downloaded = m3u8.total_seconds;
			return m3u8;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}
}
