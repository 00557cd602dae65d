/*
 * Stand-in for the Wepay NFC pay plugin (com.wepayplugin.nfcstd.WepayPlugin), a billing stand-in: nobody pays.
 * genWepayPayRequestJar shows no pay screen; it answers the way the plugin does when its screen finishes, as an
 * activity result for request code reqCod with extra "result", delivered to the calling activity on the main
 * thread. The answer is "cancel" unless a test has called setNextResult for the next payment ("success",
 * "fail" or "error").
 */
package com.wepayplugin.nfcstd;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WepayPlugin {

    /** Request code under which the plugin's result comes back to the calling activity. */
    public static int reqCod = 1011;

    private static String nextResult;
    private static String lastRequest;

    /**
     * Pays the order described by payRequest (JSON from the pay server).
     *
     * @param activityClass the calling activity's class
     * @param flag passed as the SDK gives it; the stand-in has no use for it
     */
    public static void genWepayPayRequestJar(final Activity activity, Class<?> activityClass, String payRequest,
            boolean flag) {
        String result;
        synchronized (WepayPlugin.class) {
            lastRequest = payRequest;
            result = nextResult == null ? "cancel" : nextResult;
            nextResult = null;
        }
        final Intent data = new Intent();
        data.putExtra("result", result);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliverResult(activity, reqCod, Activity.RESULT_OK, data);
            }
        });
    }

    /** For tests only: what the next payment answers (once): "success", "fail", "error" or "cancel". */
    public static synchronized void setNextResult(String result) {
        nextResult = result;
    }

    /** For tests only: the pay request (JSON) of the last payment started, or null. */
    public static synchronized String getLastRequest() {
        return lastRequest;
    }

    /** Calls the activity's onActivityResult, as the platform does when a started screen finishes. */
    private static void deliverResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The platform delivers a result just before the activity resumes; this stub calls
        // onActivityResult from a posted task, whatever lifecycle state the activity is in.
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
