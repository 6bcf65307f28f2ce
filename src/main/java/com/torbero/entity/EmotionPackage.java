/*
 * Describes one emotion package for listing and download: name, file size and description as
 * strings, three image or archive addresses, a download-type flag, a gif flag and its list of
 * faces. Every member is a plain accessor, so checks such as whether downloadType equals "1" are
 * left to callers.
 */
package com.torbero.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 可下载的表情包：url 为zip地址，head 为详情页大图，icon 为列表图标；downloadType 为"1"时可下载
 */
public class EmotionPackage implements Serializable {
	private String name;
	private String filesize;
	private String desc;
	private String url;
	private String head;
	private String icon;
	private String downloadType;
	private boolean gif;
	/**
	 * Stays null until setFaces_list is called; unlike GameInfo2's lists, it has no empty-list
	 * default.
	 */
	private List<EmotionFace> faces_list;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFilesize() {
		return filesize;
	}

	public void setFilesize(String filesize) {
		this.filesize = filesize;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getDownloadType() {
		return downloadType;
	}

	public void setDownloadType(String downloadType) {
		this.downloadType = downloadType;
	}

	public boolean isGif() {
		return gif;
	}

	public void setGif(boolean gif) {
		this.gif = gif;
	}

	public List<EmotionFace> getFaces_list() {
		return faces_list;
	}

	public void setFaces_list(List<EmotionFace> faces_list) {
		this.faces_list = faces_list;
	}
}
