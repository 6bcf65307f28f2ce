/*
 * Names a list of AlbumImage entries; count is set apart from imgList.
 */
package com.torbero.entity;

import java.util.List;

public class ImageSet {
    /**
     * 图集中的图片数，默认0
     */
    public int count=0;
    public String name;
    public List<AlbumImage> imgList;
}
