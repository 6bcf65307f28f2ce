/*
 * Holds one channel's display data (id, name, picture, intro, type, lock flag, count, a videos
 * string and a list of Cartoon series) and lets it pass between Android components as a
 * Parcelable. writeToParcel and CREATOR handle only six fields, in the fixed order id, name,
 * picture, intro, count, videos. A copy rebuilt from a parcel therefore has ctype 0, lock false,
 * series null and orderIndex 10000.
 */
package com.torbero.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ChannelInfo implements Parcelable {
	private int channelId;
	private String channelName;
	private String picture;
	private String intro;
	private int ctype;
	private boolean lock;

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

	private int count;
	private String videos;
	/**
	 * Accessors expose channelId as id, channelName as name and orderIndex as order_index.
	 */
	public int getId() {
		return channelId;
	}

	public void setId(int id) {
		this.channelId = id;
	}

	public String getName() {
		return channelName;
	}

	public void setName(String name) {
		this.channelName = name;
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

	private List<Cartoon> series;

	public List<Cartoon> getSeries() {
		return series;
	}

	public void setSeries(List<Cartoon> series) {
		this.series = series;
	}

	/**
	 * Starts at 10000 on every new instance, including ones built by CREATOR.
	 */
	private int orderIndex = 10000;

	public int getOrder_index() {
		return orderIndex;
	}

	public void setOrder_index(int order_index) {
		this.orderIndex = order_index;
	}

	public int getCtype() {
		return ctype;
	}

	public void setCtype(int ctype) {
		this.ctype = ctype;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so 0 is returned.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeInt(channelId);
		parcel.writeString(channelName);
		parcel.writeString(picture);
		parcel.writeString(intro);
		parcel.writeInt(count);
		parcel.writeString(videos);
	}

	/**
	 * Reads in the exact order writeToParcel writes; changing one side alone shifts every later
	 * value.
	 */
	public static final Creator<ChannelInfo> CREATOR = new Creator<ChannelInfo>() {
		@Override
		public ChannelInfo createFromParcel(Parcel parcel) {
			ChannelInfo channelInfo = new ChannelInfo();
			channelInfo.channelId = parcel.readInt();
			channelInfo.channelName = parcel.readString();
			channelInfo.picture = parcel.readString();
			channelInfo.intro = parcel.readString();
			channelInfo.count = parcel.readInt();
			channelInfo.videos = parcel.readString();
			return channelInfo;
		}

		@Override
		public ChannelInfo[] newArray(int size) {
			return new ChannelInfo[size];
		}
	};

	public boolean isLock() {
		return lock;
	}

	public void setLock(boolean lock) {
		this.lock = lock;
	}
}
