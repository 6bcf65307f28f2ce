/*
 * Serializable model for one animated or comic series, carried between screens. It holds
 * descriptive strings, progress and popularity counts, flags, source lists, the users watching it,
 * and its episode lists. Each accessor reads or writes its field directly with no checks or
 * copying, so a list returned by a getter is the object's own list and changes to it show up here.
 * sortLetters is the key that PinyinComparator orders by.
 */
package com.torbero.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 动画或漫画（系列）。video_id 是动画的 id，cartoon_id 是漫画的 id。话/卷/番外列表默认为空列表，不为 null。
 */
public class Cartoon implements Serializable {
    /**
     * A fixed serialVersionUID keeps previously serialized objects readable after compatible field
     * changes.
     */
    private static final long serialVersionUID = 1L;
    private String video_id;
    private String cartoon_id;
    private String name;
    private String cover;
    private String intro;
    private String area;
    private String year;
    private String character;
    private String director;
    private String category;
    /**
     * Unlike the three Episode lists, this list starts as null until it is set.
     */
    private ArrayList<Category> categorys;
    /**
     * Score, comment count and history index are kept as strings exactly as received; nothing here
     * converts them to numbers.
     */
    private String score;
    private String lastup;
    private String update;
    private String updateTime;
    private String comment_num;
    private String history_index;
    /**
     * Sort key read by PinyinComparator: the value "#" orders after every other key, and otherwise
     * keys compare as plain strings.
     */
    private String sortLetters;
    private String is_ad;
    private String goToType;
    private String tips_time;
    private String tips_content;
    /**
     * Boolean fields default to false until set.
     */
    private boolean tips_is_new;
    private int type;
    /**
     * cur_num and total_num are independent ints with a default of 0; nothing here checks that one
     * stays within the other.
     */
    private int cur_num;
    private int total_num;
    private int praise_count;
    /**
     * Defaults to 0 until set.
     */
    private long collectTime;
    private boolean over;
    private boolean online;
    private boolean updated;
    private boolean canDownload;
    /**
     * Like the other object fields, from_ids and from_sites start as null, so callers need to set
     * them or check for null before reading.
     */
    private ArrayList<String> from_ids;
    private ArrayList<String> from_sites;
    private ArrayList<User2> watch_users;
    /**
     * Holds Episode2 items, while the three lists below hold Episode; this list also starts as
     * null.
     */
    private ArrayList<Episode2> episode;
    /**
     * A new object starts with its own empty list, but the setter stores whatever reference it is
     * given, including null or a list shared with the caller.
     */
    private ArrayList<Episode> hua_list = new ArrayList<Episode>();
    private ArrayList<Episode> juan_list = new ArrayList<Episode>();
    private ArrayList<Episode> fan_list = new ArrayList<Episode>();

    public String getVideo_id() { return video_id; }
    public void setVideo_id(String video_id) { this.video_id = video_id; }
    public String getCartoon_id() { return cartoon_id; }
    public void setCartoon_id(String cartoon_id) { this.cartoon_id = cartoon_id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCover() { return cover; }
    public void setCover(String cover) { this.cover = cover; }
    public String getIntro() { return intro; }
    public void setIntro(String intro) { this.intro = intro; }
    public String getArea() { return area; }
    public void setArea(String area) { this.area = area; }
    public String getYear() { return year; }
    public void setYear(String year) { this.year = year; }
    public String getCharacter() { return character; }
    public void setCharacter(String character) { this.character = character; }
    public String getDirector() { return director; }
    public void setDirector(String director) { this.director = director; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public ArrayList<Category> getCategorys() { return categorys; }
    public void setCategorys(ArrayList<Category> categorys) { this.categorys = categorys; }
    public String getScore() { return score; }
    public void setScore(String score) { this.score = score; }
    public String getLastup() { return lastup; }
    public void setLastup(String lastup) { this.lastup = lastup; }
    public String getUpdate() { return update; }
    public void setUpdate(String update) { this.update = update; }
    public String getUpdateTime() { return updateTime; }
    public void setUpdateTime(String updateTime) { this.updateTime = updateTime; }
    public String getComment_num() { return comment_num; }
    public void setComment_num(String comment_num) { this.comment_num = comment_num; }
    public String getHistory_index() { return history_index; }
    public void setHistory_index(String history_index) { this.history_index = history_index; }
    /**
     * Getter and setter hand over the same String that PinyinComparator reads.
     */
    public String getSortLetters() { return sortLetters; }
    public void setSortLetters(String sortLetters) { this.sortLetters = sortLetters; }
    public String getIs_ad() { return is_ad; }
    public void setIs_ad(String is_ad) { this.is_ad = is_ad; }
    public String getGoToType() { return goToType; }
    public void setGoToType(String goToType) { this.goToType = goToType; }
    public String getTips_time() { return tips_time; }
    public void setTips_time(String tips_time) { this.tips_time = tips_time; }
    public String getTips_content() { return tips_content; }
    public void setTips_content(String tips_content) { this.tips_content = tips_content; }
    public boolean isTips_is_new() { return tips_is_new; }
    public void setTips_is_new(boolean tips_is_new) { this.tips_is_new = tips_is_new; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getCur_num() { return cur_num; }
    public void setCur_num(int cur_num) { this.cur_num = cur_num; }
    public int getTotal_num() { return total_num; }
    public void setTotal_num(int total_num) { this.total_num = total_num; }
    public int getPraise_count() { return praise_count; }
    public void setPraise_count(int praise_count) { this.praise_count = praise_count; }
    public long getCollectTime() { return collectTime; }
    public void setCollectTime(long collectTime) { this.collectTime = collectTime; }
    public boolean isOver() { return over; }
    public void setOver(boolean over) { this.over = over; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public boolean isUpdated() { return updated; }
    public void setUpdated(boolean updated) { this.updated = updated; }
    public boolean isCanDownload() { return canDownload; }
    public void setCanDownload(boolean canDownload) { this.canDownload = canDownload; }
    public ArrayList<String> getFrom_ids() { return from_ids; }
    public void setFrom_ids(ArrayList<String> from_ids) { this.from_ids = from_ids; }
    public ArrayList<String> getFrom_sites() { return from_sites; }
    public void setFrom_sites(ArrayList<String> from_sites) { this.from_sites = from_sites; }
    public ArrayList<User2> getWatch_users() { return watch_users; }
    public void setWatch_users(ArrayList<User2> watch_users) { this.watch_users = watch_users; }
    public ArrayList<Episode2> getEpisode() { return episode; }
    public void setEpisode(ArrayList<Episode2> episode) { this.episode = episode; }
    /**
     * Returns the live list, so items added through it become part of this object's hua list.
     */
    public ArrayList<Episode> getHua_list() { return hua_list; }
    public void setHua_list(ArrayList<Episode> hua_list) { this.hua_list = hua_list; }
    public ArrayList<Episode> getJuan_list() { return juan_list; }
    public void setJuan_list(ArrayList<Episode> juan_list) { this.juan_list = juan_list; }
    public ArrayList<Episode> getFan_list() { return fan_list; }
    public void setFan_list(ArrayList<Episode> fan_list) { this.fan_list = fan_list; }
}
