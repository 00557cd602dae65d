/*
 * Passes each size change after layout on to an optional listener, together with the new and old
 * width and height.
 */
package com.dorrevik.widget.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 尺寸变化时通知监听器的LinearLayout(例如输入法弹出、收起时)。
 */
public class ResizeLinearLayout extends LinearLayout {

	/** 尺寸变化监听器，为空时不通知。 */
	public OnResizeListener onResizeListener;

	public ResizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// On the first layout the old width and height arrive as 0, so a listener sees 0 for oldw
		// and oldh once.
		if (onResizeListener != null) {
			onResizeListener.onResize(w, h, oldw, oldh);
		}
	}

	/**
	 * 尺寸变化监听器。
	 */
	public interface OnResizeListener {
		void onResize(int w, int h, int oldw, int oldh);
	}
}
