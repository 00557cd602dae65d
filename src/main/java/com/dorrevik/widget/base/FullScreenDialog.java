/*
 * Sizes a title-less dialog window to the full display width and height in pixels, read from the
 * context's display metrics. It does this once on creation and again on each refreshSize call.
 */
package com.dorrevik.widget.base;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public final class FullScreenDialog extends BackPressDialog {

	private Context context;

	public FullScreenDialog(Context context) {
		// 系统主题的资源 ID
		super(context, android.R.style.Theme_NoTitleBar);
		this.context = context;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyFullScreenSize();
	}

	/**
	 * Re-reads the metrics, so calling this after the display size changes resizes the window to
	 * match.
	 */
	public final void refreshSize() {
		applyFullScreenSize();
	}

	private void applyFullScreenSize() {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		attrs.width = metrics.widthPixels;
		attrs.height = metrics.heightPixels;
		getWindow().setAttributes(attrs);
	}
}
