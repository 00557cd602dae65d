/*
 * Hooks the timer dialog's negative button so that a click cancels the dialog and runs its cancel
 * listener.
 */
package com.dorrevik.widget.base;

import android.view.View;

final class NegativeClickListener implements View.OnClickListener {
	final TimerAlertDialog dialog;

	NegativeClickListener(TimerAlertDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		dialog.cancel();
	}
}
