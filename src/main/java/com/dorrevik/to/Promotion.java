package com.dorrevik.to;

/**
 * An account's remark entry (api/user/getRemark data); appId and memberId are plain longs with no
 * value checked here.
 */
public final class Promotion {

    /**
     * Time of the last login
     */
    public String lastTime;

    /**
     * Member id of the account
     */
    public long   memberId;

    /**
     * App id
     */
    public long   appId;

    /**
     * The remark text
     */
    public String remark;

    /**
     * Name of the app last logged into
     */
    public String lastAppName;
}
