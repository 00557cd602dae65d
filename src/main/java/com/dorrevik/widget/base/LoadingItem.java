/*
 * Builds a fixed loading row: a square progress view inflated from dcn_layout_progress, then a
 * label saying that data is loading. Both constructors run the same setup, so the row works from
 * code or from XML.
 */
package com.dorrevik.widget.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevik.util.R;
import com.dorrevik.util.Util;

@SuppressWarnings("deprecation")
class LoadingItem extends LinearLayout {

	public LoadingItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews(context);
	}

	public LoadingItem(Context context) {
		super(context);
		setupViews(context);
	}

	private void setupViews(Context context) {
		setGravity(Gravity.CENTER_VERTICAL);
		final int size = Util.getInt(context, 30);
		// Inflated with a null root, so the layout root's own params are ignored and the size and
		// margin set below are the ones used.
		final View progressBar = LayoutInflater.from(context).inflate(
				R.layout.dcn_layout_progress, null);
		LinearLayout.LayoutParams progressParams = new LayoutParams(size, size);
		progressParams.leftMargin = Util.getInt(context, 20);
		progressBar.setLayoutParams(progressParams);
		addView(progressBar);
		final TextView descTextView = new TextView(context);
		LinearLayout.LayoutParams descParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Reuses the progress view's margin, so the gap before the text equals the gap before the
		// progress view.
		descParams.leftMargin = progressParams.leftMargin;
		descTextView.setLayoutParams(descParams);
		addView(descTextView);
		descTextView.setTextSize(Util.getTextSize(context, 20));
		descTextView.setTextColor(getResources().getColor(
				R.color.dcn_title_button_unchoosed));
		descTextView.setText("正在加载数据，请稍候...");
	}
}
