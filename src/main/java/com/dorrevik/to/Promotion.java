package com.dorrevik.to;

/**
 * Promotion entry; startTime and endTime are plain longs with no order checked here.
 */
public final class Promotion {

    /**
     * Promotion description
     */
    public String description;

    /**
     * Promotion ending time
     */
    public long   endTime;

    /**
     * Promotion starting time
     */
    public long   startTime;

    /**
     * Promotion title
     */
    public String title;

    /**
     * Url of the promotion detail page
     */
    public String url;
}
