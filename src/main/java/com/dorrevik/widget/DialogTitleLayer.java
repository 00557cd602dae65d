/*
 * Inflates its title layout into itself and keeps the title text and back button for the setters.
 * The close listener goes onto the button at once, but the button's visibility changes only when
 * refresh runs. Callers therefore set the listener and then call refresh.
 */
package com.dorrevik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevik.util.R;

/**
 * 对话框标题栏：标题文字和返回(关闭)按钮。布局 dcn_dialog_title_layer 以 merge 方式合并进来。
 * 返回按钮在 refresh() 之前隐藏，refresh() 时有监听器才显示。
 */
public class DialogTitleLayer extends RelativeLayout {

	private TextView titleText;
	private ImageView backView;
	private View.OnClickListener closeListener;

	public DialogTitleLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.dcn_dialog_title_layer, this, true);
		titleText = (TextView) findViewById(R.id.dcn_title_text);
		backView = (ImageView) findViewById(R.id.dcn_back);
		// Hidden from the start, so a title with no close action never shows the button.
		backView.setVisibility(View.GONE);
	}

	/**
	 * 设置标题文字。
	 * @param strRes 字符串资源
	 */
	public void setTitle(int strRes) {
		titleText.setText(strRes);
	}

	/**
	 * 设置标题文字颜色。
	 * @param color 颜色值
	 */
	public void setTitleColor(int color) {
		titleText.setTextColor(color);
	}

	/**
	 * 设置返回(关闭)按钮的点击监听器。
	 */
	public void setOnCloseClickListener(View.OnClickListener listener) {
		closeListener = listener;
		// Passing null clears the stored listener, and the next refresh then hides the button.
		backView.setOnClickListener(listener);
	}

	/**
	 * 按当前设置刷新：设置了关闭监听器时显示返回按钮，否则隐藏。
	 */
	public void refresh() {
		backView.setVisibility(closeListener != null ? View.VISIBLE : View.GONE);
	}
}
