/*
 * Handles a login response for LoginPanel. Success stores the user, fills the name and password
 * inputs and logs in; failures and error codes only toast. Both onFailure and every handleResult
 * path end by hiding loading and calling afterAccountRequest, so the panel is released whatever
 * the outcome.
 */
package com.dorrevik.ui.login;

import android.text.TextUtils;

import com.dorrevik.LoginInfo;
import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.to.ResTO;
import com.dorrevik.to.UserTO;
import com.dorrevik.util.R;
import com.dorrevik.util.Util;

final class QqLoginCallback implements DataCallback {
    @Override
    public final void onFailure(Throwable error) {

        outer.dismissLoading();
        outer.showToast(outer.activity.getString(R.string.dcn_login_failed));
        // Unlike a returned error code, a request failure also notifies outer.callback with 2001.
        if (null != outer.callback) {
            String msg = "";
            if (error != null) {
                msg = error.getMessage();
            }
            outer.callback.callback(2001, new LoginInfo(msg));
        }
        outer.afterAccountRequest();
    }

    
    /**
     * Code 2000 fills the name and password inputs from the returned user before login success.
     * 3048 shows the password-change prompt. Other codes show a long toast of code plus message.
     */
    private void handleResult(ResTO result) {
        if (result.code == 2000L) {
            // The cast assumes a 2000 result is a UserTO.
            outer.pendingUser = (UserTO) result;
            outer.nameInput.setText(outer.pendingUser.userName);
            outer.passwordInput.setText(outer.pendingUser.password);
            // The inputs are filled first, so they hold the returned name and password when
            // handleLoginSuccess runs.
            outer.handleLoginSuccess(outer.pendingUser);
        } else if (result.code == 3048L) {
            // The prompt gets an empty first argument and the server message; no callback is
            // reported for 3048.
            outer.showPasswordModifyPrompt("", result.message);
        } else {
            if (!TextUtils.isEmpty(result.message)) {
                // A numeric code plus a String concatenates: code 4001 with message "x" shows
                // "4001x".
                Util.showToastLong(outer.activity, result.code + result.message);
            } else {
                outer.showToast(outer.activity.getString(R.string.dcn_login_failed));
            }
        }
        // 隐藏加载动画
        outer.dismissLoading();
        outer.afterAccountRequest();
    }

    QqLoginCallback(LoginPanel loginPanel) {
        super();
        outer = loginPanel;
    }

    final LoginPanel outer;

    @Override
    public final void onSuccess(Object result) {
        handleResult((ResTO) result);
    }

}
