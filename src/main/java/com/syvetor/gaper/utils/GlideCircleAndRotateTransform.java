/*
 * Glide transformation that rotates the picture by a fixed angle, then crops the centre square to
 * a circle; the angle is part of its cache identity.
 */
package com.syvetor.gaper.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

/**
 * Glide: the picture turned by degree, then cut to a circle.
 */
public class GlideCircleAndRotateTransform extends BitmapTransformation {
	private static final String ID = "com.syvetor.gaper.utils.GlideCircleAndRotateTransform";
	private final int degree;

	/**
	 * The context is not kept; only the angle matters.
	 */
	public GlideCircleAndRotateTransform(Context context, int degree) {
		this.degree = degree;
	}

	@Override
	protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
		// rotateImage gives a turned copy, which circle then squares and rounds into a new bitmap
		// of the shorter side's size.
		return CircleTransform.circle(TransformationUtils.rotateImage(toTransform, degree), 0, 0);
	}

	@Override
	public boolean equals(Object o) {
		// Glide reuses cached results for transformations that are equal, so two instances with
		// the same angle share them.
		return o instanceof GlideCircleAndRotateTransform && ((GlideCircleAndRotateTransform) o).degree == degree;
	}

	@Override
	public int hashCode() {
		// e.g. degree 90 hashes to ID.hashCode() * 31 + 90, consistent with equals.
		return ID.hashCode() * 31 + degree;
	}

	@Override
	public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
		// The disk key joins ID and angle, so results for 90 and 180 are cached apart.
		messageDigest.update((ID + degree).getBytes(CHARSET));
	}
}
