package com.dorrevik.widget.floating;

import android.graphics.Bitmap;

import com.dorrevik.util.ImageLoader;

final class ImageLoadedCallback implements ImageLoader.ImageLoadListener {
	final FloatingIcon icon;
	private final boolean show;

	ImageLoadedCallback(FloatingIcon icon, boolean show) {
		this.icon = icon;
		this.show = show;
	}

	@Override
	public void onImageLoaded(Bitmap bitmap, String imageUrl) {
		// Results for loads started with show false are ignored entirely.
		if (show) {
			int size = icon.droguesUrls.size();
			if (bitmap != null) {
				FloatingIcon.loadedCount += 1;
				for (int i = 0; i < size; i++) {
					String u = icon.droguesUrls.get(i);
					if (u.equals(imageUrl)) {
						icon.bitmaps.put(imageUrl, bitmap);
						break;
					}
				}
			} else {
				// A failed load keeps the bundled bitmap and still counts towards completion.
				FloatingIcon.failedCount += 1;
			}
			if (FloatingIcon.loadedCount + FloatingIcon.failedCount == size) {
				FloatingIcon.loadedCount = 0;
				FloatingIcon.failedCount = 0;
				// 3 is FloatingIcon.MSG_INIT.
				icon.handler.sendEmptyMessage(3);
			}
		}
	}
}
