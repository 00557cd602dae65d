package com.dorrevik.to;

public final class Article extends ResTO {

    public String title;

    public String summary;

    public String date;

    public String url;

    public String category;

    /**
     * Starts as unread; status and pinned default to 0 and false.
     */
    public boolean read = false;

    public int status;
    
    public String author;
    
    public boolean pinned;
}
