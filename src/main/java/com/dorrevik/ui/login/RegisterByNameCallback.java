/*
 * Handles the response to registering by name. Request failures are retried through message 100016
 * while the shared static retryCount is below maxRetryCount. Once retries run out, a toast and a
 * 2001 callback report the failure. A 2000 result becomes outer.pendingUser, takes the typed
 * password, fills the login inputs and goes through handleLoginSuccess. Other codes only toast,
 * and every path that ends the flow calls afterAccountRequest.
 */
package com.dorrevik.ui.login;

import android.text.TextUtils;

import com.dorrevik.LoginInfo;
import com.dorrevik.android.base.data.DataCallback;

import com.dorrevik.to.ResTO;
import com.dorrevik.to.UserTO;
import com.dorrevik.util.R;
import com.dorrevik.util.Util;

// 注册
final class RegisterByNameCallback implements DataCallback {
    @Override
    public final void onFailure(Throwable error) {
        // retryCount is a static shared with the login callback, so a count left by one flow
        // carries into the other. While it is below the limit, release the request, count it and
        // post 100016 after 3000 ms. Loading stays shown and the callback is not told.
        if (LoginPanel.retryCount < LoginPanel.maxRetryCount) {
            outer.afterAccountRequest();
            LoginPanel.retryCount++;
            outer.handler.sendEmptyMessageDelayed(100016, 3000L);
            return;
        }
        // Reset to zero so the next registration starts with full retries.
        LoginPanel.retryCount = 0;

        // Loading is hidden only after the retries have run out.
        outer.dismissLoading();
        outer.showToast(outer.activity.getString(R.string.dcn_register_failed));
        if (null != outer.callback) {
            String msg = "";
            if (error != null) {
                msg = error.getMessage();
            }
            outer.callback.callback(2001, new LoginInfo(msg));
        }
        outer.afterAccountRequest();
    }

   
    private void handleResult(ResTO result) {
        if (result.code == 2000L) {
            // 隐藏加载动画
            outer.dismissLoading();
            // The success toast comes before pendingUser is set and login starts.
            Util.showToast(outer.activity,
                    outer.activity.getString(R.string.dcn_register_success));

            outer.pendingUser = (UserTO) result;
            // The password comes from the registration input, not the response. So the input must
            // still hold what was sent when this runs.
            outer.pendingUser.password = outer.registerNamePasswordInput.getText().toString();
            // Filling nameInput and passwordInput lets the login form show the new account.
            outer.nameInput.setText(outer.pendingUser.userName);
            outer.passwordInput.setText(outer.pendingUser.password);
            outer.handleLoginSuccess(outer.pendingUser);
        } else {
            if (!TextUtils.isEmpty(result.message)) {
                // Unlike the final request failure, an error code does not notify outer.callback.
                outer.showToast(result.message);
            } else {
                outer.showToast(outer.activity.getString(R.string.dcn_register_failed));
            }

            // 隐藏加载动画
            outer.dismissLoading();
        }
        outer.afterAccountRequest();
    }

    RegisterByNameCallback(LoginPanel loginPanel) {
        super();
        outer = loginPanel;
    }

    final LoginPanel outer;

    @Override
    public final void onSuccess(Object result) {
        handleResult((ResTO) result);
    }
}
