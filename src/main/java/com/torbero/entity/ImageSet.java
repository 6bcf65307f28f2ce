package com.torbero.entity;

import java.util.List;

public class ImageSet {
    /**
     * 图集类型，默认0
     */
    public int type=0;
    /**
     * Public fields with no checks. imgList stays null until assigned.
     */
    public String name;
    public List<AlbumImage> imgList;
}
