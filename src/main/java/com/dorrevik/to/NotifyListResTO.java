/*
 * Response listing Announcement notifications; its DEFAULT_CODE hides ResTO's, with the same value
 * 1000.
 */
package com.dorrevik.to;

import java.util.List;

public final class NotifyListResTO extends ResTO {

    public static final long DEFAULT_CODE = 1000;

    public List<Announcement> notifications;
}
