/*
 * Handles the account login response for LoginPanel. Failures are retried through the panel's
 * handler until the static retryCount reaches maxRetryCount. After that the error goes to
 * FailureDispatch on a new thread. Successes cancel message 100025 and pass the result, with the
 * login details, to ResponseDispatch on a new thread.
 */
package com.dorrevik.ui.login;

import com.dorrevik.android.base.data.DataCallback;

import com.dorrevik.to.ResTO;

/* 登录信息 */
final class LoginResponseCallback implements DataCallback {
    @Override
    public final void onFailure(Throwable error) {
        // While retryCount is below maxRetryCount, clear loginInProgress, count the attempt and
        // post message 100015 after 3000 ms. The failure is not reported on this path.
        if (LoginPanel.retryCount < LoginPanel.maxRetryCount) {
            LoginPanel.loginInProgress = false;
            // Example: with maxRetryCount 3, failures one to three each schedule a retry, and the
            // fourth reaches the dispatch below.
            LoginPanel.retryCount++;
            outer.handler.sendEmptyMessageDelayed(100015, 3000L);
            outer.handler.removeMessages(100025);
            return;
        }
        // Retries are used up. Reset the shared counter so the next login starts from zero, drop
        // the verifier, and report the failure on a new thread.
        LoginPanel.retryCount = 0;
        if (outer.verifier != null) {
            outer.verifier = null;
        }
        new Thread(new FailureDispatch(this, quickLogin, error, password)).start();
    }

    private void handleResult(ResTO result) {
        outer.handler.removeMessages(100025);
        // Dispatch runs off the callback's thread; quickLogin, account, fast and password go with
        // the result.
        new Thread(new ResponseDispatch(this, quickLogin, result, account, fast, password)).start();
    }

    private final boolean quickLogin;
    private final String  account;
    private final boolean fast;
    private final String  password;

    LoginResponseCallback(LoginPanel loginPanel, boolean quickLogin, String account, String password) {
        super();
        outer = loginPanel;
        this.quickLogin = quickLogin;
        this.account = account;
        // fast is always false for this callback.
        fast = false;
        this.password = password;
    }

    final LoginPanel outer;

    @Override
    public final void onSuccess(Object result) {
        handleResult((ResTO) result);
    }
}
