package com.dorrevik.ui.login;

import com.dorrevik.widget.verify.VerifyView;

/**
 * Retries a phone login with the verify code the user entered.
 */
final class VerifyCodeListener implements VerifyView.OnSubmitListener {
    final PhoneLoginCallback callback;
    private final String phoneNum;
    private final String smsCode;

    VerifyCodeListener(PhoneLoginCallback callback, String phoneNum, String smsCode) {
        this.callback = callback;
        this.phoneNum = phoneNum;
        this.smsCode = smsCode;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public final void onSubmit(String code) {
        if (callback.outer.verifier != null && callback.outer.verifier.isShowing()) {
            callback.outer.verifier.dismiss();
        }
        // The code must be stored first, because loginByPhone takes only the phone number and SMS code.
        callback.outer.verifyCode = code;
        callback.outer.loginByPhone(phoneNum, smsCode);
    }
}
