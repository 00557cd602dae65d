package com.dorrevik.widget.floating;

import android.graphics.Bitmap;

import com.dorrevik.util.ImageLoader;

final class ImageLoadedCallback implements ImageLoader.ImageLoadListener {
	final FloatingIcon icon;
	private final boolean countResults;

	ImageLoadedCallback(FloatingIcon icon, boolean countResults) {
		this.icon = icon;
		this.countResults = countResults;
	}

	@Override
	public void onImageLoaded(Bitmap bitmap, String imageUrl) {
		// Results for loads started with countResults false are ignored entirely.
		if (countResults) {
			int size = icon.droguesUrls.size();
			if (bitmap != null) {
				FloatingIcon.loadedCount += 1;
				for (int i = 0; i < size; i++) {
					String droguesUrl = icon.droguesUrls.get(i);
					if (droguesUrl.equals(imageUrl)) {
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
				icon.handler.sendEmptyMessage(FloatingIcon.MSG_INIT);
			}
		}
	}
}
