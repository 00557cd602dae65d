/*
 * Shows a titled message with positive and negative buttons, where the positive button can count
 * down and fire by itself. onCreate sizes the window, builds the Handler and binds the views from
 * the stored settings. This means setPositiveButton must come before the first show for a
 * countdown to start. Countdown state sits in package-visible fields shared with CountdownCallback
 * and the click listeners. Dismissing stops pending ticks; cancelling also finishes the Activity
 * and exits the process.
 */
package com.dorrevik.widget.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dorrevik.util.R;

/**
 * 带倒计时确认按钮的弹出对话框。
 */
public final class TimerAlertDialog extends Dialog {

	/**
	 * Message code for one countdown tick. CountdownCallback re-posts with it too, so
	 * removeMessages clears every pending tick.
	 */
	static final int MSG_COUNTDOWN = 1;

	private String title;
	private String content;

	/**
	 * These are package-visible so CountdownCallback and PositiveClickListener can read them.
	 * positiveListener receives this dialog, with the positive button's view id as its which
	 * argument.
	 */
	String positiveText;
	OnClickListener positiveListener;
	/**
	 * Remaining seconds. CountdownCallback decrements it after each tick, and at zero the next
	 * tick fires the listener.
	 */
	int retryCount;

	private TextView titleView;
	private TextView contentView;
	Button positiveButton;
	private Button negativeButton;

	Context context;

	Handler countdownHandler;

	/**
	 * 创建一个 TimerAlertDialog。
	 * @param context 上下文。
	 */
	public TimerAlertDialog(Context context) {
		this(context, R.style.dcn_dialog_login);
	}

	private TimerAlertDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dcn_alert_with_timer_dialog);

		// 宽度为屏幕较短边的 80%
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		// For example, a 1080 by 1920 display gives a minimum of 1080, and times 0.8 that is 864
		// pixels wide.
		lp.width = (int) (Math.min(display.getHeight(), display.getWidth()) * 0.8);
		getWindow().setAttributes(lp);

		// Created before updateViews, which may post the first tick on this Handler.
		countdownHandler = new Handler(new CountdownCallback(this));

		updateViews();

		setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// Dropping the queued ticks keeps CountdownCallback from touching a dismissed
				// dialog or firing the listener after a manual dismiss.
				countdownHandler.removeMessages(MSG_COUNTDOWN);
			}
		});

		setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Cancelling, from the negative button or the back key, casts the context to
                // Activity, so this dialog needs an Activity context.
                countdownHandler.removeMessages(MSG_COUNTDOWN);
                ((Activity)context).finish();
                System.exit(0);
            }
        });
	}

	private void updateViews() {
		titleView = findViewById(R.id.dcn_tv_title);
		contentView = findViewById(R.id.dcn_tv_content);
		positiveButton = findViewById(R.id.dcn_btn_positive);
		positiveButton.setOnClickListener(new PositiveClickListener(this));
		negativeButton = findViewById(R.id.dcn_btn_negative);
		negativeButton.setOnClickListener(new NegativeClickListener(this));

		// 标题
		if (!TextUtils.isEmpty(title)) {
			titleView.setText(title);
			titleView.setVisibility(View.VISIBLE);
		} else {
			titleView.setVisibility(View.GONE);
		}
		// 消息内容
		if (!TextUtils.isEmpty(content)) {
			contentView.setText(content);
			contentView.setVisibility(View.VISIBLE);
		} else {
			contentView.setVisibility(View.GONE);
		}
		// 确定按钮
		if (!TextUtils.isEmpty(positiveText) && positiveListener != null) {
			positiveButton.setText(positiveText);
			positiveButton.setVisibility(View.VISIBLE);
			//有倒计时则倒计时并拼上倒数的秒数
			if (this.retryCount > 0) {
				final String retryText = positiveText
						+ context.getString(R.string.dcn_init_retry_1, retryCount);
				positiveButton.setText(retryText);
				countdownHandler.removeMessages(MSG_COUNTDOWN);
				countdownHandler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
			}
		} else {
			positiveButton.setVisibility(View.GONE);
		}
	}

	private void createHandler() {
		countdownHandler = new Handler(new CountdownCallback(this));
	}

	/**
	 * 设置对话框内容描述。
	 * @param contentText 内容描述。
	 */
	public void setContentText(String contentText) {
		this.content = contentText;
		// Before onCreate the views are null, so the value is only stored and updateViews shows it
		// later.
		if (contentView != null) {
			contentView.setText(this.content);
			contentView.setVisibility(TextUtils.isEmpty(this.content) ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * 设置对话框内容描述。
	 * @param contentRes 内容描述的字符串资源ID。
	 */
	public void setContentRes(int contentRes) {
		setContentText(context.getString(contentRes));
	}

	/**
	 * 设置对话框的按钮及其点击事件
	 * @param positiveText 按钮文字
	 * @param retryCount 倒计时的重试数
	 * @param listener 点击事件
	 */
	public void setPositiveButton(String positiveText, int retryCount,
			OnClickListener listener) {
		this.positiveText = positiveText;
		this.retryCount = retryCount;
		this.positiveListener = listener;
	}

	private int getDialogWidth() {
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		return (int) (Math.min(display.getHeight(), display.getWidth()) * 0.8);
	}

	/**
	 * 设置对话框标题。
	 * @param resId 标题的字符串资源ID。
	 */
	@Override
	public final void setTitle(int resId) {
		setTitleText(context.getString(resId));
	}

	private void setTitleText(String titleText) {
		this.title = titleText;
		if (titleView != null) {
			titleView.setText(this.title);
			titleView.setVisibility(TextUtils.isEmpty(this.title) ? View.GONE : View.VISIBLE);
		}
	}

	private void setPositiveButtonNoRetry(String positiveText,
			OnClickListener listener) {
		setPositiveButton(positiveText, 0, listener);
	}
}
