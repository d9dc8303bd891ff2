/*
 * Glide transformation that crops the centre square to a borderless circle; it holds no state, so
 * any two instances are equal.
 */
package com.syvetor.gaper.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * Glide: the centre square of the picture as a circle.
 */
public class GlideCircleTransform extends BitmapTransformation {
	private static final String ID = "com.syvetor.gaper.utils.GlideCircleTransform";

	/**
	 * The context is not kept.
	 */
	public GlideCircleTransform(Context context) {
	}

	@Override
	protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
		// circle leaves toTransform as it is and returns a new bitmap.
		return CircleTransform.circle(toTransform, 0, 0);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GlideCircleTransform;
	}

	@Override
	public int hashCode() {
		return ID.hashCode();
	}

	@Override
	public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
		// The disk key is the class ID alone, matching equals, which treats every instance as the
		// same.
		messageDigest.update(ID.getBytes(CHARSET));
	}
}
