/*
 * Holds one channel's id, name, picture, intro, count, videos text, RankItem series, order index,
 * ctype and lock flag, and carries part of that data across Android Parcels. writeToParcel and
 * CREATOR.createFromParcel handle the same six fields in the same order. Series, order index,
 * ctype and lock are not parceled, so a copy read from a Parcel has the values the no-argument
 * constructor leaves for them.
 */
package com.qualelio.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ChannelInfo implements Parcelable {

    private int id;
    private String name;
    private String picture;
    private String intro;
    private int count;
    private String videos;
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getVideos() {
        return videos;
    }

    public void setVideos(String videos) {
        this.videos = videos;
    }

    private List<RankItem> series;
    private int orderIndex;
    private int ctype;
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public List<RankItem> getSeries() {
        return series;
    }

    public void setSeries(List<RankItem> series) {
        this.series = series;
    }

    public int getOrder_index() {
        return orderIndex;
    }

    public void setOrder_index(int order_index) {
        this.orderIndex = order_index;
    }


    /**
     * Order index starts at 10000 instead of 0, so a channel whose setOrder_index is never called
     * keeps 10000, and so does every copy rebuilt from a Parcel.
     */
    public ChannelInfo() {
        orderIndex = 10000;
    }

    public int getCtype() {
        return ctype;
    }

    public void setCtype(int ctype) {
        this.ctype = ctype;
    }

    @Override
    public int describeContents() {
        // Returns 0 because only ints and strings are written, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This write order is the Parcel layout: createFromParcel reads id, name, picture, intro,
        // count and videos in exactly this order. Changing the order on one side only would shift
        // every later value into the wrong field.
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeString(picture);
        parcel.writeString(intro);
        parcel.writeInt(count);
        parcel.writeString(videos);

    }

    public static final Parcelable.Creator<ChannelInfo> CREATOR = new Creator<ChannelInfo>() {
        @Override
        public ChannelInfo createFromParcel(Parcel source) {
            // Built through the no-argument constructor, so each unparceled copy has orderIndex
            // 10000, series null, ctype 0 and lock false.
            ChannelInfo channelInfo = new ChannelInfo();
            channelInfo.id = source.readInt();
            channelInfo.name = source.readString();
            channelInfo.picture = source.readString();
            channelInfo.intro = source.readString();
            channelInfo.count = source.readInt();
            channelInfo.videos = source.readString();
            return channelInfo;
        }

        @Override
        public ChannelInfo[] newArray(int size) {
            return new ChannelInfo[size];
        }
    };
    private boolean lock;

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }
}
