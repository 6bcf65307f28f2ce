/*
 * Serializable pair of a category id and its display name, stored as an item of Cartoon's
 * categorys list.
 */
package com.torbero.entity;

import java.io.Serializable;

/**
 * 动画的分类标签。
 */
public class Category implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
