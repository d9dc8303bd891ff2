/*
 * A ViewPager that adds no behaviour of its own; both constructors hand their arguments straight
 * to the superclass.
 */
package com.syvetor.gaper.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of a member's photos.
 */
public class MyViewPager extends ViewPager {
	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
