package com.syvetor.gaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.syvetor.gaper.common.BillingManager;
import com.syvetor.gaper.model.AdInfo;
import com.syvetor.gaper.model.AdInfoList;
import com.syvetor.gaper.model.City;
import com.syvetor.gaper.model.Country;
import com.syvetor.gaper.model.LocationInfo;
import com.syvetor.gaper.model.MessageInfo;
import com.syvetor.gaper.model.MessageInfoList;
import com.syvetor.gaper.model.MessageInfoSubList;
import com.syvetor.gaper.model.OrderInfo;
import com.syvetor.gaper.model.PurchaseInfo;
import com.syvetor.gaper.model.State;
import com.syvetor.gaper.model.UserInfo;
import com.syvetor.gaper.model.UserInfoList;
import com.syvetor.gaper.utils.MD5;
import com.syvetor.gaper.utils.MarketUtils;
import com.syvetor.gaper.websocket.ICallback;
import com.syvetor.gaper.websocket.WsManagerNew;
import com.syvetor.gaper.websocket.WsSendInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The replacement server through the app's own client (Retrofit) and websocket manager, one test
 * a group of jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerContractTest extends Harness {

	private String loginProof(String password, String nonce) {
		return MD5.getMD5(MD5.getMD5(MD5.encryptToSHA(password)) + nonce);
	}

	/** The app's own socket, logged in as the member kept in prefs. */
	private void connectApp(UserInfo user) {
		MarketUtils.SaveUserInfo_Login(sp, user);
		WsManagerNew.getInstance().reconnect();
		WsManagerNew.getInstance().init();
		await(() -> lastBroadcast("message_unread_cnt") != null);
	}

	private Intent lastBroadcast(String action) {
		List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (("com.syvetor.gaper." + action).equals(sent.get(i).getAction())) return sent.get(i);
		}
		return null;
	}

	@Test
	public void accountsRegisterLogInRefreshTokensAndResetPasswords() throws Exception {
		UserInfo ann = member("Ann", 2, "ann@example.org", "first-pw");
		assertEquals("EMAIL_TAKEN", error(api.createUser(2, "Other", "ann@example.org", MarketUtils.encrypt("x"), "1", "0", "0", "", "", "1990-01-01", 1)));
		assertEquals("MISSING_FIELD", error(api.createUser(2, "", "bo@example.org", MarketUtils.encrypt("x"), "1", "0", "0", "", "", "1990-01-01", 1)));
		assertEquals("WRONG_PASSWORD", error(api.loginUser("ann@example.org", loginProof("other-pw", "100"), "100")));
		UserInfo in = logIn("ann@example.org", "first-pw");
		assertEquals(ann.user_id, in.user_id);
		assertEquals("Texas", in.state.name);
		assertTrue(in.photo_url.startsWith(server.apiUrl()));

		// revoking gives the pair a new token and ends the old one
		com.syvetor.gaper.model.TokenInfo renewed = ok(api.revokeToken(in.access.token, in.access.secret));
		assertEquals(ann.user_id, ok(api.getUserInfo(renewed.token)).user_id);
		sp.edit().remove("token").remove("secret").commit();
		assertEquals(401, api.getUserInfo(in.access.token).execute().body().status);

		PrintStream out = System.out;
		ByteArrayOutputStream mail = new ByteArrayOutputStream();
		System.setOut(new PrintStream(mail, true));
		try {
			ok(api.resetPwdSendCode("ann@example.org"));
		} finally {
			System.setOut(out);
		}
		Matcher code = Pattern.compile("ann@example.org: your code is (\\d+)").matcher(mail.toString());
		assertTrue(code.find());
		assertEquals("INVALID_CODE", error(api.resetPwd("ann@example.org", "000000".equals(code.group(1)) ? "111111" : "000000", MarketUtils.encrypt("x"))));
		ok(api.resetPwd("ann@example.org", code.group(1), MarketUtils.encrypt("second-pw")));
		String token = logIn("ann@example.org", "second-pw").access.token;
		assertEquals("WRONG_PASSWORD", error(api.changePassword(token, MarketUtils.encrypt("first-pw"), MarketUtils.encrypt("third-pw"))));
		ok(api.changeEmail(token, "ann@example.org", "ann@example.net", MarketUtils.encrypt("second-pw")));
		ok(api.disableAccount(token, MarketUtils.encrypt("second-pw")));
		assertNotEquals(null, error(api.loginUser("ann@example.net", loginProof("second-pw", "5"), "5")));
	}

	@Test
	public void placesComeFromTheSharedListAndALookupFindsThem() throws Exception {
		List<Country> countries = ok(api.listCountries());
		assertEquals(MarketUtils.GetCountryDatas(app, 0).size(), countries.size());
		assertEquals("Anywhere", countries.get(0).name);
		List<State> states = ok(api.listStates("1"));
		assertTrue(states.size() > 1);
		List<City> cities = ok(api.listCities(states.get(0).id));
		assertEquals(states.get(0).id, cities.get(0).state_id);
		LocationInfo place = ok(api.locationLookup("US", states.get(0).name, cities.get(0).name));
		assertEquals(cities.get(0).id, place.city.id);
	}

	@Test
	public void photosAreStoredInOrderAndServedBack() throws Exception {
		UserInfo ann = member("Ann", 2, "ann@example.org", "pw");
		String token = ann.access.token;
		int kept = ok(api.getUserInfo(token)).photos.get(0).id;
		ok(api.updateUserPhoto(token, "", 3, String.valueOf(kept), photo(Color.GREEN), photo(Color.BLUE), null, null, null));
		UserInfo me = ok(api.getUserInfo(token));
		assertEquals(3, me.photos.size());
		assertEquals(kept, me.photos.get(0).id);
		int first = me.photos.get(0).id;
		int third = me.photos.get(2).id;
		ok(api.updateUserPhoto(token, String.valueOf(me.photos.get(1).id), 2, String.valueOf(third), String.valueOf(first), null, null, null, null));
		me = ok(api.getUserInfo(token));
		assertEquals(2, me.photos.size());
		assertEquals(third, me.photos.get(0).id);
		assertEquals(me.photos.get(0).url, me.photo_url);
		assertTrue(new URL(me.photo_url).openStream().read() >= 0);

		ok(api.updateUserBasicInfo(token, "Annie", "2", "5", "0", 3, "1991-02-03"));
		ok(api.UpdateUserBio(token, "Hiking and tea"));
		me = ok(api.getUserInfo(token));
		assertEquals("Annie", me.nickname);
		assertEquals("CA", me.country.iso);
		assertEquals(3, me.orientation);
		assertEquals("Hiking and tea", me.bio);
	}

	@Test
	public void searchLeavesOutHiddenAndBlockedAndLikesBothWaysMatch() throws Exception {
		UserInfo ann = member("Ann", 2, "ann@example.org", "pw");
		UserInfo bo = member("Bo", 1, "bo@example.org", "pw");
		UserInfo cy = member("Cy", 1, "cy@example.org", "pw");
		UserInfoList men = ok(api.queryMeet(ann.access.token, 1, "1", "", "", 0, 18, 99, 1, 20));
		assertEquals(2, men.total);
		ok(api.HiddenProfile(cy.access.token, 1));
		ok(api.blockUser(bo.access.token, ann.user_id));
		assertEquals(0, ok(api.queryMeet(ann.access.token, 1, "1", "", "", 0, 18, 99, 1, 20)).total);
		ok(api.unblockUser(bo.access.token, ann.user_id));
		assertEquals(0, ok(api.queryMeet(ann.access.token, 1, "1", "", "", 1, 18, 99, 1, 20)).total);
		assertEquals("Bo", ok(api.queryMeet(ann.access.token, 0, "1", "", "", 0, 18, 99, 1, 20)).users.get(0).nickname);

		connectApp(ann);
		Phone boPhone = new Phone(server.wsUrl(), bo.access.token);
		ok(api.likeUser(ann.access.token, bo.user_id));
		assertEquals(1, boPhone.next("like_unviewed_cnt").getInt("cnt"));
		ok(api.likeUser(bo.access.token, ann.user_id));
		assertEquals(1, boPhone.next("match_list").getInt("cnt"));
		await(() -> sp.getInt("match_list_cnt", 0) == 1);
		UserInfo boSeen = ok(api.getUserInfoById(ann.access.token, bo.user_id));
		assertEquals(1, boSeen.is_match);
		assertEquals(1, boSeen.is_online);
		assertEquals("Bo", ok(api.queryMatchesUsers(ann.access.token, 1, 20)).match_list.get(0).nickname);
		assertEquals(1, ok(api.queryYouLikeUsers(ann.access.token, 1, 20)).total);
		boPhone.close();
	}

	@Test
	public void adsArePostedSearchedAndOnlyTheirOwnerChangesThem() throws Exception {
		UserInfo ann = member("Ann", 2, "ann@example.org", "pw");
		UserInfo bo = member("Bo", 1, "bo@example.org", "pw");
		ok(api.sendAd(ann.access.token, "Coffee?", "Saturday downtown", photo(Color.YELLOW), 40, 60));
		ok(api.sendAd(ann.access.token, "Hike", "Sunday", "", 0, 0));
		AdInfoList feed = ok(api.queryMainFeed(bo.access.token, 1, 20, 2, "0", "", ""));
		assertEquals(2, feed.total);
		AdInfo newest = feed.ads.get(0);
		assertEquals("Hike", newest.title);
		assertEquals("Ann", newest.from.nickname);
		assertTrue(feed.ads.get(1).photo_url.startsWith(server.apiUrl()));
		assertEquals(0, ok(api.queryMainFeed(ann.access.token, 1, 20, 2, "0", "", "")).total);

		assertNotEquals(null, error(api.deleteAd(bo.access.token, newest.ads_id)));
		ok(api.UpdateAd(ann.access.token, newest.ads_id, "Long hike", "Sunday 8am", "", 0, 0, 0));
		ok(api.reportAd(bo.access.token, newest.ads_id));
		AdInfoList mine = ok(api.queryAdsInfo(ann.access.token, 0, 1, 20));
		assertEquals("Long hike", mine.ads.get(0).title);
		ok(api.deleteAd(ann.access.token, newest.ads_id));
		assertEquals(1, ok(api.queryAdsInfo(bo.access.token, ann.user_id, 1, 20)).total);
	}

	@Test
	public void chatGoesBothWaysOverTheSocketAndIsKeptInTheConversation() throws Exception {
		UserInfo ann = member("Ann", 2, "ann@example.org", "pw");
		UserInfo bo = member("Bo", 1, "bo@example.org", "pw");
		connectApp(ann);
		Phone boPhone = new Phone(server.wsUrl(), bo.access.token);
		final List<Object> acks = new ArrayList<>();
		WsSendInfo hello = new WsSendInfo();
		hello.type = "chat";
		hello.to_id = String.valueOf(bo.user_id);
		hello.text = "Hello Bo";
		hello.reqId = 4242;
		hello.reqCount = 1;
		WsManagerNew.getInstance().sendReq(hello, new ICallback() {
			public void onSuccess(Object data) {
				acks.add(data);
			}

			public void onFail(WsSendInfo request, String message) {
			}
		}, 10000L);
		JSONObject got = boPhone.next("chat");
		assertEquals("Hello Bo", got.getString("text"));
		assertEquals(1, boPhone.next("chat_unread_msg").getInt("cnt"));
		await(() -> !acks.isEmpty());
		assertEquals(got.getInt("message_id"), new JSONObject(acks.get(0).toString()).getInt("id"));

		boPhone.send(new JSONObject().put("r", "chat").put("to_id", String.valueOf(ann.user_id)).put("text", "Hi Ann").put("_id", 7).toString());
		await(() -> lastBroadcast("messagedetail") != null);
		assertEquals("Hi Ann", lastBroadcast("messagedetail").getStringExtra("content"));
		assertEquals(bo.user_id, lastBroadcast("messagedetail").getIntExtra("from_id", 0));

		MessageInfoList convs = ok(api.queryMessageList(ann.access.token));
		MessageInfo withBo = convs.list.get(0);
		assertEquals("Bo", withBo.with.nickname);
		assertEquals(1, withBo.unread_cnt);
		assertEquals("Hi Ann", withBo.last_message.message);
		MessageInfoSubList conv = ok(api.queryMessageSubList(ann.access.token, 1, 20, bo.user_id, 0));
		assertEquals(2, conv.list.size());
		assertEquals("Hello Bo", conv.list.get(0).message);
		assertEquals(1, conv.can_reply);
		ok(api.markRead(ann.access.token, withBo.conv_id));
		assertEquals(0, ok(api.queryMessageList(ann.access.token)).list.get(0).unread_cnt);
		assertEquals(1, ok(api.queryMessageSubList(ann.access.token, 1, 20, bo.user_id, conv.list.get(0).id)).list.size());
		boPhone.close();
	}

	private static PurchaseInfo cheapest(List<PurchaseInfo> products) {
		PurchaseInfo cheapest = products.get(0);
		for (PurchaseInfo p : products) {
			if (p.coins < cheapest.coins) cheapest = p;
		}
		return cheapest;
	}

	@Test
	public void withoutMoneyCallsAndBoostsAreRefusedAndPaidCoinsBuyThem() throws Exception {
		UserInfo ann = member("Ann", 2, "ann@example.org", "pw");
		UserInfo bo = member("Bo", 1, "bo@example.org", "pw");
		connectApp(ann);
		Phone boPhone = new Phone(server.wsUrl(), bo.access.token);
		assertEquals("NOT_ENOUGH_COINS", error(api.RequestPay_TopPick_New(ann.access.token, 1)));
		MarketUtils.BeginVideoChat(bo.user_id);
		await(() -> lastBroadcast("videochat_insufficient_balance") != null);

		// Google Play answers paid: a coin pack is ordered, bought and verified
		PaidBilling play = new PaidBilling();
		PlayStore.install(app, play);
		final List<TransactionDetails> bought = new ArrayList<>();
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		BillingManager.init(screen, new BillingProcessor.IBillingHandler() {
			public void onProductPurchased(String productId, TransactionDetails details) {
				bought.add(details);
			}

			public void onPurchaseHistoryRestored() {
			}

			public void onBillingError(int errorCode, Throwable error) {
			}

			public void onBillingInitialized() {
			}
		});
		await(() -> BillingManager.getBillingProcessor().isInitialized());
		List<PurchaseInfo> packs = ok(api.getCoinsLevel(ann.access.token, 1)).products;
		PurchaseInfo pack = packs.get(packs.size() - 1);
		OrderInfo order = ok(api.RequestPay_Video(ann.access.token, pack.item));
		BillingManager.purchase(pack.item);
		BillingManager.getBillingProcessor().handleActivityResult(32459, Activity.RESULT_OK, play.checkout());
		assertEquals(pack.item, bought.get(0).productId);
		ok(api.VerifyGooglePay_Coins(ann.access.token, bought.get(0).purchaseInfo.responseData, bought.get(0).purchaseInfo.signature, order.trx_id));
		assertNotEquals(null, error(api.VerifyGooglePay_Coins(ann.access.token, bought.get(0).purchaseInfo.responseData, "", order.trx_id)));
		assertEquals(pack.coins, ok(api.getUserInfo(ann.access.token)).coins);
		BillingManager.release();

		PurchaseInfo minutes = cheapest(ok(api.GetVideoChatLevel_New(ann.access.token, 1)).products);
		PurchaseInfo boost = cheapest(ok(api.GetTopPickLevel_New(ann.access.token, 1)).products);
		assertEquals(pack.coins - minutes.coins, ok(api.RequestPay_VideoChat_New(ann.access.token, minutes.mins)).coins);
		assertEquals(pack.coins - minutes.coins - boost.coins, ok(api.RequestPay_TopPick_New(ann.access.token, boost.days)).coins);
		assertEquals(1, ok(api.getUserInfo(ann.access.token)).is_boost);

		GaperApplication.getInstance().setVideoChatId("");
		MarketUtils.BeginVideoChat(bo.user_id);
		JSONObject invited = boPhone.next("video_chat_id");
		assertEquals("to", invited.getString("side"));
		await(() -> lastBroadcast("videochat_wait") != null);
		String call = lastBroadcast("videochat_wait").getStringExtra("id");
		assertEquals(call, invited.getString("id"));
		boPhone.send("pick_up", "video_chat_id", call);
		String channel = boPhone.next("join_room").getJSONObject("rtc_token").getString("name");
		await(() -> lastBroadcast("videochat_join_room") != null);
		assertEquals(channel, lastBroadcast("videochat_join_room").getStringExtra("name"));
		WsSendInfo ping = new WsSendInfo();
		ping.type = "ping_video";
		ping.video_chat_id = call;
		WsManagerNew.getInstance().mSocketClient.send(ping.createSendInfo());
		// the two sockets' frames may be handled in either order: hang up once the ping is counted
		for (int i = 0; i < 200 && ok(api.getUserInfo(ann.access.token)).video_chat_mins_used == 0; i++) Thread.sleep(50);
		boPhone.send("hang_up", "video_chat_id", call);
		boPhone.next("leave_room");
		await(() -> lastBroadcast("videochat_leave_room") != null);
		assertEquals("", GaperApplication.getInstance().getVideoChatId());
		UserInfo after = ok(api.getUserInfo(ann.access.token));
		assertEquals(1, after.video_chat_mins_used);
		assertEquals(minutes.mins, after.video_chat_mins_available);
		boPhone.close();
	}
}
