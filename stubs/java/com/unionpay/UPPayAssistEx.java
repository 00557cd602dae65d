/*
 * Stand-in for the UnionPay plugin's entry point (com.unionpay.UPPayAssistEx), a billing stand-in: nobody pays.
 * startPayByJAR shows no pay screen; it answers the way the plugin's screen does when it finishes, as an
 * activity result with extra "pay_result" delivered to the calling activity on the main thread. The answer
 * is "cancel" unless a test has called setNextPayResult for the next payment ("success" or "fail").
 */
package com.unionpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UPPayAssistEx {

    /** Request code of the plugin's pay screen. */
    private static final int REQUEST_PAY = 10;

    private static String nextPayResult;
    private static String lastTn;

    /**
     * Pays the order with transaction number tn.
     *
     * @param payActivity the plugin's pay screen class, which the host declares; not shown by this stand-in
     * @param mode "00" for the live service
     */
    public static void startPayByJAR(final Activity activity, Class<?> payActivity, String spId, String sysProvider,
            String tn, String mode) {
        // payActivity, spId, sysProvider and mode are ignored, so test mode "01" answers like live
        // mode "00"; the real plugin starts payActivity for a result.
        String result;
        synchronized (UPPayAssistEx.class) {
            lastTn = tn;
            result = nextPayResult == null ? "cancel" : nextPayResult;
            nextPayResult = null;
        }
        final Intent data = new Intent();
        data.putExtra("pay_result", result);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliverResult(activity, REQUEST_PAY, Activity.RESULT_OK, data);
            }
        });
    }

    /** For tests only: what the next payment answers (once): "success", "fail" or "cancel". */
    public static synchronized void setNextPayResult(String payResult) {
        nextPayResult = payResult;
    }

    /** For tests only: the transaction number of the last payment started, or null. */
    public static synchronized String getLastTn() {
        return lastTn;
    }

    /** Calls the activity's onActivityResult, as the platform does when a started screen finishes. */
    private static void deliverResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The platform delivers a result just before the activity resumes; here it is delivered at
        // once, whatever the activity's state.
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, requestCode, resultCode, data);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (RuntimeException) e.getCause();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
