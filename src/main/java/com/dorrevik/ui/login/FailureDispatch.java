package com.dorrevik.ui.login;

import android.text.TextUtils;
import android.view.View;

import com.dorrevik.LoginInfo;
import com.dorrevik.util.R;

/**
 * Handles a login that failed without a usable response. It uses the same waiting-dialog gate as
 * ResponseDispatch, then reports on the UI thread.
 */
final class FailureDispatch implements Runnable {
    FailureDispatch(LoginPanel.LoginCallback l, boolean headless, Throwable error, String msg) {
        this.callback = l;
        this.loading = headless;
        this.error = error;
        this.message = msg;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public final void run() {
        if (loading) {
            if (!callback.this$0.hideWaitingDialog()) {
                return;
            }
        } else {
            callback.this$0.dismissLoading();
        }
        callback.this$0.activity.runOnUiThread(new Runnable() {

            @SuppressWarnings("synthetic-access")
            @Override
            public final void run() {
                callback.this$0.showToast(callback.this$0.activity.getString(R.string.dcn_login_failed));
                if (callback.this$0.callback != null) {
                    // The caller gets the throwable's message, or an empty string when there is no
                    // throwable.
                    String code = "";
                    if (error != null) {
                        code = error.getMessage();
                    }
                    callback.this$0.rootView.setVisibility(View.VISIBLE);
                    // With no message, the password field is reset to fakePassword.
                    if (TextUtils.isEmpty(message)) {
                        callback.this$0.passwordInput.setText(callback.this$0.fakePassword);
                    }
                    callback.this$0.callback.callback(2001, new LoginInfo(code));
                }
                // Cleared whether or not a callback is registered, so the next login can proceed.
                LoginPanel.loginPending = false;
            }

        });
    }

    final LoginPanel.LoginCallback callback;
    private final boolean loading;
    private final Throwable error;
    private final String message;
}
