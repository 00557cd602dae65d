package com.dorrevik.to;

/**
 * A register mode of init's third_regists. Same fields as Widget in a different order; neither
 * class extends the other.
 */
public final class Tile {

    public String title;

    public String pic;

    public int    type;

    public int    support;

    public String picPress;

    public String url;

}
