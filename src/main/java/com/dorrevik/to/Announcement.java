/*
 * Plain data holder with public string fields. Java serialization checks serialVersionUID when
 * reading an instance back, so that value changes only when the stored form changes incompatibly.
 */
package com.dorrevik.to;

import java.io.Serializable;

/**
 * 公告
 */
public class Announcement implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;

    public String senderNickname;

    public String title;

    public String url;

    public String contentType;

    public String content;

    public String source;

    public String publishTime;

}
