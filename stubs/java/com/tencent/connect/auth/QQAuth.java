/*
 * Stand-in for the Tencent QQ sign-in SDK's session holder (com.tencent.connect.auth.QQAuth). The session is
 * kept per app id, so the QQAuth and the Tencent made for one app id share it: Tencent's login result makes it
 * valid and logout clears it.
 */
package com.tencent.connect.auth;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class QQAuth {

    private static final Map<String, QQAuth> sessions = new HashMap<String, QQAuth>();

    private final QQToken token = new QQToken();

    private QQAuth() {
    }

    public static synchronized QQAuth createInstance(String appId, Context context) {
        QQAuth auth = sessions.get(appId);
        if (auth == null) {
            auth = new QQAuth();
            sessions.put(appId, auth);
        }
        return auth;
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public void logout(Context context) {
        token.setOpenId(null);
        token.setAccessToken(null, null);
    }

    public QQToken getQQToken() {
        return token;
    }
}
