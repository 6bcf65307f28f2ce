/*
 * Plain page holder with a total count and the page's items, typed as Cartoon. Unlike most
 * entities here, it is not Serializable.
 */
package com.torbero.entity;

import java.util.List;

/**
 * 专题列表的一页：总数和专题（以 Cartoon 表示）。
 */
public class Special {
    private int count;
    private List<Cartoon> series;

    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    public List<Cartoon> getSeries() { return series; }
    public void setSeries(List<Cartoon> series) { this.series = series; }
}
