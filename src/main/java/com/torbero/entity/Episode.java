/*
 * Serializable entry for one comic chapter, volume or extra, with id, name and title, plus a
 * mutable selected flag that starts false.
 */
package com.torbero.entity;

import java.io.Serializable;

/**
 * 漫画的一话/一卷/一个番外。
 */
public class Episode implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private String title;
    private boolean selected;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
