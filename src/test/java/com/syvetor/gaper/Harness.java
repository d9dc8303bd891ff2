package com.syvetor.gaper;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.syvetor.gaper.activity.ActivityMain;
import com.syvetor.gaper.model.EncodeInfo;
import com.syvetor.gaper.model.UserInfo;
import com.syvetor.gaper.net.ApiClient;
import com.syvetor.gaper.net.ApiService;
import com.syvetor.gaper.net.Result;
import com.syvetor.gaper.utils.MD5;
import com.syvetor.gaper.utils.MarketUtils;
import com.syvetor.gaper.websocket.WsManagerNew;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import retrofit2.Call;
import server.GaperServer;

/**
 * Test base: a fresh replacement server for each test with the app's settings pointed at it, the
 * device's Play Store (unpaid billing), and helpers that act as a member would.
 */
public abstract class Harness {
	protected GaperServer server;
	protected Application app;
	protected SharedPreferences sp;
	protected ApiService api;

	@Before
	public void startServer() throws Exception {
		server = GaperServer.start(0);
		System.setProperty("gaper.api_url", server.apiUrl());
		System.setProperty("gaper.ws_url", server.wsUrl());
		ApiClient.init();
		api = ApiClient.getApiService();
		Field ws = WsManagerNew.class.getDeclaredField("mInstance");
		ws.setAccessible(true);
		ws.set(null, null);
		app = RuntimeEnvironment.getApplication();
		sp = app.getSharedPreferences("setting", Context.MODE_PRIVATE);
		PlayStore.install(app, new InAppBillingService());
		EncodeInfo keys = ok(api.GetPwdEncodeInfo());
		sp.edit().putString("encrypt_key", keys.key).putString("encrypt_iv", keys.iv).commit();
	}

	@After
	public void stopServer() {
		if (WsManagerNew.getInstance().mSocketClient != null) {
			WsManagerNew.getInstance().disconnect();
		}
		server.stop();
		System.clearProperty("gaper.api_url");
		System.clearProperty("gaper.ws_url");
	}

	/** Runs the main looper until done, for up to 10 s. */
	public static void await(BooleanSupplier done) {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			// a screen's callback may interrupt the main thread
			Thread.interrupted();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** How many times the app has broadcast the action so far. */
	protected int broadcasts(String action) {
		int n = 0;
		List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
		synchronized (sent) { // the socket's thread adds to it
			for (Intent i : sent) {
				if (("com.syvetor.gaper." + action).equals(i.getAction())) n++;
			}
		}
		return n;
	}

	/** The app's requests fail as on a dropped network (up false), or reach the server again. */
	public void network(boolean up) {
		System.setProperty("gaper.api_url", up ? server.apiUrl() : "http://127.0.0.1:1/");
		ApiClient.init();
	}

	/** Scrolls a paged list to its end until it asks for the next page: its footer turns. */
	public static void askNextPage(RecyclerView list) {
		await(() -> {
			list.scrollBy(0, 100000);
			RecyclerView.ViewHolder last = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1);
			View footer = last == null ? null : last.itemView.findViewById(R.id.footer_riv);
			return footer != null && footer.getAnimation() != null;
		});
	}

	/** The member logs in (password "pw") and opens the home screen, whose socket logs in too. */
	public ActivityMain home(String email) throws Exception {
		logIn(email, "pw");
		int logins = broadcasts("matches_list_cnt");
		ActivityMain main = launch(ActivityMain.class);
		await(() -> broadcasts("matches_list_cnt") > logins); // the last answer to its socket's login
		return main;
	}

	/** The call's data; fails on an error answer. */
	public static <T> T ok(Call<Result<T>> call) throws Exception {
		Result<T> result = call.execute().body();
		assertTrue(result.error, result.isSuccessful());
		return result.data;
	}

	/** The error code of a call that must fail. */
	public static String error(Call<? extends Result<?>> call) throws Exception {
		Result<?> result = call.execute().body();
		assertTrue(!result.isSuccessful());
		return result.error;
	}

	/** A member registered through the app's client, with one photo; access holds the token. */
	public UserInfo member(String nickname, int gender, String email, String password) throws Exception {
		UserInfo user = ok(api.createUser(gender, nickname, email, MarketUtils.encrypt(password), "1", "3", "0",
				"", "", "1995-05-20", 1));
		ok(api.updateUserDetails(user.access.token, 1, photo(Color.RED), null, null, null, null, null));
		return user;
	}

	/** Logs the member in through the app's client and keeps the answer as the app's login does. */
	public UserInfo logIn(String email, String password) throws Exception {
		String nonce = String.valueOf(System.currentTimeMillis() / 1000);
		UserInfo user = ok(api.loginUser(email, MD5.getMD5(MD5.getMD5(MD5.encryptToSHA(password)) + nonce), nonce));
		MarketUtils.SaveUserInfo_Login(sp, user);
		return user;
	}

	/** A small picture in Base64, as the app uploads them. */
	public static String photo(int color) {
		Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return MarketUtils.bitmapToBase64(bitmap);
	}

	/** A picture file in the device's pictures folder, where the picture list looks. */
	public static String pictureFile(String name, int color) throws Exception {
		File dir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		File file = new File(dir, name);
		Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getAbsolutePath();
	}

	public <T extends Activity> T launch(Class<T> type) {
		return launch(new Intent(app, type));
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T launch(Intent intent) {
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits for the app to open the given screen and opens it, as the system would. */
	public <T extends Activity> T follow(Class<T> type) {
		final List<Intent> seen = new ArrayList<>();
		await(() -> {
			Intent next = Shadows.shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
				seen.add(next);
			}
			return !seen.isEmpty();
		});
		return launch(seen.get(0));
	}

	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertTrue("not shown: " + activity.getResources().getResourceEntryName(id), view.isShown());
		view.performClick();
	}

	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
