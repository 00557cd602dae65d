/*
 * Handles the response to a registration verified by code. A 2000 result becomes outer.pendingUser
 * and shows a success toast, and it continues into login only when its flowPath is "login". Other
 * codes and request failures show a toast and report 2001 to outer.callback. afterCodeRequest runs
 * last on every path.
 */
package com.dorrevik.ui.login;

import android.text.TextUtils;

import com.dorrevik.LoginInfo;
import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.to.ResTO;
import com.dorrevik.to.UserTO;
import com.dorrevik.util.R;
import com.dorrevik.util.Util;

final class VerifyRegisterCallback implements DataCallback {
    @Override
    public final void onFailure(Throwable error) {
        // Loading is hidden before the toast on failure too.
        outer.dismissLoading();
        // 发送验证码失败
        outer.showToast(outer.activity.getString(R.string.dcn_send_code_failed));
        if (null != outer.callback) {
            String msg = "";
            if (error != null) {
                // msg keeps the empty default only when error is null; getMessage() itself may
                // return null.
                msg = error.getMessage();
            }
            outer.callback.callback(2001, new LoginInfo(msg));
        }
        outer.afterCodeRequest();
    }

  
    private void handleResult(ResTO result) {
        // Loading is dismissed before any branch, so it is hidden on every outcome.
        outer.dismissLoading();
        if (result.code == 2000L) {
            // The cast assumes every 2000 result is a UserTO. Any other type throws
            // ClassCastException.
            outer.pendingUser = (UserTO) result;
            // The success toast shows whatever flowPath holds, even when login does not follow.
            Util.showToast(outer.activity,
                    outer.activity.getString(R.string.dcn_register_success));
            // Registration goes on into login only when flowPath equals "login", and loginStr is
            // set from userName first. Otherwise only the success toast shows.
            if ("login".equals(outer.pendingUser.flowPath)) {
                outer.pendingUser.loginStr = outer.pendingUser.userName;
                outer.handleLoginSuccess(outer.pendingUser);
            }
        } else {
            // Non-empty server text is shown; otherwise the generic code-send failure text.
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
        // When login follows, this runs after handleLoginSuccess.
        outer.afterCodeRequest();
    }

    VerifyRegisterCallback(LoginPanel loginPanel) {
        super();
        outer = loginPanel;
    }

    final LoginPanel outer;

    @Override
    public final void onSuccess(Object result) {
        handleResult((ResTO) result);
    }

}
