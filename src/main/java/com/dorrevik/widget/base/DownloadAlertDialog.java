/*
 * Shows a download prompt with optional title, size, date and message rows, plus OK and cancel
 * buttons. The setters only store values, and onCreate reads them once when the dialog is first
 * built. It hides any row whose value is empty, or for the size row, not positive, so changes made
 * after the first show do not reach the views. Both buttons route to onClick, which calls the
 * matching listener and then dismisses.
 */
package com.dorrevik.widget.base;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorrevik.util.R;

public final class DownloadAlertDialog extends BackPressDialog implements
		View.OnClickListener {

	private String downloadTitle;
	private String downloadMessage;
	private long fileSize;
	private String date;

	private String okText;
	private DialogInterface.OnClickListener okListener;
	private String cancelText;
	private DialogInterface.OnClickListener cancelListener;

	private Context context;

	private TextView titleView;
	private TextView sizeView;
	private TextView dateView;
	private TextView messageView;
	private Button okButton;
	private Button cancelButton;

	public DownloadAlertDialog(Context context) {
		this(context, R.style.dcn_dialog_login);
	}

	/**
	 * The public constructor passes the dcn_dialog_login style. The context is kept for the size
	 * formatting and string lookup in onCreate.
	 */
	private DownloadAlertDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dcn_download_alert_dialog);

		titleView = findViewById(R.id.dcn_download_tv_tilte);
		if (!TextUtils.isEmpty(downloadTitle)) {
			titleView.setText(downloadTitle);
			titleView.setVisibility(View.VISIBLE);
		} else {
			titleView.setVisibility(View.GONE);
		}
		sizeView = findViewById(R.id.dcn_download_tv_size);
		// A zero or negative size hides the row. Otherwise Formatter turns the byte count into a
		// short localized unit string, which is inserted into the dcn_download_size template.
		if (fileSize > 0) {
			String size = Formatter.formatFileSize(context, fileSize);
			sizeView.setText(context.getString(R.string.dcn_download_size, size));
			sizeView.setVisibility(View.VISIBLE);
		} else {
			sizeView.setVisibility(View.GONE);
		}
		dateView = findViewById(R.id.dcn_download_tv_date);
		if (!TextUtils.isEmpty(date)) {
			dateView.setText(date);
			dateView.setVisibility(View.VISIBLE);
		} else {
			dateView.setVisibility(View.GONE);
		}
		messageView = findViewById(R.id.dcn_download_tv_msg);
		if (!TextUtils.isEmpty(downloadMessage)) {
			messageView.setText(downloadMessage);
			messageView.setVisibility(View.VISIBLE);
		} else {
			messageView.setVisibility(View.GONE);
		}

		okButton = findViewById(R.id.dcn_download_btn_ok);
		okButton.setOnClickListener(this);
		// An empty label leaves whatever text the layout gives the button, while the click handler
		// is attached either way.
		if (!TextUtils.isEmpty(okText)) {
			okButton.setText(okText);
		}

		cancelButton = findViewById(R.id.dcn_download_btn_cancel);
		cancelButton.setOnClickListener(this);
		if (!TextUtils.isEmpty(cancelText)) {
			cancelButton.setText(cancelText);
		}
	}

	public final void setDownloadTitle(String downloadTitle) {
		this.downloadTitle = downloadTitle;
	}

	public final void setDownloadMessage(String downloadMessage) {
		this.downloadMessage = downloadMessage;
	}

	public final void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public final void setDate(String date) {
		this.date = date;
	}

	/**
	 * The listener may be null; the button is still shown, and a click then only dismisses.
	 */
	public final void setOkButton(String okText,
			DialogInterface.OnClickListener onOkListener) {
		this.okText = okText;
		this.okListener = onOkListener;
	}

	public final void setCancelButton(String cancelText,
			DialogInterface.OnClickListener onCancelListener) {
		this.cancelText = cancelText;
		this.cancelListener = onCancelListener;
	}

	@Override
	public final void onClick(View v) {
		int viewId = v.getId();
		// The listener runs before dismiss and receives this dialog and BUTTON_POSITIVE or
		// BUTTON_NEGATIVE. Clicks on any other view id do nothing.
		if (viewId == R.id.dcn_download_btn_ok) {
			if (okListener != null) {
				okListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
			}
			dismiss();
		} else if (viewId == R.id.dcn_download_btn_cancel) {
			if (cancelListener != null) {
				cancelListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
			}
			dismiss();
		}
	}
}
