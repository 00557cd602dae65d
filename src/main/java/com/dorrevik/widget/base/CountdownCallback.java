/*
 * Handles each countdown tick for TimerAlertDialog by reading and writing its package-visible
 * fields. While the count is above zero, it shows the remaining count on the positive button and
 * posts the next tick a second later. At zero, it dismisses the dialog and fires the positive
 * listener.
 */
package com.dorrevik.widget.base;

import android.os.Handler;
import android.os.Message;

import com.dorrevik.util.R;

final class CountdownCallback implements Handler.Callback {
	final TimerAlertDialog dialog;

	CountdownCallback(TimerAlertDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final boolean handleMessage(Message msg) {
		if (dialog.retryCount == 0) {
			dialog.dismiss();
			if (dialog.positiveListener != null) {
				dialog.positiveListener
						.onClick(dialog, R.id.dcn_btn_positive);
			}
		} else {
			final String retryText = dialog.positiveText
					+ dialog.context.getString(
							R.string.dcn_init_retry_1, dialog.retryCount);
			dialog.positiveButton.setText(retryText);
			// 每秒发送一次倒计时消息
			dialog.countdownHandler.sendEmptyMessageDelayed(
					TimerAlertDialog.MSG_COUNTDOWN, 1000);
		}
		dialog.retryCount--;
		return true;
    }
}
