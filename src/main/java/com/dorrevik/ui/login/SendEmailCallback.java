/*
 * Handles the response to sending an email verification code. Success shows the email code panel,
 * shows a toast and starts a VerifyCodeCountdown on resendEmailLink. A failure or any other code
 * shows a toast and reports 2001 to outer.callback. Loading is hidden first, and afterCodeRequest
 * runs last on every path.
 */
package com.dorrevik.ui.login;

import android.text.TextUtils;

import com.dorrevik.LoginInfo;
import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.to.ResTO;
import com.dorrevik.util.R;
import com.dorrevik.util.VerifyCodeCountdown;

final class SendEmailCallback implements DataCallback {
    @Override
    public final void onFailure(Throwable error) {
        // Request failure shows the generic toast and reports code 2001, with an empty message if
        // error is null.
        outer.dismissLoading();
        // 发送验证码失败
        outer.showToast(outer.activity.getString(R.string.dcn_send_code_failed));
        if (null != outer.callback) {
            String msg = "";
            if (error != null) {
                msg = error.getMessage();
            }
            outer.callback.callback(2001, new LoginInfo(msg));
        }
        outer.afterCodeRequest();
    }

   
    /**
     * Code 2000 always switches to the email code layout and starts the countdown on the resend
     * link. Other codes show the server message, or the generic failure text, and pass
     * result.message to the callback.
     */
    private void handleResult(ResTO result) {
        outer.dismissLoading();
        // 发送验证码成功
        if (result.code == 2000L) {
            outer.showPanel(outer.emailVerCodeLayout);
            outer.showToast(outer.activity.getString(R.string.dcn_send_email_success));
            new VerifyCodeCountdown(outer.activity, outer.resendEmailLink).start();
        } else {
            // The server message is used instead of the generic text when it is not empty.
            if (!TextUtils.isEmpty(result.message)) {
                outer.showToast(result.message);
            } else {
                // 发送验证码失败
                outer.showToast(outer.activity.getString(R.string.dcn_send_code_failed));
            }
            if (null != outer.callback) {
                // result.message is forwarded as is, so an empty or null message reaches the
                // callback.
                outer.callback.callback(2001, new LoginInfo(result.message));
            }
        }
        // Runs after the countdown has started, on success and error codes alike.
        outer.afterCodeRequest();
    }

    SendEmailCallback(LoginPanel loginPanel) {
        super();
        outer = loginPanel;
    }

    final LoginPanel outer;

    @Override
    public final void onSuccess(Object result) {
        handleResult((ResTO) result);
    }
}
