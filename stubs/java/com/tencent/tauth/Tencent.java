/*
 * Stand-in for the Tencent QQ sign-in SDK's entry point (com.tencent.tauth.Tencent). It reaches no sign-in
 * service; it only lets the SDK's QQ path run. login answers the way the real SDK's sign-in screen does:
 * an activity result (request 10100, result 10101) delivered to the calling activity on the main thread,
 * which the activity hands to handleResultData. The openid and access token are derived from the app id,
 * so the same app always gets the same QQ user.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Tencent {

    private static final int REQUEST_LOGIN = 10100;
    private static final int RESULT_LOGIN = 10101;
    private static final String KEY_APP_ID = "key_appid";
    private static final String KEY_RESPONSE = "key_response";
    /** Lifetime of a token, in seconds (90 days). */
    private static final String EXPIRES_IN = "7776000";

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /**
     * Signs the app's QQ user in. The answer comes back as the activity's onActivityResult, like the real
     * sign-in screen's; the activity passes it on to {@link #handleResultData} with its listener.
     */
    public void login(final Activity activity, String scope, IUiListener listener) {
        // The scope is ignored and every sign-in succeeds at once, whereas the real SDK shows QQ's
        // sign-in screen and asks the user to grant the scope.
        JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
            response.put("openid", digest("openid:" + appId));
            response.put("access_token", digest("access_token:" + appId));
            response.put("expires_in", EXPIRES_IN);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        final Intent data = new Intent();
        data.putExtra(KEY_APP_ID, appId);
        data.putExtra(KEY_RESPONSE, response.toString());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliverResult(activity, REQUEST_LOGIN, RESULT_LOGIN, data);
            }
        });
    }

    /** Reads a sign-in result, starts the app's QQ session with it and hands it to the listener. */
    public static void handleResultData(Intent data, IUiListener listener) {
        String response = data == null ? null : data.getStringExtra(KEY_RESPONSE);
        if (response == null) {
            listener.onCancel();
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(response);
            QQToken token = QQAuth.createInstance(data.getStringExtra(KEY_APP_ID), null).getQQToken();
            token.setOpenId(json.getString("openid"));
            token.setAccessToken(json.getString("access_token"), json.getString("expires_in"));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, e.getMessage(), response));
            return;
        }
        listener.onComplete(json);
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

    /** Upper-case hex MD5 of text, the shape of a QQ openid. */
    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02X", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
