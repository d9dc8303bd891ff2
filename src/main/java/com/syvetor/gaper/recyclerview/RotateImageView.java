package com.syvetor.gaper.recyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.syvetor.gaper.R;

/**
 * The footer's loading image, which turns while a page loads.
 */
public class RotateImageView extends ImageView {
	public RotateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startRotate() {
		startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.turnaround));
	}
}
