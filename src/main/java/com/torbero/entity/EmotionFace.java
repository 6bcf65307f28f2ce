/*
 * Serializable holder for the single URL string of one face.
 */
package com.torbero.entity;

import java.io.Serializable;

/**
 * 表情包里的一个表情（预览图地址）
 */
public class EmotionFace implements Serializable {
	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
