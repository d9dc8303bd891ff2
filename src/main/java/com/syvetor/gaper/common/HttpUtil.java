package com.syvetor.gaper.common;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpUtil {
	/**
	 * GETs the url on OkHttp's thread and hands the answer to the callback.
	 */
	public static void sendOkHttpRequest(String address, Callback callback) {
		new OkHttpClient().newCall(new Request.Builder().url(address).build()).enqueue(callback);
	}
}
