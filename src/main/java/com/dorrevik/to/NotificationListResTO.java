/*
 * Response of SystemMessage notifications, which PollingService stores and counts the unread ones
 * of.
 */
package com.dorrevik.to;

import java.util.List;

public final class NotificationListResTO extends ResTO {
    public List<SystemMessage> notifications;
}
