/*
 * Runs the icon's timed steps and its one-time initialization on the handler's thread. MSG_IDLE
 * resets the icon and schedules MSG_PEEP; MSG_PEEP shows the side-facing peep image and schedules
 * MSG_HIDE; MSG_HIDE ends the chain. MSG_INIT arrives once all image loads have reported, and it
 * installs touch handling before starting the idle timer.
 */
package com.dorrevik.widget.floating;

import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;

final class IconHandlerCallback implements Handler.Callback {
	final FloatingIcon icon;

	IconHandlerCallback(FloatingIcon icon) {
		this.icon = icon;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The MSG_PEEP and MSG_HIDE cases repeat the peep and hide images of FloatingIcon.
		if (msg.what == FloatingIcon.MSG_IDLE) {
			icon.resetToNormal();
		} else if (msg.what == FloatingIcon.MSG_PEEP) {
			// Returning here without scheduling MSG_HIDE stops the chain while the menu or message
			// is open.
			if (icon.dorrevik.isFloatMenuShowingNew() || icon.dorrevik.isFloatMessageShowing()) {
				return true;
			}
			icon.layoutParams = FloatingWindowParams.getLayoutParams();
			int screenWidth = icon.windowManager.getDefaultDisplay().getWidth();
			if (icon.layoutParams.x > screenWidth / 2) {
				icon.setImageBitmap(icon.bitmaps.get(icon.urlMap
						.get("peep_right")));
			} else {
				icon.setImageBitmap(icon.bitmaps.get(icon.urlMap
						.get("peep_left")));
			}
			if (icon.dorrevik.isShowingFloatingButton()) {
				icon.windowManager.updateViewLayout(icon, icon.layoutParams);
			}
			icon.handler.sendEmptyMessageDelayed(FloatingIcon.MSG_HIDE, FloatingIcon.DELAY_MILLIS);
		} else if (msg.what == FloatingIcon.MSG_HIDE) {
			if (icon.dorrevik.isFloatMenuShowingNew() || icon.dorrevik.isFloatMessageShowing()) {
				return true;
			}
			icon.layoutParams = FloatingWindowParams.getLayoutParams();
			int screenWidth = icon.windowManager.getDefaultDisplay().getWidth();
			if (icon.layoutParams.x > screenWidth / 2) {
				icon.setImageBitmap(icon.bitmaps.get(icon.urlMap
						.get("hide_right")));
			} else {
				icon.setImageBitmap(icon.bitmaps.get(icon.urlMap
						.get("hide_left")));
			}
			if (icon.dorrevik.isShowingFloatingButton()) {
				icon.windowManager.updateViewLayout(icon, icon.layoutParams);
			}
		} else if (msg.what == FloatingIcon.MSG_INIT) {
			// showNormal needs the normal bitmap, and every load has reported before this message
			// is sent.
			icon.layoutParams = FloatingWindowParams.getLayoutParams();
			icon.showNormal();
			icon.gestureDetector = new GestureDetector(icon.context,
					new FloatGestureListener(icon));
			icon.setOnTouchListener(icon.touchListener);
			icon.scheduleIdle();
			FloatingMenu.loadMenuItems(icon.context);
		}
		// Returning true marks every message as handled, including unknown codes.
		return true;
	}
}
