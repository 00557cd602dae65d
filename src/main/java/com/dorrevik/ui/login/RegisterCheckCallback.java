/*
 * Handles the result of a request whose success starts the next registration step, which
 * accountType chooses. A failure or any other code shows a toast and reports 2001 to
 * outer.callback. Loading is hidden at the start of each path, and afterCodeRequest always runs
 * last.
 */
package com.dorrevik.ui.login;

import android.text.TextUtils;

import com.dorrevik.LoginInfo;
import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.to.ResTO;
import com.dorrevik.util.R;

/**
 * 发送激活码
 */
final class RegisterCheckCallback implements DataCallback {
    @Override
    public final void onFailure(Throwable error) {
        outer.dismissLoading();
        // 发送验证码失败
        outer.showToast(outer.activity.getString(R.string.dcn_send_code_failed));
        if (null != outer.callback) {
            // msg stays the empty string when error is null. getMessage() may still give null.
            String msg = "";
            if (error != null) {
                msg = error.getMessage();
            }
            outer.callback.callback(2001, new LoginInfo(msg));
        }
        outer.afterCodeRequest();
    }

    
    /**
     * On code 2000 the next send depends on accountType: 1 the name registration, 2 the phone
     * code, 3 the email code with the stored account. Any other value sends nothing.
     */
    private void handleResult(ResTO result) {
        outer.dismissLoading();
        // 发送验证码成功
        if (result.code == 2000L) {
            if (1 == accountType) {
                outer.registerByName();
            } else if (2 == accountType) {
                outer.sendPhoneCode();
            } else if (3 == accountType) {
                // Only the email branch uses the stored account; registerByName and sendPhoneCode
                // take no account argument.
                outer.sendEmailCode(account);
            }
        } else {
            // The callback gets result.message even when it is empty.
            if (!TextUtils.isEmpty(result.message)) {
                outer.showToast(result.message);
            } else {
                // 发送验证码失败
                outer.showToast(outer.activity.getString(R.string.dcn_send_code_failed));
            }
            if (null != outer.callback) {
                outer.callback.callback(2001, new LoginInfo(result.message));
            }
        }
        // On 2000 this runs after the follow-up request has been started.
        outer.afterCodeRequest();
    }

    /**
     * Example: accountType 2 with a 2000 result calls sendPhoneCode; accountType 4 calls nothing
     * but afterCodeRequest.
     */
    private final int    accountType;
    private final String account;

    RegisterCheckCallback(LoginPanel loginPanel, int accountType, String account) {
        super();
        outer = loginPanel;
        this.accountType = accountType;
        this.account = account;
    }

    final LoginPanel outer;

    @Override
    public final void onSuccess(Object result) {
        handleResult((ResTO) result);
    }

}
