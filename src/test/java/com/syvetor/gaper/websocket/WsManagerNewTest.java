/*
 * Tests the WsManagerNew websocket client against a Java-WebSocket server on a local free port.
 * setUp drops the manager singleton by reflection, starts the server, points the client at it
 * through the "gaper.ws_url" system property and stores a login token. The server parses each text
 * frame the client sends into received and keeps the latest connection in peer, so next() reads
 * what the client sent and push() sends a server message and waits for the broadcast it should
 * cause. The client's results arrive through the main looper, so every wait runs Robolectric's
 * main looper; refuse makes exactly one later handshake fail.
 */
package com.syvetor.gaper.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.syvetor.gaper.GaperApplication;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WsManagerNewTest {
	/**
	 * Frames arrive on the server's thread and are taken on the test thread, so a blocking queue
	 * hands them over in arrival order.
	 */
	private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
	/**
	 * Volatile because onOpen sets it on the server's thread and the tests read it on their own.
	 */
	private volatile WebSocket peer;
	/**
	 * Set by a test to refuse the next handshake; the server clears it as it refuses.
	 */
	private final AtomicBoolean refuse = new AtomicBoolean();
	private WebSocketServer server;
	private SharedPreferences sp;

	@Before
	public void setUp() throws Exception {
		// Clearing the static mInstance makes getInstance build a fresh manager, so no test
		// inherits a connection to the previous test's stopped server.
		Field instance = WsManagerNew.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Port 0 lets the system choose a free port; the real port is known only once the server
		// has bound.
		server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
			public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
					ClientHandshake request) throws InvalidDataException {
				// getAndSet(false) reads and clears the flag in one step, so only the first
				// handshake after refuse.set(true) fails, with code TRY_AGAIN_LATER.
				if (refuse.getAndSet(false)) throw new InvalidDataException(CloseFrame.TRY_AGAIN_LATER);
				return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
			}

			public void onOpen(WebSocket conn, ClientHandshake handshake) {
				peer = conn;
			}

			public void onMessage(WebSocket conn, String message) {
				try {
					// A frame that is not JSON throws here and is never queued, so the test's
					// next() times out instead.
					received.add(new JSONObject(message));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}

			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			}

			public void onError(WebSocket conn, Exception ex) {
			}

			public void onStart() {
			}
		};
		server.setReuseAddr(true);
		server.start();
		// start() binds on its own thread, so getPort stays 0 until then.
		await(() -> server.getPort() != 0);
		System.setProperty("gaper.ws_url", "ws://127.0.0.1:" + server.getPort());
		sp = RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE);
		// The token that the login frame must carry.
		sp.edit().putString("token", "tok").commit();
		// An empty call id means no call is in progress when each test begins.
		GaperApplication.getInstance().setVideoChatId("");
	}

	@After
	public void tearDown() throws Exception {
		WsManagerNew.getInstance().disconnect();
		server.stop(1000);
		System.clearProperty("gaper.ws_url");
	}

	/**
	 * Polls up to 500 times 10 ms apart, about 5 seconds, running due main-looper tasks each time,
	 * because the manager's callbacks and broadcasts happen only when that looper runs. The last
	 * assert fails the test if the condition never held.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private JSONObject next() throws InterruptedException {
		// Waits up to 5 seconds; null means the client sent nothing in that time.
		JSONObject o = received.poll(5, TimeUnit.SECONDS);
		assertTrue("nothing received", o != null);
		return o;
	}

	/**
	 * Scans from the end so the newest matching broadcast wins; actions carry the
	 * "com.syvetor.gaper." prefix, and null means none was sent.
	 */
	private Intent lastBroadcast(String action) {
		List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (("com.syvetor.gaper." + action).equals(sent.get(i).getAction())) return sent.get(i);
		}
		return null;
	}

	/**
	 * If the same action was already broadcast earlier in the test, the wait ends at once and the
	 * older broadcast may be returned.
	 */
	private Intent push(String json, String action) throws InterruptedException {
		peer.send(json);
		await(() -> lastBroadcast(action) != null);
		return lastBroadcast(action);
	}

	/**
	 * init connects, and the client's first frame must be the login request, marked by "r".
	 */
	private JSONObject login() throws Exception {
		WsManagerNew.getInstance().init();
		JSONObject login = next();
		assertEquals("login", login.getString("r"));
		return login;
	}

	@Test
	public void logsInThenPingsEveryThirtySecondsOnceConnected() throws Exception {
		JSONObject login = login();
		assertEquals("tok", login.getString("token"));
		assertEquals(4, login.getInt("api_version"));
		// The "connected" reply is what starts the pings. The sleep lets the client thread handle
		// it; advancing the main looper 30 seconds then runs the delayed ping, which must be the
		// next frame sent.
		peer.send("{\"t\":\"connected\"}");
		Thread.sleep(300);
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertEquals("ping", next().getString("r"));
	}

	@Test
	public void serverMessagesBecomeBroadcastsAndPrefs() throws Exception {
		login();
		// A chat becomes a messagedetail broadcast with the text under "content", plus a
		// refreshmessage broadcast.
		Intent chat = push("{\"t\":\"chat\",\"from_id\":5,\"message_id\":31,\"time\":1700000000,\"text\":\"hi\"}", "messagedetail");
		assertEquals(5, chat.getIntExtra("from_id", 0));
		assertEquals(31, chat.getIntExtra("message_id", 0));
		assertEquals(1700000000L, chat.getLongExtra("time", 0));
		assertEquals("hi", chat.getStringExtra("content"));
		assertTrue(lastBroadcast("refreshmessage") != null);

		// The unread chat count is only broadcast, while the like and match counts are also
		// stored; the match count goes under match_list_cnt, not the message type's name.
		assertEquals(4, push("{\"t\":\"chat_unread_msg\",\"cnt\":4}", "message_unread_cnt").getIntExtra("cnt", 0));
		assertEquals(2, push("{\"t\":\"like_unviewed_cnt\",\"cnt\":2}", "like_unread_cnt").getIntExtra("cnt", 0));
		assertEquals(2, sp.getInt("like_unviewed_cnt", 0));
		assertEquals(3, push("{\"t\":\"match_list\",\"cnt\":3}", "matches_list_cnt").getIntExtra("cnt", 0));
		assertEquals(3, sp.getInt("match_list_cnt", 0));
		assertTrue(push("{\"t\":\"insufficient_balance\"}", "videochat_insufficient_balance") != null);
		assertEquals("BUSY", push("{\"t\":\"chat_error\",\"message\":\"BUSY\"}", "videochat_error").getStringExtra("error"));
	}

	@Test
	public void aCallIsAnnouncedOnceUntilItsRoomIsLeft() throws Exception {
		login();
		// An incoming call on side "to" is broadcast as videochat_wait with the caller's details,
		// and its id is stored in the application.
		Intent wait = push("{\"t\":\"video_chat_id\",\"id\":\"c1\",\"side\":\"to\",\"with\":{\"user_id\":8,"
				+ "\"gender\":2,\"nickname\":\"Bo\",\"photo_url\":\"p\"}}", "videochat_wait");
		assertEquals("c1", wait.getStringExtra("id"));
		assertEquals("to", wait.getStringExtra("side"));
		assertEquals(8, wait.getIntExtra("user_id", 0));
		assertEquals("Bo", wait.getStringExtra("nickname"));
		assertEquals("c1", GaperApplication.getInstance().getVideoChatId());

		Intent room = push("{\"t\":\"join_room\",\"id\":\"c1\",\"rtc_token\":{\"name\":\"ch1\",\"token\":\"rt\"}}", "videochat_join_room");
		assertEquals("ch1", room.getStringExtra("name"));
		assertEquals("rt", room.getStringExtra("token"));

		// A second call arrives while c1 is still open. Frames are handled in order, so c2 is seen
		// before leave_room; the newest wait broadcast still being c1 shows that c2 was not
		// announced. Leaving the room then clears the stored id.
		peer.send("{\"t\":\"video_chat_id\",\"id\":\"c2\",\"side\":\"from\",\"with\":{}}");
		push("{\"t\":\"leave_room\"}", "videochat_leave_room");
		assertEquals("c1", lastBroadcast("videochat_wait").getStringExtra("id"));
		assertEquals("", GaperApplication.getInstance().getVideoChatId());
	}

	@Test
	public void aChatIsAckedByItsIdOrResentUntilItFails() throws Exception {
		login();
		AtomicReference<Object> acked = new AtomicReference<>();
		AtomicReference<WsSendInfo> failed = new AtomicReference<>();
		AtomicReference<Thread> failedOn = new AtomicReference<>();
		// Records what onSuccess got, and the request and thread onFail was called with.
		ICallback callback = new ICallback() {
			public void onSuccess(Object data) {
				acked.set(data);
			}

			public void onFail(WsSendInfo request, String message) {
				failedOn.set(Thread.currentThread());
				failed.set(request);
			}
		};
		WsSendInfo chat = new WsSendInfo();
		chat.type = "chat";
		chat.to_id = "8";
		chat.text = "hello";
		chat.reqId = 1234;
		chat.reqCount = 1;
		// The 10000 ms timeout is long enough that no resend happens before the server acks.
		WsManagerNew.getInstance().sendReq(chat, callback, 10000L);
		JSONObject sent = next();
		assertEquals("8", sent.getString("to_id"));
		assertEquals(1234, sent.getLong("_id"));
		// The ack names the request by "_id" (the reqId) and carries the server's message id, 55,
		// which onSuccess receives as JSON text.
		peer.send("{\"t\":\"message_id\",\"_id\":1234,\"id\":55}");
		await(() -> acked.get() != null);
		assertEquals(55, new JSONObject(acked.get().toString()).getInt("id"));

		WsSendInfo lost = new WsSendInfo();
		lost.type = "chat";
		lost.to_id = "8";
		lost.text = "anyone?";
		lost.reqId = 99;
		lost.reqCount = 1;
		// With a 100 ms timeout and no ack, the same frame is sent three times in all before
		// onFail is called.
		WsManagerNew.getInstance().sendReq(lost, callback, 100L);
		for (int i = 0; i < 3; i++) {
			assertEquals(99, next().getLong("_id"));
		}
		await(() -> failed.get() == lost);
		// onFail is delivered on the main thread.
		assertEquals(Looper.getMainLooper().getThread(), failedOn.get());
	}

	@Test
	public void aServerErrorReconnectsAndLogsInAgain() throws Exception {
		login();
		Thread.sleep(300);
		// An "error" message makes the client reconnect within 3 seconds of looper time; the
		// sleeps let the client thread handle each frame before the looper is advanced. A new
		// login frame proves that it reconnected.
		peer.send("{\"t\":\"error\"}");
		Thread.sleep(300);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals("login", next().getString("r"));
	}

	@Test
	public void aDroppedSocketReconnectsByItselfAfterAFailedAttempt() throws Exception {
		login();
		// The first reconnect handshake is refused. The loop advances the looper in 3-second
		// steps, up to 10 times, until the client sends something; the login frame shows a later
		// attempt succeeded, and refuse being false shows a refused attempt really took place.
		refuse.set(true);
		peer.close();
		for (int i = 0; i < 10 && received.isEmpty(); i++) {
			Thread.sleep(300);
			ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		}
		assertEquals("login", next().getString("r"));
		assertFalse(refuse.get());
	}
}
