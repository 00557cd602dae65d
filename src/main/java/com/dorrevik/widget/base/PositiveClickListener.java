/*
 * Handles the timer dialog's positive button. It dismisses first, then calls the positive
 * listener, if one is set, with the button's view id.
 */
package com.dorrevik.widget.base;

import android.view.View;

import com.dorrevik.util.R;

final class PositiveClickListener implements View.OnClickListener {
	final TimerAlertDialog dialog;

	PositiveClickListener(TimerAlertDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		dialog.dismiss();
		if (dialog.positiveListener != null) {
			dialog.positiveListener
					.onClick(dialog, R.id.dcn_btn_positive);
		}
	}
}
