/*
 * Stand-in for the Tencent QQ sign-in SDK's user-info call (com.tencent.connect.UserInfo). It answers, on the
 * main thread, the nickname and gender of the signed-in QQ user, both derived from the openid; without a valid
 * session it answers an error, as the real service does.
 */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        final String openId = token.isSessionValid() ? token.getOpenId() : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (openId == null) {
                    listener.onError(new UiError(100030, "用户未登录", null));
                    return;
                }
                // The real answer also carries avatar URLs (figureurl and the like) and other
                // profile fields; this one has only ret, msg, nickname and gender.
                JSONObject info = new JSONObject();
                try {
                    info.put("ret", 0);
                    info.put("msg", "");
                    info.put("nickname", "QQ用户" + openId.substring(0, 6));
                    info.put("gender", Character.digit(openId.charAt(openId.length() - 1), 16) % 2 == 0 ? "男" : "女");
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                listener.onComplete(info);
            }
        });
    }
}
