/*
 * Dialog base that lets an owner intercept the back key through one registered callback. The
 * callback's return value decides whether the dialog cancels itself or swallows the key.
 */
package com.dorrevik.widget.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

public class BackPressDialog extends Dialog {
	private OnBackListener backListener;

	/**
	 * 创建一个 BackPressDialog。
	 * @param context 上下文。
	 */
	public BackPressDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 设置返回键监听器。
	 * @param listener 监听器。
	 */
	public final void setOnBackListener(OnBackListener listener) {
		this.backListener = listener;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With no listener, the key goes straight to Dialog's default handling. When onBack
		// returns false, the dialog cancels and the key still reaches the default handler. When it
		// returns true, the method returns false without calling that handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (backListener != null) {
				if (!backListener.onBack()) {
					cancel();
				} else {
					return false;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 返回键监听器，用来处理返回键事件。
	 */
	public interface OnBackListener {
		/**
		 * 处理返回键消息，
		 * @return 如果在该方法中消耗了返回键true，否则 false。
		 */
		boolean onBack();
	}
}
