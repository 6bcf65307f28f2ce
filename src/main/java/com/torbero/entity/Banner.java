/*
 * Serializable carousel item holding an id, picture, type string and load_js flag, with one-line
 * accessors and no logic.
 */
package com.torbero.entity;

import java.io.Serializable;

/**
 * 首页轮播图。type 是字符串形式的数字，id 按 type 是视频/片单/群的 id 或网页地址。
 */
public class Banner implements Serializable {
    /**
     * A fixed serialVersionUID keeps earlier serialized instances readable after compatible field
     * changes.
     */
    private static final long serialVersionUID = 1L;
    private String id;
    private String pic;
    private String type;
    private boolean load_js;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getPic() { return pic; }
    public void setPic(String pic) { this.pic = pic; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public boolean isLoad_js() { return load_js; }
    public void setLoad_js(boolean load_js) { this.load_js = load_js; }
}
