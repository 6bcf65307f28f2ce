/*
 * Serializable list entry for a game, holding only its id, name and picture address as strings;
 * the fuller detail lives in GameInfo2.
 */
package com.torbero.entity;

import java.io.Serializable;

/**
 * 游戏列表里的一项：游戏 id、名称和图片。
 */
public class GameInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private String pic;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPic() { return pic; }
    public void setPic(String pic) { this.pic = pic; }
}
