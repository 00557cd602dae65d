/*
 * Handles the response to sending an SMS verification code. On 2000 it moves from the phone
 * registration layout to the phone code layout when needed, shows a toast, and starts a countdown
 * on the button that belongs to the current view. Otherwise it shows a toast and reports 2001 to
 * outer.callback. onFailure does the same reporting without reading a result. Loading is hidden
 * first in each path.
 */
package com.dorrevik.ui.login;

import android.text.TextUtils;

import com.dorrevik.LoginInfo;
import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.to.ResTO;
import com.dorrevik.util.R;
import com.dorrevik.util.VerifyCodeCountdown;

/**
 * 发送激活码
 */
final class SendSmsCallback implements DataCallback {
    @Override
    public final void onFailure(Throwable error) {
        outer.dismissLoading();
        // 发送验证码失败
        outer.showToast(outer.activity.getString(R.string.dcn_send_code_failed));
        if (null != outer.callback) {
            // msg stays empty when error is null, so the callback never gets the error as a null
            // object.
            String msg = "";
            if (error != null) {
                msg = error.getMessage();
            }
            outer.callback.callback(2001, new LoginInfo(msg));
        }
        // Runs whether or not a callback is set.
        outer.afterCodeRequest();
    }

   
    /**
     * Every outcome, success or not, ends with afterCodeRequest.
     */
    private void handleResult(ResTO result) {
        outer.dismissLoading();
        // 发送验证码成功
        if (result.code == 2000L) {
            // The layout switch happens before the countdown choice below, which reads
            // currentView.
            if (outer.currentView == outer.registerPhoneLayout) {
                outer.showPanel(outer.phoneVerCodeLayout);
            }
            // Example: a send from phoneLoginLayout skips the switch, and the countdown below runs
            // on getCodeButton.
            outer.showToast(outer.activity.getString(R.string.dcn_send_code_success));
            // The countdown goes to the button of the current view. On any other view no countdown
            // starts.
            if (outer.currentView == outer.phoneLoginLayout) {
                new VerifyCodeCountdown(outer.activity, outer.getCodeButton).start();
            } else if (outer.currentView == outer.phoneVerCodeLayout) {
                new VerifyCodeCountdown(outer.activity, outer.resendSmsLink).start();
            }
        } else {
            // The server text is shown when not empty; otherwise the generic send failure text.
            if (!TextUtils.isEmpty(result.message)) {
                outer.showToast(result.message);
            } else {
                // 发送验证码失败
                outer.showToast(outer.activity.getString(R.string.dcn_send_code_failed));
            }
            if (null != outer.callback) {
                // result.message goes to the callback even when it is empty.
                outer.callback.callback(2001, new LoginInfo(result.message));
            }
        }
        outer.afterCodeRequest();
    }

    SendSmsCallback(LoginPanel loginPanel) {
        super();
        outer = loginPanel;
    }

    final LoginPanel outer;

    @Override
    public final void onSuccess(Object result) {
        handleResult((ResTO) result);
    }
}
