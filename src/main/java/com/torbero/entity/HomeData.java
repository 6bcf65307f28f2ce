/*
 * Carries every list for a home screen in one Serializable object: banners, several VideoItem
 * lists, RecGroup entries and two GameInfo lists. Each list is kept and returned as given, so
 * changing a returned list changes this object, and any list stays null until set. Writing the
 * object needs every element type to be Serializable as well.
 */
package com.torbero.entity;

import java.io.Serializable;
import java.util.List;

public class HomeData implements Serializable {
    /**
     * Fixed at 1 so saved instances still load after compatible changes such as added fields;
     * renaming or retyping a field breaks them regardless.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Accessor names follow the fields as spelled, scoll and horScrollGrame included, so those are
     * the exposed property names.
     */
    private List<Banner> scoll;
    private List<VideoItem> hot_video;
    private List<VideoItem> hot_sheet;
    private List<VideoItem> rec_sheet;
    private List<VideoItem> person_sheet;
    private List<VideoItem> dayVideo;
    private List<VideoItem> corser;
    private List<RecGroup> rec_group;
    private List<GameInfo> horScrollGrame;
    private List<GameInfo> gridGame;

    public List<GameInfo> getHorScrollGrame() {
        return horScrollGrame;
    }

    public void setHorScrollGrame(List<GameInfo> horScrollGrame) {
        this.horScrollGrame = horScrollGrame;
    }

    public List<GameInfo> getGridGame() {
        return gridGame;
    }

    public void setGridGame(List<GameInfo> gridGame) {
        this.gridGame = gridGame;
    }

    public List<Banner> getScoll() {
        return scoll;
    }

    public void setScoll(List<Banner> scoll) {
        this.scoll = scoll;
    }

    public List<VideoItem> getHot_video() {
        return hot_video;
    }

    public void setHot_video(List<VideoItem> hot_video) {
        this.hot_video = hot_video;
    }


    public List<VideoItem> getDayVideo() {
        return dayVideo;
    }

    public void setDayVideo(List<VideoItem> dayVideo) {
        this.dayVideo = dayVideo;
    }

    public List<VideoItem> getRec_sheet() {
        return rec_sheet;
    }

    public void setRec_sheet(List<VideoItem> rec_sheet) {
        this.rec_sheet = rec_sheet;
    }

    public List<VideoItem> getHot_sheet() {
        return hot_sheet;
    }

    public void setHot_sheet(List<VideoItem> hot_sheet) {
        this.hot_sheet = hot_sheet;
    }

    public List<VideoItem> getPerson_sheet() {
        return person_sheet;
    }

    public void setPerson_sheet(List<VideoItem> person_sheet) {
        this.person_sheet = person_sheet;
    }

    public List<VideoItem> getCorser() {
        return corser;
    }

    public void setCorser(List<VideoItem> corser) {
        this.corser = corser;
    }

    public List<RecGroup> getRec_group() {
        return rec_group;
    }

    public void setRec_group(List<RecGroup> rec_group) {
        this.rec_group = rec_group;
    }

}
