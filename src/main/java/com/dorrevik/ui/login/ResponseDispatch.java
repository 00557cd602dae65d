/*
 * Delivers a login response. It closes the waiting dialog or loading view as FailureDispatch does,
 * then, only while LoginPanel.loginInProgress is set, posts a ResponseUiTask to the UI thread and
 * clears the flag.
 */
package com.dorrevik.ui.login;

import com.dorrevik.to.ResTO;

final class ResponseDispatch implements Runnable {
    ResponseDispatch(LoginResponseCallback callback, boolean quickLogin, ResTO response, String loginStr,
            boolean fast, String password) {
        this.callback = callback;
        this.quickLogin = quickLogin;
        this.response = response;
        this.loginStr = loginStr;
        this.fast = fast;
        this.password = password;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public final void run() {
        if (quickLogin) {
            if (!callback.outer.hideWaitingDialog()) {
                return;
            }
        } else {
            callback.outer.dismissLoading();
        }
        // A response arriving after the flag was cleared, for example by FailureDispatch, is
        // dropped without touching the UI.
        if (!LoginPanel.loginInProgress) {
            return;
        }
        callback.outer.activity.runOnUiThread(new ResponseUiTask(this, response, loginStr, fast, password));
        // runOnUiThread runs the task at once when already on the UI thread, so there the task
        // finishes before this line; otherwise the flag is cleared first.
        LoginPanel.loginInProgress = false;
    }

    final LoginResponseCallback callback;
    private final boolean quickLogin;
    private final ResTO response;
    private final String loginStr;
    private final boolean fast;
    private final String password;
}
