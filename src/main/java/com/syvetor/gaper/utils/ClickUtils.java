package com.syvetor.gaper.utils;

public class ClickUtils {
	private static final int MIN_CLICK_DELAY_TIME = 1000;
	private static long lastClickTime;

	/**
	 * True when the click may go ahead: a second has passed since the last one that did.
	 */
	public static boolean isFastClick() {
		long now = System.currentTimeMillis();
		if (now - lastClickTime >= MIN_CLICK_DELAY_TIME) {
			lastClickTime = now;
			return true;
		}
		return false;
	}
}
