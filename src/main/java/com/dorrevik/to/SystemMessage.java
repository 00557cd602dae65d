package com.dorrevik.to;

public final class SystemMessage extends Announcement {

    /**
     * Defaults to false; PollingService reads this field when it counts messages.
     */
    public boolean unread;

}
