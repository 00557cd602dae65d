/*
 * Two-state switch drawn from an on and an off drawable at the off drawable's intrinsic size. A
 * press shorter than 300 ms flips the state; a longer press sets it from the half of the switch
 * the finger is lifted over. While the switch is pressed, the drawing previews the half under the
 * finger. The toggle listener is told of each change made by touch.
 */
package com.dorrevik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorrevik.util.R;

public class SlipSwitch extends View implements View.OnTouchListener {

	private Drawable onDrawable, offDrawable;
	private boolean pressed = false;
	private boolean checked = false;
	private float touchX;
	private int width, height;
	private OnToggleListener listener;
	private long pressTime = 0;
	private Context context;

	public interface OnToggleListener {
		public void onToggle(SlipSwitch button, boolean isChecked);
	}

	private SlipSwitch(Context context) {
		super(context);
		initDrawables();
	}

	public SlipSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		initDrawables();
	}

	public SlipSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initDrawables();
	}

	private void initDrawables() {
		onDrawable = getResources().getDrawable(R.drawable.dcn_slipswitch_on);
		offDrawable = getResources().getDrawable(R.drawable.dcn_slipswitch_off);

		width = offDrawable.getIntrinsicWidth();
		height = offDrawable.getIntrinsicHeight();

		setOnTouchListener(this);
	}

	private void setDrawables(int on, int off) {
		onDrawable = getResources().getDrawable(on);
		offDrawable = getResources().getDrawable(off);

		width = offDrawable.getIntrinsicWidth();
		height = offDrawable.getIntrinsicHeight();
	}

	private void setChecked(boolean checked) {
		this.checked = checked;
		invalidate();
	}

	private boolean isChecked() {
		return checked;
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		boolean drawOn = false;
		if (pressed) {
			// Integer half width: for a width of 101 the split is at 50, so an x of 50 or more
			// shows on.
			drawOn = touchX >= width / 2;
		} else {
			drawOn = checked;
		}

		if (drawOn) {
			onDrawable.setBounds(0, 0, width, height);
			onDrawable.draw(canvas);
		} else {
			offDrawable.setBounds(0, 0, width, height);
			offDrawable.draw(canvas);
		}
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored; the view always asks for the drawable's own size.
		setMeasuredDimension(width, height);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Returns false for a press beyond the drawable's right or bottom edge, so that press
			// is not handled here.
			if (event.getX() > width || event.getY() > height) {
				return false;
			}

			pressed = true;
			pressTime = System.currentTimeMillis();
			touchX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
		// CANCEL is treated like UP, so a cancelled short press also flips the state.
		case MotionEvent.ACTION_CANCEL:
			pressed = false;
			if (System.currentTimeMillis() - pressTime < 300) {
				toggle();
			} else {
				boolean wasChecked = checked;
				// The listener runs only when the release side differs from the old state; without
				// a listener the state still changes and the redraw below picks it up.
				checked = event.getX() >= width / 2;
				if (listener != null && wasChecked != checked) {
					listener.onToggle(this, checked);
					invalidate();
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			touchX = event.getX();
			break;
		}
		invalidate();
		return true;
	}

	public final void setOnToggleListener(OnToggleListener listener) {
		this.listener = listener;
	}

	/**
	 * Does not redraw by itself; onTouch invalidates after the switch.
	 */
	private void toggle() {
		checked = !checked;
		if (listener != null) {
			listener.onToggle(this, checked);
		}
	}
}
