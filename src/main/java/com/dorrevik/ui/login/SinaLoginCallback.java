/*
 * Handles a login response for LoginPanel. A 2000 result becomes outer.pendingUser, fills the name
 * and password inputs and logs in; 3048 opens the password-change prompt. Other codes and request
 * failures show a toast, but only request failures report 2001 to outer.callback. Every path hides
 * loading and ends with afterAccountRequest.
 */
package com.dorrevik.ui.login;

import android.text.TextUtils;

import com.dorrevik.LoginInfo;
import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.to.ResTO;
import com.dorrevik.to.UserTO;
import com.dorrevik.util.R;
import com.dorrevik.util.Util;

final class SinaLoginCallback implements DataCallback {

    SinaLoginCallback(LoginPanel loginPanel) {
        super();
        outer = loginPanel;
    }

    final LoginPanel outer;

    @Override
    public final void onSuccess(Object result) {
        handleResult((ResTO) result);
    }
    
    
    /**
     * Same handling as the phone registration callback: 2000 fills the inputs and logs in, 3048
     * shows the password-change prompt, other codes toast.
     */
    private void handleResult(ResTO result) {
        if (result.code == 2000L) {
            // The cast assumes every 2000 result is a UserTO.
            outer.pendingUser = (UserTO) result;
            outer.nameInput.setText(outer.pendingUser.userName);
            outer.passwordInput.setText(outer.pendingUser.password);
            // Login runs before loading is hidden below.
            outer.handleLoginSuccess(outer.pendingUser);
        } else if (result.code == 3048L) {
            // No callback is reported for 3048; the prompt gets an empty first argument and the
            // server message.
            outer.showPasswordModifyPrompt("", result.message);
        } else {
            if (!TextUtils.isEmpty(result.message)) {
                // Code and message are joined with no separator: 3050 with "busy" shows
                // "3050busy". A null or empty message uses the generic text instead.
                Util.showToastLong(outer.activity, result.code + result.message);
            } else {
                outer.showToast(outer.activity.getString(R.string.dcn_login_failed));
            }
        }
        // 隐藏加载动画
        outer.dismissLoading();
        outer.afterAccountRequest();
    }

   
    @Override
    public final void onFailure(Throwable error) {
        // Request failure reports code 2001 to the callback, with an empty message when error is
        // null.
        outer.dismissLoading();
        outer.showToast(outer.activity.getString(R.string.dcn_login_failed));
        if (null != outer.callback) {
            String msg = "";
            if (error != null) {
                // getMessage() can be null, in which case null replaces the empty default.
                msg = error.getMessage();
            }
            outer.callback.callback(2001, new LoginInfo(msg));
        }
        outer.afterAccountRequest();
    }
}
