/*
 * A background thread counts down 60 seconds from its construction. Once per second it posts an
 * update to the UI thread that shows the remaining seconds and keeps the TextView disabled. When
 * the count ends or the thread is interrupted, it restores the resend text and enables the view
 * again.
 */
package com.dorrevik.util;

import android.app.Activity;
import android.widget.TextView;

/**
 * 60秒验证倒计时
 */
public final class VerifyCodeCountdown extends Thread {
    Activity activity;
    TextView textView;

    long startTime;

    boolean running;

    public VerifyCodeCountdown(Activity activity, TextView textView) {
        this.activity = activity;
        this.textView = textView;
        // The clock starts at construction, so any delay before start() is taken out of the 60
        // seconds.
        startTime = System.currentTimeMillis();
        running = true;
    }

    private void stopCountdown() {
        running = false;
    }

    @Override
    public void run() {
        long timeDelta = 0;
        final long[] left = new long[1];
        // The division is integer division. After 2500 ms, 2500 / 1000 = 2 and 58 seconds remain.
        // The loop ends once 60000 ms have passed and the value reaches 0.
        while (running && ((left[0] = (60 - ((timeDelta = System.currentTimeMillis() - startTime) / 1000))) > 0)) {
            // Copied into a final local because the posted Runnable runs later, after left[0] may
            // have changed.
            final long secondsLeft = left[0];
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String text = activity.getString(R.string.dcn_verify_code_time_left, secondsLeft);
                    textView.setText(text);
                    textView.setEnabled(false);
                }
            });
            try {
                sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt ends the loop, and the resend state below is still applied.
                stopCountdown();
            }
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textView.setText(activity.getString(R.string.dcn_register_verify_resend));
                textView.setEnabled(true);
            }
        });
    }
}
