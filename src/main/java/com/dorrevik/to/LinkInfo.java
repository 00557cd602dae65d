package com.dorrevik.to;

/**
 * Link entry; show is a plain int with no values checked here.
 */
public final class LinkInfo extends ResTO {

    public int    show;

    public String title;

    public String url;

    public String iconUrl;
}
