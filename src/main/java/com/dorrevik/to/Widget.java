package com.dorrevik.to;

/**
 * A login mode of init's third_logins. Same fields as Tile, declared separately; neither type can
 * be used in place of the other.
 */
public final class Widget {
    public String title;
    public String pic;
    public int    type;
    public int    support;
    public String url;
    public String picPress;
}
