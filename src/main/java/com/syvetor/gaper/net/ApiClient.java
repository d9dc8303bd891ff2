/*
 * Builds one shared Retrofit ApiService in init(). listCountries and revokeToken dereference it,
 * so init() must run first, and getApiService returns null until then. Each request passes through
 * AddHeaderInterceptor and then RevokeTokenInterceptor, in the order they were added, with
 * 10-second connect and read timeouts, and NsaConvertFactory converts the bodies.
 */
package com.syvetor.gaper.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.syvetor.gaper.GaperApplication;
import com.syvetor.gaper.model.Country;
import com.syvetor.gaper.model.TokenInfo;
import com.syvetor.gaper.utils.MarketUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;

public class ApiClient {
	private static final String API_BASE_URL = "https://api.service-host.example/";
	private static ApiService sApiService;

	public static void init() {
		OkHttpClient.Builder builder = new OkHttpClient.Builder()
				.connectTimeout(10, TimeUnit.SECONDS)
				.readTimeout(10, TimeUnit.SECONDS)
				.addInterceptor(new AddHeaderInterceptor())
				.addInterceptor(new RevokeTokenInterceptor());

		// Retrofit rejects a base URL that does not end in a slash, so any override must keep the
		// trailing slash.
		Retrofit retrofit = new Retrofit.Builder()
				// the setting gaper.api_url points the app at another server
				.baseUrl(System.getProperty("gaper.api_url", API_BASE_URL))
				.client(builder.build())
				.addConverterFactory(NsaConvertFactory.create())
				.build();
		sApiService = retrofit.create(ApiService.class);
	}

	public static void listCountries(Callback<Result<List<Country>>> callback) {
		sApiService.listCountries().enqueue(callback);
	}

	public static void loginUser(final String email, final String password, final Callback<Result<Void>> callback) {

	}

	/**
	 * Blocking call on the caller's thread that sends the stored token and secret, or empty
	 * strings if none are stored. It returns null when the body is missing or unsuccessful;
	 * otherwise it saves the TokenInfo and returns it. An IOException propagates to the caller.
	 */
	@Nullable
	public static TokenInfo revokeToken() throws IOException {
		SharedPreferences sp = GaperApplication.getGlobalContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
		String token = sp.getString("token", "");
		String secret = sp.getString("secret", "");
		Call<Result<TokenInfo>> call = sApiService.revokeToken(token, secret);
		Result<TokenInfo> ret = call.execute().body();
		TokenInfo tokenInfo = null;
		if (ret != null && ret.isSuccessful()) {
			tokenInfo = ret.data;
			MarketUtils.saveTokenInfo(tokenInfo);
		}
		return tokenInfo;
	}

	public static ApiService getApiService() {
		return sApiService;
	}
}
