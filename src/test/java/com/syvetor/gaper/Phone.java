package com.syvetor.gaper;

import static org.junit.Assert.assertNotNull;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/**
 * Test helper: another member's phone on the websocket, logged in with its token, keeping what the
 * server sends it.
 */
public class Phone extends WebSocketClient {
	private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
	private final String token;

	public Phone(String wsUrl, String token) throws Exception {
		super(new URI(wsUrl));
		this.token = token;
		connectBlocking(5, TimeUnit.SECONDS);
		next("match_list"); // the last of the answers to a login
	}

	@Override
	public void onOpen(ServerHandshake handshake) {
		send("{\"r\":\"login\",\"api_version\":4,\"token\":\"" + token + "\"}");
	}

	@Override
	public void onMessage(String message) {
		try {
			received.add(new JSONObject(message));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
	}

	@Override
	public void onError(Exception ex) {
	}

	/**
	 * The next frame of that kind, skipping others; waits longer than the app's 10 s request
	 * timeout, after which it sends a request again.
	 */
	public JSONObject next(String t) throws InterruptedException {
		for (JSONObject o = received.poll(15, TimeUnit.SECONDS); o != null; o = received.poll(15, TimeUnit.SECONDS)) {
			if (o.optString("t").equals(t)) {
				return o;
			}
		}
		assertNotNull("no " + t, null);
		return null;
	}

	public void send(String r, String key, Object value) throws Exception {
		send(new JSONObject().put("r", r).put(key, value).toString());
	}
}
