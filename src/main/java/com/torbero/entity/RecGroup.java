/*
 * Serializable recommendation entry with a name, a picture address and a target url, all plain
 * strings with simple accessors.
 */
package com.torbero.entity;

import java.io.Serializable;

/**
 * 首页推荐作品：点开 url 指向的网页。
 */
public class RecGroup implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String pic;
    private String url;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPic() { return pic; }
    public void setPic(String pic) { this.pic = pic; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
}
