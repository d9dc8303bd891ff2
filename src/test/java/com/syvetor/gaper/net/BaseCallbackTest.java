/*
 * Checks how BaseCallback sorts the outcome of a getUserInfo call made through ApiClient against a
 * MockWebServer. Only a body with status 200 reaches onSuccess. A body error or an HTTP error
 * shows a toast with the error text or code, and a refused connection shows network_error. HTTP
 * 401 clears token and user_id and starts ActivityLogOrReg in a new task. ask() queues one
 * response, makes the async call and waits for a visible result.
 */
package com.syvetor.gaper.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.syvetor.gaper.R;
import com.syvetor.gaper.activity.ActivityLogOrReg;
import com.syvetor.gaper.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Call;

@RunWith(RobolectricTestRunner.class)
public class BaseCallbackTest {
	private final MockWebServer server = new MockWebServer();
	private final List<String> outcomes = new ArrayList<>();
	private SharedPreferences sp;

	@Before
	public void setUp() throws Exception {
		server.start();
		System.setProperty("gaper.api_url", server.url("/").toString());
		ApiClient.init();
		sp = RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE);
		// Stored up front so the 401 test can prove both keys are removed.
		sp.edit().putString("token", "t").putInt("user_id", 3).commit();
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
		System.clearProperty("gaper.api_url");
	}

	private void ask(MockResponse response) throws InterruptedException {
		server.enqueue(response);
		ApiClient.getApiService().getUserInfo("t").enqueue(new BaseCallback<UserInfo>() {
			@Override
			protected void onSuccess(Call<Result<UserInfo>> call, UserInfo data) {
				outcomes.add("success " + data.nickname);
			}
		});
		int before = outcomes.size();
		// Polls up to 200 times at 10 ms (about 2 s), stopping once a success is logged, any toast
		// has been shown, or an activity start is queued. Toasts are reset between cases so the
		// next wait is not cut short at once.
		for (int i = 0; i < 200 && outcomes.size() == before && ShadowToast.shownToastCount() == 0
				&& Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void onlyA200BodySucceedsAndEachFailureIsToldApart() throws Exception {
		ask(new MockResponse().setBody("{\"status\":200,\"result\":\"success\",\"data\":{\"nickname\":\"Ann\"}}"));
		assertEquals("[success Ann]", outcomes.toString());

		ask(new MockResponse().setBody("{\"status\":400,\"result\":\"error\",\"error\":\"WRONG_PASSWORD\"}"));
		assertEquals("WRONG_PASSWORD", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();

		ask(new MockResponse().setResponseCode(500).setBody("{\"status\":500}"));
		// For an HTTP error the toast shows the status code itself.
		assertEquals("500", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();

		// Nothing listens on port 1 of loopback, so the call fails to connect; ApiClient is
		// rebuilt to use that URL, and the queued response is never served.
		System.setProperty("gaper.api_url", "http://127.0.0.1:1/");
		ApiClient.init();
		ask(new MockResponse());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		// Only the first case ever reached onSuccess.
		assertEquals(1, outcomes.size());
	}

	@Test
	public void anHttp401ClearsTheUserAndOpensTheChoiceScreen() throws Exception {
		// The body says 200, but HTTP 401 alone triggers sign-out.
		ask(new MockResponse().setResponseCode(401).setBody("{\"status\":200}"));
		// ask() only peeked, so the started intent is still there to take.
		Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ActivityLogOrReg.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertFalse(sp.contains("token"));
		assertFalse(sp.contains("user_id"));
	}
}
