package com.dorrevik.ui.login;

import com.dorrevik.to.ResTO;

/**
 * Runs after a login response. It clears whichever waiting indicator applies, then posts the
 * result handling to the UI thread.
 */
final class ResponseDispatch implements Runnable {
    ResponseDispatch(LoginResponseCallback login, boolean headless, ResTO response, String user,
            boolean verify, String md5) {
        callback = login;
        loading = headless;
        this.response = response;
        loginStr = user;
        fast = verify;
        extra = md5;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public final void run() {
        if (loading) {
            // If hiding the waiting dialog returns false, the response is dropped.
            if (!callback.outer.hideWaitingDialog()) {
                return;
            }
        } else {
            callback.outer.dismissLoading();
        }
        // Only one response per pending login is handled. The flag is cleared after posting.
        if (!LoginPanel.loginInProgress) {
            return;
        }
        callback.outer.activity.runOnUiThread(new ResponseUiTask(this, response, loginStr, fast, extra));
        LoginPanel.loginInProgress = false;
    }

    final LoginResponseCallback callback;
    private final boolean loading;
    private final ResTO response;
    private final String loginStr;
    private final boolean fast;
    private final String extra;
}
