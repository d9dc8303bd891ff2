/*
 * Drives the app end to end under Robolectric: each test creates members on the server through the
 * harness, logs one in on the home screen and walks screens by tapping views, while a Phone holds
 * the other member's socket to send call events and read what the app sends. The private helpers
 * seed purchases, read shop rows, wait on dialogs and started screens, and hand Play checkout
 * results back to a screen. Shared state sits in the app singleton, the shared preferences `sp`
 * and the server, so assertions usually check all three.
 */
package com.syvetor.gaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.tasks.Task;
import com.syvetor.gaper.GaperApplication;
import com.syvetor.gaper.Harness;
import com.syvetor.gaper.PaidBilling;
import com.syvetor.gaper.Phone;
import com.syvetor.gaper.PlayStore;
import com.syvetor.gaper.R;
import com.syvetor.gaper.model.UserInfo;
import com.syvetor.gaper.utils.ClickUtils;
import com.syvetor.gaper.websocket.WsManagerNew;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Video calls, the minutes, boost, coin and VIP shops, their info screens and the review prompt,
 * from the home screen on, against the replacement server; the other side of a call is a Phone.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoAndShopJobsTest extends Harness {

	// ------------------------------------------------------------------ helpers

	/** What the member's own app does with Google Play answering paid: an order, then its receipt verified. */
	private void paid(UserInfo who, String product) throws Exception {
		// The order comes first because its trx_id is what the verify call ties the receipt to.
		String trx = ok(api.requestPay(who.access.token, product)).trx_id;
		// nanoTime in the order and token makes each receipt differ, so calling paid twice for one
		// member records two purchases.
		String receipt = new JSONObject().put("orderId", "GPA." + System.nanoTime()).put("productId", product)
				.put("purchaseState", 0).put("purchaseToken", "t." + System.nanoTime()).toString();
		ok(api.VerifyGooglePay(who.access.token, receipt, "signature", trx));
	}

	/**
	 * Buys ten call minutes the way a member would: 100 coins paid through Play, then 10 minutes
	 * bought with those coins, so the balance goes from 100 to 0.
	 */
	private void tenMinutes(UserInfo who) throws Exception {
		paid(who, "gaper.coins.100");
		ok(api.RequestPay_VideoChat_New(who.access.token, 10));
	}

	/** The member as the server has them. */
	private UserInfo stored(UserInfo who) {
		// The checked exception is wrapped so callers need not handle it, including the await
		// lambda in the minute test.
		try {
			return ok(api.getUserInfo(who.access.token));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static View row(RecyclerView list, int position) {
		// Scrolling brings the row into the layout; its view holder appears only after a layout
		// pass, so the next line polls for it.
		list.scrollToPosition(position);
		await(() -> list.findViewHolderForAdapterPosition(position) != null);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Opens the first member's card from the home screen and taps its video call button. */
	private ActivityMeetList callFromCard(ActivityMain main) {
		// Position 0 of the home list is the first member, here Bo in every test that uses it.
		row((RecyclerView) main.findViewById(R.id.listview_meet), 0).performClick();
		ActivityMeetList card = follow(ActivityMeetList.class);
		tapVideoCall(card);
		return card;
	}

	private static void tapVideoCall(ActivityMeetList card) {
		// Several tests tap the card's call button more than once, so this static is reset before
		// every tap.
		ReflectionHelpers.setStaticField(ClickUtils.class, "lastClickTime", 0L); // a tap long after the last
		row((RecyclerView) card.findViewById(R.id.listview_meet), 0).findViewById(R.id.img_video_chat).performClick();
	}

	/** As follow(), keeping the screen's controller so that a finished screen can be destroyed. */
	private <T extends Activity> ActivityController<T> open(Class<T> type) {
		// A one-slot array because the lambda cannot assign a local variable.
		final Intent[] next = new Intent[1];
		await(() -> {
			// Each poll removes one started intent from the queue, so intents for other screens
			// are dropped until one of the wanted type turns up.
			Intent i = Shadows.shadowOf(app).getNextStartedActivity();
			if (i != null && type.getName().equals(i.getComponent().getClassName())) next[0] = i;
			return next[0] != null;
		});
		// setup() takes the screen through create, start and resume with the intent the app sent.
		return Robolectric.buildActivity(type, next[0]).setup();
	}

	/** The app's message box once shown; tapping ok or cancel is left to the caller. */
	private static Dialog messageBox(String message) {
		// All three conditions are checked because a dialog can be the latest yet not showing, or
		// showing without the message view.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.tv_message) != null);
		Dialog box = ShadowDialog.getLatestDialog();
		assertEquals(message, ((TextView) box.findViewById(R.id.tv_message)).getText().toString());
		return box;
	}

	private static List<String> rows(Activity shop) {
		// Rows are added to this layout once the shop's data arrives, so reading waits for at
		// least one child.
		LinearLayout list = shop.findViewById(R.id.layout_info);
		await(() -> list.getChildCount() > 0);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			out.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_content)).getText().toString());
		}
		return out;
	}

	/**
	 * Taps the given view inside the row at index, which lets a test choose a pack before tapping
	 * purchase.
	 */
	private static void pick(Activity shop, int index, int clickable) {
		((LinearLayout) shop.findViewById(R.id.layout_info)).getChildAt(index).findViewById(clickable).performClick();
	}

	/** Play's checkout, once the screen has opened it, handing the paid purchase back; that is returned. */
	private static Intent checkout(Activity shop, PaidBilling play) throws Exception {
		// The screen has handed Play an IntentSender only once this request exists; before that
		// there is nothing to answer.
		await(() -> Shadows.shadowOf(shop).getLastIntentSenderRequest() != null);
		// The returned intent carries the purchase data later read back as INAPP_PURCHASE_DATA.
		Intent result = play.checkout();
		deliver(shop, result);
		return result;
	}

	private static void deliver(Activity shop, Intent result) {
		// onActivityResult is protected on Activity, so it is called by reflection; the request
		// code is taken from the last IntentSender request so the screen matches the result to its
		// own call.
		ReflectionHelpers.callInstanceMethod(shop, "onActivityResult",
				ClassParameter.from(int.class, Shadows.shadowOf(shop).getLastIntentSenderRequest().requestCode),
				ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, result));
	}

	private static void loaded() {
		// Waits until the latest dialog exists and has been dismissed; the shop tests use this
		// after tapping purchase to know the screen's request is over.
		await(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
	}

	private void grantCallPermissions() {
		// Camera, microphone and storage are granted together, which is what the tests treat as
		// answering the call screen's request.
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private static int icon(Activity a, int id) {
		// Returns the resource id the ImageView's current drawable was built from, so an icon swap
		// can be compared against R.mipmap ids.
		return Shadows.shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	// ------------------------------------------------------------------ video calls

	@Test
	public void aCallFromAMembersCardRingsBothSidesAndHangingUpEndsItForBoth() throws Exception {
		UserInfo ann = member("Ann", 2, "ann@example.org", "pw");
		UserInfo bo = member("Bo", 1, "bo@example.org", "pw");
		// Ann is the caller, so only her account needs minutes.
		tenMinutes(ann);
		Phone boPhone = new Phone(server.wsUrl(), bo.access.token);
		ActivityMain main = home("ann@example.org");
		callFromCard(main);

		// The caller's own connecting screen opens before Bo is told; his invite arrives as a
		// video_chat_id event with side "to".
		ActivityController<ActivityVideoConnect> calling = open(ActivityVideoConnect.class);
		assertEquals("Bo", text(calling.get(), R.id.tv_name));
		assertEquals("Connecting to this member...", text(calling.get(), R.id.tv_des));
		assertTrue(calling.get().findViewById(R.id.layout_video_out).isShown());
		JSONObject invited = boPhone.next("video_chat_id");
		assertEquals("to", invited.getString("side"));
		assertEquals("Ann", invited.getJSONObject("with").getString("nickname"));

		// Granted before Bo picks up so the call screen does not stall on a permission request.
		grantCallPermissions();
		boPhone.send("pick_up", "video_chat_id", invited.getString("id"));
		ActivityController<ActivityVideoChat> call = open(ActivityVideoChat.class);
		// Picking up finishes the connecting screen; it is destroyed here because the test holds
		// its controller.
		assertTrue(calling.get().isFinishing());
		calling.destroy();
		ActivityVideoChat chat = call.get();
		assertEquals("Bo", text(chat, R.id.tv_name));
		// The timer leaving zero shows the call has started counting.
		await(() -> !text(chat, R.id.tv_time).equals("00:00:00"));
		click(chat, R.id.img_mic);
		// One tap on the mic swaps its icon to the off image.
		assertEquals(R.mipmap.ic_videochat_mic_off, icon(chat, R.id.img_mic));
		click(chat, R.id.img_video);
		assertTrue(chat.findViewById(R.id.view_cover).isShown());
		click(chat, R.id.img_video);
		assertFalse(chat.findViewById(R.id.view_cover).isShown());

		click(chat, R.id.tv_disconnect);
		boPhone.next("leave_room");
		assertTrue(chat.isFinishing());
		call.destroy();
		// The app singleton's call id returns to an empty string when a call has ended.
		await(() -> "".equals(GaperApplication.getInstance().getVideoChatId()));
		// joining spent the caller's first minute; the home screen refreshes the balance
		assertEquals(1, stored(ann).video_chat_mins_used);
		// The preference is refreshed by the home screen, so it is polled, not read once.
		await(() -> sp.getInt("video_chat_mins_used", 0) == 1);
		click(main, R.id.tv_video_chat);
		ActivityVideoChatInfo info = follow(ActivityVideoChatInfo.class);
		await(() -> info.findViewById(R.id.cardview).isShown());
		// Ten minutes bought minus one spent on joining gives 9.
		assertEquals("9 Minutes ", text(info, R.id.tv_left_mins));
		boPhone.close();
	}

	@Test
	public void theInvitedSideDeclinesOrAcceptsAndTheCallersHangUpClosesItsCall() throws Exception {
		UserInfo ann = member("Ann", 2, "ann@example.org", "pw");
		UserInfo bo = member("Bo", 1, "bo@example.org", "pw");
		tenMinutes(bo);
		home("ann@example.org");
		Phone boPhone = new Phone(server.wsUrl(), bo.access.token);
		// A raw begin_video message from Bo to Ann's id, reused for three invitations.
		String beginVideo = new JSONObject().put("r", "begin_video").put("to_id", String.valueOf(ann.user_id)).toString();

		boPhone.send(beginVideo);
		ActivityController<ActivityVideoConnect> ringing = open(ActivityVideoConnect.class);
		assertEquals("Bo", text(ringing.get(), R.id.tv_name));
		assertEquals("Video Chat Invitation...", text(ringing.get(), R.id.tv_des));
		// The app answers the invitation with the call id; reading it here keeps Bo's queue in
		// step.
		boPhone.next("video_chat_id");
		// Declining sends leave_room to Bo and closes the ringing screen.
		click(ringing.get(), R.id.tv_decline_in);
		boPhone.next("leave_room");
		assertTrue(ringing.get().isFinishing());
		ringing.destroy();
		await(() -> "".equals(GaperApplication.getInstance().getVideoChatId()));

		boPhone.send(beginVideo);
		ringing = open(ActivityVideoConnect.class);
		String id = boPhone.next("video_chat_id").getString("id");
		grantCallPermissions();
		// Accepting joins the room with the same id Bo was given.
		click(ringing.get(), R.id.tv_ok_in);
		assertEquals(id, boPhone.next("join_room").getString("id"));
		ActivityController<ActivityVideoChat> call = open(ActivityVideoChat.class);
		ringing.destroy();
		await(() -> !text(call.get(), R.id.tv_time).equals("00:00:00"));
		// Bo's hang_up alone must close Ann's call screen and clear the call id.
		boPhone.send("hang_up", "video_chat_id", id);
		await(() -> call.get().isFinishing());
		call.destroy();
		await(() -> "".equals(GaperApplication.getInstance().getVideoChatId()));

		// the camera refused, the call has no engine, yet its toggles still answer
		Shadows.shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		boPhone.send(beginVideo);
		ringing = open(ActivityVideoConnect.class);
		boPhone.next("video_chat_id");
		click(ringing.get(), R.id.tv_ok_in);
		boPhone.next("join_room");
		ActivityController<ActivityVideoChat> refused = open(ActivityVideoChat.class);
		ringing.destroy();
		ActivityVideoChat noEngine = refused.get();
		// The camera denial is delivered with the request code the screen itself used, as the
		// system would.
		noEngine.onRequestPermissionsResult(Shadows.shadowOf(noEngine).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
		click(noEngine, R.id.img_video);
		click(noEngine, R.id.img_mic);
		assertTrue(noEngine.findViewById(R.id.view_cover).isShown());
		click(noEngine, R.id.tv_disconnect);
		boPhone.next("leave_room");
		refused.destroy();
		boPhone.close();
	}

	@Test
	public void withTheHomeScreenBehindANoMinutesOfferOrACallErrorShowsOnceOnTheScreenInFront() throws Exception {
		UserInfo ann = member("Ann", 2, "ann@example.org", "pw");
		member("Bo", 1, "bo@example.org", "pw");
		logIn("ann@example.org", "pw");
		// The home controller is kept so it can be paused and stopped below, leaving the card
		// screen alone in front.
		ActivityController<ActivityMain> home = Robolectric.buildActivity(ActivityMain.class).setup();
		await(() -> broadcasts("message_unread_cnt") > 0);
		row((RecyclerView) home.get().findViewById(R.id.listview_meet), 0).performClick();
		// Pausing, then stopping once the card is open, mirrors the order Android uses when a
		// screen moves behind another.
		home.pause();
		ActivityMeetList card = follow(ActivityMeetList.class);
		home.stop();

		tapVideoCall(card);
		Dialog offer = messageBox("You have no video chat minutes left. Buy minutes now?");
		// The offer must be built on the card screen, not on the stopped home screen behind it.
		assertSame(card, ((ContextWrapper) offer.getContext()).getBaseContext());
		// Counts only dialogs still showing; exactly one proves the offer was not shown twice.
		int showing = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) showing++;
		}
		assertEquals(1, showing);
		offer.findViewById(R.id.btn_cancel).performClick();

		// With ten minutes the call goes ahead, and Bo's lack of a socket makes the server report
		// him offline.
		tenMinutes(ann); // Bo, not logged in on any phone, is offline
		tapVideoCall(card);
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Bo is offline right now. Please try again later.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
		// The call id is null, not empty, because this call never started.
		assertNull(GaperApplication.getInstance().getVideoChatId());
	}

	@Test
	public void anUnansweredCallEndsOnBothSidesAfterItsCountdown() throws Exception {
		UserInfo ann = member("Ann", 2, "ann@example.org", "pw");
		UserInfo bo = member("Bo", 1, "bo@example.org", "pw");
		tenMinutes(ann);
		Phone boPhone = new Phone(server.wsUrl(), bo.access.token);
		callFromCard(home("ann@example.org"));
		ActivityController<ActivityVideoConnect> calling = open(ActivityVideoConnect.class);
		boPhone.next("video_chat_id");
		ReflectionHelpers.setField(calling.get(), "backtime", 2); // the 90 s countdown, shortened
		await(() -> "No answer".equals(ShadowToast.getTextOfLatestToast()));
		boPhone.next("leave_room");
		// The screen finishes one second after the toast, so the looper is advanced by that
		// second.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(calling.get().isFinishing());
		calling.destroy();
		await(() -> "".equals(GaperApplication.getInstance().getVideoChatId()));
		boPhone.close();
	}

	@Test
	public void aCallEndsOnBothSidesWhenPingVideoHasSpentTheCallersLastMinute() throws Exception {
		UserInfo ann = member("Ann", 2, "ann@example.org", "pw");
		UserInfo bo = member("Bo", 1, "bo@example.org", "pw");
		tenMinutes(ann);
		Phone boPhone = new Phone(server.wsUrl(), bo.access.token);
		ActivityMain main = home("ann@example.org");
		// the app may reconnect its socket 3 s after it starts; let it, so that no minute's ping is lost
		WebSocketClient first = WsManagerNew.getInstance().mSocketClient;
		// Advancing three seconds gives any reconnect its chance before the call starts.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		// If the socket was replaced, a second unread-count broadcast is waited for before the
		// call starts.
		if (WsManagerNew.getInstance().mSocketClient != first) await(() -> broadcasts("message_unread_cnt") == 2);

		callFromCard(main);
		ActivityController<ActivityVideoConnect> calling = open(ActivityVideoConnect.class);
		boPhone.send("pick_up", "video_chat_id", boPhone.next("video_chat_id").getString("id"));
		ActivityController<ActivityVideoChat> call = open(ActivityVideoChat.class);
		calling.destroy();
		// asked for the camera and microphone, the member allows them
		assertTrue(Shadows.shadowOf(call.get()).getLastRequestedPermission().requestedPermissions.length > 0);
		grantCallPermissions();
		// Request code 22 and results of 0, which is PERMISSION_GRANTED, are delivered as though
		// the member allowed all three.
		call.get().onRequestPermissionsResult(22, new String[] {Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, new int[] {0, 0, 0});
		// Minute 1 is spent on joining; each pass waits for the server count to reach that minute
		// and then moves the clock one minute, so after minute 9 the tenth ping spends the last
		// minute and the call ends.
		for (int minute = 1; minute < 10; minute++) {
			final int spent = minute;
			await(() -> stored(ann).video_chat_mins_used == spent);
			ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
		}
		boPhone.next("leave_room");
		await(() -> call.get().isFinishing());
		call.destroy();
		// All ten minutes bought are spent, and no more.
		assertEquals(10, stored(ann).video_chat_mins_used);
		boPhone.close();
	}

	// ------------------------------------------------------------------ the shops

	@Test
	public void withNoMinutesTheOfferLeadsToMinutesBoughtWithCoinsAndTooFewCoinsToTheCoinShop() throws Exception {
		UserInfo ann = member("Ann", 2, "ann@example.org", "pw");
		member("Bo", 1, "bo@example.org", "pw");
		// 300 coins, enough for the 30-minute pack at 270 but not a second one.
		paid(ann, "gaper.coins.300");
		ActivityMain main = home("ann@example.org");
		callFromCard(main);
		messageBox("You have no video chat minutes left. Buy minutes now?").findViewById(R.id.btn_ok).performClick();

		ActivityPayVideoChat_New shop = follow(ActivityPayVideoChat_New.class);
		List<String> packs = rows(shop);
		assertEquals("10 Minutes for 100 coins", packs.get(0));
		assertEquals("30 Minutes for 270 coins", packs.get(1));
		// Index 1 is the 30-minute pack.
		pick(shop, 1, R.id.layout_item);
		click(shop, R.id.tv_purchase);
		await(() -> shop.isFinishing());
		assertEquals("Purchase successfully", ShadowToast.getTextOfLatestToast());
		// 300 − 270 leaves 30 coins, both in the preferences and on the server.
		assertEquals(30, sp.getInt("coins", 0));
		assertEquals(30, stored(ann).video_chat_mins_available);

		click(main, R.id.tv_video_chat);
		ActivityVideoChatInfo info = follow(ActivityVideoChatInfo.class);
		await(() -> info.findViewById(R.id.cardview).isShown());
		assertEquals("30 Minutes ", text(info, R.id.tv_left_mins));
		assertTrue(text(info, R.id.tv_video_chat_info).startsWith("You purchased 30 minutes on "));

		click(info, R.id.tv_purchase);
		ActivityPayVideoChat_New again = follow(ActivityPayVideoChat_New.class);
		rows(again);
		click(again, R.id.tv_purchase);
		// 30 coins are below the 100-coin first pack, so purchasing asks to go to the coin shop
		// instead.
		messageBox("No enough coins! Want to get coins now?").findViewById(R.id.btn_ok).performClick();
		rows(follow(ActivityPayCoins.class)); // its billing's start ends here, not in the next test
		assertEquals(30, stored(ann).coins);
	}

	@Test
	public void aBoostIsBoughtWithCoinsFromTheMeetListsCardAndTooFewCoinsOfferTheCoinShop() throws Exception {
		UserInfo ann = member("Ann", 2, "ann@example.org", "pw");
		// 31 other members fill the first page of 30 and start a second, so the list can reach
		// position 30.
		for (int i = 0; i < 31; i++) {
			member("Man" + i, 1, "man" + i + "@example.org", "pw");
		}
		paid(ann, "gaper.vip.1m"); // a VIP who is not boosted sees the boost card after every 30 members
		paid(ann, "gaper.coins.300");
		ActivityMain main = home("ann@example.org");
		RecyclerView members = main.findViewById(R.id.listview_meet);
		await(() -> members.getAdapter() != null);
		// Calling the load hook directly stands in for scrolling to the end, and the next page is
		// awaited.
		main.onUpLoad(); // scrolled to the bottom: the next page
		await(() -> members.getAdapter().getItemCount() > 31);
		// Position 30 is where the boost card sits after 30 members, as the VIP comment says.
		row(members, 30).performClick();
		ActivityMeetList cards = follow(ActivityMeetList.class);
		row((RecyclerView) cards.findViewById(R.id.listview_meet), 30).findViewById(R.id.tv_try_toppick).performClick();

		ActivityPayTopPick_New shop = follow(ActivityPayTopPick_New.class);
		assertEquals("[7 Days for 300 coins, 3 Days for 150 coins, 1 Day for 60 coins]", rows(shop).toString());
		LinearLayout packs = shop.findViewById(R.id.layout_info);
		// 300 coins for 7 days against seven 1-day packs at 60 (420) is 120 less, about 28.6%,
		// shown as 28%.
		assertEquals("Saved 28%", ((TextView) packs.getChildAt(0).findViewById(R.id.tv_zhekou)).getText().toString());
		pick(shop, 1, R.id.tv_content);
		click(shop, R.id.tv_purchase);
		await(() -> shop.isFinishing());
		assertEquals("Purchase successfully", ShadowToast.getTextOfLatestToast());
		// 300 − 150 for the 3-day pack leaves 150.
		assertEquals(150, sp.getInt("coins", 0));
		assertEquals(1, stored(ann).is_boost);

		row((RecyclerView) cards.findViewById(R.id.listview_meet), 30).findViewById(R.id.tv_try_toppick).performClick();
		ActivityPayTopPick_New again = follow(ActivityPayTopPick_New.class);
		rows(again);
		click(again, R.id.tv_purchase);
		messageBox("No enough coins! Want to get coins now?").findViewById(R.id.btn_ok).performClick();
		rows(follow(ActivityPayCoins.class)); // its billing's start ends here, not in the next test
		// The refused second purchase left the server balance at 150.
		assertEquals(150, stored(ann).coins);
	}

	@Test
	public void coinsBoughtOnGooglePlayAreCreditedOnlyWhenPaidAndOnceAndTheCoinsInfoShowsThem() throws Exception {
		UserInfo ann = member("Ann", 2, "ann@example.org", "pw");
		paid(ann, "gaper.coins.100");
		ActivityMain main = home("ann@example.org");
		click(main, R.id.tv_coins);
		ActivityCoinsInfo info = follow(ActivityCoinsInfo.class);
		await(() -> info.findViewById(R.id.cardview).isShown());
		assertEquals("100 Coins", text(info, R.id.tv_left_coins));
		assertTrue(text(info, R.id.tv_coins_info).startsWith("You purchased 100 Coins on "));

		click(info, R.id.tv_purchase);
		ActivityPayCoins unpaid = follow(ActivityPayCoins.class);
		// With no Play billing installed the prices shown are the ones listed here.
		assertEquals("[100 Coins for $0.99, 300 Coins for $0.99, 1000 Coins for $0.99]", rows(unpaid).toString());
		pick(unpaid, 2, R.id.layout_item);
		click(unpaid, R.id.tv_purchase);
		// Without Play installed the purchase never opens checkout, and the coin count stays at
		// 100.
		loaded();
		assertNull(Shadows.shadowOf(unpaid).getLastIntentSenderRequest());
		assertEquals(100, stored(ann).coins);

		PaidBilling play = new PaidBilling();
		// From here Play answers paid, so the next shop reaches checkout.
		PlayStore.install(app, play);
		click(info, R.id.tv_purchase);
		ActivityPayCoins shop = follow(ActivityPayCoins.class);
		rows(shop);
		pick(shop, 2, R.id.layout_item);
		click(shop, R.id.tv_purchase);
		Intent receipt = checkout(shop, play);
		await(() -> "Done successfully".equals(ShadowToast.getTextOfLatestToast()));
		// 100 earlier coins plus the 1000-coin pack gives 1100.
		await(() -> sp.getInt("coins", 0) == 1100);
		// Delivering the same receipt a second time must be refused, leaving the balance at 1100.
		deliver(shop, receipt); // the same receipt again
		await(() -> "ALREADY_PAID".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1100, stored(ann).coins);

		click(main, R.id.tv_coins);
		ActivityCoinsInfo after = follow(ActivityCoinsInfo.class);
		await(() -> after.findViewById(R.id.cardview).isShown());
		assertEquals("1100 Coins", text(after, R.id.tv_left_coins));
		// The info now shows the latest purchase, the 1000-coin pack.
		assertTrue(text(after, R.id.tv_coins_info).startsWith("You purchased 1000 Coins on "));
	}

	@Test
	public void vipIsBoughtOnGooglePlayOnlyWhenPaidAndTheVipInfoShowsTheMembership() throws Exception {
		UserInfo ann = member("Ann", 2, "ann@example.org", "pw");
		ActivityMain main = home("ann@example.org");
		click(main, R.id.tv_vip);
		ActivityVIPInfo info = follow(ActivityVIPInfo.class);
		loaded();
		// A member without VIP sees no membership details.
		assertFalse(info.findViewById(R.id.layout_info).isShown());
		click(info, R.id.layout_top_right);
		ActivityPayVIP_New unpaid = follow(ActivityPayVIP_New.class);
		await(() -> unpaid.findViewById(R.id.cardview_upgrade).isShown());
		assertEquals("6 Months for $0.99", text(unpaid, R.id.tv_6m));
		assertEquals("1 Month for $0.99", text(unpaid, R.id.tv_1m));
		click(unpaid, R.id.tv_3m);
		click(unpaid, R.id.tv_purchase);
		loaded();
		assertNull(Shadows.shadowOf(unpaid).getLastIntentSenderRequest());
		// Tapping the 3-month option and purchasing without Play must not make the member VIP.
		assertEquals(0, stored(ann).is_vip);

		PaidBilling play = new PaidBilling();
		PlayStore.install(app, play);
		click(info, R.id.layout_top_right);
		ActivityPayVIP_New shop = follow(ActivityPayVIP_New.class);
		await(() -> shop.findViewById(R.id.cardview_upgrade).isShown());
		click(shop, R.id.tv_1m);
		click(shop, R.id.tv_purchase);
		Intent receipt = checkout(shop, play);
		await(() -> "Done successfully".equals(ShadowToast.getTextOfLatestToast()));
		await(() -> sp.getInt("is_vip", 0) == 1);

		click(main, R.id.tv_vip);
		ActivityVIPInfo vip = follow(ActivityVIPInfo.class);
		await(() -> vip.findViewById(R.id.layout_info).isShown());
		assertEquals("1 Month VIP", text(vip, R.id.tv_vip_title));
		assertEquals("Ann", text(vip, R.id.tv_nickname));
		assertEquals("$19.99", text(vip, R.id.tv_payment));
		assertEquals("Google Play", text(vip, R.id.tv_payment_type));
		// The order id shown is the one inside the purchase data handed back from checkout.
		assertEquals(new JSONObject(receipt.getStringExtra("INAPP_PURCHASE_DATA")).getString("orderId"), text(vip, R.id.tv_payment_id));
		String paidOn = text(vip, R.id.tv_payment_time);
		String until = text(vip, R.id.tv_expire_time);
		// The expiry must be exactly one calendar month after the payment time, both in the
		// screen's yyyy/MM/dd HH:mm:ss form.
		java.util.Calendar month = java.util.Calendar.getInstance();
		month.setTime(new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(paidOn));
		month.add(java.util.Calendar.MONTH, 1);
		assertEquals(new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(month.getTime()), until);
	}

	// ------------------------------------------------------------------ the review prompt

	/** Sees the review flow launched (the stand-in shows nothing). */
	@Implements(ReviewManager.class)
	public static class ShadowReviewManager {
		/**
		 * Every activity the review flow was launched on, in order.
		 */
		static final List<Activity> launchedOn = new ArrayList<>();

		@Implementation
		protected Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
			launchedOn.add(activity);
			// Returns a Task with no result, so launching always appears to succeed.
			return new Task<>(null);
		}
	}

	@Test
	@Config(shadows = ShadowReviewManager.class, instrumentedPackages = "com.google.android.play.core")
	public void theHomeScreensBroadcastBringsTheReviewPromptAfterItsCountdown() throws Exception {
		member("Ann", 2, "ann@example.org", "pw");
		// Cleared before the home screen opens so an earlier launch cannot satisfy the wait below.
		ShadowReviewManager.launchedOn.clear();
		ActivityMain main = home("ann@example.org");
		ReflectionHelpers.setField(main, "backtime", 2); // the 30 s countdown, shortened
		// The prompt must be launched on this home screen itself.
		await(() -> ShadowReviewManager.launchedOn.contains(main));
	}
}
