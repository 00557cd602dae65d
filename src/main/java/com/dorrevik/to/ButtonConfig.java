package com.dorrevik.to;

/**
 * Button settings; type and style are plain ints with no range checked.
 */
public final class ButtonConfig {

    public int     type;

    /**
     * Button style
     */
    public int     style;

    /**
     * 按钮是否显示
     */
    public boolean visible;

    public String  label;
}
