package com.dorrevik.ui.login;

import com.dorrevik.widget.verify.VerifyView;

/**
 * Retries an account/password login with the verify code the user entered.
 */
final class VerifyCodeListener implements VerifyView.OnSubmitListener {
    final LoginPanel.AccountLoginCallback callback;
    private final String account;
    private final String password;

    VerifyCodeListener(LoginPanel.AccountLoginCallback l, String user, String passwd) {
        this.callback = l;
        this.account = user;
        this.password = passwd;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public final void onSubmit(String code) {
        if (callback.this$0.verifier != null && callback.this$0.verifier.isShowing()) {
            callback.this$0.verifier.dismiss();
        }
        // The code must be stored first, because login takes only the account and password.
        callback.this$0.verifyCode = code;
        callback.this$0.login(account, password);
    }
}
