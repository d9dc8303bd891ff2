/*
 * OkHttp interceptor that rebuilds every outgoing request with headers for the app type, a VPN
 * flag, the app version, the stored device token and the device id, then passes the request on.
 */
package com.syvetor.gaper.net;

import android.content.Context;

import com.syvetor.gaper.GaperApplication;
import com.syvetor.gaper.utils.MarketUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AddHeaderInterceptor implements Interceptor {

	@Override
	public Response intercept(Chain chain) throws IOException {
		/*
		 * 判断是否使用了VPN,使用了的话
		 * 给 X-VPN: 1 传过去
		 * 没有使用给 X-VPN：0 传过去
		 */
		boolean is_use_vpn = MarketUtils.isVpnUsed();
		// The header carries the text 1 when a VPN is detected and 0 otherwise.
		int vpn = 0;
		if (is_use_vpn) {
			vpn = 1;
		}
		Request original = chain.request();

		// header() replaces any header of the same name. Dots are stripped from the version, so
		// 2.3.1 is sent as 231, and a device_token that was never stored is sent as an empty
		// value.
		Request request = original.newBuilder()
				.header("X-APP-TYPE", "2")
				.header("X-VPN", String.valueOf(vpn))
				.header("X-APP-VERSION", MarketUtils.GetClientVersion(GaperApplication.getGlobalContext()).replace(".", ""))
				.header("X-DEVICE-ID", GaperApplication.getGlobalContext().getSharedPreferences("setting", Context.MODE_PRIVATE).getString("device_token", ""))
				.header("X-APP-DEVICE", MarketUtils.getTelImei(GaperApplication.getGlobalContext()))
				.build();

		return chain.proceed(request);
	}
}
