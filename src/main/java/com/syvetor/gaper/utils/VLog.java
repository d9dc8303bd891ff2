/*
 * Logs messages under one fixed tag at verbose, info or warning level, each first formatted from a
 * String.format pattern and arguments.
 */
package com.syvetor.gaper.utils;

import android.util.Log;

public class VLog {
	private static final String TAG = "Gaper";

	public static void v(String format, Object... args) {
		Log.v(TAG, String.format(format, args));
	}

	public static void i(String format, Object... args) {
		Log.i(TAG, String.format(format, args));
	}

	public static void w(String format, Object... args) {
		Log.w(TAG, String.format(format, args));
	}
}
