/*
 * Lays out one button centred in a horizontal container, with its size, text size, colour and
 * background fixed at construction. Owners then set its label and click handler through the two
 * setters, which write straight to the inner button.
 */
package com.dorrevik.widget.base;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorrevik.util.R;
import com.dorrevik.util.Util;

@SuppressWarnings("deprecation")
final class ActionButtonView extends LinearLayout {
	private Button button;

	public ActionButtonView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);

		// Width and height come from Util.getInt applied to 200 and 42, so the button keeps this
		// fixed size whatever the length of its text.
		final int width = Util.getInt(context, 200);
		final int height = Util.getInt(context, 42);
		button = new Button(context);
		LinearLayout.LayoutParams params = new LayoutParams(width, height);
		button.setLayoutParams(params);
		button.setGravity(Gravity.CENTER);
		button.setTextSize(Util.getTextSize(context, 18));
		button.setTextColor(getResources().getColor(
				R.color.dcn_title_button_unchoosed));
		button.setBackgroundResource(R.drawable.dcn_select_login_button_lh);
		addView(button);
	}

	public final void setButtonClickListener(
			View.OnClickListener onClickListener) {
		button.setOnClickListener(onClickListener);
	}

	public final void setButtonText(String text) {
		button.setText(text);
	}
}
