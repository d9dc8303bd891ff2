/*
 * Exercises the country, state and city picker dialog against a MockWebServer. Its dispatcher
 * answers any path starting with /v1/state with one state, Texas, and every other request with two
 * cities, Austin and Dallas. Helpers open the dialog with a type, wait for a named row to load,
 * click it, press save and read back the latest location broadcast. Type 0 must reach a city
 * before it saves. Type 1 may stop at a state, and picking a city there needs is_vip set in the
 * setting preferences.
 */
package com.syvetor.gaper.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvetor.gaper.R;
import com.syvetor.gaper.model.LocationInfo;
import com.syvetor.gaper.net.ApiClient;

import java.util.List;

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
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChoiseAreaTest {
	private final MockWebServer server = new MockWebServer();
	private Activity activity;
	private Dialog dialog;

	@Before
	public void setUp() throws Exception {
		// A dispatcher rather than a queue answers every request, so how many state and city
		// fetches the dialog makes, and in what order, does not matter.
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				String data = request.getPath().startsWith("/v1/state")
						? "[{\"id\":\"3\",\"country_id\":\"1\",\"name\":\"Texas\"}]"
						: "[{\"id\":\"31\",\"state_id\":\"3\",\"name\":\"Austin\"},{\"id\":\"32\",\"state_id\":\"3\",\"name\":\"Dallas\"}]";
				// Each list is wrapped in the status/result/data envelope used by the other
				// network tests.
				return new MockResponse().setBody("{\"status\":200,\"result\":\"success\",\"data\":" + data + "}");
			}
		});
		server.start();
		// The base URL must be set before ApiClient.init() so the client is built against the mock
		// server.
		System.setProperty("gaper.api_url", server.url("/").toString());
		ApiClient.init();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
		// Clearing the property stops the mock URL from leaking into later test classes.
		System.clearProperty("gaper.api_url");
	}

	private void open(int type) {
		// The dialog field is replaced on each open, so the helpers always act on the newest
		// dialog.
		dialog = new Dialog_ChoiseArea.Builder(activity, null, type).create();
		dialog.show();
	}

	private void pick(String name) throws InterruptedException {
		row(name).findViewById(R.id.layout_item).performClick();
	}

	/** The list row with that name, once the list has loaded. */
	private android.view.View row(String name) throws InterruptedException {
		ListView list = (ListView) dialog.findViewById(R.id.listview_data);
		// Polls up to 300 times at 10 ms (about 3 s), building each adapter row with getView and
		// matching its tv_name text. Idling the main looper lets fetched results reach the list.
		// It throws AssertionError if the name never shows up.
		for (int wait = 0; wait < 300; wait++) {
			ListAdapter adapter = list.getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				android.view.View row = adapter.getView(i, null, list);
				if (((TextView) row.findViewById(R.id.tv_name)).getText().toString().equals(name)) {
					return row;
				}
			}
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		throw new AssertionError("no row " + name);
	}

	private void save() {
		dialog.findViewById(R.id.tv_save).performClick();
	}

	private LocationInfo saved() {
		List<Intent> sent = Shadows.shadowOf(activity.getApplication()).getBroadcastIntents();
		// Scans newest first so the most recent saved location wins; returns null when none was
		// broadcast.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (sent.get(i).getAction().equals("com.syvetor.gaper.choiselocation")) {
				return (LocationInfo) sent.get(i).getSerializableExtra("locationInfo");
			}
		}
		return null;
	}

	@Test
	public void placeOfAProfileNeedsTheStateAndCityThatTheCountryHas() throws Exception {
		open(0);
		save();
		// Saving with nothing chosen shows no toast at all.
		assertNull(ShadowToast.getLatestToast());
		dialog.findViewById(R.id.layout_country).performClick();
		pick("United States");
		// Here row() only waits for the state list to arrive before saving.
		row("Texas");
		save();
		// A country with states refuses to save without a state (tip 2). After a state but no city
		// it shows tip 3, and nothing is broadcast yet.
		assertEquals(activity.getString(R.string.choice_location_tip_2), ShadowToast.getTextOfLatestToast());
		pick("Texas");
		row("Austin");
		save();
		assertEquals(activity.getString(R.string.choice_location_tip_3), ShadowToast.getTextOfLatestToast());
		assertNull(saved());

		// Dallas completes the place: the broadcast holds country US, state Texas and city id 32,
		// Dallas's id in the mock reply, and the dialog closes.
		pick("Dallas");
		save();
		LocationInfo place = saved();
		assertEquals("US", place.country.iso);
		assertEquals("Texas", place.state.name);
		assertEquals("32", place.city.id);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void aSearchPlaceMayStopAtTheStateAndOnlyVipPicksACity() throws Exception {
		open(1);
		dialog.findViewById(R.id.layout_country).performClick();
		pick("United States");
		pick("Texas");
		// Type 1 saves at the state level: state id 3 and a null city.
		save();
		assertEquals("3", saved().state.id);
		assertNull(saved().city);

		open(1);
		dialog.findViewById(R.id.layout_country).performClick();
		pick("United States");
		pick("Texas");
		pick("Austin");
		// Without is_vip, picking a city closes the picker and shows a dialog whose tv_message is
		// choise_city_vip_tip.
		assertFalse("a member without VIP is sent to upgrade", dialog.isShowing());
		assertEquals(activity.getString(R.string.choise_city_vip_tip),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString());

		// commit() writes synchronously, so the next dialog sees is_vip 1.
		activity.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putInt("is_vip", 1).commit();
		open(1);
		dialog.findViewById(R.id.layout_country).performClick();
		pick("United States");
		pick("Texas");
		pick("Austin");
		save();
		assertEquals("Austin", saved().city.name);
		// Country id "1" matches the country_id given for Texas in the mock reply.
		assertTrue(saved().country.id.equals("1"));
	}
}
