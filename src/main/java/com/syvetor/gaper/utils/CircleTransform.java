package com.syvetor.gaper.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Picasso: the centre square of the picture as a circle.
 */
public class CircleTransform implements Transformation {
	@Override
	public Bitmap transform(Bitmap source) {
		Bitmap result = circle(source, 0, 0);
		source.recycle();
		return result;
	}

	@Override
	public String key() {
		return "circle";
	}

	/**
	 * A new bitmap with the centre square of source drawn as a circle, ringed by a border of
	 * borderWidth pixels in borderColor when borderWidth is above 0. The source is left as it is.
	 */
	static Bitmap circle(Bitmap source, int borderWidth, int borderColor) {
		int size = Math.min(source.getWidth(), source.getHeight());
		Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
		Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
		float r = size / 2f;
		canvas.drawCircle(r, r, r, paint);
		if (borderWidth > 0) {
			Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
			border.setStyle(Paint.Style.STROKE);
			border.setStrokeWidth(borderWidth);
			border.setColor(borderColor);
			canvas.drawCircle(r, r, r - borderWidth / 2f, border);
		}
		if (squared != source) {
			squared.recycle();
		}
		return result;
	}
}
