/*
 * Relaunches the app when it receives RESTART_ACTION, and ignores any other action. It builds the
 * package's launch intent, schedules it through AlarmManager about 100 ms ahead, then ends the
 * process with System.exit(0), so the alarm starts a fresh task after the old process is gone.
 */
package com.dorrevik.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * 该Restart Broadcast用于重启app
 * 
 */
public class RestartBroadcastReceiver extends BroadcastReceiver {

    public static final String RESTART_ACTION = "com.dorrevik.ACTION_RESTART_GAME";

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (RESTART_ACTION.equals(intent.getAction())) {
            try {
                final PackageManager pm = context.getApplicationContext().getPackageManager();
                Intent appIntent = pm.getLaunchIntentForPackage(context.getPackageName());
                // FLAG_ACTIVITY_CLEAR_TASK exists only from Honeycomb on, so older releases fall
                // back to CLEAR_TOP.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code,
                // so only this launch intent fires.
                final PendingIntent pendingIntent = PendingIntent.getActivity(context, 223344, appIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                final AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
                // 退出程序
                System.exit(0);
            } catch (Exception e) {
                // Any exception here, including one from a null launch intent, skips the exit, so
                // the process keeps running.
                e.printStackTrace();
            }
        }
    }
}
