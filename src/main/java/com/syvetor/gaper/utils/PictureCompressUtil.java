package com.syvetor.gaper.utils;

import android.graphics.Bitmap;

public class PictureCompressUtil {
	/**
	 * Scales the bitmap down, keeping its aspect ratio, to fit within maxWidth by maxHeight; a
	 * bitmap that fits is returned as it is.
	 */
	public Bitmap ratio(Bitmap image, float maxWidth, float maxHeight) {
		float scale = Math.min(maxWidth / image.getWidth(), maxHeight / image.getHeight());
		if (scale >= 1) {
			return image;
		}
		return Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)),
				Math.max(1, Math.round(image.getHeight() * scale)), true);
	}
}
