/*
 * Replacement for the Gaper app's REST and websocket server, written from the client's calls
 * (net/ApiService, websocket/WsManagerNew and the screens that use them), for tests and the demo
 * start. All state is held in memory.
 *
 * This file: the websocket (Java-WebSocket), JSON text frames. The client sends key "r", the
 * server answers with key "t".
 *   login {token}          -> connected, chat_unread_msg, like_unviewed_cnt, match_list (or error)
 *   ping                   -> nothing
 *   chat {to_id,text,_id}  -> message_id {_id,id} to the sender; chat + chat_unread_msg to the
 *                             recipient when online; a resent _id is acknowledged, not stored again
 *   begin_video {to_id}    -> insufficient_balance, chat_error {message}, or video_chat_id to both
 *   pick_up {video_chat_id}    -> join_room {id, rtc_token{name, token}} to both
 *   ping_video {video_chat_id} -> from the caller: one minute of the caller's balance; the call
 *                                 ends (leave_room to both) when the caller has no minutes left
 *   hang_up {video_chat_id}    -> leave_room to both
 * There is no Agora server behind this: rtc_token.token is a random value, the channel name is
 * the same for both sides.
 */
package server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class WsHub extends WebSocketServer {

    /** What a socket is bound to after login. */
    private static final class Client {
        final int userId;
        final String token;

        Client(int userId, String token) {
            this.userId = userId;
            this.token = token;
        }
    }

    private static final Gson GSON = new Gson();

    private final Store store;
    private final CountDownLatch started = new CountDownLatch(1);
    private final Timer flushTimer = new Timer("ws-flush", true);
    private volatile Exception startError;

    private WsHub(Store store, InetSocketAddress address) {
        super(address);
        this.store = store;
    }

    static WsHub start(Store store, InetSocketAddress address) throws IOException {
        WsHub hub = new WsHub(store, address);
        hub.setReuseAddr(true);
        hub.setDaemon(true);
        hub.setConnectionLostTimeout(90);
        hub.start();
        hub.flushTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                hub.flushQueued();
            }
        }, 50, 50);
        try {
            if (!hub.started.await(10, TimeUnit.SECONDS)) {
                throw new IOException("websocket server did not start");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while starting the websocket server", e);
        }
        if (hub.startError != null) {
            throw new IOException("websocket server did not start", hub.startError);
        }
        return hub;
    }

    int boundPort() {
        return getPort();
    }

    void shutdown() {
        flushTimer.cancel();
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Java-WebSocket's selector sets a socket back to read-only once it finds its queue empty; a
     * frame queued from another thread just before that waits for the next write. Asking again
     * for every socket with queued frames sends them.
     */
    private void flushQueued() {
        for (WebSocket conn : getConnections()) {
            if (!((WebSocketImpl) conn).outQueue.isEmpty()) {
                onWriteDemand(conn);
            }
        }
    }

    // ------------------------------------------------------------------ server events

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // nothing until the client logs in
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (store) {
            Client c = conn.getAttachment();
            conn.setAttachment(null);
            if (c != null && store.online.get(c.userId) == conn) {
                store.online.remove(c.userId);
                Store.Call call = store.callOf(c.userId);
                if (call != null) {
                    endCall(call);
                }
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null && started.getCount() > 0) {
            startError = ex;
            started.countDown();
        } else {
            ex.printStackTrace();
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject msg;
        try {
            JsonElement e = GSON.fromJson(text, JsonElement.class);
            if (e == null || !e.isJsonObject()) {
                return;
            }
            msg = e.getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String r = str(msg, "r");
        synchronized (store) {
            if (r.equals("login")) {
                login(conn, str(msg, "token"));
                return;
            }
            if (r.equals("ping")) {
                return;
            }
            Client c = conn.getAttachment();
            Store.User me = c == null ? null : store.users.get(c.userId);
            if (me == null || me.disabled || store.online.get(me.id) != conn) {
                send(conn, Store.frame("error"));
                return;
            }
            if (r.equals("chat")) {
                chat(conn, me, msg);
            } else if (r.equals("begin_video")) {
                beginVideo(conn, me, str(msg, "to_id"));
            } else if (r.equals("pick_up")) {
                pickUp(conn, me, str(msg, "video_chat_id"));
            } else if (r.equals("ping_video")) {
                pingVideo(conn, me, str(msg, "video_chat_id"));
            } else if (r.equals("hang_up")) {
                hangUp(conn, me, str(msg, "video_chat_id"));
            }
        }
    }

    // ------------------------------------------------------------------ requests

    private void login(WebSocket conn, String token) {
        Store.User u = store.userOfToken(token);
        if (u == null) {
            send(conn, Store.frame("error"));
            return;
        }
        Client previous = conn.getAttachment();
        if (previous != null && previous.userId != u.id && store.online.get(previous.userId) == conn) {
            store.online.remove(previous.userId);
            Store.Call call = store.callOf(previous.userId);
            if (call != null) {
                endCall(call);
            }
        }
        conn.setAttachment(new Client(u.id, token));
        WebSocket older = store.online.put(u.id, conn);
        if (older != null && older != conn) {
            // A new login for the same user replaces the older socket (its close is not a leave).
            older.setAttachment(null);
            closeOffLock(older, 4000, "logged in elsewhere");
        }
        send(conn, Store.frame("connected"));
        send(conn, Store.countFrame("chat_unread_msg", store.unreadCount(u.id)));
        send(conn, Store.countFrame("like_unviewed_cnt", store.likeUnviewedCount(u.id)));
        send(conn, Store.countFrame("match_list", store.matchCount(u.id)));
    }

    private void chat(WebSocket conn, Store.User me, JsonObject msg) {
        long reqId;
        int toId;
        try {
            reqId = msg.get("_id").getAsLong();
            toId = Integer.parseInt(str(msg, "to_id").trim());
        } catch (RuntimeException e) {
            return; // not a chat the client can be answered for; it will time out
        }
        Integer known = me.chatAcks.get(reqId);
        if (known != null) {
            send(conn, ack(reqId, known));
            return;
        }
        Store.User to = store.users.get(toId);
        if (to == null || to.id == me.id) {
            return; // no recipient: no acknowledgement, so the app marks the message failed
        }
        Store.Conv c = store.conv(me.id, to.id, true);
        Store.Message m = store.addMessage(c, me.id, to.id, str(msg, "text"));
        me.chatAcks.put(reqId, m.id);
        send(conn, ack(reqId, m.id));
        if (!m.hiddenForRecipient) {
            JsonObject chat = Store.frame("chat");
            chat.addProperty("from_id", me.id);
            chat.addProperty("message_id", m.id);
            chat.addProperty("time", m.time);
            chat.addProperty("text", m.text);
            store.push(to.id, chat);
            store.pushUnread(to.id);
        }
    }

    private static JsonObject ack(long reqId, int messageId) {
        JsonObject o = Store.frame("message_id");
        o.addProperty("_id", reqId);
        o.addProperty("id", messageId);
        return o;
    }

    private void beginVideo(WebSocket conn, Store.User me, String toIdText) {
        // video_chat_mins_available counts every minute bought; what is left is that less the used
        if (me.minsAvailable - me.minsUsed <= 0) {
            send(conn, Store.frame("insufficient_balance"));
            return;
        }
        Store.User to;
        try {
            to = store.users.get(Integer.parseInt(toIdText.trim()));
        } catch (NumberFormatException e) {
            to = null;
        }
        if (to == null || to.id == me.id) {
            send(conn, chatError("This member cannot be called."));
            return;
        }
        if (store.blockedEither(me.id, to.id)) {
            send(conn, chatError(to.nickname + " is not available for video chat."));
            return;
        }
        if (to.disabled || !store.isOnline(to.id)) {
            send(conn, chatError(to.nickname + " is offline right now. Please try again later."));
            return;
        }
        if (store.callOf(me.id) != null) {
            send(conn, chatError("You are already in a video chat."));
            return;
        }
        if (store.callOf(to.id) != null) {
            send(conn, chatError(to.nickname + " is in another video chat. Please try again later."));
            return;
        }
        Store.Call call = store.addCall(me.id, to.id);
        store.push(me.id, videoChatId(call, "from", to));
        store.push(to.id, videoChatId(call, "to", me));
    }

    private JsonObject videoChatId(Store.Call call, String side, Store.User with) {
        JsonObject o = Store.frame("video_chat_id");
        o.addProperty("id", call.id);
        o.addProperty("side", side);
        JsonObject w = new JsonObject();
        w.addProperty("user_id", with.id);
        w.addProperty("gender", with.gender);
        w.addProperty("nickname", with.nickname);
        w.addProperty("photo_url", Views.firstPhotoUrl(store, with));
        o.add("with", w);
        return o;
    }

    private void pickUp(WebSocket conn, Store.User me, String callId) {
        Store.Call call = store.calls.get(callId);
        if (call == null || (call.caller != me.id && call.callee != me.id)) {
            send(conn, Store.frame("leave_room"));
            return;
        }
        if (call.active) {
            send(conn, joinRoom(call));
            return;
        }
        if (me.id != call.callee) {
            return; // only the called side answers
        }
        call.active = true;
        call.startedAt = Store.now();
        store.push(call.caller, joinRoom(call));
        store.push(call.callee, joinRoom(call));
    }

    private static JsonObject joinRoom(Store.Call call) {
        JsonObject o = Store.frame("join_room");
        o.addProperty("id", call.id);
        JsonObject rtc = new JsonObject();
        rtc.addProperty("name", call.channel);
        rtc.addProperty("token", call.rtcToken);
        o.add("rtc_token", rtc);
        return o;
    }

    private void pingVideo(WebSocket conn, Store.User me, String callId) {
        Store.Call call = store.calls.get(callId);
        if (call == null || (call.caller != me.id && call.callee != me.id)) {
            send(conn, Store.frame("leave_room"));
            return;
        }
        // Both sides ping once a minute; the caller's ping is the one that is charged.
        if (!call.active || me.id != call.caller) {
            return;
        }
        if (me.minsAvailable - me.minsUsed > 0) {
            me.minsUsed++;
        }
        if (me.minsAvailable - me.minsUsed <= 0) {
            endCall(call);
        }
    }

    private void hangUp(WebSocket conn, Store.User me, String callId) {
        Store.Call call = store.calls.get(callId);
        if (call == null || (call.caller != me.id && call.callee != me.id)) {
            send(conn, Store.frame("leave_room"));
            return;
        }
        endCall(call);
    }

    private void endCall(Store.Call call) {
        store.calls.remove(call.id);
        store.push(call.caller, Store.frame("leave_room"));
        store.push(call.callee, Store.frame("leave_room"));
    }

    // ------------------------------------------------------------------ used by the REST side

    /** Ends a call between the two, if there is one (block). */
    void endCallBetween(int a, int b) {
        synchronized (store) {
            Store.Call call = store.callOf(a);
            if (call != null && call.other(a) == b) {
                endCall(call);
            }
        }
    }

    /** Closes the user's socket and ends their call (account disabled). */
    void disconnectUser(int userId) {
        synchronized (store) {
            Store.Call call = store.callOf(userId);
            if (call != null) {
                endCall(call);
            }
            WebSocket ws = store.online.remove(userId);
            if (ws != null) {
                ws.setAttachment(null);
                closeOffLock(ws, 4001, "account disabled");
            }
        }
    }

    /** Closes the sockets that logged in with this token (logout). */
    void closeSocketsOfToken(String token) {
        synchronized (store) {
            List<Integer> users = new ArrayList<Integer>();
            for (Map.Entry<Integer, WebSocket> e : store.online.entrySet()) {
                Client c = e.getValue().getAttachment();
                if (c != null && c.token.equals(token)) {
                    users.add(e.getKey());
                }
            }
            for (Integer id : users) {
                Store.Call call = store.callOf(id);
                if (call != null) {
                    endCall(call);
                }
                WebSocket ws = store.online.remove(id);
                ws.setAttachment(null);
                closeOffLock(ws, 4002, "logged out");
            }
        }
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Closes a socket on a thread of its own, as its callers hold the Store lock (the REST side holds it
     * around each request), while Java-WebSocket's selector holds the socket's lock when it calls
     * onClose, which takes the Store lock.
     */
    private static void closeOffLock(WebSocket ws, int code, String reason) {
        new Thread(() -> ws.close(code, reason), "ws-close").start();
    }

    private static JsonObject chatError(String message) {
        JsonObject o = Store.frame("chat_error");
        o.addProperty("message", message);
        return o;
    }

    private static void send(WebSocket conn, JsonObject frame) {
        if (conn.isOpen()) {
            try {
                conn.send(frame.toString());
            } catch (RuntimeException e) {
                // closed meanwhile
            }
        }
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null || e.isJsonNull()) {
            return "";
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
}
