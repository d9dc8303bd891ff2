package com.syvetor.gaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvetor.gaper.Harness;
import com.syvetor.gaper.R;
import com.syvetor.gaper.model.UserInfo;
import com.syvetor.gaper.utils.MarketUtils;

import com.yuyh.library.imgsel.ui.ISListActivity;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The content and messaging jobs (feed, ads, own profile, conversations, chat, counts, push)
 * through the app's own screens, between members of the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest extends Harness {

	/** The row view at an adapter position, scrolled into view. */
	private static View row(RecyclerView list, int position) {
		list.scrollToPosition(position);
		await(() -> list.findViewHolderForAdapterPosition(position) != null);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String rowText(RecyclerView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	/** Taps a button of the dialog in front. */
	private static void dialogClick(int id) {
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
		Intent started = Shadows.shadowOf(app).getNextStartedActivity();
		Activity picker = launch(started);
		if (picker instanceof ISListActivity) {
			ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
			GridView grid = (GridView) layout.getChildAt(1);
			for (String file : files) {
				for (int i = 0; i < grid.getAdapter().getCount(); i++) {
					if (grid.getAdapter().getItem(i).equals(file)) {
						grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
					}
				}
			}
			if (!picker.isFinishing()) {
				layout.getChildAt(0).performClick();
			}
		}
		Shadows.shadowOf(screen).receiveResult(started, Shadows.shadowOf(picker).getResultCode(),
				Shadows.shadowOf(picker).getResultIntent());
	}

	private ActivityMain home(String email) throws Exception {
		logIn(email, "pw");
		return launch(ActivityMain.class);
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
		assertEquals(21, list.getAdapter().getItemCount());
		assertEquals("Ad 22", rowText(list, 0, R.id.tv_title));
		assertEquals("Ann", rowText(list, 0, R.id.tv_name));

		// the next page comes at the bottom
		await(() -> {
			list.scrollBy(0, 5000);
			return list.getAdapter().getItemCount() == 23;
		});
		assertEquals("Ad 1", rowText(list, 21, R.id.tv_title));

		row(list, 0).findViewById(R.id.img_more).performClick();
		dialogClick(R.id.btn_ok);
		await(() -> "Done successfully".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

		row(list, 0).findViewById(R.id.img_head).performClick();
		ActivityUserHomePage page = follow(ActivityUserHomePage.class);
		assertEquals(ann.user_id, page.getIntent().getIntExtra("user_id", 0));
		await(() -> text(page, R.id.tv_name).startsWith("Ann"));

		row(list, 1).findViewById(R.id.img_message).performClick();
		ActivityMessage chat = follow(ActivityMessage.class);
		await(() -> "Ann".equals(chat.tv_title.getText().toString()));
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
		pick(add, () -> click(add, R.id.img_pic), R.id.tv_list, beach);
		click(add, R.id.tv_done);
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
		assertEquals(View.GONE, row(mine, 1).findViewById(R.id.img_pic).getVisibility());

		row(mine, 1).findViewById(R.id.img_del).performClick();
		ActivityAddAd edit = follow(ActivityAddAd.class);
		assertEquals("Hike", text(edit, R.id.et_title));
		assertEquals("Save", text(edit, R.id.tv_done));
		type(edit, R.id.et_title, "Long hike");
		click(edit, R.id.tv_done);
		await(() -> "Long hike".equals(rowText(mine, 1, R.id.tv_title)));

		row(mine, 2).findViewById(R.id.img_del).performClick();
		ActivityAddAd delete = follow(ActivityAddAd.class);
		click(delete, R.id.tv_del);
		dialogClick(R.id.btn_ok);
		await(() -> mine.getAdapter().getItemCount() == 3);
		assertEquals("Long hike", rowText(mine, 1, R.id.tv_title));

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
		View[] found = new View[1];
		await(() -> {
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
		member("Ann", 2, "ann@example.org", "pw");
		String one = pictureFile("one.jpg", android.graphics.Color.GREEN);
		String two = pictureFile("two.jpg", android.graphics.Color.YELLOW);
		ActivityMain main = home("ann@example.org");
		click(main, R.id.tv_me);
		ActivityMe me = follow(ActivityMe.class);
		RecyclerView list = (RecyclerView) me.findViewById(R.id.listview);
		await(() -> list.getAdapter() != null);
		int age = MarketUtils.GetUserAgeByBirth("1995-05-20");
		assertEquals("Ann, " + age, rowText(list, 0, R.id.tv_name));
		assertEquals("Straight, Texas, United States", rowText(list, 0, R.id.tv_info));

		row(list, 0).findViewById(R.id.img_edit).performClick();
		ActivityEditProfile edit = follow(ActivityEditProfile.class);
		assertEquals("Ann", text(edit, R.id.et_nickname));
		type(edit, R.id.et_nickname, "  ");
		click(edit, R.id.tv_done);
		assertEquals("Please enter your nickname", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.et_nickname, "Annie");
		click(edit, R.id.layout_orientation);
		choose("Bisexual");
		assertEquals("Bisexual", text(edit, R.id.tv_orientation));
		click(edit, R.id.layout_location);
		Dialog area = ShadowDialog.getLatestDialog();
		area.findViewById(R.id.layout_city).performClick();
		place(area, "Austin").findViewById(R.id.layout_item).performClick();
		area.findViewById(R.id.tv_save).performClick();
		await(() -> text(edit, R.id.tv_location).equals("Austin, Texas"));
		click(edit, R.id.layout_birthday);
		DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
		birthday.updateDate(1990, 0, 15);
		birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> "1990-01-15".equals(text(edit, R.id.tv_birthday)));
		click(edit, R.id.tv_done);
		await(edit::isFinishing);
		String header = "Annie, " + MarketUtils.GetUserAgeByBirth("1990-01-15");
		await(() -> header.equals(rowText(list, 0, R.id.tv_name)));
		assertEquals("Bisexual, Austin, Texas, United States", rowText(list, 0, R.id.tv_info));

		row(list, 0).findViewById(R.id.img_edit_bio).performClick();
		ActivityUpdateAboutMe about = follow(ActivityUpdateAboutMe.class);
		type(about, R.id.et_content, "   ");
		about.TopRightButtonClick();
		assertFalse("an empty text is not sent", about.isFinishing());
		type(about, R.id.et_content, "Hiking and tea");
		about.TopRightButtonClick();
		await(about::isFinishing);
		await(() -> "Hiking and tea".equals(rowText(list, 0, R.id.tv_about_me)));

		// photos: the shown one is kept, two are added (one turned, then moved first), one dropped
		row(list, 0).findViewById(R.id.img_photo_edit).performClick();
		ActivityEditPhoto photos = follow(ActivityEditPhoto.class);
		GridView grid = (GridView) photos.findViewById(R.id.gridview);
		await(() -> grid.getChildCount() == 6);
		int kept = ok(api.getUserInfo(sp.getString("token", ""))).photos.get(0).id;
		allowPictures();
		Dialog before = ShadowDialog.getLatestDialog();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertTrue("a tap on a shown photo opens no picker", ShadowDialog.getLatestDialog() == before);
		pick(photos, () -> grid.performItemClick(grid.getChildAt(1), 1, 1), R.id.tv_list, one, two);
		await(() -> grid.getChildAt(2).findViewById(R.id.item_image_del).getVisibility() == View.VISIBLE);
		grid.getChildAt(1).findViewById(R.id.item_image_operate).performClick();
		grid.getChildAt(2).findViewById(R.id.item_image_del).performClick();
		await(() -> grid.getChildAt(2).findViewById(R.id.item_image_del).getVisibility() == View.GONE);
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
		View first = grid.getChildAt(0);
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, first.getLeft() + first.getWidth() / 2f,
				first.getTop() + first.getHeight() / 2f, 0));
		click(photos, R.id.tv_done);
		await(photos::isFinishing);
		UserInfo stored = ok(api.getUserInfo(sp.getString("token", "")));
		assertEquals(2, stored.photos.size());
		assertEquals(kept, stored.photos.get(1).id);
		Bitmap turned = BitmapFactory.decodeStream(new URL(stored.photos.get(0).url).openStream());
		assertTrue("the turned picture is stored turned", turned.getWidth() > turned.getHeight());
		assertEquals(stored.photos.get(0).url, sp.getString("photo_url", ""));
	}
}
