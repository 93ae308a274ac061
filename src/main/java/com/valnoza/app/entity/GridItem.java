package com.valnoza.app.entity;

/**
 * 抓拍图片: its path, its date (yyyy-MM-dd) and the section of that date.
 */
public class GridItem {
    private String path;
    private String time;
    /**
     * Stays 0 until set; StickyGridAdapter shows a date where the section changes from the item
     * before.
     */
    private int section;

    public GridItem(String path, String time) {
        this.path = path;
        this.time = time;
    }

    public String getPath() {
        return path;
    }

    public String getTime() {
        return time;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }
}
