/*
 * A loading dialog with one message line. Touching outside the dialog does not close it, but Back
 * does. Its window size comes from 310 by 70 passed through Util.getInt.
 */
package com.dorrevik.widget.notice;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorrevik.util.R;
import com.dorrevik.util.Util;

/**
 * 加载中对话框
 */
public final class LoadingDialog extends Dialog {
	private Context context;
	private TextView messageText;

	public LoadingDialog(Context context) {
		super(context, R.style.dcn_dialog_waiting);
		this.context = context;
		this.setCanceledOnTouchOutside(false);
		this.setCancelable(true);
		this.setContentView(R.layout.dcn_loading_layout);
		messageText = this.findViewById(R.id.dcn_loading_tv_txt);
		this.setSize(310, 70);
	}

	public void setMessage(String message) {
		// A null or empty message is ignored, so the previous text stays.
		if (TextUtils.isEmpty(message)) {
			return;
		}
		messageText.setText(message);
	}

	private void setSize(int width, int height) {
		// The window's attributes are changed and then set back on the window so the new size
		// applies.
		WindowManager.LayoutParams sizeLayoutParams = this.getWindow()
				.getAttributes();
		sizeLayoutParams.width = Util.getInt(context, width);
		sizeLayoutParams.height = Util.getInt(context, height);
		this.getWindow().setAttributes(sizeLayoutParams);
	}
}
