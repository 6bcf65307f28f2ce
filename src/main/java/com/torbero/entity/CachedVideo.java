/*
 * Download record for one video episode, built on DownloadItem, holding its ids, name, source,
 * type and url. It reports the name as its title and seriesId as its parent id.
 */
package com.torbero.entity;

/**
 * 下载的一集视频。video_from 是来源站点 id（SiteMapping）。
 */
public class CachedVideo extends DownloadItem {
	private static final long serialVersionUID = 1L;
	private String vid;
	private String seriesId;
	private String name;
	private int video_from;
	private int vtype;
	private String url;

	/**
	 * Unlike BookEpisode, the title is the episode name alone, and the parent is the series rather
	 * than a book.
	 */
	@Override
	public String getTitle() { return name; }
	@Override
	public String getParentId() { return seriesId; }

	public String getVid() { return vid; }
	public void setVid(String vid) { this.vid = vid; }
	public String getSeriesId() { return seriesId; }
	public void setSeriesId(String seriesId) { this.seriesId = seriesId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public int getVideo_from() { return video_from; }
	public void setVideo_from(int video_from) { this.video_from = video_from; }
	public int getVtype() { return vtype; }
	public void setVtype(int vtype) { this.vtype = vtype; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
}
