/*
 * Replacement for the Gaper app's REST and websocket server, written from the client's calls
 * (net/ApiService, websocket/WsManagerNew and the screens that use them), for tests and the demo
 * start. All state is held in memory.
 *
 * This file: the JSON the app parses with Gson into its model classes (public snake_case fields
 * of com.syvetor.gaper.model.*). Strings the screens compare with equals(...) are always sent, as
 * "" when empty, because a field left out arrives as null. Everything is computed from the store
 * as the asking user sees it.
 */
package server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class Views {
    private Views() {
    }

    static String addtime(long seconds) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date(seconds * 1000L));
    }

    static String firstPhotoUrl(Store s, Store.User u) {
        return u.photoIds.isEmpty() ? "" : s.photoUrl(u.photoIds.get(0));
    }

    /**
     * UserInfo of u as viewer sees it. The private parts (email, balances, VIP times, switches)
     * are filled only when viewer is u.
     */
    static JsonObject user(Store s, Store.User u, Store.User viewer) {
        boolean self = viewer == null || viewer.id == u.id;
        int vid = viewer == null ? u.id : viewer.id;
        JsonObject o = new JsonObject();
        o.addProperty("user_id", u.id);
        o.addProperty("email", self ? u.email : "");
        o.addProperty("api_version", 4);
        o.addProperty("status", u.disabled ? 1 : 0);
        o.addProperty("nickname", u.nickname);
        o.addProperty("photo_url", firstPhotoUrl(s, u));
        o.addProperty("gender", u.gender);
        o.addProperty("birth", u.birth);
        o.addProperty("age", Store.age(u.birth));
        o.addProperty("verified", u.verified);
        o.addProperty("bio", u.bio);
        Places.Country country = s.places.country(u.countryId);
        if (country != null) {
            o.add("country", Places.json(country));
        }
        Places.State state = Places.isUnset(u.stateId) ? null : s.places.state(u.stateId);
        if (state != null) {
            o.add("state", Places.json(state));
        }
        Places.City city = Places.isUnset(u.cityId) ? null : s.places.city(u.cityId);
        if (city != null) {
            o.add("city", Places.json(city));
        }
        o.addProperty("orientation", u.orientation);
        JsonArray photos = new JsonArray();
        for (Integer id : u.photoIds) {
            JsonObject p = new JsonObject();
            p.addProperty("id", id);
            p.addProperty("url", s.photoUrl(id));
            p.addProperty("degree", 0);
            // 2 = a photo kept on the server: ActivityEditPhoto sends such photos back by id and
            // lists them in delete_photo_ids when removed (it skips every other type).
            p.addProperty("type", 2);
            photos.add(p);
        }
        o.add("photos", photos);
        o.addProperty("is_vip", s.isVip(u) ? 1 : 0);
        o.addProperty("is_free_vip", 0);
        o.addProperty("is_online", s.isOnline(u.id) ? 1 : 0);
        // For the user's own answer is_blocked means "the service blocked this account"
        // (GaperServer.setBlocked); for another user it is "the viewer blocked them".
        o.addProperty("is_blocked", self ? (u.blocked ? 1 : 0) : s.blocked(vid, u.id) ? 1 : 0);
        Store.Like mine = self ? null : s.like(vid, u.id);
        o.addProperty("is_liked", mine != null ? 1 : 0);
        o.addProperty("is_match", !self && s.isMatch(vid, u.id) ? 1 : 0);
        o.addProperty("is_viewed", mine != null && mine.viewed ? 1 : 0);
        o.addProperty("is_bookmarked", 0);
        o.addProperty("is_hidden", u.hidden ? 1 : 0);
        o.addProperty("vip_start_time", self ? u.vipStart : 0);
        o.addProperty("vip_expire_time", self ? u.vipExpire : 0);
        o.addProperty("is_boost", s.isBoosted(u) ? 1 : 0);
        o.addProperty("can_boost", 1);
        o.addProperty("is_other_side_sent", !self && s.otherSideSent(vid, u.id) ? 1 : 0);
        o.addProperty("coins", self ? u.coins : 0);
        o.addProperty("video_chat_mins_available", self ? u.minsAvailable : 0);
        o.addProperty("video_chat_mins_used", self ? u.minsUsed : 0);
        o.addProperty("like_time", mine != null ? mine.time : 0);
        if (self) {
            JsonObject push = new JsonObject();
            push.addProperty("push_notification", u.pushNotification);
            push.addProperty("email_notification", u.emailNotification);
            o.add("push_switch", push);
        }
        o.addProperty("free_chat_num", 0);
        return o;
    }

    /** UserInfo with the login access {token, secret, expires}. */
    static JsonObject userWithAccess(Store s, Store.User u, Store.Session session) {
        JsonObject o = user(s, u, u);
        o.add("access", access(session));
        return o;
    }

    static JsonObject access(Store.Session session) {
        JsonObject a = new JsonObject();
        a.addProperty("token", session.token);
        a.addProperty("secret", session.secret);
        a.addProperty("expires", session.expires);
        return a;
    }

    /** MessageInfo.FromUser: the other side of a conversation. */
    static JsonObject fromUser(Store s, Store.User u, Store.User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", u.id);
        o.addProperty("nickname", u.nickname);
        o.addProperty("photo_url", firstPhotoUrl(s, u));
        o.addProperty("gender", u.gender);
        o.addProperty("age", Store.age(u.birth));
        o.addProperty("verified", u.verified);
        o.addProperty("is_vip", s.isVip(u) ? 1 : 0);
        o.addProperty("status", u.disabled ? 1 : 0);
        o.addProperty("is_blocked", s.blocked(viewer.id, u.id) ? 1 : 0);
        o.addProperty("is_other_side_sent", s.otherSideSent(viewer.id, u.id) ? 1 : 0);
        return o;
    }

    /** MessageInfoSub as viewer stores it: user_id is the other user of the conversation. */
    static JsonObject message(Store.Message m, int viewerId) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("conv_id", m.convId);
        o.addProperty("from_id", m.from);
        o.addProperty("to_id", m.to);
        o.addProperty("user_id", m.from == viewerId ? m.to : m.from);
        o.addProperty("type", 1);
        o.addProperty("state", 1);
        o.addProperty("message", m.text);
        o.addProperty("time", m.time);
        o.addProperty("addtime", addtime(m.time));
        return o;
    }

    /** MessageInfo: one conversation in the asker's list. */
    static JsonObject conversation(Store s, Store.Conv c, Store.User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("conv_id", c.id);
        Store.User other = s.users.get(c.other(viewer.id));
        if (other != null) {
            o.add("with", fromUser(s, other, viewer));
        }
        o.addProperty("unread_cnt", s.unreadCount(viewer.id, c));
        List<Store.Message> visible = s.visibleMessages(c, viewer.id);
        if (!visible.isEmpty()) {
            o.add("last_message", message(visible.get(visible.size() - 1), viewer.id));
        }
        o.addProperty("api_version", 4);
        return o;
    }

    /** AdInfo, with from = the poster as viewer sees them. */
    static JsonObject ad(Store s, Store.Ad ad, Store.User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("ads_id", ad.id);
        o.addProperty("is_approved", 1);
        o.addProperty("title", ad.title);
        o.addProperty("content", ad.content);
        o.addProperty("photo_url", s.photoUrl(ad.photoId));
        o.addProperty("pic_width", ad.photoId > 0 ? ad.picWidth : 0);
        o.addProperty("pic_height", ad.photoId > 0 ? ad.picHeight : 0);
        Store.User from = s.users.get(ad.userId);
        if (from != null) {
            o.add("from", user(s, from, viewer));
        }
        o.addProperty("created_at", ad.createdAt);
        o.addProperty("is_click", 0);
        return o;
    }

    /** A page of a list: items page*per_page ... (1-based page). */
    static <T> List<T> page(List<T> all, int page, int perPage) {
        long from = (long) (page - 1) * perPage;
        if (from >= all.size() || from < 0) {
            return all.subList(0, 0);
        }
        return all.subList((int) from, (int) Math.min(all.size(), from + perPage));
    }

    /** UserInfoList {users, total, page, per_page}. */
    static JsonObject userList(Store s, List<Store.User> all, Store.User viewer, int page, int perPage) {
        JsonObject o = new JsonObject();
        JsonArray users = new JsonArray();
        for (Store.User u : page(all, page, perPage)) {
            users.add(user(s, u, viewer));
        }
        o.add("users", users);
        o.addProperty("total", all.size());
        o.addProperty("page", page);
        o.addProperty("per_page", perPage);
        return o;
    }
}
