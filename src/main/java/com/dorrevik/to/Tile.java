package com.dorrevik.to;

/**
 * Same fields as Widget in a different order; neither class extends the other.
 */
public final class Tile {

    public String icon;

    public String title;

    public int    width;

    public int    height;

    public String url;

    public String desc;

}
