/*
 * Drives the member-browsing screens under Robolectric against the server the harness provides.
 * Each test registers members through the api, logs Ann in and opens a screen. It then taps, drags
 * and pulls the real views, and checks both what the screen shows and what the server now holds.
 * Private helpers build the fixtures, fake the gestures, and read lists and dialogs back as plain
 * strings. Most helpers run the main looper through frames() and poll with await, because server
 * replies arrive asynchronously and a check made too early sees the old views. The field ann must
 * be set before vip, liked or blocked read its token.
 */
package com.syvetor.gaper.activity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvetor.gaper.Harness;
import com.syvetor.gaper.PaidBilling;
import com.syvetor.gaper.R;
import com.syvetor.gaper.model.OrderInfo;
import com.syvetor.gaper.model.UserInfo;
import com.syvetor.gaper.utils.MarketUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The member jobs from the home screen, against the replacement server: the home list, the filter,
 * the member cards, the member page, likes and matches; then the rules they rest on. A phone-sized
 * screen, so that a member card fits in the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MemberJobsTest extends Harness {
	/**
	 * Set by annAndThreeMen or at the top of a test; vip, liked and blocked read its access token,
	 * so calling them first fails on a null reference.
	 */
	private UserInfo ann;

	/** Ann (a woman) and three men, Bo, Cy and Dan, registered in that order. */
	private List<UserInfo> annAndThreeMen() throws Exception {
		// Ann gets gender 2 and the men gender 1; the home list test relies on this when it
		// expects Eve, also gender 2, to be left out by the default filter.
		ann = member("Ann", 2, "ann@example.org", "pw");
		List<UserInfo> men = new ArrayList<>();
		for (String name : new String[]{"Bo", "Cy", "Dan"}) {
			// Each man's login is his lower-cased name on the fixed domain, so Bo, Cy and Dan get
			// distinct accounts.
			men.add(member(name, 1, name.toLowerCase() + "@example.org", "pw"));
		}
		// Kept in registration order, so get(0) is Bo, get(1) Cy and get(2) Dan; the tests index
		// by that order.
		return men;
	}

	/** Ann logged in on the home screen, once its list has come. */
	private ActivityMain home() throws Exception {
		// The login comes before the launch so the screen starts with a session. The await below
		// is needed because the list is filled by an asynchronous request, and texts() would
		// otherwise meet a null adapter.
		logIn("ann@example.org", "pw");
		ActivityMain main = launch(ActivityMain.class);
		await(() -> list(main, R.id.listview_meet).getAdapter() != null);
		return main;
	}

	/** Ann's VIP, bought with the purchase Google Play hands back when paid. */
	private void vip() throws Exception {
		PaidBilling play = new PaidBilling();
		// The buy intent is asked for before checkout, in the order a real purchase takes;
		// checkout's Intent then carries the purchase data and signature extras read below.
		play.getBuyIntent(3, app.getPackageName(), "gaper.vip.1m", "subs", "vip");
		Intent paid = play.checkout();
		// The server order is created before verification so its trx_id can tie the store's
		// purchase to Ann's account.
		OrderInfo order = ok(api.requestPay(ann.access.token, "gaper.vip.1m"));
		ok(api.VerifyGooglePay(ann.access.token, paid.getStringExtra("INAPP_PURCHASE_DATA"),
				paid.getStringExtra("INAPP_DATA_SIGNATURE"), order.trx_id));
	}

	/** A member in Texas (state 3), in city 8 (Austin) or 9 (Dallas). */
	private void texan(String name, int gender, int orientation, String city, String birth, boolean verified) throws Exception {
		UserInfo user = member(name, gender, name.toLowerCase() + "@example.org", "pw");
		// The birth date sets the age the filter test checks: births in 1995 and 1990 are expected
		// inside its 25 to 40 range, and 1960 outside it.
		ok(api.updateUserBasicInfo(user.access.token, name, "1", "3", city, orientation, birth));
		// The verified flag is written on the server as 1 or 0, which the filter's Verified only
		// option then separates.
		server.setVerified(user.user_id, verified ? 1 : 0);
	}

	/**
	 * Lets a condition that throws checked exceptions, such as a blocked() query, be polled inside
	 * await; any exception becomes a RuntimeException and ends the test instead of counting as
	 * false.
	 */
	private static boolean check(Callable<Boolean> condition) {
		try {
			return condition.call();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private List<String> liked() throws Exception {
		// Only the first page, at most 20 members, is read, so this suits tests with fewer liked
		// members than that.
		return names(ok(api.queryYouLikeUsers(ann.access.token, 1, 20)).users);
	}

	private List<String> blocked() throws Exception {
		return names(ok(api.queryBlockUserList(ann.access.token, 1, 20)).users);
	}

	/**
	 * Nicknames are sorted so that comparisons do not depend on the server's order; for example
	 * Cy, Bo becomes Bo, Cy.
	 */
	private static List<String> names(List<UserInfo> users) {
		List<String> names = new ArrayList<>();
		for (UserInfo user : users) {
			names.add(user.nickname);
		}
		Collections.sort(names);
		return names;
	}

	/**
	 * Every id passed here names a RecyclerView.
	 */
	private static RecyclerView list(Activity screen, int id) {
		return (RecyclerView) screen.findViewById(id);
	}

	/** Lets layout, animations and short delays run. */
	private static void frames() {
		// Runs whatever the main looper has scheduled within the next 200 ms.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
	}

	/** The row at that place, scrolled into view. */
	private static View row(RecyclerView list, int position) {
		// The scroll and the frames must come first: findViewHolderForAdapterPosition gives null
		// for a position that is not laid out, and the line below would then throw.
		list.scrollToPosition(position);
		frames();
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** A view's text in every row of the list (its last row is the footer). */
	private static List<String> texts(RecyclerView list, int id) {
		RecyclerView.Adapter adapter = list.getAdapter();
		List<String> texts = new ArrayList<>();
		// Stops one short of getItemCount() to skip the footer; 21 items give 20 names.
		for (int i = 0; i < adapter.getItemCount() - 1; i++) {
			// A fresh holder is bound for each position, so rows that are scrolled off screen are
			// read too.
			RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
			adapter.bindViewHolder(holder, i);
			texts.add(((TextView) holder.itemView.findViewById(id)).getText().toString());
		}
		return texts;
	}

	/** Every text under a view. */
	private static List<String> shown(View view) {
		List<String> texts = new ArrayList<>();
		// The view's own text comes first, then its children's texts depth-first in child order,
		// so index 0 is the topmost text.
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(shown(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

	/**
	 * A finger pulling the list down from its top. Robolectric ends no view's own animation
	 * (View.onAnimationEnd), so the spinner's is ended here, as drawing it would.
	 */
	private static void pull(SwipeRefreshLayout layout) throws Exception {
		// The children's order inside the SwipeRefreshLayout is not assumed: whichever child is
		// the RecyclerView is the list, and the other one is the spinner.
		View list = layout.getChildAt(0) instanceof RecyclerView ? layout.getChildAt(0) : layout.getChildAt(1);
		View spinner = layout.getChildAt(0) == list ? layout.getChildAt(1) : layout.getChildAt(0);
		((RecyclerView) list).scrollToPosition(0);
		frames();
		long t = SystemClock.uptimeMillis();
		// Down at y 10, then 50 moves 20 px apart, then up at y 1000: one long pull with the
		// finger fixed at x 100.
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 20; y <= 1000; y += 20) {
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 1000, 0));
		// The refresh must already have begun before the spinner's animation is ended.
		assertTrue(layout.isRefreshing());
		// The reflective call is needed because View.onAnimationEnd is protected.
		Method end = View.class.getDeclaredMethod("onAnimationEnd");
		end.setAccessible(true);
		end.invoke(spinner);
	}

	/** Scrolls the home list to its end until it holds that many members. */
	private static void loadUpTo(RecyclerView list, int members) {
		await(() -> {
			// Each round scrolls far past the end so the adapter asks for its next page, then lets
			// frames run.
			list.scrollBy(0, 100000);
			frames();
			// Done when the count equals the members plus the footer row; 22 members give 23
			// items.
			return list.getAdapter().getItemCount() == members + 1;
		});
	}

	/** A finger on the age bar, moved from one mark (18..99) to another. */
	private static void drag(View bar, int from, int to) {
		// The touch x is placed as if the marks start a quarter of the bar's height in from each
		// end and are split into 81 equal steps from 18 to 99; mark 25 falls at r + 7 * step.
		float r = bar.getHeight() / 4f;
		float step = (bar.getWidth() - 2 * r) / 81f;
		long t = SystemClock.uptimeMillis();
		// The y of 5 stays fixed near the top edge of the bar for all three events.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r + step * (from - 18), 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, r + step * (to - 18), 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, r + step * (to - 18), 5, 0));
	}

	/** Taps the row of the place dialog's list with that name, once it has loaded. */
	private static void pick(Dialog dialog, String name) {
		ListView list = (ListView) dialog.findViewById(R.id.listview_data);
		// A one-element array, so the lambda can hand the row it finds back out.
		View[] row = new View[1];
		await(() -> {
			// The adapter is null until the dialog's data has come, and getView with no recycled
			// view builds a fresh row on each round.
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				View view = list.getAdapter().getView(i, null, list);
				// If names repeat, the last matching row wins; the click goes to its layout_item
				// view rather than to the row itself.
				if (name.equals(((TextView) view.findViewById(R.id.tv_name)).getText().toString())) {
					row[0] = view.findViewById(R.id.layout_item);
				}
			}
			return row[0] != null;
		});
		row[0].performClick();
	}

	/** Picks a place in the filter's place dialog. */
	private static Dialog place(ActivityFilter filter, String... names) {
		click(filter, R.id.layout_location);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// layout_country opens the first level; each name then picks one level deeper, such as
		// country, then state, then city.
		dialog.findViewById(R.id.layout_country).performClick();
		for (String name : names) {
			pick(dialog, name);
		}
		return dialog;
	}

	private static View popup(int id) {
		// Reads from the latest popup window the application has shown, which is the menu or
		// picker just opened.
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	/** Opens the more menu of a card or page and taps an entry; its label. */
	private static String more(View more, int entry) {
		// The label is read after the tap, so a test can check both the action and its wording,
		// such as Block or Unblock.
		more.performClick();
		TextView item = (TextView) popup(entry);
		item.performClick();
		frames();
		return item.getText().toString();
	}

	/** The texts of the latest dialog. */
	private static List<String> dialog() {
		// Walks the whole decor view, so get(0) is the dialog's first text in layout order.
		return shown(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	private static void clickInDialog(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		frames();
	}

	/** Long-presses a row and answers the removal's question. */
	private static void remove(View row, int answer) {
		// btn_ok as the answer confirms the removal, and btn_cancel keeps the row.
		row.findViewById(R.id.layout_item).performLongClick();
		assertEquals("Delete this?", dialog().get(0));
		clickInDialog(answer);
	}

	/** Reports with that reason in the report dialog. */
	private static void report(String reason) {
		Dialog report = ShadowDialog.getLatestDialog();
		((TextView) report.findViewById(R.id.et_content)).setText(reason);
		report.findViewById(R.id.btn_ok).performClick();
		// With an empty reason the dialog must stay open; with "Spam" it must close.
		assertEquals("a report needs a reason", reason.isEmpty(), report.isShowing());
	}

	/** The next screen the app starts, of that kind (not opened). */
	private Intent started(Class<?> type) {
		Intent[] seen = new Intent[1];
		await(() -> {
			// getNextStartedActivity uses up each intent it returns, so intents of other kinds are
			// dropped while searching.
			Intent next = Shadows.shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent().getClassName().equals(type.getName())) {
				seen[0] = next;
			}
			return seen[0] != null;
		});
		return seen[0];
	}

	/** A finished screen ends, as the system would end it. */
	private static void destroy(Activity screen) {
		assertTrue(screen.isFinishing());
		// Runs onDestroy, which finish alone does not bring about here, so the next screen's
		// lifecycle is not mixed with this one's.
		new Instrumentation().callActivityOnDestroy(screen);
	}

	private static void awaitFinished(Activity screen) {
		await(() -> {
			// Frames run inside the loop because the finish comes after a delayed or asynchronous
			// step.
			frames();
			return screen.isFinishing();
		});
	}

	@Test
	public void theHomeListShowsTheMembersOfTheFilterWithPullToRefreshAndLoadMore() throws Exception {
		annAndThreeMen();
		member("Eve", 2, "eve@example.org", "pw");
		// These 19 men plus Bo, Cy and Dan make 22 men, more than the first page of 20.
		for (int i = 0; i < 19; i++) {
			member("Man" + i, 1, "man" + i + "@example.org", "pw");
		}
		ActivityMain main = home();
		RecyclerView list = list(main, R.id.listview_meet);
		List<String> names = texts(list, R.id.tv_name);
		assertEquals(20, names.size());
		// Newest first: Man18, the last man registered, heads the first page.
		assertEquals("Man18", names.get(0));
		assertFalse(names.contains("Eve"));

		loadUpTo(list, 22);
		// The second page adds the last two members, so positions 19 to 21 are Dan, Cy and Bo,
		// from newest to oldest.
		assertEquals(asList("Dan", "Cy", "Bo"), texts(list, R.id.tv_name).subList(19, 22));

		member("Zed", 1, "zed@example.org", "pw");
		pull((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_widget_meet));
		await(() -> texts(list, R.id.tv_name).get(0).equals("Zed"));
		// After the refresh only the new first page is kept: 20 members plus the footer make 21
		// items, with Zed on top.
		assertEquals(21, list.getAdapter().getItemCount());
	}

	@Test
	public void theFilterSavesGenderAgesOrientationPlaceAndVerifiedAndReloadsTheHomeList() throws Exception {
		ann = member("Ann", 2, "ann@example.org", "pw");
		vip();
		texan("Bo", 1, 1, "8", "1995-05-20", true);
		texan("Cy", 1, 1, "8", "1995-05-20", false);
		texan("Dan", 1, 1, "9", "1995-05-20", true);
		texan("Eve", 2, 1, "8", "1960-05-20", true);
		texan("Fay", 2, 1, "8", "1990-05-20", true);
		texan("Gus", 1, 4, "8", "1995-05-20", true);
		texan("Hal", 1, 2, "8", "1995-05-20", true);
		ActivityMain main = home();
		// Before any filter the list shows four men, newest first, and leaves out Hal and both
		// women.
		assertEquals(asList("Gus", "Dan", "Cy", "Bo"), texts(list(main, R.id.listview_meet), R.id.tv_name));

		click(main, R.id.tv_filter);
		ActivityFilter filter = follow(ActivityFilter.class);
		click(filter, R.id.tv_both);
		// One thumb moves from 18 to 25 and the other from 99 to 40, giving the 25 to 40 range
		// checked below.
		drag(filter.findViewById(R.id.mySeekBar), 18, 25);
		drag(filter.findViewById(R.id.mySeekBar), 99, 40);
		assertEquals("25", text(filter, R.id.tv_min));
		assertEquals("40", text(filter, R.id.tv_max));

		assertEquals("Straight,Lesbian,Bisexual", text(filter, R.id.tv_orientation));
		click(filter, R.id.layout_orientation);
		// Children 1 and 3 are toggled, turning Straight,Lesbian,Bisexual into
		// Straight,Gay,Lesbian, so Gay is ticked and Bisexual unticked.
		for (int i : new int[]{1, 3}) {
			((ViewGroup) popup(R.id.layout_info)).getChildAt(i).findViewById(R.id.img_check).performClick();
		}
		popup(R.id.tv_save).performClick();
		frames();
		assertEquals("Straight,Gay,Lesbian", text(filter, R.id.tv_orientation));

		place(filter, "United States", "Texas", "Austin").findViewById(R.id.tv_save).performClick();
		frames();
		assertEquals("Austin, Texas", text(filter, R.id.tv_location));

		click(filter, R.id.layout_verified);
		ViewGroup options = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_xuanxiang);
		assertEquals("Verified only", ((TextView) options.getChildAt(2)).getText().toString());
		// Child 2 of the options is Verified only, as checked just above.
		options.getChildAt(2).performClick();
		assertEquals("Verified only", text(filter, R.id.tv_verified));

		click(filter, R.id.tv_done);
		assertTrue(filter.isFinishing());
		// Traced through the filter: Cy is unverified, Dan lives in city 9, Eve is outside the
		// ages, and Gus drops with Bisexual unticked, leaving Hal, Fay and Bo.
		await(() -> texts(list(main, R.id.listview_meet), R.id.tv_name).equals(asList("Hal", "Fay", "Bo")));
		// A new filter screen reads back what was saved, so the settings outlive the screen that
		// set them.
		ActivityFilter again = launch(ActivityFilter.class);
		assertEquals(asList("Austin, Texas", "Straight,Gay,Lesbian", "Verified only", "25", "40"),
				asList(text(again, R.id.tv_location), text(again, R.id.tv_orientation), text(again, R.id.tv_verified),
						text(again, R.id.tv_min), text(again, R.id.tv_max)));

		// Bisexual ticked again brings Gus back
		click(again, R.id.layout_orientation);
		((ViewGroup) popup(R.id.layout_info)).getChildAt(3).findViewById(R.id.img_check).performClick();
		popup(R.id.tv_save).performClick();
		frames();
		click(again, R.id.tv_done);
		await(() -> texts(list(main, R.id.listview_meet), R.id.tv_name).equals(asList("Hal", "Gus", "Fay", "Bo")));
	}

	@Test
	public void memberCardsShowPagesAndLikeMessageBlockUnblockAndReportUpToTheEndOfTheList() throws Exception {
		// Cy is the second man registered, so he has a bio and a post.
		UserInfo cy = annAndThreeMen().get(1);
		ok(api.UpdateUserBio(cy.access.token, "Hiking and tea"));
		ok(api.sendAd(cy.access.token, "Coffee?", "Saturday downtown", "", 0, 0));
		ActivityMain main = home();
		RecyclerView home = list(main, R.id.listview_meet);
		// Home row 1 is Cy, since the list reads Dan, Cy, Bo; the cards open on the member tapped.
		row(home, 1).performClick();
		ActivityMeetList cards = follow(ActivityMeetList.class);
		assertEquals("Cy", text(cards, R.id.tv_title_name));
		RecyclerView list = list(cards, R.id.listview_meet);
		View card = row(list, 1);
		ViewPager pages = (ViewPager) card.findViewById(R.id.viewpager);
		// Cy's card has three pages: a photo, his bio and his post.
		assertEquals("a photo, about me and a post", 3, pages.getAdapter().getCount());
		pages.setCurrentItem(2);
		frames();
		assertTrue(shown(pages).containsAll(asList("About me", "Hiking and tea", "Coffee?", "Saturday downtown")));

		card.findViewById(R.id.img_like).performClick();
		// The like must show on Cy's home row too, which means the home list is updated from the
		// cards.
		await(() -> row(home, 1).findViewById(R.id.img_like).isShown());
		assertEquals(asList("Cy"), liked());
		// After a second the cards move on by themselves to the next member.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("the next card", "Bo", text(cards, R.id.tv_title_name));
		row(list, 1).findViewById(R.id.img_message).performClick();
		assertEquals(cy.user_id, started(ActivityMessage.class).getIntExtra("user_id", 0));

		// Blocking row 0 removes that card, so the count drops to 3, and the server then lists Dan
		// as blocked.
		assertEquals("Block", more(row(list, 0).findViewById(R.id.img_more), R.id.tv_block));
		assertEquals("Block this member?", dialog().get(0));
		clickInDialog(R.id.btn_ok);
		await(() -> list.getAdapter().getItemCount() == 3);
		assertEquals(asList("Dan"), blocked());

		more(row(list, 0).findViewById(R.id.img_more), R.id.tv_report);
		// The empty reason is tried first and must leave the dialog open; the reason Spam then
		// sends the report and removes one more card.
		report("");
		report("Spam");
		await(() -> list.getAdapter().getItemCount() == 2);
		assertEquals("Done successfully", ShadowToast.getTextOfLatestToast());
		click(cards, R.id.img_back);
		destroy(cards);

		// the blocked member is still found, marked, and is unblocked from his card
		RecyclerView.Adapter before = home.getAdapter();
		// A refresh installs a new adapter, so the wait is on the adapter's identity changing.
		pull((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_widget_meet));
		await(() -> home.getAdapter() != before);
		row(home, 0).performClick();
		ActivityMeetList again = follow(ActivityMeetList.class);
		RecyclerView list2 = list(again, R.id.listview_meet);
		// A blocked member's menu reads Unblock, and tapping it clears the block on the server,
		// which is polled through check.
		assertEquals("Unblock", more(row(list2, 0).findViewById(R.id.img_more), R.id.tv_block));
		await(() -> check(() -> blocked().isEmpty()));

		// a like of the last card ends the list: the cards close and the home list reloads
		RecyclerView.Adapter shown = home.getAdapter();
		// Row 2 is the last card, so the like ends the list, the cards close, and the home list
		// shows the like.
		row(list2, 2).findViewById(R.id.img_like).performClick();
		awaitFinished(again);
		await(() -> home.getAdapter() != shown);
		assertTrue(row(home, 2).findViewById(R.id.img_like).isShown());
	}

	@Test
	public void theMemberPageShowsPhotosAndPostsAndLikesMessagesBlocksUnblocksAndReports() throws Exception {
		UserInfo bo = annAndThreeMen().get(0);
		// The post has a photo, so Bo's page has two pages: the photo and the post.
		ok(api.sendAd(bo.access.token, "Hike", "Sunday at eight", photo(Color.YELLOW), 40, 60));
		ActivityMain main = home();
		click(main, R.id.tv_feed);
		ActivityFeed feed = follow(ActivityFeed.class);
		await(() -> list(feed, R.id.listview_feed).getAdapter() != null);
		row(list(feed, R.id.listview_feed), 0).findViewById(R.id.img_head).performClick();
		ActivityUserHomePage page = follow(ActivityUserHomePage.class);
		await(() -> page.findViewById(R.id.layout_info).isShown());
		// The name line starts with the nickname and the orientation, followed by other details.
		assertTrue(text(page, R.id.tv_name).startsWith("Bo, Straight, "));
		ViewPager pages = (ViewPager) page.findViewById(R.id.viewpager);
		assertEquals("a photo and a post", 2, pages.getAdapter().getCount());
		assertTrue(shown(pages).containsAll(asList("Hike", "Sunday at eight")));

		click(page, R.id.img_like);
		ImageView heart = (ImageView) page.findViewById(R.id.img_like);
		// The heart's drawable turns into the user_like_on resource once the server has accepted
		// the like.
		await(() -> Shadows.shadowOf(heart.getDrawable()).getCreatedFromResId() == R.mipmap.user_like_on);
		assertEquals(asList("Bo"), liked());
		// A second like is refused with a toast, and the server is not asked to change anything.
		click(page, R.id.img_like);
		assertEquals("You already like this member", ShadowToast.getTextOfLatestToast());
		click(page, R.id.img_message);
		assertEquals(bo.user_id, started(ActivityMessage.class).getIntExtra("user_id", 0));

		assertEquals("Block", more(page.findViewById(R.id.img_more), R.id.tv_block));
		assertEquals("Block this member?", dialog().get(0));
		clickInDialog(R.id.btn_ok);
		// Blocking from the page closes it, and the server then lists Bo as blocked.
		awaitFinished(page);
		assertEquals(asList("Bo"), blocked());
		destroy(page);

		// the blocked member's page, from the blocked members in the settings
		click(main, R.id.tv_setting);
		click(follow(ActivitySetting.class), R.id.layout_blocked);
		ActivityBlockedUsers blockedUsers = follow(ActivityBlockedUsers.class);
		await(() -> list(blockedUsers, R.id.listview).getAdapter() != null);
		// The blocked list leads back to Bo's page, where the menu now offers Unblock.
		row(list(blockedUsers, R.id.listview), 0).findViewById(R.id.img_head).performClick();
		ActivityUserHomePage again = follow(ActivityUserHomePage.class);
		await(() -> again.findViewById(R.id.layout_info).isShown());
		assertEquals("Unblock", more(again.findViewById(R.id.img_more), R.id.tv_block));
		await(() -> check(() -> blocked().isEmpty()));

		more(again.findViewById(R.id.img_more), R.id.tv_report);
		report("");
		// An empty reason keeps the dialog open; Rude sends the report, and the page closes.
		report("Rude");
		awaitFinished(again);
		assertEquals("Done successfully", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void likesAndMatchesListTheMembersILikeAndMatchesWithTheirCountAndRemoveThem() throws Exception {
		List<UserInfo> men = annAndThreeMen();
		// Ann likes Bo and Cy before the home screen opens, so neither is a match yet.
		ok(api.likeUser(ann.access.token, men.get(0).user_id));
		ok(api.likeUser(ann.access.token, men.get(1).user_id));
		ActivityMain main = home();
		// Waits until the stored key match_list_cnt exists, so the count shown later reflects a
		// new match rather than the starting state.
		await(() -> sp.contains("match_list_cnt"));
		// Bo liking Ann back makes him a match, and the home count shows 1.
		ok(api.likeUser(men.get(0).access.token, ann.user_id));
		await(() -> main.findViewById(R.id.tv_match_cnt).isShown());
		assertEquals("1", text(main, R.id.tv_match_cnt));

		click(main, R.id.tv_match);
		ActivityConnection connection = follow(ActivityConnection.class);
		RecyclerView matches = list(connection, R.id.listview_matches);
		await(() -> matches.getAdapter() != null);
		assertEquals(asList("Bo"), texts(matches, R.id.tv_name));
		assertEquals("1", text(connection, R.id.tv_matches_cnt));
		click(connection, R.id.layout_i_like);
		RecyclerView likes = list(connection, R.id.listview_i_like);
		await(() -> likes.getAdapter() != null);
		List<String> names = texts(likes, R.id.tv_name);
		// Sorted because the order of the liked list is not what is checked here.
		Collections.sort(names);
		assertEquals(asList("Bo", "Cy"), names);

		// Cy's row is found by name, long-pressed and removed, and the server then keeps only Bo
		// among the liked members.
		remove(row(likes, texts(likes, R.id.tv_name).indexOf("Cy")), R.id.btn_ok);
		await(() -> texts(likes, R.id.tv_name).equals(asList("Bo")));
		assertEquals(asList("Bo"), liked());

		click(connection, R.id.layout_matches);
		remove(row(matches, 0), R.id.btn_ok);
		// Removing the only match shows the empty notice and hides the count, and the server's
		// total drops to 0.
		await(() -> connection.findViewById(R.id.layout_noinfo_matches).isShown());
		await(() -> !connection.findViewById(R.id.tv_matches_cnt).isShown());
		assertEquals(0, ok(api.queryMatchesUsers(ann.access.token, 1, 20)).total);
	}

	@Test
	public void membersILikeLoadedPageByPageAreListedOnceAfterSwitchingTabs() throws Exception {
		ann = member("Ann", 2, "ann@example.org", "pw");
		// With 21 liked members the list needs two pages, 20 and then 1.
		for (int i = 0; i < 21; i++) {
			ok(api.likeUser(ann.access.token, member("Man" + i, 1, "man" + i + "@example.org", "pw").user_id));
		}
		logIn("ann@example.org", "pw");
		ActivityConnection connection = launch(ActivityConnection.class);
		RecyclerView likes = list(connection, R.id.listview_i_like);
		await(() -> likes.getAdapter() != null);
		loadUpTo(likes, 21);
		click(connection, R.id.layout_matches);
		await(() -> connection.findViewById(R.id.layout_noinfo_matches).isShown());
		click(connection, R.id.layout_i_like);
		int[] rounds = {0};
		await(() -> ++rounds[0] > 100); // 2 s: a page asked again would have come
		// 22 items means 21 members, each listed once, plus the footer, even after switching tabs.
		assertEquals(22, likes.getAdapter().getItemCount());
	}

	@Test
	public void aFailedPageOfBlockedMembersIsAskedAgainAndARowShowsItsOwnMembersPhoto() throws Exception {
		ann = member("Ann", 2, "ann@example.org", "pw");
		// Nat is made with createUser rather than member(); the photo check below relies on his
		// having no photo, while Man0 has one.
		UserInfo nat = ok(api.createUser(1, "Nat", "nat@example.org", MarketUtils.encrypt("pw"), "1", "3", "0", "", "", "1995-05-20", 1));
		ok(api.blockUser(ann.access.token, nat.user_id));
		for (int i = 0; i < 20; i++) {
			// Nat plus 20 men make 21 blocked members, so there are two pages.
			ok(api.blockUser(ann.access.token, member("Man" + i, 1, "man" + i + "@example.org", "pw").user_id));
		}
		logIn("ann@example.org", "pw");
		ActivityBlockedUsers screen = launch(ActivityBlockedUsers.class);
		RecyclerView list = list(screen, R.id.listview);
		await(() -> list.getAdapter() != null);
		network(false);
		// The next page is asked for while offline; the network returns before the error toast is
		// awaited, so that the retry can succeed.
		askNextPage(list);
		network(true);
		await(() -> app.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue("the loaded members stay", list.isShown());
		list.scrollBy(0, -100); // up a little and down again
		loadUpTo(list, 21);
		// A set of 21 names means the page asked for again added no duplicates.
		assertEquals(21, new HashSet<>(texts(list, R.id.tv_name)).size());

		// a row bound again to a member without a photo drops the last member's photo
		RecyclerView.Adapter adapter = list.getAdapter();
		// One holder is bound first to Man0 and then to Nat, so the image must change away from
		// Man0's photo instead of keeping it.
		RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(0));
		ImageView head = (ImageView) holder.itemView.findViewById(R.id.img_head);
		adapter.bindViewHolder(holder, texts(list, R.id.tv_name).indexOf("Man0"));
		await(() -> head.getDrawable() != null && Shadows.shadowOf(head.getDrawable()).getCreatedFromResId() != R.mipmap.head_default);
		Drawable photo = head.getDrawable();
		adapter.bindViewHolder(holder, texts(list, R.id.tv_name).indexOf("Nat"));
		await(() -> head.getDrawable() != photo);

		// after a failed refresh, the refresh icon loads the first page again
		network(false);
		pull((SwipeRefreshLayout) screen.findViewById(R.id.swipe_refresh_widget));
		// A failed refresh with no rows shows the empty notice.
		await(() -> screen.findViewById(R.id.layout_noinfo).isShown());
		network(true);
		click(screen, R.id.img_refresh);
		await(list::isShown);
		// The refresh icon loads only the first page again: 20 members plus the footer make 21
		// items.
		assertEquals(21, list.getAdapter().getItemCount());
	}

	@Test
	public void afterEvery30MembersTheCardsOfferVipOrWithVipATopPick() throws Exception {
		ann = member("Ann", 2, "ann@example.org", "pw");
		for (int i = 0; i < 31; i++) {
			member("Man" + i, 1, "man" + i + "@example.org", "pw");
		}
		ActivityMain main = home();
		RecyclerView home = list(main, R.id.listview_meet);
		loadUpTo(home, 31);
		// Row 30 is Man0, the oldest of the 31 men.
		row(home, 30).performClick();
		ActivityMeetList cards = follow(ActivityMeetList.class);
		assertEquals("the tapped member, after the VIP card", "Man0", text(cards, R.id.tv_title_name));
		RecyclerView list = list(cards, R.id.listview_meet);
		// 33 items: 31 members, one extra card after the first 30, and the footer.
		assertEquals(33, list.getAdapter().getItemCount());
		View card = row(list, 30);
		// Without VIP, the card at position 30 offers VIP.
		assertTrue(card.findViewById(R.id.cardview_vip).isShown());
		card.findViewById(R.id.tv_try_vip).performClick();
		started(ActivityPayVIP_New.class);
		click(cards, R.id.img_back);
		destroy(cards);

		vip();
		logIn("ann@example.org", "pw");
		row(home, 0).performClick();
		View topPick = row(list(follow(ActivityMeetList.class), R.id.listview_meet), 30);
		// With VIP, the same slot hides the VIP offer and offers a top pick.
		assertFalse(topPick.findViewById(R.id.cardview_vip).isShown());
		topPick.findViewById(R.id.tv_try_toppick).performClick();
		started(ActivityPayTopPick_New.class);
	}

	@Test
	public void withoutVipTheFilterOffersVipForVerifiedOnlyAndACityAndNeedsAnOrientation() throws Exception {
		annAndThreeMen();
		ActivityMain main = home();
		click(main, R.id.tv_filter);
		ActivityFilter filter = follow(ActivityFilter.class);
		click(filter, R.id.layout_verified);
		// Without VIP, Verified only starts the VIP purchase screen and leaves the setting at
		// Everyone.
		started(ActivityPayVIP_New.class);
		assertEquals("Everyone", text(filter, R.id.tv_verified));

		Dialog place = place(filter, "United States", "Texas", "Austin");
		assertFalse(place.isShowing());
		// Picking a city without VIP closes the place dialog and shows this notice, and the
		// location stays Anywhere.
		assertEquals("Only VIP members can search by city.", dialog().get(1));
		clickInDialog(R.id.btn_ok);
		started(ActivityPayVIP_New.class);
		assertEquals("Anywhere", text(filter, R.id.tv_location));

		click(filter, R.id.layout_orientation);
		// Children 0, 2 and 3 are the three ticked by default, so unticking them leaves nothing
		// checked, and Save keeps the popup open.
		for (int i : new int[]{0, 2, 3}) {
			((ViewGroup) popup(R.id.layout_info)).getChildAt(i).findViewById(R.id.img_check).performClick();
		}
		popup(R.id.tv_save).performClick();
		assertTrue("nothing checked is not saved", Shadows.shadowOf(app).getLatestPopupWindow().isShowing());
		assertEquals("Straight,Lesbian,Bisexual", text(filter, R.id.tv_orientation));

		// without Google Play, verified only tells that nothing can be bought
		Shadows.shadowOf(app.getPackageManager()).removePackage("com.android.vending");
		click(filter, R.id.layout_verified);
		assertTrue(dialog().contains(app.getString(R.string.zhifu_tip)));

		// a filter that nobody matches leaves the home list empty, with a notice
		click(filter, R.id.tv_female);
		click(filter, R.id.tv_done);
		await(() -> main.findViewById(R.id.layout_noinfo).isShown());
		// One item is left, only the footer, because no member fits the filter with female chosen.
		assertEquals(1, list(main, R.id.listview_meet).getAdapter().getItemCount());
	}

	@Test
	public void aCancelledBlockOrRemovalAnAgainLikedMemberAndAClosedAccountChangeNothing() throws Exception {
		List<UserInfo> men = annAndThreeMen();
		ok(api.likeUser(ann.access.token, men.get(1).user_id));
		ok(api.likeUser(ann.access.token, men.get(2).user_id));
		// Dan likes nothing himself; Ann likes him, and he then closes his account.
		ok(api.disableAccount(men.get(2).access.token, MarketUtils.encrypt("pw")));
		ActivityMain main = home();
		row(list(main, R.id.listview_meet), 0).performClick();
		ActivityMeetList cards = follow(ActivityMeetList.class);
		RecyclerView list = list(cards, R.id.listview_meet);
		// Home row 0 opens Cy, since Dan, the newest, no longer appears there after closing his
		// account.
		assertEquals("Cy", text(cards, R.id.tv_title_name));
		row(list, 0).findViewById(R.id.img_like).performClick();
		// Cy is already liked, so a second like only shows this toast.
		assertEquals("You already like this member", ShadowToast.getTextOfLatestToast());
		more(row(list, 0).findViewById(R.id.img_more), R.id.tv_block);
		clickInDialog(R.id.btn_cancel);
		// A cancelled block leaves all three items, and the server has no blocked member.
		assertEquals(3, list.getAdapter().getItemCount());
		assertTrue(blocked().isEmpty());

		// Dan closed his account: he stays among the members I like, but opens nothing
		click(main, R.id.tv_like);
		ActivityConnection connection = follow(ActivityConnection.class);
		RecyclerView likes = list(connection, R.id.listview_i_like);
		await(() -> likes.getAdapter() != null);
		View dan = row(likes, texts(likes, R.id.tv_name).indexOf("Dan"));
		dan.findViewById(R.id.img_head).performClick();
		assertEquals("This account has been disabled", ShadowToast.getTextOfLatestToast());
		dan.findViewById(R.id.img_message).performClick();
		// Tapping message on a closed account starts no screen at all.
		assertNull(Shadows.shadowOf(app).getNextStartedActivity());
		remove(dan, R.id.btn_cancel);
		// A cancelled removal keeps both liked members on the server.
		assertEquals(asList("Cy", "Dan"), liked());
	}
}
