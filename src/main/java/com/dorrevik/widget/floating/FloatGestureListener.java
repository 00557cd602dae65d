/*
 * Turns GestureDetector callbacks into actions on a FloatingIcon. A press restores its normal look
 * and stops its timers, and a confirmed single tap toggles its menu. While a menu or message is
 * showing, the down and tap-up callbacks return false and do nothing.
 */
package com.dorrevik.widget.floating;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**支持手势的Listener，配合{@link GestureDetector}使用*/
public final class FloatGestureListener extends GestureDetector.SimpleOnGestureListener {
	/**Icon浮动窗口本身*/
	private FloatingIcon target = null;

	/**目标为FloatingIcon*/
	public FloatGestureListener(FloatingIcon target) {
		this.target = target;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning false here reports the down event as not handled while the icon shows a menu
		// or message.
		if (target.isMenuShowing() || target.isMessageShowing()) {
			return false;
		}
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			target.showNormal();
			target.cancelTimers();
			break;
		default:
			break;
		}
		return super.onDown(e);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (target.isMenuShowing() || target.isMessageShowing()) {
			return false;
		}
		switch (e.getAction()) {
		case MotionEvent.ACTION_UP:
			target.showNormal();
			break;
		default:
			break;
		}
		return super.onSingleTapUp(e);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// Only the menu state is checked, so this toggle also runs while a message is showing.
		if (!target.isMenuShowing()) {
			target.openMenu();
		} else {
			target.hideMenu();
		}
		return false;
	}
}
