package com.dorrevik.to;

/**
 * A frequency limit of init's frequency_limits; interval and times are plain ints with no range
 * checked.
 */
public final class ButtonConfig {

    public int     interval;

    /**
     * json 中的 times
     */
    public int     times;

    /**
     * json 中的 roll
     */
    public boolean roll;

    public String  res;
}
