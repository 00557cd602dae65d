/*
 * Public string fields with no logic; star and size are text, so callers parse them before any
 * numeric use.
 */
package com.dorrevik.to;

/**
 * One game of the goodgames list; every field is kept as the string the server sent.
 */
public final class ChannelItem extends ResTO {

    public String logo;

    public String gameName;

    public String description;

    public String version;

    public String url;

    public String star;

    public String size;
}
