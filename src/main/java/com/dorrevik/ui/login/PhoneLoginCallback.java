/*
 * Handles the phone login response, using the phone number and SMS code captured at construction.
 * A failure, or any code other than 2000 and 2001, shows a toast, reports 2001 to outer.callback
 * when one is set, and drops the panel's verifier. Code 2001 with a TextResTO shows the verify
 * dialog, whose submit listener retries with the same phone and code. Code 2000 stores the user in
 * outer.pendingUser and hands it to handleLoginSuccess.
 */
package com.dorrevik.ui.login;

import android.text.TextUtils;

import com.dorrevik.LoginInfo;
import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.to.ResTO;
import com.dorrevik.to.TextResTO;
import com.dorrevik.to.UserTO;
import com.dorrevik.util.R;
import com.dorrevik.widget.verify.VerifyDialog;

final class PhoneLoginCallback implements DataCallback {
    @Override
    public final void onFailure(Throwable error) {
        outer.showToast(outer.activity.getString(R.string.dcn_login_failed));
        if (null != outer.callback) {
            String msg = "";
            if (error != null) {
                // getMessage() may return null, so the callback can still receive a null message.
                msg = error.getMessage();
            }
            outer.callback.callback(2001, new LoginInfo(msg));
        }
        // A failed request also drops the verifier, so a retry never reuses the old dialog.
        if (null != outer.verifier) {
            outer.verifier = null;
        }
    }

    private void handleResult(ResTO result) {
        // Code 2001 with a TextResTO opens a verification step. The existing dialog is reused with
        // the new info, or one is created. Then a listener carrying the phone number and SMS code is
        // attached.
        if (result.code == 2001L
                && result instanceof TextResTO) {
            TextResTO textResult = (TextResTO) result;
            if (null != outer.verifier) {
                outer.verifier.setVerifyInfo(textResult);
            } else {
                outer.verifier = new VerifyDialog(outer.activity, R.style.dcn_dialog_login,
                        textResult);
            }
            // A new listener replaces the previous one each time, so it always carries this
            // callback's phone number and code.
            outer.verifier.setOnSubmitListener(new VerifyCodeListener(this, phoneNum, smsCode));
            outer.verifier.show();
        } else if (result.code == 2000L) {
            // The cast assumes a 2000 result is a UserTO. loginStr is set from userName before
            // login success.
            outer.pendingUser = (UserTO) result;
            outer.pendingUser.loginStr = outer.pendingUser.userName;
            outer.pendingUser.isFast = outer.pendingUser.isFast;

            outer.handleLoginSuccess(outer.pendingUser);
            // Only the reference is cleared, so a later 2001 builds a new dialog. The dialog is
            // not dismissed here.
            if (null != outer.verifier) {
                outer.verifier = null;
            }
        } else {
            // A server message is preferred; an empty or null one falls back to the generic login
            // failure text.
            if (!TextUtils.isEmpty(result.message)) {
                outer.showToast(result.message);
            } else {
                outer.showToast(outer.activity.getString(R.string.dcn_login_failed));
            }
            if (null != outer.callback) {
                // result.message is passed unchanged, even when empty or null.
                outer.callback.callback(2001, new LoginInfo(result.message));
            }
            if (null != outer.verifier) {
                outer.verifier = null;
            }
        }
    }

    PhoneLoginCallback(LoginPanel loginPanel, String phoneNum, String smsCode) {
        super();
        outer = loginPanel;
        this.phoneNum = phoneNum;
        this.smsCode = smsCode;
    }

    /**
     * Captured once; every verify retry from this callback reuses them.
     */
    private final String   phoneNum;
    private final String   smsCode;
	final LoginPanel outer;

    @Override
    public final void onSuccess(Object result) {
        handleResult((ResTO) result);
    }
}
