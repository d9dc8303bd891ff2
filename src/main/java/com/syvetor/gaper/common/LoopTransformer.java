/*
 * Scales ViewPager pages by how far they sit from the centre: the centred page is full size,
 * neighbours shrink linearly to 0.9, and pages further out stay at 0.9.
 */
package com.syvetor.gaper.common;

import android.support.v4.view.ViewPager;
import android.view.View;

public class LoopTransformer implements ViewPager.PageTransformer {
	private static final float MIN_SCALE = 0.9f;

	@Override
	public void transformPage(View view, float position) {
		if (position < -1) {
			position = -1;
		} else if (position > 1) {
			position = 1;
		}

		// This equals 1 minus the absolute position. For example, position -0.25 gives 0.75, and
		// the scale is 0.9 + 0.75 × 0.1 = 0.975.
		float tempScale = position < 0 ? 1 + position : 1 - position;

		float slope = (1 - MIN_SCALE) / 1;

		// 线性缩放：居中页为1，距离一页时为MIN_SCALE
		float scaleValue = MIN_SCALE + tempScale * slope;
		view.setScaleX(scaleValue);
		view.setScaleY(scaleValue);
	}
}
