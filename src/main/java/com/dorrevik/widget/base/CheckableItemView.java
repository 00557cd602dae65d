/*
 * Builds a horizontal row of a square check indicator followed by a single-line label. The
 * indicator's background drawable mirrors a boolean checked flag. The constructor builds the
 * indicator first, then the label, then paints the indicator. Every later change to the flag or to
 * the two drawable resources goes back through updateCheckBackground, so the picture and the flag
 * stay in step.
 */
package com.dorrevik.widget.base;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevik.util.R;
import com.dorrevik.util.Util;

public final class CheckableItemView extends LinearLayout {

	private Context context;
	private View checkView;
	private TextView textView;
	private int checkSize;
	private boolean checked;
	private int checkedRes;
	private int uncheckedRes;
	private OnToggleListener listener;

	private CheckableItemView(Context context, boolean checked) {
		super(context);
		this.context = context;
		this.checked = checked;
		setGravity(Gravity.CENTER_VERTICAL);
		// Must run before createTextView and updateCheckBackground, because it sets checkSize,
		// which the label margin halves, and the two resource ids that the background update
		// reads.
		createCheckView();
		createTextView();
		updateCheckBackground();
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					OnToggleListener toggleListener = listener;
					boolean wasChecked = checked;
				}
			}
		});
	}

	private void createCheckView() {
		checkedRes = R.drawable.dcn_login_checkbox_choosed;
		uncheckedRes = R.drawable.dcn_login_checkbox;
		checkView = new View(context);
		checkSize = Util.getInt(context, 16);
		LinearLayout.LayoutParams params = new LayoutParams(checkSize,
				checkSize);
		checkView.setLayoutParams(params);
		addView(checkView);
	}

	private void createTextView() {
		textView = new TextView(context);
		LinearLayout.LayoutParams textParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textView.setLayoutParams(textParams);
		// The gap is half the indicator size, so a 32-pixel indicator gives a 16-pixel gap.
		// Setting the margin after setLayoutParams still applies, because the view keeps this same
		// params object.
		textParams.leftMargin = checkSize / 2;
		textView.setTextColor(getResources().getColor(
				R.color.dcn_title_button_choosed));
		textView.setTextSize(Util.getTextSize(context, 18));
		textView.setSingleLine(true);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		addView(textView);
	}

	private void updateCheckBackground() {
		if (checked) {
			checkView.setBackgroundResource(checkedRes);
		} else {
			checkView.setBackgroundResource(uncheckedRes);
		}
	}

	private boolean isChecked() {
		return checked;
	}

	private void setChecked(boolean checked) {
		this.checked = checked;
		updateCheckBackground();
	}

	/**
	 * 设置显示的文字。
	 * @param text 要显示的文字。
	 */
	private void setText(String text) {
		textView.setText(text);
	}

	private void setTextSize(int textSize) {
		textView.setTextSize(textSize);
	}

	/**
	 * 设置选项切换回调
	 * @param listener 选项切换回调
	 */
	private void setOnToggleListener(OnToggleListener listener) {
		this.listener = listener;
	}

	/**
	 * 设置勾选效果的资源。
	 * @param checkedRes 已勾选的资源ID。
	 * @param uncheckedRes 未勾选的资源ID。
	 */
	private void setCheckedResources(int checkedRes, int uncheckedRes) {
		// Swapping the resources repaints at once with the current flag, so a caller need not
		// toggle the state to see the new drawables.
		this.checkedRes = checkedRes;
		this.uncheckedRes = uncheckedRes;
		updateCheckBackground();
	}

	public static interface OnToggleListener {
		void onToggle();
	}
}
