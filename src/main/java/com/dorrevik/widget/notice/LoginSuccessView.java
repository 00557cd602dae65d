/*
 * Wraps an inflated login-success layout whose text view shows the user name followed by a welcome
 * string. Each part is colored with its own ForegroundColorSpan.
 */
package com.dorrevik.widget.notice;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevik.util.R;

/**
 * 登录成功
 */
public final class LoginSuccessView extends LinearLayout {
	public LoginSuccessView(Context context, String name) {
		super(context);
		View v = LayoutInflater.from(context).inflate(R.layout.dcn_login_success, null);
		TextView nameText = v.findViewById(R.id.dcn_name);
		ForegroundColorSpan nameColor = new ForegroundColorSpan(context.getResources().getColor(R.color.dcn_login_name_color));
		ForegroundColorSpan welcomeColor = new ForegroundColorSpan(context.getResources().getColor(R.color.dcn_white));
		String welcome = context.getString(R.string.dcn_login_welcom);
		// With name "abc" and a five-character welcome, the text has length 8. The name span
		// covers 0..3, and unless the welcome also occurs inside the name, the welcome span covers
		// 3..8.
		String text = new StringBuilder(String.valueOf(name)).append(welcome).toString();
		int[] starts = {text.indexOf(name), text.indexOf(welcome)};
		SpannableStringBuilder buffer = new SpannableStringBuilder(text);
		// SPAN_EXCLUSIVE_INCLUSIVE makes text inserted at a span's end take that span's color.
		buffer.setSpan(nameColor, starts[0], starts[0] + name.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		buffer.setSpan(welcomeColor, starts[1], starts[1] + welcome.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		// text is empty only when both name and welcome text are empty. In that case the text view
		// is hidden.
		if (!TextUtils.isEmpty(text)) {
			nameText.setText(buffer);
			nameText.setVisibility(View.VISIBLE);
		} else {
			nameText.setVisibility(View.GONE);
		}
		this.addView(v);
	}
}
