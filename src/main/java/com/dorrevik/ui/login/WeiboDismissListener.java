/*
 * Dismiss listener whose onDismiss does nothing; it keeps a reference to the LoginPanel it was
 * built with.
 */
package com.dorrevik.ui.login;

import android.content.DialogInterface;

final class WeiboDismissListener implements DialogInterface.OnDismissListener {
    /**
     * Dismissing the dialog triggers nothing. This listener only holds outer.
     */
    @Override
    public final void onDismiss(DialogInterface dialog) {
    }

    WeiboDismissListener(LoginPanel loginPanel) {
        super();
        outer = loginPanel;
    }

    final LoginPanel outer;
}
