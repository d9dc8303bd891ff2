/*
 * Drives the app's start screens under Robolectric against a MockWebServer that answers every
 * request with one successful JSON body holding an empty user list. setUp gives each test a fresh
 * server, fresh address properties and no WsManagerNew instance. Each test then checks which
 * screen the splash, a notification tap or a block broadcast launches, read from the application's
 * queue of started activities.
 */
package com.syvetor.gaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.syvetor.gaper.dbutils.DbNotification;
import com.syvetor.gaper.model.NotificationInfo_1;
import com.syvetor.gaper.net.ApiClient;
import com.syvetor.gaper.websocket.WsManagerNew;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private final MockWebServer server = new MockWebServer();
	private final Application app = RuntimeEnvironment.getApplication();
	private SharedPreferences sp;

	@Before
	public void setUp() throws Exception {
		// One dispatcher serves every path, so any call the screens make gets status 200 with zero
		// users.
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				return new MockResponse().setBody("{\"status\":200,\"result\":\"success\",\"data\":{\"users\":[],\"total\":0}}");
			}
		});
		server.start();
		// Both addresses are set before ApiClient.init() runs and are cleared in tearDown, so no
		// later test sees this server's port.
		System.setProperty("gaper.api_url", server.url("/").toString());
		System.setProperty("gaper.ws_url", "ws://127.0.0.1:1");
		ApiClient.init();
		// mInstance is static, so set(null, null) drops any WsManagerNew kept by an earlier test
		// in the same JVM.
		Field ws = WsManagerNew.class.getDeclaredField("mInstance");
		ws.setAccessible(true);
		ws.set(null, null);
		sp = app.getSharedPreferences("setting", Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
		System.clearProperty("gaper.api_url");
		System.clearProperty("gaper.ws_url");
	}

	/**
	 * Pops one intent from the application's started queue per call, or null when the queue is
	 * empty.
	 */
	private Intent nextStarted() {
		return Shadows.shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void withoutATokenTheSplashOpensTheLogInOrRegisterChoice() {
		Robolectric.buildActivity(ActivitySplash.class).setup();
		// Moves the main looper's clock on by two seconds so the splash's delayed work runs before
		// the assertion.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(ActivityLogOrReg.class.getName(), nextStarted().getComponent().getClassName());
	}

	private ActivityController<ActivityMain> home(int no_id) {
		// commit() writes at once, so the activity built on the next line already finds the token,
		// secret and user_id 4 in the "setting" file.
		sp.edit().putString("token", "t").putString("secret", "s").putInt("user_id", 4).commit();
		return Robolectric.buildActivity(ActivityMain.class, new Intent(app, ActivityMain.class).putExtra("no_id", no_id)).setup();
	}

	@Test
	public void aTappedMatchNotificationOpensTheConversationsWithItsMatch() {
		NotificationInfo_1 match = new NotificationInfo_1();
		match.no_id = 7;
		match.push_type = "match";
		match.match_user_id = 9;
		match.photo_url = "http://x/9.jpg";
		new DbNotification(app).insertNotificationInfoBySql(match);
		NotificationInfo_1 message = new NotificationInfo_1();
		message.no_id = 8;
		message.push_type = "message";
		message.photo_url = "";
		new DbNotification(app).insertNotificationInfoBySql(message);

		// no_id 7 is the match row, so the conversations open with that row as match_info, whose
		// match_user_id 9 is checked below.
		ActivityController<ActivityMain> main = home(7);
		Intent opened = nextStarted();
		assertEquals(ActivityMessageList.class.getName(), opened.getComponent().getClassName());
		assertEquals(9, ((NotificationInfo_1) opened.getSerializableExtra("match_info")).match_user_id);
		assertTrue(sp.getBoolean("in_Main", false));

		// Delivered to the running screen, no_id 8 names the message row, and nothing is started.
		main.newIntent(new Intent(app, ActivityMain.class).putExtra("no_id", 8));
		assertNull("only a match opens anything", nextStarted());
	}

	@Test
	public void aBlockedUserIsLoggedOutToTheChoiceScreen() {
		ActivityController<ActivityMain> main = home(0);
		app.sendBroadcast(new Intent("com.syvetor.gaper.userblock"));
		ShadowLooper.idleMainLooper();
		Intent opened = nextStarted();
		// Other screens may be started first, so the queue is drained until the log-in-or-register
		// intent comes up.
		while (opened != null && !opened.getComponent().getClassName().equals(ActivityLogOrReg.class.getName())) {
			opened = nextStarted();
		}
		assertEquals(1, opened.getIntExtra("userblock", 0));
		assertFalse(sp.contains("token"));
		assertTrue(main.get().isFinishing());
	}
}
