/*
 * Holds the full detail of one game: identity, intro, icon, size, download address, bag name and
 * save path, plus lists of screenshots, videos and gift packages. The three lists start as empty
 * ArrayLists, so reading code can iterate without a null check, but the setters store whatever
 * list they are given, including null. Two nested static classes describe the videos and packages.
 * All of these classes are Serializable, so a whole detail object can be passed as one value.
 */
package com.torbero.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 游戏详情，也作为 game_info 传给下载服务。三个列表默认为空列表，不为 null。
 */
public class GameInfo2 implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private String intro;
    private String icon;
    private String size;
    private String download;
    private String bagname;
    private String savaPath;
    /**
     * Set at construction; setImg stores the caller's list instance itself rather than copying it.
     */
    private List<String> img = new ArrayList<String>();
    private List<GameVideo> gameVideos = new ArrayList<GameVideo>();
    private List<GamePackage> gamePackages = new ArrayList<GamePackage>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getIntro() { return intro; }
    public void setIntro(String intro) { this.intro = intro; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public String getSize() { return size; }
    public void setSize(String size) { this.size = size; }
    public String getDownload() { return download; }
    public void setDownload(String download) { this.download = download; }
    public String getBagname() { return bagname; }
    public void setBagname(String bagname) { this.bagname = bagname; }
    public String getSavaPath() { return savaPath; }
    public void setSavaPath(String savaPath) { this.savaPath = savaPath; }
    public List<String> getImg() { return img; }
    public void setImg(List<String> img) { this.img = img; }
    /**
     * Returns the live list, so adding to the result changes this object's videos.
     */
    public List<GameVideo> getGameVideos() { return gameVideos; }
    public void setGameVideos(List<GameVideo> gameVideos) { this.gameVideos = gameVideos; }
    public List<GamePackage> getGamePackages() { return gamePackages; }
    public void setGamePackages(List<GamePackage> gamePackages) { this.gamePackages = gamePackages; }

    /** 游戏视频：封面图和播放地址。 */
    public static class GameVideo implements Serializable {
        /**
         * Each nested class declares its own serialVersionUID, separate from the outer class's
         * value.
         */
        private static final long serialVersionUID = 1L;
        private String videoImg;
        private String videoUrl;

        public String getVideoImg() { return videoImg; }
        public void setVideoImg(String videoImg) { this.videoImg = videoImg; }
        public String getVideoUrl() { return videoUrl; }
        public void setVideoUrl(String videoUrl) { this.videoUrl = videoUrl; }
    }

    /** 礼包：名称、日期、礼包 id 和所属游戏 id。 */
    public static class GamePackage implements Serializable {
        private static final long serialVersionUID = 1L;
        private String name;
        private String date;
        private String package_id;
        private String gid;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getDate() { return date; }
        public void setDate(String date) { this.date = date; }
        public String getPackage_id() { return package_id; }
        public void setPackage_id(String package_id) { this.package_id = package_id; }
        public String getGid() { return gid; }
        public void setGid(String gid) { this.gid = gid; }
    }
}
