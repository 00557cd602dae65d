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
		TextView nameTv = (TextView) v.findViewById(R.id.dcn_name);
		ForegroundColorSpan color1 = new ForegroundColorSpan(context.getResources().getColor(R.color.dcn_login_name_color));
		ForegroundColorSpan color2 = new ForegroundColorSpan(context.getResources().getColor(R.color.dcn_white));
		String wel = context.getString(R.string.dcn_login_welcom);
		// String.valueOf gives "null" for a null name, but name.length() below still throws on
		// null.
		String str = new StringBuilder(String.valueOf(name)).append(wel).toString();
		// indexOf takes the first match. If name contains the welcome text, the welcome colour
		// lands inside the name.
		int ret[] = {str.indexOf(name), str.indexOf(wel)};
		SpannableStringBuilder buffer = new SpannableStringBuilder(str);
		buffer.setSpan(color1, ret[0], ret[0] + name.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		buffer.setSpan(color2, ret[1], ret[1] + wel.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		// str is empty only when both name and welcome text are empty. In that case the text view
		// is hidden.
		if (!TextUtils.isEmpty(str)) {
			nameTv.setText(buffer);
			nameTv.setVisibility(View.VISIBLE);
		} else {
			nameTv.setVisibility(View.GONE);
		}
		this.addView(v);
	}
}
