/*
 * Replacement for the Gaper app's REST and websocket server, written from the client's calls
 * (net/ApiService, websocket/WsManagerNew and the screens that use them), for tests and the demo
 * start. All state is held in memory.
 *
 * This file: everything the server remembers (members, sessions, photos, likes, blocks,
 * conversations, ads, orders, calls, open sockets) and the rules computed from it (matches,
 * unread and unviewed counts, who sees whom). Callers hold the store's monitor
 * (synchronized (store)) while they read or change it; one lock keeps the rules simple.
 */
package server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.java_websocket.WebSocket;

import com.google.gson.JsonObject;

final class Store {

    // ------------------------------------------------------------------ model

    static final class User {
        int id;
        String email;
        /** md5(sha1(password)), lowercase hex. */
        String passHash;
        String nickname = "";
        int gender;
        String birth = "";
        String bio = "";
        String countryId = "";
        String stateId = "";
        String cityId = "";
        String gpsLon = "";
        String gpsLat = "";
        int orientation;
        final List<Integer> photoIds = new ArrayList<Integer>();
        /** 0 not verified, 1 verified, 2 refused, 3 under review. */
        int verified;
        int verifyPhotoId;
        boolean hidden;
        boolean disabled;
        /** Blocked by the service's operators: logs in, told so, and may send a verification photo. */
        boolean blocked;
        int pushNotification = 1;
        int emailNotification = 1;
        long vipStart;
        long vipExpire;
        long boostUntil;
        int coins;
        int minsAvailable;
        int minsUsed;
        long createdAt;
        String resetCode;
        long resetExpires;
        Purchase lastVip;
        Purchase lastCoins;
        Purchase lastMins;
        /** Chat request ids (_id) already stored, to their message id, so a resend is not stored twice. */
        final Map<Long, Integer> chatAcks = new LinkedHashMap<Long, Integer>() {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, Integer> eldest) {
                return size() > 1000;
            }
        };
    }

    static final class Session {
        String token;
        String secret;
        int userId;
        /** Epoch seconds after which the token answers 401 (revoke_token gives a new one). */
        long expires;
    }

    static final class Photo {
        int id;
        int ownerId;
        byte[] bytes;
        String contentType;
    }

    static final class Like {
        int from;
        int to;
        long time;
        /** The liked user has seen it (opened the liker's profile or liked back). */
        boolean viewed;
        /** hide_like: dropped from the liker's like list. */
        boolean hiddenByLiker;
        /** hide_like_me: the liked user dropped it (and so the match) from their view. */
        boolean hiddenByLiked;
    }

    static final class Message {
        int id;
        int convId;
        int from;
        int to;
        String text;
        long time;
        boolean read;
        /** Sent to someone who had blocked the sender: kept for the sender only. */
        boolean hiddenForRecipient;
    }

    static final class Conv {
        int id;
        int a;
        int b;
        final List<Message> messages = new ArrayList<Message>();
        /** delete_conv: per user, the last message id that user dropped; older ones stay hidden. */
        final Map<Integer, Integer> deletedUpTo = new HashMap<Integer, Integer>();

        int other(int userId) {
            return userId == a ? b : a;
        }
    }

    static final class Ad {
        int id;
        int userId;
        String title = "";
        String content = "";
        int photoId;
        int picWidth;
        int picHeight;
        long createdAt;
        boolean deleted;
    }

    static final class Report {
        int reporterId;
        int userId;
        int adId;
        String reason;
        long time;
    }

    static final class Feedback {
        int userId;
        String content;
        String email;
        List<Integer> photoIds = new ArrayList<Integer>();
        long time;
    }

    static final class Order {
        String trxId;
        int userId;
        String productId;
        String amount;
        String status;
        long createdAt;
        long paidAt;
    }

    static final class Purchase {
        int userId;
        String productId;
        String title;
        String trxId;
        String storeOrderId;
        String amount;
        int coins;
        int mins;
        int days;
        long time;
    }

    static final class Call {
        String id;
        int caller;
        int callee;
        boolean active;
        String channel;
        String rtcToken;
        long startedAt;

        int other(int userId) {
            return userId == caller ? callee : caller;
        }
    }

    // ------------------------------------------------------------------ state

    final Places places;
    /** AES key and IV for MarketUtils.encrypt, made at start (v1/app/pwd_encode_info). */
    final String encKey = Crypto.randomChars(16);
    final String encIv = Crypto.randomChars(16);
    final long tokenTtlSeconds;
    /** "http://127.0.0.1:PORT/", set once the REST port is bound. */
    String baseUrl = "";

    private int nextUserId = 1;
    private int nextPhotoId = 1;
    private int nextAdId = 1;
    private int nextConvId = 1;
    private int nextMessageId = 1;
    private int nextOrderId = 1;
    private int nextCallId = 1;

    final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    final Map<String, User> usersByEmail = new HashMap<String, User>();
    final Map<String, Session> sessions = new HashMap<String, Session>();
    final Map<Integer, Photo> photos = new HashMap<Integer, Photo>();
    final Map<String, Like> likes = new LinkedHashMap<String, Like>();
    final Set<String> blocks = new HashSet<String>();
    final Map<Integer, Conv> convs = new LinkedHashMap<Integer, Conv>();
    final Map<String, Conv> convByPair = new HashMap<String, Conv>();
    final Map<Integer, Ad> ads = new LinkedHashMap<Integer, Ad>();
    final List<Report> reports = new ArrayList<Report>();
    final List<Feedback> feedbacks = new ArrayList<Feedback>();
    final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    /** Play order ids / purchase tokens already credited, so one receipt pays one order only. */
    final Set<String> usedReceipts = new HashSet<String>();
    final Map<String, Call> calls = new HashMap<String, Call>();
    /** The socket each logged-in user has open (is_online). */
    final Map<Integer, WebSocket> online = new HashMap<Integer, WebSocket>();

    Store(Places places, long tokenTtlSeconds) {
        this.places = places;
        this.tokenTtlSeconds = tokenTtlSeconds;
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    // ------------------------------------------------------------------ users and sessions

    User addUser(String email) {
        User u = new User();
        u.id = nextUserId++;
        u.email = email;
        u.createdAt = now();
        users.put(u.id, u);
        usersByEmail.put(email.toLowerCase(Locale.ROOT), u);
        return u;
    }

    User userByEmail(String email) {
        return email == null ? null : usersByEmail.get(email.trim().toLowerCase(Locale.ROOT));
    }

    void changeEmail(User u, String newEmail) {
        usersByEmail.remove(u.email.toLowerCase(Locale.ROOT));
        u.email = newEmail;
        usersByEmail.put(newEmail.toLowerCase(Locale.ROOT), u);
    }

    Session newSession(User u) {
        Session s = new Session();
        s.token = Crypto.randomHex(16);
        s.secret = Crypto.randomHex(16);
        s.userId = u.id;
        s.expires = now() + tokenTtlSeconds;
        sessions.put(s.token, s);
        return s;
    }

    /** The user of a live token, or an ApiError 401 (the app then calls v1/user/revoke_token). */
    User authenticate(String token) {
        if (token == null || token.isEmpty()) {
            throw ApiError.token("INVALID_TOKEN");
        }
        Session s = sessions.get(token);
        if (s == null) {
            throw ApiError.token("INVALID_TOKEN");
        }
        if (s.expires <= now()) {
            throw ApiError.token("TOKEN_EXPIRED");
        }
        User u = users.get(s.userId);
        if (u == null || u.disabled) {
            sessions.remove(token);
            throw ApiError.token("INVALID_TOKEN");
        }
        return u;
    }

    /** User of a token that is live now, or null (for the websocket login). */
    User userOfToken(String token) {
        try {
            return authenticate(token);
        } catch (ApiError e) {
            return null;
        }
    }

    /** revoke_token: the session of that token and secret gets a fresh token. */
    Session renew(String token, String secret) {
        Session s = token == null ? null : sessions.get(token);
        if (s == null || !Crypto.same(s.secret, secret)) {
            return null;
        }
        User u = users.get(s.userId);
        if (u == null || u.disabled) {
            return null;
        }
        sessions.remove(s.token);
        s.token = Crypto.randomHex(16);
        s.expires = now() + tokenTtlSeconds;
        sessions.put(s.token, s);
        return s;
    }

    void endSessionsOf(int userId) {
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext();) {
            if (it.next().userId == userId) {
                it.remove();
            }
        }
    }

    boolean isVip(User u) {
        return u.vipExpire > now();
    }

    boolean isBoosted(User u) {
        return u.boostUntil > now();
    }

    static int age(String birth) {
        Date born = parseBirth(birth);
        if (born == null) {
            return 0;
        }
        Calendar b = Calendar.getInstance();
        b.setTime(born);
        Calendar n = Calendar.getInstance();
        int age = n.get(Calendar.YEAR) - b.get(Calendar.YEAR);
        if (n.get(Calendar.MONTH) < b.get(Calendar.MONTH)
                || (n.get(Calendar.MONTH) == b.get(Calendar.MONTH) && n.get(Calendar.DAY_OF_MONTH) < b.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return Math.max(age, 0);
    }

    /** A "yyyy-MM-dd" date that really exists and is not in the future, else null. */
    static Date parseBirth(String birth) {
        if (birth == null || !birth.trim().matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setLenient(false);
        try {
            Date d = f.parse(birth.trim());
            return d.getTime() > System.currentTimeMillis() ? null : d;
        } catch (ParseException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ photos

    /** The picture's content type from its first bytes; null when it is not a picture. */
    static String imageType(byte[] b) {
        if (b == null || b.length < 4) {
            return null;
        }
        if ((b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) {
            return "image/jpeg";
        }
        if ((b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "image/png";
        }
        if (b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
            return "image/gif";
        }
        if (b.length >= 12 && b[0] == 'R' && b[1] == 'I' && b[8] == 'W' && b[9] == 'E') {
            return "image/webp";
        }
        if (b[0] == 'B' && b[1] == 'M') {
            return "image/bmp";
        }
        return null;
    }

    /** Stores a Base64 picture for ownerId; ApiError INVALID_PHOTO when it is not one. */
    Photo addPhoto(String base64, int ownerId) {
        byte[] bytes = Crypto.decodeBase64(base64);
        String type = imageType(bytes);
        if (type == null) {
            throw ApiError.bad("INVALID_PHOTO");
        }
        Photo p = new Photo();
        p.id = nextPhotoId++;
        p.ownerId = ownerId;
        p.bytes = bytes;
        p.contentType = type;
        photos.put(p.id, p);
        return p;
    }

    String photoUrl(int photoId) {
        return photoId > 0 && photos.containsKey(photoId) ? baseUrl + "photos/" + photoId + ".jpg" : "";
    }

    // ------------------------------------------------------------------ likes and blocks

    private static String pair(int a, int b) {
        return a + ":" + b;
    }

    boolean blocked(int blocker, int blocked) {
        return blocks.contains(pair(blocker, blocked));
    }

    boolean blockedEither(int a, int b) {
        return blocked(a, b) || blocked(b, a);
    }

    void block(int blocker, int blocked) {
        blocks.add(pair(blocker, blocked));
    }

    void unblock(int blocker, int blocked) {
        blocks.remove(pair(blocker, blocked));
    }

    Like like(int from, int to) {
        return likes.get(pair(from, to));
    }

    Like addLike(int from, int to) {
        Like l = new Like();
        l.from = from;
        l.to = to;
        l.time = now();
        likes.put(pair(from, to), l);
        return l;
    }

    boolean isMatch(int a, int b) {
        return like(a, b) != null && like(b, a) != null;
    }

    /** The other users of userId's visible matches, latest first. */
    List<User> matchesOf(int userId) {
        List<User> out = new ArrayList<User>();
        final Map<Integer, Long> when = new HashMap<Integer, Long>();
        for (Like l : likes.values()) {
            if (l.from != userId) {
                continue;
            }
            Like back = like(l.to, userId);
            if (back == null || back.hiddenByLiked || blockedEither(userId, l.to)) {
                continue;
            }
            User other = users.get(l.to);
            if (other != null) {
                out.add(other);
                when.put(other.id, Math.max(l.time, back.time));
            }
        }
        Collections.sort(out, new Comparator<User>() {
            @Override
            public int compare(User x, User y) {
                int c = Long.compare(when.get(y.id), when.get(x.id));
                return c != 0 ? c : Integer.compare(y.id, x.id);
            }
        });
        return out;
    }

    long matchTime(int a, int b) {
        Like x = like(a, b);
        Like y = like(b, a);
        return x == null || y == null ? 0 : Math.max(x.time, y.time);
    }

    int matchCount(int userId) {
        return matchesOf(userId).size();
    }

    /** Likes of userId that userId has not seen yet (and has not dropped, nor blocked). */
    int likeUnviewedCount(int userId) {
        int n = 0;
        for (Like l : likes.values()) {
            if (l.to != userId || l.viewed || l.hiddenByLiked || blockedEither(userId, l.from)) {
                continue;
            }
            User from = users.get(l.from);
            if (from != null && !from.disabled) {
                n++;
            }
        }
        return n;
    }

    // ------------------------------------------------------------------ conversations

    private static String convKey(int a, int b) {
        return Math.min(a, b) + ":" + Math.max(a, b);
    }

    Conv conv(int a, int b, boolean create) {
        Conv c = convByPair.get(convKey(a, b));
        if (c == null && create) {
            c = new Conv();
            c.id = nextConvId++;
            c.a = Math.min(a, b);
            c.b = Math.max(a, b);
            convs.put(c.id, c);
            convByPair.put(convKey(a, b), c);
        }
        return c;
    }

    boolean visibleTo(Conv c, Message m, int userId) {
        Integer cut = c.deletedUpTo.get(userId);
        if (cut != null && m.id <= cut) {
            return false;
        }
        return m.from == userId || (m.to == userId && !m.hiddenForRecipient);
    }

    List<Message> visibleMessages(Conv c, int userId) {
        List<Message> out = new ArrayList<Message>();
        for (Message m : c.messages) {
            if (visibleTo(c, m, userId)) {
                out.add(m);
            }
        }
        return out;
    }

    Message addMessage(Conv c, int from, int to, String text) {
        Message m = new Message();
        m.id = nextMessageId++;
        m.convId = c.id;
        m.from = from;
        m.to = to;
        m.text = text == null ? "" : text;
        m.time = now();
        m.hiddenForRecipient = blocked(to, from);
        c.messages.add(m);
        return m;
    }

    int unreadCount(int userId, Conv c) {
        int n = 0;
        for (Message m : c.messages) {
            if (m.to == userId && !m.read && visibleTo(c, m, userId)) {
                n++;
            }
        }
        return n;
    }

    int unreadCount(int userId) {
        int n = 0;
        for (Conv c : convs.values()) {
            if (c.a == userId || c.b == userId) {
                n += unreadCount(userId, c);
            }
        }
        return n;
    }

    /** Whether other has written to userId in their conversation (is_other_side_sent). */
    boolean otherSideSent(int userId, int other) {
        Conv c = conv(userId, other, false);
        if (c == null) {
            return false;
        }
        for (Message m : c.messages) {
            if (m.from == other && visibleTo(c, m, userId)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ ads, orders, calls

    Ad addAd(int userId) {
        Ad ad = new Ad();
        ad.id = nextAdId++;
        ad.userId = userId;
        ad.createdAt = now();
        ads.put(ad.id, ad);
        return ad;
    }

    Order addOrder(int userId, String productId, String amount) {
        Order o = new Order();
        o.trxId = "GPR" + now() + String.format(Locale.ROOT, "%05d", nextOrderId++);
        o.userId = userId;
        o.productId = productId;
        o.amount = amount;
        o.status = "pending";
        o.createdAt = now();
        orders.put(o.trxId, o);
        return o;
    }

    Call addCall(int caller, int callee) {
        Call c = new Call();
        c.id = String.valueOf(nextCallId++);
        c.caller = caller;
        c.callee = callee;
        c.channel = "gaper_call_" + c.id + "_" + Crypto.randomHex(4);
        c.rtcToken = Crypto.randomHex(16);
        calls.put(c.id, c);
        return c;
    }

    Call callOf(int userId) {
        for (Call c : calls.values()) {
            if (c.caller == userId || c.callee == userId) {
                return c;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ websocket pushes

    boolean isOnline(int userId) {
        WebSocket ws = online.get(userId);
        return ws != null && ws.isOpen();
    }

    /** Sends a frame to the user's open socket; nothing when the user is offline. */
    void push(int userId, JsonObject frame) {
        WebSocket ws = online.get(userId);
        if (ws != null && ws.isOpen()) {
            try {
                ws.send(frame.toString());
            } catch (RuntimeException e) {
                // the socket closed meanwhile; its onClose cleans up
            }
        }
    }

    static JsonObject frame(String t) {
        JsonObject o = new JsonObject();
        o.addProperty("t", t);
        return o;
    }

    static JsonObject countFrame(String t, int cnt) {
        JsonObject o = frame(t);
        o.addProperty("cnt", cnt);
        return o;
    }

    void pushLikeCount(int userId) {
        push(userId, countFrame("like_unviewed_cnt", likeUnviewedCount(userId)));
    }

    void pushMatchCount(int userId) {
        push(userId, countFrame("match_list", matchCount(userId)));
    }

    void pushUnread(int userId) {
        push(userId, countFrame("chat_unread_msg", unreadCount(userId)));
    }
}
