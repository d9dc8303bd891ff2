/*
 * Runs the feed, own-profile, ad editor, photo editor, conversation, chat, badge and push screens
 * end to end under Robolectric. Members, ads, likes and chats are set up through the Harness api
 * and through Phone socket clients, and then the screens are driven by taps. Results that arrive
 * later are waited for with await and a condition, and RecyclerView rows are scrolled into view
 * before they are read. pick walks the picture chooser and picker and hands the picker's result
 * back to the screen, and say and match build the conversations and matches the later checks
 * expect.
 */
package com.syvetor.gaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvetor.gaper.Harness;
import com.syvetor.gaper.MyFirebaseMessagingService;
import com.syvetor.gaper.Phone;
import com.syvetor.gaper.R;
import com.syvetor.gaper.common.Dialog_Loading_1;
import com.syvetor.gaper.common.Dialog_Match;
import com.syvetor.gaper.common.Dialog_Model;
import com.syvetor.gaper.common.Dialog_Report;
import com.syvetor.gaper.common.MyLifecycleHandler;
import com.syvetor.gaper.dbutils.DbNotification;
import com.syvetor.gaper.model.UserInfo;
import com.syvetor.gaper.utils.MarketUtils;
import com.yuyh.library.imgsel.ui.ISListActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The content and messaging jobs (feed, ads, own profile, conversations, chat, counts, push)
 * through the app's own screens, between members of the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest extends Harness {

	/** The row view at an adapter position, scrolled into view. */
	private static View row(RecyclerView list, int position) {
		// A RecyclerView only binds holders for rows inside its window, so the position is
		// scrolled to and waited for; reading its holder at once could give null.
		list.scrollToPosition(position);
		await(() -> list.findViewHolderForAdapterPosition(position) != null);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String rowText(RecyclerView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	/** The dialog of that kind once it is in front. */
	private static Dialog awaitDialog(Class<? extends Dialog> type) {
		// Both checks are needed: the latest dialog may be of another type, or an earlier one that
		// is already dismissed.
		await(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** Taps a button of the dialog in front. */
	private static void dialogClick(int id) {
		// This is the latest dialog created, which is the front one only if nothing else has
		// opened since.
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(id).performClick();
	}

	private void allowPictures() {
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Picks pictures as a user would (storage and camera allowed): the screen's picture control,
	 * the chooser's gallery (tv_list) or camera (tv_camera), then the picture list's taps on the
	 * given files; the picker's answer goes back to the screen.
	 */
	private void pick(Activity screen, Runnable opener, int button, String... files) {
		allowPictures();
		opener.run();
		dialogClick(button);
		// Robolectric does not start activities by itself, so the picker's intent is taken from
		// the started queue and launched here.
		Intent started = Shadows.shadowOf(app).getNextStartedActivity();
		Activity picker = launch(started);
		// Only the gallery list is tapped through; on the camera path the started activity's
		// result is passed back without any taps.
		if (picker instanceof ISListActivity) {
			// The picker is reached by child index: child 0 of the content root is its layout,
			// whose child 1 is the grid and whose child 0 is tapped below.
			ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
			GridView grid = (GridView) layout.getChildAt(1);
			for (String file : files) {
				for (int i = 0; i < grid.getAdapter().getCount(); i++) {
					// A grid item is matched by an equal path; a name not in the grid taps
					// nothing.
					if (grid.getAdapter().getItem(i).equals(file)) {
						grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
					}
				}
			}
			// A tap may already finish the picker; only when it is still open is child 0 tapped to
			// end the pick.
			if (!picker.isFinishing()) {
				layout.getChildAt(0).performClick();
			}
		}
		// The result code and intent go back as the answer to the intent that started the picker,
		// reaching the screen's onActivityResult.
		Shadows.shadowOf(screen).receiveResult(started, Shadows.shadowOf(picker).getResultCode(),
				Shadows.shadowOf(picker).getResultIntent());
	}

	@Test
	public void feedShowsOthersAdsPagesReportsAndOpensThePosterAndAChat() throws Exception {
		UserInfo ann = member("Ann", 2, "ann@example.org", "pw");
		UserInfo cy = member("Cy", 1, "cy@example.org", "pw");
		member("Bo", 1, "bo@example.org", "pw");
		ok(api.sendAd(cy.access.token, "From a man", "not for Bo's filter", "", 0, 0));
		for (int i = 1; i <= 22; i++) {
			ok(api.sendAd(ann.access.token, "Ad " + i, "Text " + i, "", 0, 0));
		}
		ActivityMain main = home("bo@example.org");
		click(main, R.id.tv_feed);
		ActivityFeed feed = follow(ActivityFeed.class);
		RecyclerView list = (RecyclerView) feed.findViewById(R.id.listview_feed);
		await(() -> list.getAdapter() != null);
		// First load: 21 rows, with Ann's newest ad, Ad 22, at the top.
		assertEquals(21, list.getAdapter().getItemCount());
		assertEquals("Ad 22", rowText(list, 0, R.id.tv_title));
		assertEquals("Ann", rowText(list, 0, R.id.tv_name));

		// the next page comes at the bottom, also when a first try failed for a dropped network
		network(false);
		// The first request for the next page is made while the network is off.
		askNextPage(list);
		network(true);
		list.scrollBy(0, -100);
		// The condition scrolls each time it is checked, so the end of the list is reached again
		// until the page arrives; at 23 rows Ad 1, Ann's oldest of 22, sits at position 21.
		await(() -> {
			list.scrollBy(0, 5000);
			return list.getAdapter().getItemCount() == 23;
		});
		assertEquals("Ad 1", rowText(list, 21, R.id.tv_title));

		// The top row's menu reports the ad, and the confirmation's OK sends it before the success
		// toast is awaited.
		row(list, 0).findViewById(R.id.img_more).performClick();
		dialogClick(R.id.btn_ok);
		await(() -> "Done successfully".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// an ad its poster has deleted meanwhile is not reported
		ShadowToast.reset();
		// The newest ad's id is read with Bo's token and then deleted by Ann, so row 0 on screen
		// now shows an ad that no longer exists.
		int newest = ok(api.queryMainFeed(sp.getString("token", ""), 1, 1, 2, "0", "", "")).ads.get(0).ads_id;
		ok(api.deleteAd(ann.access.token, newest));
		row(list, 0).findViewById(R.id.img_more).performClick();
		dialogClick(R.id.btn_ok);
		// Right after the tap the latest dialog is the loading dialog; once it closes, the absence
		// of any toast shows the report of the gone ad ended without one.
		Dialog reporting = ShadowDialog.getLatestDialog();
		assertTrue(reporting instanceof Dialog_Loading_1);
		await(() -> !reporting.isShowing());
		assertEquals(0, ShadowToast.shownToastCount());

		// Row 0's photo opens Ann's page, carrying her user_id in the intent.
		row(list, 0).findViewById(R.id.img_head).performClick();
		ActivityUserHomePage page = follow(ActivityUserHomePage.class);
		assertEquals(ann.user_id, page.getIntent().getIntExtra("user_id", 0));
		await(() -> text(page, R.id.tv_name).startsWith("Ann"));

		// Row 1 is also Ann's, so its message button opens a chat titled with her name.
		row(list, 1).findViewById(R.id.img_message).performClick();
		ActivityMessage chat = follow(ActivityMessage.class);
		await(() -> "Ann".equals(chat.tv_title.getText().toString()));

		// blocked on her page, the poster's page no longer opens from the feed
		click(page, R.id.img_more);
		// The block entry lives in the popup opened from img_more and is reached through the
		// shadow's latest popup window.
		Shadows.shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_block).performClick();
		awaitDialog(Dialog_Model.class).findViewById(R.id.btn_ok).performClick();
		await(() -> "Done successfully".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// Row 2 is another of Ann's ads; after the block, its photo gives this toast.
		row(list, 2).findViewById(R.id.img_head).performClick();
		assertEquals("You have blocked this member", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anEmptyFeedSaysSoAndItsRefreshFetchesNewAds() throws Exception {
		UserInfo ann = member("Ann", 2, "ann@example.org", "pw");
		member("Bo", 1, "bo@example.org", "pw");
		logIn("bo@example.org", "pw");
		ActivityFeed feed = launch(ActivityFeed.class);
		// Ann has posted nothing yet, so Bo's feed opens on the empty layout, and the ad posted
		// next only appears through the refresh button.
		await(() -> feed.findViewById(R.id.layout_noinfo).isShown());
		ok(api.sendAd(ann.access.token, "New here", "Say hi", "", 0, 0));
		click(feed, R.id.img_refresh);
		RecyclerView list = (RecyclerView) feed.findViewById(R.id.listview_feed);
		await(() -> list.isShown() && list.getAdapter() != null);
		assertEquals("New here", rowText(list, 0, R.id.tv_title));
		assertFalse(feed.findViewById(R.id.layout_noinfo).isShown());
	}

	@Test
	public void aFeedRowBoundAgainShowsTheNextAdsPosterAndText() throws Exception {
		UserInfo ann = member("Ann", 2, "ann@example.org", "pw");
		UserInfo eve = ok(api.createUser(2, "Eve", "eve@example.org", MarketUtils.encrypt("pw"), "1", "3", "0", "", "", "1995-05-20", 1));
		member("Bo", 1, "bo@example.org", "pw");
		// Ann's ad has the long text, 30 copies of a phrase, and Eve's is two letters; Eve posts
		// last, so her ad is row 0 and Ann's is row 1.
		ok(api.sendAd(ann.access.token, "Long", String.join("", Collections.nCopies(30, "Long text ")), "", 0, 0));
		ok(api.sendAd(eve.access.token, "Short", "Hi", "", 0, 0));
		logIn("bo@example.org", "pw");
		RecyclerView list = (RecyclerView) launch(ActivityFeed.class).findViewById(R.id.listview_feed);
		await(() -> list.getAdapter() != null);
		RecyclerView.Adapter adapter = list.getAdapter();
		// A holder made outside the list can be bound to two positions in turn, as recycling does.
		RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(0));
		ImageView head = (ImageView) holder.itemView.findViewById(R.id.img_head);
		TextView content = (TextView) holder.itemView.findViewById(R.id.tv_content);
		// Bound first to Ann's ad; the wait ends once her photo has replaced the default head
		// picture.
		adapter.bindViewHolder(holder, 1);
		await(() -> head.getDrawable() != null && Shadows.shadowOf(head.getDrawable()).getCreatedFromResId() != R.mipmap.head_default);
		Drawable annsPhoto = head.getDrawable();
		// Rebound to Eve's ad, the same holder must show "Hi" even after a tap on the content, and
		// must drop Ann's photo.
		adapter.bindViewHolder(holder, 0);
		content.performClick();
		assertEquals("Hi", content.getText().toString());
		await(() -> head.getDrawable() != annsPhoto);
	}

	@Test
	public void myAdsAskAPageThatFailedAgain() throws Exception {
		UserInfo ann = member("Ann", 2, "ann@example.org", "pw");
		// 21 ads; with the profile header at position 0, Ad 21 is at 1 and Ad 1 reaches 21 once
		// the second page is in.
		for (int i = 1; i <= 21; i++) {
			ok(api.sendAd(ann.access.token, "Ad " + i, "Text " + i, "", 0, 0));
		}
		logIn("ann@example.org", "pw");
		RecyclerView list = (RecyclerView) launch(ActivityMe.class).findViewById(R.id.listview);
		await(() -> list.getAdapter() != null);
		network(false);
		askNextPage(list);
		network(true);
		// Each check nudges the list up and far down so its end is reached again; 23 rows means
		// the header, all 21 ads and one row more.
		await(() -> {
			list.scrollBy(0, -100); // up a little and down again
			list.scrollBy(0, 100000);
			return list.getAdapter().getItemCount() == 23;
		});
		assertEquals("Ad 1", rowText(list, 21, R.id.tv_title));
	}

	@Test
	public void adsArePostedWithAndWithoutAPictureEditedAndDeletedAndTheProfileAndFeedFollow() throws Exception {
		member("Ann", 2, "ann@example.org", "pw");
		member("Bo", 1, "bo@example.org", "pw");
		String beach = pictureFile("beach.jpg", android.graphics.Color.BLUE);
		ActivityMain main = home("ann@example.org");
		click(main, R.id.tv_me);
		ActivityMe me = follow(ActivityMe.class);
		RecyclerView mine = (RecyclerView) me.findViewById(R.id.listview);
		await(() -> mine.getAdapter() != null);

		// an empty title is refused on the spot
		row(mine, 0).findViewById(R.id.layout_add_ads).performClick();
		ActivityAddAd add = follow(ActivityAddAd.class);
		assertEquals("Post", text(add, R.id.tv_done));
		type(add, R.id.et_content, "Saturday downtown");
		click(add, R.id.tv_done);
		assertEquals("Please enter a title", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());

		type(add, R.id.et_title, "Coffee?");
		// a picture cut short after its header is refused, and a good one is picked instead
		ShadowBitmapFactory.setAllowInvalidImageData(false); // it decodes to null, as on a phone
		// The damaged file is written in the same folder as the good picture.
		String damaged = new File(new File(beach).getParent(), "damaged.jpg").getPath();
		Files.write(new File(damaged).toPath(), "RIFF\0\0\0\0WEBP".getBytes("US-ASCII"));
		pick(add, () -> click(add, R.id.img_pic), R.id.tv_list, damaged);
		// The toast checked here is the screen's refusal of the damaged file, and the editor stays
		// open for another pick.
		assertEquals("未能识别的图片", ShadowToast.getTextOfLatestToast());
		pick(add, () -> click(add, R.id.img_pic), R.id.tv_list, beach);
		click(add, R.id.tv_done);
		// The editor finishes, and the list grows from 2 rows to 3 with the new ad at position 1,
		// just under the header.
		await(add::isFinishing);
		await(() -> mine.getAdapter().getItemCount() == 3);
		assertEquals("Coffee?", rowText(mine, 1, R.id.tv_title));
		assertEquals(View.VISIBLE, row(mine, 1).findViewById(R.id.img_pic).getVisibility());

		row(mine, 0).findViewById(R.id.layout_add_ads).performClick();
		ActivityAddAd plain = follow(ActivityAddAd.class);
		type(plain, R.id.et_title, "Hike");
		type(plain, R.id.et_content, "Sunday");
		click(plain, R.id.tv_done);
		await(() -> mine.getAdapter().getItemCount() == 4);
		assertEquals("Hike", rowText(mine, 1, R.id.tv_title));
		// An ad without a picture hides its image view; the newer ad takes position 1 and Coffee?
		// moves to 2.
		assertEquals(View.GONE, row(mine, 1).findViewById(R.id.img_pic).getVisibility());

		// A row's img_del control opens the editor in editing mode, filled from that ad, with
		// "Save" as its done text.
		row(mine, 1).findViewById(R.id.img_del).performClick();
		ActivityAddAd edit = follow(ActivityAddAd.class);
		assertEquals("Hike", text(edit, R.id.et_title));
		assertEquals("Save", text(edit, R.id.tv_done));
		type(edit, R.id.et_title, "Long hike");
		click(edit, R.id.tv_done);
		await(() -> "Long hike".equals(rowText(mine, 1, R.id.tv_title)));

		// Row 2 is now Coffee?; deleting it from its editor, after the confirm dialog, brings the
		// list back to 3 rows.
		row(mine, 2).findViewById(R.id.img_del).performClick();
		ActivityAddAd delete = follow(ActivityAddAd.class);
		click(delete, R.id.tv_del);
		dialogClick(R.id.btn_ok);
		await(() -> mine.getAdapter().getItemCount() == 3);
		assertEquals("Long hike", rowText(mine, 1, R.id.tv_title));

		// Logged in as Bo, the feed shows Ann's two remaining ads, newest first.
		logIn("bo@example.org", "pw");
		ActivityFeed feed = launch(ActivityFeed.class);
		RecyclerView seen = (RecyclerView) feed.findViewById(R.id.listview_feed);
		await(() -> seen.getAdapter() != null);
		assertEquals(2, seen.getAdapter().getItemCount());
		assertEquals("Long hike", rowText(seen, 0, R.id.tv_title));
		assertEquals("Sunday", rowText(seen, 0, R.id.tv_content));
	}

	/** The option of a one-choice dialog (Dialog_DanXuan) with that text. */
	private static void choose(String option) {
		ViewGroup options = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_xuanxiang);
		// Only TextView children are compared, and every option with that text is clicked.
		for (int i = 0; i < options.getChildCount(); i++) {
			View v = options.getChildAt(i);
			if (v instanceof TextView && ((TextView) v).getText().toString().equals(option)) {
				v.performClick();
			}
		}
	}

	/** The row of the place dialog's list with that name, once loaded. */
	private static View place(Dialog dialog, String name) {
		ListView list = (ListView) dialog.findViewById(R.id.listview_data);
		// A one-element array because the lambda cannot assign a local; when names repeat, the
		// last matching row wins.
		View[] found = new View[1];
		await(() -> {
			// The adapter may still be null while the places load, so that check is in the loop
			// condition and the wait tries again.
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				if (((TextView) row.findViewById(R.id.tv_name)).getText().toString().equals(name)) {
					found[0] = row;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void myProfileShowsMeAndItsEditorsChangeNamePlaceBirthPhotosAndAboutMe() throws Exception {
		UserInfo ann = member("Ann", 2, "ann@example.org", "pw");
		// The id of Ann's first photo is kept for the end, where it must still be stored, then in
		// second place.
		int kept = ok(api.getUserInfo(ann.access.token)).photos.get(0).id;
		ok(api.updateUserPhoto(ann.access.token, "", 2, String.valueOf(kept), photo(android.graphics.Color.BLUE), null, null, null, null));
		String one = pictureFile("one.jpg", android.graphics.Color.GREEN);
		String two = pictureFile("two.jpg", android.graphics.Color.YELLOW);
		ActivityMain main = home("ann@example.org");
		click(main, R.id.tv_me);
		ActivityMe me = follow(ActivityMe.class);
		RecyclerView list = (RecyclerView) me.findViewById(R.id.listview);
		await(() -> list.getAdapter() != null);
		// The expected age comes from the app's own helper applied to 1995-05-20, so the check
		// does not depend on today's date.
		int age = MarketUtils.GetUserAgeByBirth("1995-05-20");
		assertEquals("Ann, " + age, rowText(list, 0, R.id.tv_name));
		assertEquals("Straight, Texas, United States", rowText(list, 0, R.id.tv_info));

		row(list, 0).findViewById(R.id.img_edit).performClick();
		ActivityEditProfile edit = follow(ActivityEditProfile.class);
		assertEquals("Ann", text(edit, R.id.et_nickname));
		// A nickname of only spaces counts as empty.
		type(edit, R.id.et_nickname, "  ");
		click(edit, R.id.tv_done);
		assertEquals("Please enter your nickname", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.et_nickname, "Annie");
		click(edit, R.id.layout_orientation);
		choose("Bisexual");
		assertEquals("Bisexual", text(edit, R.id.tv_orientation));
		click(edit, R.id.layout_location);
		Dialog area = ShadowDialog.getLatestDialog();
		// The place dialog is walked by city tab, Austin's row and save, after which the location
		// field reads "Austin, Texas".
		area.findViewById(R.id.layout_city).performClick();
		place(area, "Austin").findViewById(R.id.layout_item).performClick();
		area.findViewById(R.id.tv_save).performClick();
		await(() -> text(edit, R.id.tv_location).equals("Austin, Texas"));
		click(edit, R.id.layout_birthday);
		// The latest dialog is the date picker; updateDate takes a zero-based month, so 0 is
		// January and the field reads 1990-01-15.
		DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
		birthday.updateDate(1990, 0, 15);
		birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> "1990-01-15".equals(text(edit, R.id.tv_birthday)));
		click(edit, R.id.tv_done);
		await(edit::isFinishing);
		// After the editor closes, the header follows both the new nickname and the age from the
		// new birth date.
		String header = "Annie, " + MarketUtils.GetUserAgeByBirth("1990-01-15");
		await(() -> header.equals(rowText(list, 0, R.id.tv_name)));
		assertEquals("Bisexual, Austin, Texas, United States", rowText(list, 0, R.id.tv_info));

		row(list, 0).findViewById(R.id.img_edit_bio).performClick();
		ActivityUpdateAboutMe about = follow(ActivityUpdateAboutMe.class);
		// Spaces only: the screen stays open, so nothing was sent.
		type(about, R.id.et_content, "   ");
		click(about, R.id.layout_top_right);
		assertFalse("an empty text is not sent", about.isFinishing());
		type(about, R.id.et_content, "Hiking and tea");
		click(about, R.id.layout_top_right);
		await(about::isFinishing);
		await(() -> "Hiking and tea".equals(rowText(list, 0, R.id.tv_about_me)));

		// photos: the first is kept, the second dropped, two added (one turned and moved first, one dropped)
		row(list, 0).findViewById(R.id.img_photo_edit).performClick();
		ActivityEditPhoto photos = follow(ActivityEditPhoto.class);
		GridView grid = (GridView) photos.findViewById(R.id.gridview);
		// Six cells: 0 and 1 hold the two stored photos and 2 is the first free one.
		await(() -> grid.getChildCount() == 6);
		allowPictures();
		Dialog before = ShadowDialog.getLatestDialog();
		// Tapping filled cell 0 must leave the latest dialog unchanged.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertTrue("a tap on a shown photo opens no picker", ShadowDialog.getLatestDialog() == before);
		// Tapping free cell 2 opens the chooser, and one and two fill cells 2 and 3.
		pick(photos, () -> grid.performItemClick(grid.getChildAt(2), 2, 2), R.id.tv_list, one, two);
		await(() -> grid.getChildAt(3).findViewById(R.id.item_image_del).getVisibility() == View.VISIBLE);
		// Cell 2 is turned and cell 3 deleted; then cell 1's stored photo is deleted, which moves
		// the turned picture up to cell 1.
		grid.getChildAt(2).findViewById(R.id.item_image_operate).performClick();
		grid.getChildAt(3).findViewById(R.id.item_image_del).performClick();
		await(() -> grid.getChildAt(3).findViewById(R.id.item_image_del).getVisibility() == View.GONE);
		grid.getChildAt(1).findViewById(R.id.item_image_del).performClick();
		await(() -> grid.getChildAt(2).findViewById(R.id.item_image_del).getVisibility() == View.GONE);
		// A long press on cell 1 starts a drag, and an up event at the centre of cell 0 drops it
		// there, so the turned picture goes first.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
		View first = grid.getChildAt(0);
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, first.getLeft() + first.getWidth() / 2f,
				first.getTop() + first.getHeight() / 2f, 0));
		click(photos, R.id.tv_done);
		await(photos::isFinishing);
		// Two photos are stored, the turned one first and the kept one second; the first is wider
		// than tall, and its url is also saved as photo_url.
		UserInfo stored = ok(api.getUserInfo(sp.getString("token", "")));
		assertEquals(2, stored.photos.size());
		assertEquals(kept, stored.photos.get(1).id);
		Bitmap turned = BitmapFactory.decodeStream(new URL(stored.photos.get(0).url).openStream());
		assertTrue("the turned picture is stored turned", turned.getWidth() > turned.getHeight());
		assertEquals(stored.photos.get(0).url, sp.getString("photo_url", ""));
	}

	@Test
	public void photosDeletedBeforeAndAfterAFailedUploadAreAllDeleted() throws Exception {
		UserInfo ann = member("Ann", 2, "ann@example.org", "pw");
		int kept = ok(api.getUserInfo(ann.access.token)).photos.get(0).id;
		// Ann starts with three stored photos, and two deletions must leave one.
		ok(api.updateUserPhoto(ann.access.token, "", 3, String.valueOf(kept), photo(android.graphics.Color.BLUE),
				photo(android.graphics.Color.GREEN), null, null, null));
		logIn("ann@example.org", "pw");
		ActivityEditPhoto photos = launch(ActivityEditPhoto.class);
		GridView grid = (GridView) photos.findViewById(R.id.gridview);
		await(() -> grid.getChildCount() == 6);
		// Cell 2 is deleted and done is tapped with the network off, so the save ends on the
		// network error toast.
		grid.getChildAt(2).findViewById(R.id.item_image_del).performClick();
		network(false);
		click(photos, R.id.tv_done);
		await(() -> photos.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
		network(true);
		// After the failure cell 2 shows as free, and the second deletion at cell 1 is saved with
		// the first; one stored photo shows both reached the server.
		await(() -> grid.getChildAt(2).findViewById(R.id.item_image_del).getVisibility() == View.GONE);
		grid.getChildAt(1).findViewById(R.id.item_image_del).performClick();
		click(photos, R.id.tv_done);
		await(photos::isFinishing);
		assertEquals(1, ok(api.getUserInfo(sp.getString("token", ""))).photos.size());
	}

	private int chats;

	/** A chat from another member's phone, once the server has taken it. */
	private void say(Phone phone, UserInfo to, String text) throws Exception {
		// _id is a running counter over the test, so each chat sent carries a different id.
		phone.send(new JSONObject().put("r", "chat").put("to_id", String.valueOf(to.user_id)).put("text", text)
				.put("_id", ++chats).toString());
		phone.next("message_id");
	}

	/** The unread count of the member's newest conversation, as the server keeps it. */
	private int unread(UserInfo member) {
		try {
			// Checked exceptions are rethrown unchecked so the method can be used in a condition
			// lambda.
			return ok(api.queryMessageList(member.access.token)).list.get(0).unread_cnt;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void match(UserInfo a, UserInfo b) throws Exception {
		// A like in each direction, so the two members are a match for the screens below.
		ok(api.likeUser(a.access.token, b.user_id));
		ok(api.likeUser(b.access.token, a.user_id));
	}

	@Test
	public void conversationsListEachMemberWithUnreadAndLastMessageTheMatchesAndDeleteOne() throws Exception {
		UserInfo ann = member("Ann", 2, "ann@example.org", "pw");
		UserInfo bo = member("Bo", 1, "bo@example.org", "pw");
		UserInfo cy = ok(api.createUser(1, "Cy", "cy@example.org", MarketUtils.encrypt("pw"), "1", "3", "0", "", "", "1995-05-20", 1));
		match(ann, bo);
		Phone cyPhone = new Phone(server.wsUrl(), cy.access.token);
		Phone boPhone = new Phone(server.wsUrl(), bo.access.token);
		// Cy writes first and Bo twice after, so Bo's conversation is newest, with 2 unread and
		// his last text.
		say(cyPhone, ann, "Hi from Cy");
		say(boPhone, ann, "Hello");
		say(boPhone, ann, "Are you there?");
		ActivityMain main = home("ann@example.org");
		click(main, R.id.tv_message);
		ActivityMessageList convs = follow(ActivityMessageList.class);
		RecyclerView list = (RecyclerView) convs.findViewById(R.id.listview_message);
		await(() -> list.getAdapter() != null);
		// Three rows for two conversations, Bo's then Cy's; the match strip holds Bo alone, Ann's
		// only match.
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Bo", rowText(list, 0, R.id.tv_name));
		assertEquals("2", rowText(list, 0, R.id.tv_count));
		assertEquals("Are you there?", rowText(list, 0, R.id.tv_content));
		assertEquals("Cy", rowText(list, 1, R.id.tv_name));
		assertEquals("Hi from Cy", rowText(list, 1, R.id.tv_content));
		ViewGroup matches = (ViewGroup) convs.findViewById(R.id.layout_match_info);
		assertEquals(View.VISIBLE, convs.findViewById(R.id.layout_match_data).getVisibility());
		assertEquals(1, matches.getChildCount());

		// a row that showed another member's picture, bound again to Cy, who has no photo, drops it
		RecyclerView.Adapter adapter = list.getAdapter();
		RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(0));
		ImageView head = (ImageView) holder.itemView.findViewById(R.id.img_head);
		// The head first gets the male picture so that a change made by binding can be seen.
		head.setImageResource(R.mipmap.male);
		Drawable othersPhoto = head.getDrawable();
		adapter.bindViewHolder(holder, 1);
		await(() -> head.getDrawable() != othersPhoto);

		// a finger held on Cy's row asks to delete it, and lifted opens no chat
		View cyRow = row(list, 1).findViewById(R.id.layout_item);
		cyRow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// The clock moves a full second with the finger still down, past the long-press delay; the
		// up event comes at 1000 ms.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		cyRow.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 5, 5, 0));
		ShadowLooper.idleMainLooper();
		assertNull(Shadows.shadowOf(app).getNextStartedActivity());
		dialogClick(R.id.btn_ok);
		// The deletion leaves two rows on screen and one conversation on the server.
		await(() -> list.getAdapter().getItemCount() == 2);
		assertEquals(1, ok(api.queryMessageList(ann.access.token)).list.size());

		row(list, 0).findViewById(R.id.layout_item).performClick();
		ActivityMessage chat = follow(ActivityMessage.class);
		await(() -> "Bo".equals(chat.tv_title.getText().toString()));
		// Opening Bo's chat clears Ann's unread count on the server, and back in the list his
		// count badge hides.
		await(() -> unread(ann) == 0);
		await(() -> "Bo".equals(rowText(list, 0, R.id.tv_name)) && row(list, 0).findViewById(R.id.tv_count).getVisibility() == View.GONE);

		// Bo's entry in the match strip opens a chat with his user_id.
		matches.getChildAt(0).performClick();
		assertEquals(bo.user_id, follow(ActivityMessage.class).getIntent().getIntExtra("user_id", 0));
		cyPhone.close();
		boPhone.close();
	}

	/** The chat's rows that are messages: their texts, oldest first. */
	private static String shown(RecyclerView list, int position) {
		return rowText(list, position, R.id.tv_content);
	}

	@Test
	public void chatSendsAndReceivesLiveKeepsMessagesSendsPicturesAndBlocksAndReports() throws Exception {
		UserInfo ann = member("Ann", 2, "ann@example.org", "pw");
		UserInfo bo = member("Bo", 1, "bo@example.org", "pw");
		match(ann, bo);
		String picture = pictureFile("sunset.jpg", android.graphics.Color.RED);
		Phone boPhone = new Phone(server.wsUrl(), bo.access.token);
		ActivityMain main = home("ann@example.org");
		click(main, R.id.tv_message);
		ActivityMessageList convs = follow(ActivityMessageList.class);
		ViewGroup matches = (ViewGroup) convs.findViewById(R.id.layout_match_info);
		await(() -> matches.getChildCount() == 1);
		matches.getChildAt(0).performClick();
		ActivityMessage chat = follow(ActivityMessage.class);
		RecyclerView list = (RecyclerView) chat.findViewById(R.id.listview);
		await(() -> "Bo".equals(chat.tv_title.getText().toString()));

		type(chat, R.id.et_content, "Hello Bo");
		click(chat, R.id.tv_send);
		// Ann's text reaches Bo's socket as a chat frame before the row's progress bar is checked.
		assertEquals("Hello Bo", boPhone.next("chat").getString("text"));
		await(() -> row(list, 0).findViewById(R.id.progressBar).getVisibility() == View.GONE);
		assertEquals("Hello Bo", shown(list, 0));
		say(boPhone, ann, "Hi Ann");
		// Bo's reply arrives live: the rows go from 2 to 3, with "Hi Ann" at position 1.
		await(() -> list.getAdapter().getItemCount() == 3);
		assertEquals("Hi Ann", shown(list, 1));
		await(() -> unread(ann) == 0);

		// A gallery picture and a camera picture are each sent as a base64 JPEG data URL in the
		// text field, and the rows grow to 5.
		pick(chat, () -> click(chat, R.id.img_send_pic), R.id.tv_list, picture);
		assertTrue(boPhone.next("chat").getString("text").startsWith("data:image/jpeg;base64,"));
		pick(chat, () -> click(chat, R.id.img_send_pic), R.id.tv_camera);
		assertTrue(boPhone.next("chat").getString("text").startsWith("data:image/jpeg;base64,"));
		await(() -> list.getAdapter().getItemCount() == 5 && row(list, 3).findViewById(R.id.progressBar).getVisibility() == View.GONE);
		// Row 2 is the first picture; tapping it opens it full screen.
		row(list, 2).findViewById(R.id.img_picture).performClick();
		ActivityShowPicture big = follow(ActivityShowPicture.class);
		assertTrue(((ImageView) big.findViewById(R.id.img_picture)).getDrawable() != null);

		// report: a reason is needed
		click(chat, R.id.layout_top_right);
		Shadows.shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_report).performClick();
		Dialog report = awaitDialog(Dialog_Report.class);
		// OK with an empty reason leaves the report dialog showing.
		report.findViewById(R.id.btn_ok).performClick();
		assertTrue(report.isShowing());
		((TextView) report.findViewById(R.id.et_content)).setText("Rude");
		report.findViewById(R.id.btn_ok).performClick();
		await(() -> "Done successfully".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		ShadowToast.reset();

		click(chat, R.id.layout_top_right);
		Shadows.shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_block).performClick();
		awaitDialog(Dialog_Model.class).findViewById(R.id.btn_ok).performClick();
		await(() -> "Done successfully".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// The block is stored on the server, with Bo first on Ann's block list.
		assertEquals("Bo", ok(api.queryBlockUserList(ann.access.token, 1, 20)).users.get(0).nickname);

		// reopened, the conversation is all there
		ActivityMessage again = launch(new Intent(app, ActivityMessage.class).putExtra("user_id", bo.user_id));
		RecyclerView kept = (RecyclerView) again.findViewById(R.id.listview);
		await(() -> kept.getAdapter() != null && kept.getAdapter().getItemCount() == 5);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			// Picture rows hide their text layout, and the texts are sorted so that the check does
			// not rely on the order in which the history comes back.
			texts.add(row(kept, i).findViewById(R.id.layout_text).getVisibility() == View.VISIBLE ? shown(kept, i) : "picture");
		}
		Collections.sort(texts);
		assertEquals(Arrays.asList("Hello Bo", "Hi Ann", "picture", "picture"), texts);
		boPhone.close();
	}

	@Test
	public void unreadLikeAndMatchCountsReachTheHomeBadges() throws Exception {
		UserInfo ann = member("Ann", 2, "ann@example.org", "pw");
		UserInfo bo = member("Bo", 1, "bo@example.org", "pw");
		Phone boPhone = new Phone(server.wsUrl(), bo.access.token);
		ActivityMain main = home("ann@example.org");
		// With no unread messages the badge is hidden.
		assertEquals(View.GONE, main.findViewById(R.id.tv_message_cnt).getVisibility());
		say(boPhone, ann, "Hi");
		say(boPhone, ann, "Still there?");
		// Two chats make 2 unread; Bo's like then shows 1 like, and Ann's like back brings up the
		// match badge at 1.
		await(() -> "2".equals(text(main, R.id.tv_message_cnt)));
		ok(api.likeUser(bo.access.token, ann.user_id));
		await(() -> "1".equals(text(main, R.id.tv_like_cnt)));
		ok(api.likeUser(ann.access.token, bo.user_id));
		await(() -> main.findViewById(R.id.tv_match_cnt).isShown() && "1".equals(text(main, R.id.tv_match_cnt)));
		boPhone.close();
	}

	/** A push as Firebase hands it to the app's messaging service. */
	private void push(String... data) {
		Intent message = new Intent(app, MyFirebaseMessagingService.class).putExtra("from", "gaper");
		// data holds keys and values in turn, each pair becoming a string extra.
		for (int i = 0; i < data.length; i += 2) {
			message.putExtra(data[i], data[i + 1]);
		}
		Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
	}

	@Test
	public void aPushInTheBackgroundIsStoredAndPostedAndTappingAMatchOpensTheAppOnTheMatchDialog() throws Exception {
		UserInfo ann = member("Ann", 2, "ann@example.org", "pw");
		UserInfo bo = member("Bo", 1, "bo@example.org", "pw");
		match(ann, bo);
		logIn("ann@example.org", "pw");
		// a fresh process of the app (earlier tests' screens left its counts up)
		for (String count : new String[] {"resumed", "paused"}) {
			// resumed and paused are static counters; they are zeroed so only this test's screens
			// decide whether the app is in front.
			Field f = MyLifecycleHandler.class.getDeclaredField(count);
			f.setAccessible(true);
			f.setInt(null, 0);
		}
		ShadowNotificationManager notifications = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		ActivityController<ActivityUpdateAboutMe> front = Robolectric.buildActivity(ActivityUpdateAboutMe.class).setup();
		// With ActivityUpdateAboutMe resumed, this push is not posted; after pause and stop the
		// next two pushes are.
		push("type", "message", "message", "In front: not posted");
		assertEquals(0, notifications.size());
		front.pause().stop();
		push("type", "message", "message", "Bo: Hi Ann");
		push("type", "match", "message", "You and Bo like each other", "from_id", String.valueOf(bo.user_id), "photo_url", bo.photo_url);
		assertEquals(2, notifications.size());
		// The match push was the second one posted; its content intent carries the no_id of the
		// stored row, whose push_type is match.
		Notification matched = notifications.getAllNotifications().get(1);
		assertEquals("You and Bo like each other", Shadows.shadowOf(matched).getContentText());
		int no_id = Shadows.shadowOf(matched.contentIntent).getSavedIntent().getIntExtra("no_id", 0);
		assertEquals("match", new DbNotification(app).selectNotificationInfoById(no_id).get(0).push_type);

		// Sending the intent opens the splash, whose delayed work runs in half-second steps until
		// it finishes, and then main, the conversations and the match dialog follow.
		matched.contentIntent.send();
		ActivitySplash splash = follow(ActivitySplash.class);
		await(() -> {
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			return splash.isFinishing();
		});
		ActivityMain main = follow(ActivityMain.class);
		ActivityMessageList convs = follow(ActivityMessageList.class);
		Dialog matchDialog = awaitDialog(Dialog_Match.class);
		// The dialog's message control opens Bo's chat and closes the dialog.
		matchDialog.findViewById(R.id.tv_message).performClick();
		assertEquals(bo.user_id, follow(ActivityMessage.class).getIntent().getIntExtra("user_id", 0));
		assertFalse(matchDialog.isShowing());
	}

	@Test
	public void withoutVipOrAMatchOnlyAnAnswerMayBeWritten() throws Exception {
		UserInfo ann = member("Ann", 2, "ann@example.org", "pw");
		UserInfo bo = member("Bo", 1, "bo@example.org", "pw");
		home("ann@example.org");
		ActivityMessage chat = launch(new Intent(app, ActivityMessage.class).putExtra("user_id", bo.user_id));
		chat.TopRightButtonClick(); // before the conversation has loaded there is no one to block or report yet
		await(() -> "Bo".equals(chat.tv_title.getText().toString()));
		// With no match and no VIP, focusing the text field sends Ann to the VIP screen, and so
		// does the picture button.
		chat.findViewById(R.id.et_content).requestFocus();
		follow(ActivityPayVIP_New.class);
		click(chat, R.id.img_send_pic);
		follow(ActivityPayVIP_New.class);

		Phone boPhone = new Phone(server.wsUrl(), bo.access.token);
		// Once Bo has written to her, a new chat screen lets Ann answer: her text reaches his
		// socket and no other screen starts.
		say(boPhone, ann, "Write me");
		ActivityMessage answer = launch(new Intent(app, ActivityMessage.class).putExtra("user_id", bo.user_id));
		await(() -> "Bo".equals(answer.tv_title.getText().toString()));
		answer.findViewById(R.id.tv_send).requestFocus();
		answer.findViewById(R.id.et_content).requestFocus();
		type(answer, R.id.et_content, "Here I am");
		click(answer, R.id.tv_send);
		assertEquals("Here I am", boPhone.next("chat").getString("text"));
		assertNull(Shadows.shadowOf(app).getNextStartedActivity());
		boPhone.close();
	}
}
