/*
 * Describes one animation episode: its own id, a vid, display name, source code vfrom, two
 * addresses, a play type, a canPlay flag and an index. All fields are set independently, so
 * nothing here ties playType to whether mUrl is filled; callers choose which address to use.
 */
package com.torbero.entity;

import java.io.Serializable;

/**
 * 动画的一集：vfrom 是来源网站，playType 0/1 本地播放器，2/3 网页播放；mUrl 是网页播放的地址。
 */
public class Episode2 implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String vid;
    private String vname;
    private int vfrom;
    private String url;
    private String mUrl;
    private int playType;
    private boolean canPlay;
    /**
     * index is a plain int, so an unset index reads as 0.
     */
    private int index;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getVid() { return vid; }
    public void setVid(String vid) { this.vid = vid; }
    public String getVname() { return vname; }
    public void setVname(String vname) { this.vname = vname; }
    public int getVfrom() { return vfrom; }
    public void setVfrom(int vfrom) { this.vfrom = vfrom; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getmUrl() { return mUrl; }
    public void setmUrl(String mUrl) { this.mUrl = mUrl; }
    public int getPlayType() { return playType; }
    public void setPlayType(int playType) { this.playType = playType; }
    public boolean isCanPlay() { return canPlay; }
    public void setCanPlay(boolean canPlay) { this.canPlay = canPlay; }
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
}
