package com.dorrevik.to;

public final class SystemMessage extends Announcement {

    /**
     * Despite its name, true means the message has been read (server "read" == 1, the DB column
     * "read", or opened in the message centre). Defaults to false; PollingService counts the
     * messages where it is false.
     */
    public boolean unread;

}
