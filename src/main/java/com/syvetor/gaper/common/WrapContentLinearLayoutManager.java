/*
 * A LinearLayoutManager that only passes its context, orientation and reverse flag through, with
 * no layout behaviour added.
 */
package com.syvetor.gaper.common;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The lists' layout manager.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {
	public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
		super(context, orientation, reverseLayout);
	}
}
