/*
 * Serializable display record for one home-page entry: id, name, picture URL, intro, a time string
 * and an update flag. It holds no logic. The flag is read through isIs_update, the other fields
 * through plain getters, and time stays unparsed text.
 */
package com.torbero.entity;

import java.io.Serializable;

/**
 * 首页的视频、片单或 coser 条目。
 */
public class VideoItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private String pic;
    private String intro;
    private String time;
    private boolean is_update;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPic() { return pic; }
    public void setPic(String pic) { this.pic = pic; }
    public String getIntro() { return intro; }
    public void setIntro(String intro) { this.intro = intro; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public boolean isIs_update() { return is_update; }
    public void setIs_update(boolean is_update) { this.is_update = is_update; }
}
