/*
 * Lays out its children as a RelativeLayout, then draws two horizontal and two vertical divider
 * drawables over them. The dividers stop at the edges of a centered gap sized like the center
 * background drawable, which splits the area into four parts. The three drawables are loaded from
 * resources on every draw, and only their intrinsic sizes are used.
 */
package com.dorrevik.widget.floating;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.dorrevik.util.R;

/**
 * 浮动窗口的容器类，平分为4份，有两个分割线。
 */
public class FloatMenuLayout extends RelativeLayout {

	public FloatMenuLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FloatMenuLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private FloatMenuLayout(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The center drawable is never drawn; its intrinsic width and height only set the size of
		// the gap the dividers leave in the middle.
		Drawable centerDrawable = getResources().getDrawable(
				R.drawable.dcn_float_menu_center_bg);
		int centerWidth = centerDrawable.getIntrinsicWidth();
		int centerHeight = centerDrawable.getIntrinsicHeight();

		Drawable verticalDivider = getResources().getDrawable(
				R.drawable.dcn_float_menu_vertical_divider);
		int verticalWidth = verticalDivider.getIntrinsicWidth();
		int verticalHeight = verticalDivider.getIntrinsicHeight();

		Drawable horizontalDivider = getResources().getDrawable(
				R.drawable.dcn_float_menu_horizontal_divider);
		int horizontalWidth = horizontalDivider.getIntrinsicWidth();
		int horizontalHeight = horizontalDivider.getIntrinsicHeight();

		// 水平分割线
		horizontalDivider.setBounds(horizontalWidth,
				(getHeight() - horizontalHeight) / 2,
				(getWidth() - centerWidth) / 2, (getHeight() + horizontalHeight) / 2);
		horizontalDivider.draw(canvas);

		// The right bar mirrors the left one. For example, a width of 400, a center width of 100
		// and a divider width of 10 give a left bar at x 10..150 and a right bar at x 250..390,
		// each inset from the edge by the divider's own width.
		horizontalDivider.setBounds((getWidth() + centerWidth) / 2,
				(getHeight() - horizontalHeight) / 2, getWidth()
						- horizontalWidth, (getHeight() + horizontalHeight) / 2);
		horizontalDivider.draw(canvas);

		// 垂直分割线
		verticalDivider.setBounds((getWidth() - verticalWidth) / 2, 0,
				(getWidth() + verticalWidth) / 2, (getHeight() - centerHeight)
						/ 2);
		verticalDivider.draw(canvas);

		// The upper vertical bar starts at 0, but this lower one ends verticalHeight plus 2 pixels
		// above the bottom.
		verticalDivider.setBounds((getWidth() - verticalWidth) / 2,
				(getHeight() + centerHeight) / 2,
				(getWidth() + verticalWidth) / 2, getHeight()
						- verticalHeight - 2);
		verticalDivider.draw(canvas);
	}
}
