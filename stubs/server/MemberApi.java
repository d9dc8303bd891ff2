/*
 * Replacement for the Gaper app's REST and websocket server, written from the client's calls
 * (net/ApiService, websocket/WsManagerNew and the screens that use them), for tests and the demo
 * start. All state is held in memory.
 *
 * This file: other members and conversations:
 * v4/user/search, v1/user/like, v1/user/like_list, v3/user/match_list, v1/user/hide_like,
 * v1/user/hide_like_me, v1/user/block, v1/user/unblock, v1/user/block_list, v1/user/report,
 * v1/user/get_conv_id, v3/user/convs, v2/user/conv, v1/user/mark_read_conv, v1/user/delete_conv.
 * Likes, matches and messages push counts over the websocket to users who are online.
 */
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class MemberApi {
    private MemberApi() {
    }

    /** Whether u lives in the place of a search (country "0"/"" = anywhere; state and city when set). */
    static boolean inPlace(Store.User u, String countryId, String stateId, String cityId) {
        if (Places.isUnset(countryId)) {
            return true;
        }
        if (!countryId.equals(u.countryId)) {
            return false;
        }
        if (!Places.isUnset(stateId) && !stateId.equals(u.stateId)) {
            return false;
        }
        return Places.isUnset(cityId) || cityId.equals(u.cityId);
    }

    static void register(final GaperServer srv) {
        srv.route("v4/user/search", r -> {
            Store.User me = r.user();
            final Store s = r.store;
            int gender = r.intParam("gender", 0);
            // One '1' or '0' per orientation (1 Straight .. 4 Bisexual); absent = any.
            String orientation = r.opt("orientation");
            String countryId = r.opt("country_id");
            String stateId = r.opt("state_id");
            String cityId = r.opt("city_id");
            int verified = r.intParam("verified", 0);
            int minAge = r.intParam("min_age", 0);
            int maxAge = r.intParam("max_age", 0);
            List<Store.User> found = new ArrayList<Store.User>();
            for (Store.User u : s.users.values()) {
                // Members the asker blocked stay, with is_blocked 1: their card in
                // ActivityMeetList unblocks them.
                if (u.id == me.id || u.hidden || u.disabled || s.blocked(u.id, me.id)) {
                    continue;
                }
                if (gender != 0 && u.gender != gender) {
                    continue;
                }
                if (u.orientation > 0 && u.orientation <= orientation.length()
                        && orientation.charAt(u.orientation - 1) != '1') {
                    continue;
                }
                if (!inPlace(u, countryId, stateId, cityId)) {
                    continue;
                }
                if (verified == 1 && u.verified != 1) {
                    continue;
                }
                int age = Store.age(u.birth);
                if ((minAge > 0 && age < minAge) || (maxAge > 0 && age > maxAge)) {
                    continue;
                }
                found.add(u);
            }
            // Boosted members first, then those online, then the newest.
            Collections.sort(found, new Comparator<Store.User>() {
                @Override
                public int compare(Store.User a, Store.User b) {
                    int c = Boolean.compare(s.isBoosted(b), s.isBoosted(a));
                    if (c == 0) {
                        c = Boolean.compare(s.isOnline(b.id), s.isOnline(a.id));
                    }
                    return c != 0 ? c : Integer.compare(b.id, a.id);
                }
            });
            JsonObject o = Views.userList(s, found, me, r.page(), r.perPage());
            // ActivityMeetList shows each member's posts after the photos and about me.
            for (JsonElement e : o.getAsJsonArray("users")) {
                JsonArray ads = new JsonArray();
                for (Store.Ad ad : AdsApi.adsOf(s, e.getAsJsonObject().get("user_id").getAsInt())) {
                    ads.add(Views.ad(s, ad, me));
                }
                e.getAsJsonObject().add("ads", ads);
            }
            return o;
        });

        // ---------------------------------------------------------- likes
        srv.route("v1/user/like", r -> {
            Store.User me = r.user();
            Store.User other = r.member("to_id");
            Store s = r.store;
            if (other.id == me.id) {
                throw ApiError.bad("CANNOT_LIKE_SELF");
            }
            if (other.disabled) {
                throw ApiError.notFound("USER_NOT_FOUND");
            }
            if (s.blockedEither(me.id, other.id)) {
                throw ApiError.forbidden("BLOCKED");
            }
            Store.Like mine = s.like(me.id, other.id);
            if (mine != null) {
                mine.hiddenByLiker = false;
                return null;
            }
            s.addLike(me.id, other.id);
            s.pushLikeCount(other.id);
            Store.Like theirs = s.like(other.id, me.id);
            if (theirs != null) {
                // Liking back means the asker has seen that like.
                if (!theirs.viewed) {
                    theirs.viewed = true;
                    s.pushLikeCount(me.id);
                }
                s.pushMatchCount(me.id);
                s.pushMatchCount(other.id);
            }
            return null;
        });

        srv.route("v1/user/like_list", r -> {
            final Store.User me = r.user();
            final Store s = r.store;
            List<Store.User> liked = new ArrayList<Store.User>();
            for (Store.Like l : s.likes.values()) {
                Store.User u = s.users.get(l.to);
                if (l.from == me.id && !l.hiddenByLiker && u != null && !s.blockedEither(me.id, u.id)) {
                    liked.add(u);
                }
            }
            Collections.sort(liked, new Comparator<Store.User>() {
                @Override
                public int compare(Store.User a, Store.User b) {
                    return Long.compare(s.like(me.id, b.id).time, s.like(me.id, a.id).time);
                }
            });
            return Views.userList(s, liked, me, r.page(), r.perPage());
        });

        srv.route("v3/user/match_list", r -> {
            Store.User me = r.user();
            JsonObject o = matchList(r.store, me, r.page(), r.perPage());
            // ActivityConnection reads the matches from match_list; users carries the same.
            o.add("match_list", o.get("users"));
            return o;
        });

        srv.route("v1/user/hide_like", r -> {
            Store.User me = r.user();
            Store.Like mine = r.store.like(me.id, r.requiredInt("to_id"));
            if (mine == null) {
                throw ApiError.notFound("LIKE_NOT_FOUND");
            }
            mine.hiddenByLiker = true;
            return null;
        });

        srv.route("v1/user/hide_like_me", r -> {
            Store.User me = r.user();
            // ActivityConnection calls it to remove someone from the asker's matches: that
            // user's like of the asker leaves the asker's view (matches, unviewed likes).
            Store.Like theirs = r.store.like(r.requiredInt("to_id"), me.id);
            if (theirs == null) {
                throw ApiError.notFound("LIKE_NOT_FOUND");
            }
            theirs.hiddenByLiked = true;
            r.store.pushMatchCount(me.id);
            r.store.pushLikeCount(me.id);
            return null;
        });

        // ---------------------------------------------------------- blocks and reports
        srv.route("v1/user/block", r -> {
            Store.User me = r.user();
            Store.User other = r.member("to_id");
            if (other.id == me.id) {
                throw ApiError.bad("CANNOT_BLOCK_SELF");
            }
            r.store.block(me.id, other.id);
            r.server.hub.endCallBetween(me.id, other.id);
            for (int id : new int[] {me.id, other.id}) {
                r.store.pushMatchCount(id);
                r.store.pushLikeCount(id);
            }
            return null;
        });

        srv.route("v1/user/unblock", r -> {
            Store.User me = r.user();
            Store.User other = r.member("to_id");
            r.store.unblock(me.id, other.id);
            for (int id : new int[] {me.id, other.id}) {
                r.store.pushMatchCount(id);
                r.store.pushLikeCount(id);
            }
            return null;
        });

        srv.route("v1/user/block_list", r -> {
            Store.User me = r.user();
            List<Store.User> blocked = new ArrayList<Store.User>();
            for (Store.User u : r.store.users.values()) {
                if (r.store.blocked(me.id, u.id)) {
                    blocked.add(u);
                }
            }
            AccountApi.newestFirst(blocked);
            return Views.userList(r.store, blocked, me, r.page(), r.perPage());
        });

        srv.route("v1/user/report", r -> {
            Store.User me = r.user();
            Store.User other = r.member("to_id");
            if (other.id == me.id) {
                throw ApiError.bad("CANNOT_REPORT_SELF");
            }
            Store.Report rep = new Store.Report();
            rep.reporterId = me.id;
            rep.userId = other.id;
            rep.reason = r.required("reason");
            rep.time = Store.now();
            r.store.reports.add(rep);
            return null;
        });

        // ---------------------------------------------------------- conversations
        srv.route("v1/user/get_conv_id", r -> {
            Store.User me = r.user();
            Store.User other = r.member("user_id");
            if (other.id == me.id) {
                throw ApiError.bad("CANNOT_CHAT_WITH_SELF");
            }
            Store.Conv c = r.store.conv(me.id, other.id, true);
            return Views.conversation(r.store, c, me);
        });

        srv.route("v3/user/convs", r -> {
            final Store.User me = r.user();
            final Store s = r.store;
            List<Store.Conv> mine = new ArrayList<Store.Conv>();
            for (Store.Conv c : s.convs.values()) {
                if ((c.a == me.id || c.b == me.id) && !s.visibleMessages(c, me.id).isEmpty()) {
                    mine.add(c);
                }
            }
            Collections.sort(mine, new Comparator<Store.Conv>() {
                @Override
                public int compare(Store.Conv x, Store.Conv y) {
                    List<Store.Message> mx = s.visibleMessages(x, me.id);
                    List<Store.Message> my = s.visibleMessages(y, me.id);
                    return Integer.compare(my.get(my.size() - 1).id, mx.get(mx.size() - 1).id);
                }
            });
            JsonObject o = new JsonObject();
            JsonArray list = new JsonArray();
            for (Store.Conv c : mine) {
                list.add(Views.conversation(s, c, me));
            }
            o.add("list", list);
            o.add("match_list", matchList(s, me, 1, Integer.MAX_VALUE).get("users"));
            o.addProperty("total", mine.size());
            return o;
        });

        srv.route("v2/user/conv", r -> {
            Store.User me = r.user();
            Store.User other = r.member("with_id");
            Store s = r.store;
            if (other.id == me.id) {
                throw ApiError.bad("CANNOT_CHAT_WITH_SELF");
            }
            int minId = r.intParam("min_id", 0);
            Store.Conv c = s.conv(me.id, other.id, true);
            List<Store.Message> newer = new ArrayList<Store.Message>();
            for (Store.Message m : s.visibleMessages(c, me.id)) {
                if (m.id > minId) {
                    newer.add(m);
                }
            }
            JsonObject o = new JsonObject();
            JsonArray list = new JsonArray();
            for (Store.Message m : Views.page(newer, r.page(), r.perPage())) {
                list.add(Views.message(m, me.id));
            }
            o.add("list", list);
            o.addProperty("conv_id", c.id);
            o.add("with", Views.user(s, other, me));
            o.addProperty("total", newer.size());
            o.addProperty("can_reply", canReply(s, me, other) ? 1 : 2);
            return o;
        });

        srv.route("v1/user/mark_read_conv", r -> {
            Store.User me = r.user();
            Store.Conv c = ownConv(r, me);
            for (Store.Message m : c.messages) {
                if (m.to == me.id) {
                    m.read = true;
                }
            }
            r.store.pushUnread(me.id);
            return null;
        });

        srv.route("v1/user/delete_conv", r -> {
            Store.User me = r.user();
            Store.Conv c = ownConv(r, me);
            int last = 0;
            for (Store.Message m : c.messages) {
                last = Math.max(last, m.id);
                if (m.to == me.id) {
                    m.read = true;
                }
            }
            c.deletedUpTo.put(me.id, last);
            r.store.pushUnread(me.id);
            return null;
        });
    }

    /** The asker may write: VIP, a match, or the other user has already written to them. */
    static boolean canReply(Store s, Store.User me, Store.User other) {
        return s.isVip(me) || s.isMatch(me.id, other.id) || s.otherSideSent(me.id, other.id);
    }

    private static Store.Conv ownConv(GaperServer.Req r, Store.User me) {
        Store.Conv c = r.store.convs.get(r.requiredInt("conv_id"));
        if (c == null || (c.a != me.id && c.b != me.id)) {
            throw ApiError.notFound("CONV_NOT_FOUND");
        }
        return c;
    }

    /** UserInfoList of the asker's matches, with like_time = when the match was made. */
    static JsonObject matchList(Store s, Store.User me, int page, int perPage) {
        List<Store.User> matches = s.matchesOf(me.id);
        JsonObject o = Views.userList(s, matches, me, page, perPage);
        for (JsonElement e : o.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            u.addProperty("like_time", s.matchTime(me.id, u.get("user_id").getAsInt()));
        }
        return o;
    }
}
