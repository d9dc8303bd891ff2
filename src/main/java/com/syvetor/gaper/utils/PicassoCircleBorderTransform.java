package com.syvetor.gaper.utils;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Picasso: a circle picture ringed by a border of the given width (pixels) and colour.
 */
public class PicassoCircleBorderTransform implements Transformation {
	private final int width;
	private final int color;

	public PicassoCircleBorderTransform(int width, int color) {
		this.width = width;
		this.color = color;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		Bitmap result = CircleTransform.circle(source, width, color);
		source.recycle();
		return result;
	}

	@Override
	public String key() {
		return "circle_border_" + width + "_" + color;
	}
}
