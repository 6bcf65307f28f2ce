/*
 * Serializable grid entry holding an id, name, picture and lock flag, exposed through one-line
 * accessors with no logic.
 */
package com.torbero.entity;

import java.io.Serializable;

/**
 * 首页分类格子。is_lock 为 true 时盖上锁的图标。
 */
public class CategoryItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private String pic;
    private boolean is_lock;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPic() { return pic; }
    public void setPic(String pic) { this.pic = pic; }
    /**
     * The getter keeps the field's name is_lock, while its setter is setIs_lock; the flag is false
     * until set.
     */
    public boolean is_lock() { return is_lock; }
    public void setIs_lock(boolean is_lock) { this.is_lock = is_lock; }
}
