package com.dorrevik.to;

import java.io.Serializable;

public final class Banner implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Trigger points (init, login, exit): single-bit values 1, 2 and 4, so they can be ORed
     * together in triggerPoint and tested with a mask.
     */
    public static final int TRIGGER_INIT = 0x00000001;
    public static final int TRIGGER_LOGIN = 0x00000001 << 1;
    public static final int TRIGGER_EXIT = 0x00000001 << 2;
    /**
     * Banner id
     */
    public int id;

    /**
     * Banner title
     */
    public String title;

    /**
     * Banner picture resource url
     */
    public String pic;

    /**
     * Banner jump url
     */
    public String url;

    /**
     * Trigger point
     */
    public int triggerPoint;

    /**
     * Output labels triggerPoint as trigger_point, which differs from the field name.
     */
    @SuppressWarnings("boxing")
    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("[id = ").append(id);
        builder.append(",title = ").append(title);
        builder.append(", pic = ").append(pic);
        builder.append(", url = ").append(url);
        builder.append(", trigger_point = ").append(triggerPoint).append("]");
        return builder.toString();
    }
}
