/*
 * Plain holder for one advertisement slot: id, name, description, type, target url, image, a group
 * id and an inGroup flag. Unlike most entities around it, it is not Serializable, so it cannot be
 * used where a Serializable value is required.
 */
package com.torbero.entity;

/**
 * 广告位（启动页、横幅）：type 决定点击去向，url 是目标 id 或地址（服务器字段 id），img 是图片（pic）。
 */
public class GroupInfo3 {
    private String id;
    private String name;
    private String desc;
    private String type;
    private String url;
    private String img;
    private String our_group_id;
    /**
     * inGroup is false until set.
     */
    private boolean inGroup;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getImg() { return img; }
    public void setImg(String img) { this.img = img; }
    public String getOur_group_id() { return our_group_id; }
    public void setOur_group_id(String our_group_id) { this.our_group_id = our_group_id; }
    public boolean isInGroup() { return inGroup; }
    public void setInGroup(boolean inGroup) { this.inGroup = inGroup; }
}
