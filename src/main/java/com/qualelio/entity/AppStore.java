/*
 * Serializable holder for an app market's name, icon reference and page URL. Every field starts
 * null and changes only through its setter, which does no checking.
 */
package com.qualelio.entity;

import java.io.Serializable;

/**
 * 应用市场：名称、图标与打开本应用页面的地址
 */
public class AppStore implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String icon;
	private String url;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
