package com.dorrevik.to;

/**
 * Link entry; type is a plain int with no values checked here.
 */
public final class LinkInfo extends ResTO {

    public int    type;

    public String title;

    public String iconUrl;

    public String url;
}
