package com.dorrevik.to;

public final class Hint extends ResTO {

    public String title;

    public String url;

    public String summary;
}
