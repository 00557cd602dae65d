package com.dorrevik.ui.login;

import android.content.DialogInterface;

final class LoginPanel$22 implements DialogInterface.OnDismissListener {
    /**
     * Dismissing the dialog triggers nothing. This listener only holds outer.
     */
    @Override
    public final void onDismiss(DialogInterface dialog) {
    }

    LoginPanel$22(com.dorrevik.ui.login.LoginPanel loginpanel) {
        super();
        outer = loginpanel;
    }

    final LoginPanel outer;
}
