/*
 * Runs the app's database helpers on the Robolectric application context to pin down their storage
 * rules. DbMessage pages a user's conversation newest first, keeps the first row for a repeated
 * message id, and settles pending rows by request id. DbNotification keeps one row per
 * notification number. DbSearchFilter_New_1 stores one filter per user, which later inserts leave
 * alone and updateInfoByUserId changes.
 */
package com.syvetor.gaper.dbutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.syvetor.gaper.model.MessageInfoSub;
import com.syvetor.gaper.model.NotificationInfo_1;
import com.syvetor.gaper.model.SearchFilterInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds a message for user 5 in conversation 2; the tests use id 0 with a nonzero reqId for a
	 * row still waiting for its id.
	 */
	private static MessageInfoSub message(int id, long reqId, long time, String text) {
		MessageInfoSub m = new MessageInfoSub();
		m.id = id;
		m.reqId = reqId;
		m.user_id = 5;
		m.conv_id = 2;
		m.type = 1;
		m.message = text;
		m.time = time;
		// The last digit of addtime is time % 10, so time 20 gives 0.
		m.addtime = "2026/12/18 10:00:0" + time % 10;
		return m;
	}

	@Test
	public void messagesArePagedNewestFirstKeptOnceAndAckedByRequestId() {
		DbMessage db = new DbMessage(context);
		for (int i = 1; i <= 3; i++) {
			assertTrue(db.insertMessageInfoBySql(message(i, 0, i, "m" + i)));
		}
		// The repeat of id 2 still returns true but is not stored. The order is pending (time 8),
		// m3, m2, m1, so page 1 of size 2 is pending and m3, and page 2 ends with m1.
		assertTrue(db.insertMessageInfoBySql(message(2, 0, 9, "again")));
		assertTrue(db.insertMessageInfoBySql(message(0, 77, 8, "pending")));

		List<MessageInfoSub> page1 = db.selectMessageInfoByUserId(5, 2, 1, 2);
		assertEquals("pending", page1.get(0).message);
		assertEquals("m3", page1.get(1).message);
		List<MessageInfoSub> page2 = db.selectMessageInfoByUserId(5, 2, 2, 2);
		assertEquals(2, page2.size());
		assertEquals("m1", page2.get(1).message);
		// Returns 3 here, the largest id among the rows (0, 1, 2, 3); after the ack below it
		// returns 40.
		assertEquals(3, db.selectMinIdByUserId(5, 2));

		// The pending row with reqId 77 takes id 40 and state 1.
		db.updateMessageInfo(40, 77);
		assertEquals(40, db.selectMinIdByUserId(5, 2));
		assertEquals(1, db.selectMessageInfoByUserId(5, 2, 1, 1).get(0).state);
		// Content is changed by message id.
		db.updateMessageContent("gone", 40);
		assertEquals("gone", db.selectMessageInfoByUserId(5, 2, 1, 1).get(0).message);

		assertTrue(db.insertMessageInfoBySql(message(0, 78, 20, "lost")));
		// The newer pending row (time 20, reqId 78) tops page 1 and is set to state 2.
		db.updateMessageState();
		assertEquals(2, db.selectMessageInfoByUserId(5, 2, 1, 1).get(0).state);

		db.delMessageInfo(5, 2);
		assertEquals(0, db.selectMessageInfoByUserId(5, 2, 1, 10).size());
		db.closeDb();
	}

	@Test
	public void aNotificationReplacesTheOneWithItsNumber() {
		DbNotification db = new DbNotification(context);
		NotificationInfo_1 n = new NotificationInfo_1();
		n.no_id = 3;
		n.push_type = "chat";
		n.photo_url = "";
		assertTrue(db.insertNotificationInfoBySql(n));
		n.push_type = "match";
		n.match_user_id = 8;
		n.photo_url = "p";
		assertTrue(db.insertNotificationInfoBySql(n));
		// A second insert with no_id 3 replaces the first: one row with the newer push_type and
		// match_user_id.
		assertEquals(1, db.selectNotificationInfoById(3).size());
		assertEquals("match", db.selectNotificationInfoById(3).get(0).push_type);
		assertEquals(8, db.selectNotificationInfoById(3).get(0).match_user_id);
		n.photo_url = null;
		// With photo_url null the insert returns false.
		assertFalse("a row not stored is no success", db.insertNotificationInfoBySql(n));
		db.delNotification(3);
		assertEquals(0, db.selectNotificationInfoById(3).size());
	}

	@Test
	public void aUsersFilterIsInsertedOnceThenUpdated() {
		DbSearchFilter_New_1 db = new DbSearchFilter_New_1(context);
		// A user with no stored filter gives null.
		assertNull(db.selectInfoByUserId(4));
		SearchFilterInfo f = new SearchFilterInfo();
		f.user_id = 4;
		f.gender = 2;
		f.min_age = 18;
		f.max_age = 40;
		f.orientation = "1000";
		f.country_id = "0";
		f.country_name = "Anywhere";
		f.country_iso = f.state_id = f.state_name = f.city_id = f.city_name = "";
		assertTrue(db.insertSearchFilter(f));
		f.gender = 1;
		// A second insert for the same user returns true but leaves gender 2.
		assertTrue(db.insertSearchFilter(f));
		assertEquals(2, db.selectInfoByUserId(4).gender);

		f.max_age = 60;
		f.orientation = "1100";
		// Only the update overwrites the stored row, changing gender, max_age and orientation.
		db.updateInfoByUserId(f);
		SearchFilterInfo stored = db.selectInfoByUserId(4);
		assertEquals(1, stored.gender);
		assertEquals(60, stored.max_age);
		assertEquals("1100", stored.orientation);

		f.user_id = 5;
		f.city_name = null;
		// A new user with a null city_name inserts fine.
		assertTrue(db.insertSearchFilter(f));
		assertEquals(60, db.selectInfoByUserId(5).max_age);
	}
}
