package com.dorrevik.to;

public final class SystemMessage extends Announcement {

    /**
     * True when the message has been read (server "read" == 1, the DB column "read", or opened in
     * the message centre). Defaults to false; PollingService counts the messages where it is false.
     */
    public boolean read;

}
