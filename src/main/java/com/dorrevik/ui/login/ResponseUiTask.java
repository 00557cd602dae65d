/*
 * Runs on the UI thread after ResponseDispatch has checked that a login is still in progress, and
 * reaches all panel state through dispatch.callback.outer. The verifier dialog is the one piece of
 * state it keeps across rounds: it is created or refreshed on a verify request, then set to null
 * once a login succeeds or fails.
 */
package com.dorrevik.ui.login;

import android.text.TextUtils;
import android.view.View;

import com.dorrevik.LoginInfo;
import com.dorrevik.to.ResTO;
import com.dorrevik.to.TextResTO;
import com.dorrevik.to.UserTO;
import com.dorrevik.util.R;
import com.dorrevik.widget.verify.VerifyDialog;
import com.dorrevik.widget.verify.VerifyView;

/**
 * Applies a login response on the UI thread, by code. 2001 asks for a verify code, 2000 is
 * success, 3048 asks the player to change the password, and anything else is a failure.
 */
final class ResponseUiTask implements Runnable {
    ResponseUiTask(ResponseDispatch dispatch, ResTO response, String loginStr, boolean fast, String password) {
        this.dispatch = dispatch;
        this.response = response;
        this.loginStr = loginStr;
        this.fast = fast;
        this.password = password;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public final void run() {
        if (response.code == 2001) { // need verify code
            // Assumes a 2001 response is a TextResTO; any other ResTO subtype here throws
            // ClassCastException.
            TextResTO verifyInfo = (TextResTO) response;
            if (dispatch.callback.outer.verifier != null) {
                // Reusing the existing verifier only swaps in the new verify info, so repeated
                // verify rounds share one dialog.
                dispatch.callback.outer.verifier.setVerifyInfo(verifyInfo);
            } else {
                dispatch.callback.outer.verifier = new VerifyDialog(dispatch.callback.outer.activity,
                        R.style.dcn_dialog_login, verifyInfo);
            }
            // The listener is set on every round, whether the verifier is new or reused.
            dispatch.callback.outer.verifier.setOnSubmitListener(new VerifyView.OnSubmitListener() {

                @Override
                public final void onSubmit(String text) {
                    if (dispatch.callback.outer.verifier != null
                            && dispatch.callback.outer.verifier.isShowing()) {
                        dispatch.callback.outer.verifier.dismiss();
                    }
                    // The code is stored on the panel before retrying, so login with the same
                    // pending login sends it.
                    dispatch.callback.outer.verifyCode = text;
                    // Retries with the panel's static quickLogin mode rather than a value carried
                    // by this task.
                    dispatch.callback.outer.login(LoginPanel.quickLogin);
                }

            });
            dispatch.callback.outer.verifier.show();
        } else if (response.code == 2000) { // success
            // A 2000 response must be a UserTO; loginStr and the fast flag are copied onto it
            // before handleLoginSuccess sees it.
            dispatch.callback.outer.pendingUser = (UserTO) response;
            dispatch.callback.outer.pendingUser.loginStr = loginStr;
            dispatch.callback.outer.pendingUser.isFast = fast;
            dispatch.callback.outer.handleLoginSuccess(dispatch.callback.outer.pendingUser);
            if (dispatch.callback.outer.verifier != null) {
                dispatch.callback.outer.verifier = null;
            }
        } else if (response.code == 3048) {
            // The password entered for this attempt and the server's message go to the
            // change-password prompt; the verifier is kept.
            dispatch.callback.outer.showPasswordModifyPrompt(password, response.message);
        } else { // failed
            if (!TextUtils.isEmpty(response.message)) {
                dispatch.callback.outer.showToast(response.message);
            } else {
                dispatch.callback.outer.showToast(
                        dispatch.callback.outer.activity.getString(R.string.dcn_login_failed));
            }
            dispatch.callback.outer.rootView.setVisibility(View.VISIBLE);
            // The outer callback gets code 2001 with the server message, which may be null or
            // empty here.
            if (dispatch.callback.outer.callback != null) {
                dispatch.callback.outer.callback.callback(2001, new LoginInfo(response.message));
            }
            if (dispatch.callback.outer.verifier != null) {
                dispatch.callback.outer.verifier = null;
            }
        }
    }

    final ResponseDispatch dispatch;
    private final ResTO response;
    private final String loginStr;
    private final boolean fast;
    private final String password;

}
