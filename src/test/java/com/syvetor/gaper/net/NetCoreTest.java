/*
 * Tests the networking core through ApiClient and a MockWebServer that serves queued replies in
 * order. It covers how the Result envelope parses objects, lists, absent data and body errors, and
 * how a body 401 leads to revoke_token and a single retry. It also covers the userblock broadcast
 * and that passwords travel only in form bodies. setUp stores token "old" and secret "s1" in the
 * setting preferences, and the revoke request is expected to send both.
 */
package com.syvetor.gaper.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.syvetor.gaper.model.Country;
import com.syvetor.gaper.model.UserInfo;

import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import retrofit2.Call;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class NetCoreTest {
	private final MockWebServer server = new MockWebServer();
	private SharedPreferences sp;

	@Before
	public void setUp() throws Exception {
		server.start();
		System.setProperty("gaper.api_url", server.url("/").toString());
		ApiClient.init();
		sp = RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE);
		sp.edit().putString("token", "old").putString("secret", "s1").commit();
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
		System.clearProperty("gaper.api_url");
	}

	private void reply(String body) {
		// Replies are served first in, first out, one per request.
		server.enqueue(new MockResponse().setBody(body));
	}

	@Test
	public void envelopeCarriesModelListAbsentDataAndBodyError() throws Exception {
		reply("{\"status\":200,\"result\":\"success\",\"data\":{\"user_id\":7,\"nickname\":\"Ann\","
				+ "\"access\":{\"token\":\"t\",\"secret\":\"s\"},\"country\":{\"id\":\"1\",\"iso\":\"US\"},"
				+ "\"photos\":[{\"id\":3,\"url\":\"u\"}]}}");
		// Nested objects, a country and a photo list all parse into the model.
		Result<UserInfo> user = ApiClient.getApiService().getUserInfo("old").execute().body();
		assertTrue(user.isSuccessful());
		assertEquals(7, user.data.user_id);
		assertEquals("t", user.data.access.token);
		assertEquals("US", user.data.country.iso);
		assertEquals("u", user.data.photos.get(0).url);

		reply("{\"status\":200,\"result\":\"success\",\"data\":[{\"id\":\"0\",\"name\":\"Anywhere\"},{\"id\":\"1\",\"name\":\"US\"}]}");
		List<Country> countries = ApiClient.getApiService().listCountries().execute().body().data;
		assertEquals("Anywhere", countries.get(0).name);
		assertEquals(2, countries.size());

		reply("{\"status\":200,\"result\":\"success\"}");
		Result<Void> none = ApiClient.getApiService().logout("old").execute().body();
		// With no data key the Result still succeeds and data is null.
		assertTrue(none.isSuccessful());
		assertNull(none.data);

		reply("{\"status\":400,\"result\":\"error\",\"error\":\"EMAIL_TAKEN\"}");
		Response<Result<UserInfo>> error = ApiClient.getApiService().getUserInfo("old").execute();
		// HTTP 200 with body status 400: the Response succeeds, the Result does not, and error
		// carries the text.
		assertTrue(error.isSuccessful());
		assertFalse(error.body().isSuccessful());
		assertEquals("EMAIL_TAKEN", error.body().error);
	}

	@Test
	public void expiredTokenIsRevokedAndTheRequestRetriedOnce() throws Exception {
		reply("{\"status\":401,\"result\":\"error\",\"error\":\"TOKEN_EXPIRED\"}");
		reply("{\"status\":200,\"result\":\"success\",\"data\":{\"token\":\"new\",\"secret\":\"s2\",\"expires\":60}}");
		reply("{\"status\":200,\"result\":\"success\",\"data\":{\"user_id\":7}}");
		// Three replies are queued: a body 401, new credentials, then the real answer. The caller
		// sees only the final user 7.
		assertEquals(7, ApiClient.getApiService().getUserInfo("old").execute().body().data.user_id);
		// Request order proves the sequence: the original with token old, then the revoke with old
		// and s1, then the retry with token new. The new token and secret are saved.
		assertEquals("/v1/user?token=old", server.takeRequest().getPath());
		assertEquals("/v1/user/revoke_token?token=old&secret=s1", server.takeRequest().getPath());
		assertEquals("/v1/user?token=new", server.takeRequest().getPath());
		assertEquals("new", sp.getString("token", ""));
		assertEquals("s2", sp.getString("secret", ""));

		// a POST gets the new token in its form
		reply("{\"status\":401,\"result\":\"error\"}");
		reply("{\"status\":200,\"result\":\"success\",\"data\":{\"token\":\"newer\",\"secret\":\"s3\"}}");
		reply("{\"status\":200,\"result\":\"success\"}");
		assertTrue(ApiClient.getApiService().UpdateUserBio("new", "hi there").execute().body().isSuccessful());
		// Skips the original POST and its revoke request.
		server.takeRequest();
		server.takeRequest();
		RecordedRequest retried = server.takeRequest();
		// The retried form swaps in the newest token and encodes the space as %20.
		assertEquals("token=newer&bio=hi%20there", retried.getBody().readUtf8());
	}

	@Test
	public void failedRevokeReturnsTheFirstAnswerAndInvalidTokenBroadcastsUserblock() throws Exception {
		reply("{\"status\":401,\"result\":\"error\"}");
		reply("{\"status\":403,\"result\":\"error\",\"error\":\"BAD_SECRET\"}");
		// The revoke is answered 403, so the first 401 answer is returned as is. Only two requests
		// go out, and the stored token stays old.
		assertEquals(401, ApiClient.getApiService().getUserInfo("old").execute().body().status);
		assertEquals(2, server.getRequestCount());
		assertEquals("old", sp.getString("token", ""));

		// A 403 whose data.error is INVALID_TOKEN ends with a userblock broadcast.
		reply("{\"status\":403,\"result\":\"error\",\"data\":{\"error\":\"INVALID_TOKEN\"}}");
		ApiClient.getApiService().getUserInfo("old").execute();
		List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("com.syvetor.gaper.userblock", sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void passwordsGoInTheFormBodyNotTheUrl() throws Exception {
		ApiService api = ApiClient.getApiService();
		for (Call<?> call : Arrays.asList(api.loginUser("a@b.c", "PW1", "9"), api.changeEmail("old", "a@b.c", "d@e.f", "PW1"),
				api.changePassword("old", "PW1", "PW2"), api.disableAccount("old", "PW1"), api.resetPwd("a@b.c", "123456", "PW1"))) {
			// Each call needs its own reply queued first; takeRequest then yields exactly that
			// call's request, whose path must lack PW1 while its body holds it.
			reply("{\"status\":200,\"result\":\"success\"}");
			call.execute();
			RecordedRequest sent = server.takeRequest();
			assertFalse(sent.getPath(), sent.getPath().contains("PW1"));
			assertTrue(sent.getBody().readUtf8().contains("PW1"));
		}
	}
}
