/*
 * Glide transformation that crops the centre square to a circle and strokes a ring inside its
 * edge; width and colour together form its cache identity.
 */
package com.syvetor.gaper.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * Glide: a circle picture ringed by a border of borderWidth pixels in the given colour.
 */
public class GlideCircleWithBorder extends BitmapTransformation {
	private static final String ID = "com.syvetor.gaper.utils.GlideCircleWithBorder";
	private final int borderWidth;
	private final int color;

	public GlideCircleWithBorder(Context context, int borderWidth, int color) {
		this.borderWidth = borderWidth;
		this.color = color;
	}

	@Override
	protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
		// A borderWidth of 0 or less draws no ring; e.g. width 4 strokes at radius r - 2, so the
		// 4-pixel ring lies just inside the bitmap edge.
		return CircleTransform.circle(toTransform, borderWidth, color);
	}

	@Override
	public boolean equals(Object o) {
		// Equal only when both width and colour match, so each combination is cached separately.
		return o instanceof GlideCircleWithBorder && ((GlideCircleWithBorder) o).borderWidth == borderWidth
				&& ((GlideCircleWithBorder) o).color == color;
	}

	@Override
	public int hashCode() {
		// Folds width then colour into the hash, consistent with equals.
		return (ID.hashCode() * 31 + borderWidth) * 31 + color;
	}

	@Override
	public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
		// The underscore keeps the numbers apart: width 1 with colour 23 and width 12 with colour
		// 3 give different keys.
		messageDigest.update((ID + borderWidth + "_" + color).getBytes(CHARSET));
	}
}
