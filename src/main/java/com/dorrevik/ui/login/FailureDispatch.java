/*
 * Handles a login attempt that ended with an exception. It first closes the waiting dialog for
 * quick login, or the loading view otherwise. Then, on the UI thread, it shows the failure toast,
 * restores the panel, reports the error to the outer callback and clears
 * LoginPanel.loginInProgress. Everything it touches lives on the panel reached through
 * callback.outer.
 */
package com.dorrevik.ui.login;

import android.text.TextUtils;
import android.view.View;

import com.dorrevik.LoginInfo;
import com.dorrevik.util.R;

final class FailureDispatch implements Runnable {
    FailureDispatch(LoginResponseCallback callback, boolean quickLogin, Throwable error, String password) {
        this.callback = callback;
        this.quickLogin = quickLogin;
        this.error = error;
        this.password = password;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public final void run() {
        if (quickLogin) {
            // If hideWaitingDialog returns false the run ends here, so no toast is shown and
            // loginInProgress stays set.
            if (!callback.outer.hideWaitingDialog()) {
                return;
            }
        } else {
            callback.outer.dismissLoading();
        }
        callback.outer.activity.runOnUiThread(new Runnable() {

            @SuppressWarnings("synthetic-access")
            @Override
            public final void run() {
                callback.outer.showToast(callback.outer.activity.getString(R.string.dcn_login_failed));
                if (callback.outer.callback != null) {
                    // Stays empty when error is null, so LoginInfo then gets an empty string
                    // rather than a message.
                    String code = "";
                    if (error != null) {
                        code = error.getMessage();
                    }
                    callback.outer.rootView.setVisibility(View.VISIBLE);
                    // With no password, the password field is reset to fakePassword.
                    if (TextUtils.isEmpty(password)) {
                        callback.outer.passwordInput.setText(callback.outer.fakePassword);
                    }
                    callback.outer.callback.callback(2001, new LoginInfo(code));
                }
                // Cleared whether or not a callback is registered; ResponseDispatch reads the same
                // flag.
                LoginPanel.loginInProgress = false;
            }

        });
    }

    final LoginResponseCallback callback;
    private final boolean quickLogin;
    private final Throwable error;
    private final String password;
}
