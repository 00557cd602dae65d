/*
 * Stops a service and resets the repeating alarm that starts it: the alarm is scheduled again for
 * a logged-in user and cancelled otherwise.
 */
package com.dorrevik.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * 后台轮询服务的启停
 */
public final class ServiceUtil {

    private ServiceUtil() {
    }

    /**
     * 停止正在运行的服务，并按登录状态处理登录时设置的重复闹钟（与LoginPanel相同的Intent和间隔）：
     * 已登录时重新设置，未登录时取消。
     * @param context 上下文
     * @param cls 服务类
     * @param action 服务的action
     */
    public static void restartService(Context context, Class<?> cls, String action) {
        Intent intent = new Intent(context, cls);
        intent.setAction(action);
        context.stopService(intent);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with the same component and action matches the alarm set at login, so
        // cancel removes it. FLAG_UPDATE_CURRENT keeps the existing PendingIntent and refreshes
        // its extras.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
        if (Util.isLogined(context)) {
            // The stored value is in minutes: the default of 30 becomes 1800 seconds here and
            // 1,800,000 ms below.
            int interval = Util.getFromSharedPreferences(Constants.FQCY_MSG_KEY, context, 30) * 60;
            // The first run is due at once, because the trigger time is the current elapsed time.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),
                    interval * 1000, pendingIntent);
        } else {
            // The PendingIntent itself is cancelled, not just the alarm, so the service intent can
            // no longer be fired through it.
            pendingIntent.cancel();
        }
    }
}
