package com.dorrevik.to;

/**
 * Same fields as Tile, declared separately; neither type can be used in place of the other.
 */
public final class Widget {
    public String icon;
    public String title;
    public int    width;
    public int    height;
    public String desc;
    public String url;
}
