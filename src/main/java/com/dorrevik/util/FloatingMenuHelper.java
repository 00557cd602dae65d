/*
 * Hides the floating UI of the running Dorrevik instance and cancels the notification that
 * replaces the floating icon. Both calls are static and keep no state.
 */
package com.dorrevik.util;

import android.app.NotificationManager;
import android.content.Context;

import com.dorrevik.Dorrevik;

/**
 * 悬浮菜单相关的辅助方法
 */
public final class FloatingMenuHelper {

    /** FMSettingsPositionView 以通知代替悬浮图标时使用的通知id */
    private static final int NOTIFICATION_ID = 100;

    private FloatingMenuHelper() {
    }

    /**
     * 取消悬浮菜单的通知
     */
    public static void cancelNotification(Context context) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService may return null. Then there is nothing to cancel, and the call ends
        // quietly.
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * 隐藏悬浮菜单、消息气泡和悬浮图标，并取消悬浮菜单的通知
     */
    public static void hide(Context context) {
        Dorrevik dorrevik = Dorrevik.getInstance();
        // With no instance, only the notification is cancelled. It is cancelled in either case.
        if (dorrevik != null) {
            dorrevik.hideFloatingMenuNew();
            dorrevik.hideFloatingMessage();
            dorrevik.hideFloatingButton();
        }
        cancelNotification(context);
    }
}
