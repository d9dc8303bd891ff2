/*
 * Replacement for the Gaper app's REST and websocket server, written from the client's calls
 * (net/ApiService, websocket/WsManagerNew and the screens that use them), for tests and the demo
 * start. All state is held in memory.
 *
 * This file: members' ads (posts of the feed):
 * v1/ads/ads, v1/ads/update, v1/ads/delete, v1/ads/report, v1/ads/user_ads, v3/ads/search.
 * An ad's picture is stored and served like profile photos (/photos/<id>.jpg).
 */
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class AdsApi {
    private static final int MAX_TITLE = 200;
    private static final int MAX_CONTENT = 5000;

    private AdsApi() {
    }

    private static final Comparator<Store.Ad> NEWEST_FIRST = new Comparator<Store.Ad>() {
        @Override
        public int compare(Store.Ad a, Store.Ad b) {
            int c = Long.compare(b.createdAt, a.createdAt);
            return c != 0 ? c : Integer.compare(b.id, a.id);
        }
    };

    /** A member's ads that are not deleted, newest first. */
    static List<Store.Ad> adsOf(Store s, int userId) {
        List<Store.Ad> out = new ArrayList<Store.Ad>();
        for (Store.Ad ad : s.ads.values()) {
            if (ad.userId == userId && !ad.deleted) {
                out.add(ad);
            }
        }
        Collections.sort(out, NEWEST_FIRST);
        return out;
    }

    static void register(final GaperServer srv) {
        srv.route("v1/ads/ads", r -> {
            Store.User me = r.user();
            String title = r.required("title");
            String content = r.required("content");
            checkLengths(title, content);
            Store.Photo photo = r.has("photo") ? r.store.addPhoto(r.opt("photo"), me.id) : null;
            Store.Ad ad = r.store.addAd(me.id);
            ad.title = title;
            ad.content = content;
            if (photo != null) {
                setPhoto(ad, photo, r.intParam("pic_width", 0), r.intParam("pic_height", 0));
            }
            return null;
        });

        srv.route("v1/ads/update", r -> {
            Store.User me = r.user();
            Store.Ad ad = ownAd(r, me);
            String title = r.raw("title") == null ? ad.title : r.opt("title");
            String content = r.raw("content") == null ? ad.content : r.opt("content");
            if (title.isEmpty() || content.isEmpty()) {
                throw ApiError.bad("MISSING_FIELD");
            }
            checkLengths(title, content);
            int deletePhoto = r.intParam("is_delete_photo", 0);
            Store.Photo photo = r.has("photo") ? r.store.addPhoto(r.opt("photo"), me.id) : null;
            ad.title = title;
            ad.content = content;
            if (photo != null) {
                r.store.photos.remove(ad.photoId);
                setPhoto(ad, photo, r.intParam("pic_width", 0), r.intParam("pic_height", 0));
            } else if (deletePhoto == 1) {
                r.store.photos.remove(ad.photoId);
                ad.photoId = 0;
                ad.picWidth = 0;
                ad.picHeight = 0;
            }
            return null;
        });

        srv.route("v1/ads/delete", r -> {
            Store.User me = r.user();
            Store.Ad ad = ownAd(r, me);
            ad.deleted = true;
            r.store.photos.remove(ad.photoId);
            ad.photoId = 0;
            return null;
        });

        srv.route("v1/ads/report", r -> {
            Store.User me = r.user();
            Store.Ad ad = r.store.ads.get(r.requiredInt("ads_id"));
            if (ad == null || ad.deleted) {
                throw ApiError.notFound("AD_NOT_FOUND");
            }
            if (ad.userId == me.id) {
                throw ApiError.bad("CANNOT_REPORT_OWN_AD");
            }
            Store.Report rep = new Store.Report();
            rep.reporterId = me.id;
            rep.userId = ad.userId;
            rep.adId = ad.id;
            rep.reason = r.opt("reason");
            rep.time = Store.now();
            r.store.reports.add(rep);
            return null;
        });

        srv.route("v1/ads/user_ads", r -> {
            Store.User me = r.user();
            int userId = r.intParam("user_id", 0);
            Store.User owner = userId == 0 ? me : r.store.users.get(userId);
            if (owner == null) {
                throw ApiError.notFound("USER_NOT_FOUND");
            }
            return adList(r.store, adsOf(r.store, owner.id), owner, me, r.page(), r.perPage());
        });

        srv.route("v3/ads/search", r -> {
            Store.User me = r.user();
            Store s = r.store;
            int gender = r.intParam("gender", 0);
            String countryId = r.opt("country_id");
            String stateId = r.opt("state_id");
            String cityId = r.opt("city_id");
            List<Store.Ad> found = new ArrayList<Store.Ad>();
            for (Store.Ad ad : s.ads.values()) {
                Store.User poster = s.users.get(ad.userId);
                if (ad.deleted || poster == null || poster.id == me.id || poster.disabled
                        || s.blockedEither(me.id, poster.id)) {
                    continue;
                }
                if (gender != 0 && poster.gender != gender) {
                    continue;
                }
                if (!MemberApi.inPlace(poster, countryId, stateId, cityId)) {
                    continue;
                }
                found.add(ad);
            }
            Collections.sort(found, NEWEST_FIRST);
            return adList(s, found, null, me, r.page(), r.perPage());
        });
    }

    /** AdInfoList {ads, user, total, page, per_page}; user is left out when null. */
    private static JsonObject adList(Store s, List<Store.Ad> all, Store.User user, Store.User viewer, int page, int perPage) {
        JsonObject o = new JsonObject();
        JsonArray ads = new JsonArray();
        for (Store.Ad ad : Views.page(all, page, perPage)) {
            ads.add(Views.ad(s, ad, viewer));
        }
        o.add("ads", ads);
        if (user != null) {
            o.add("user", Views.user(s, user, viewer));
        }
        o.addProperty("total", all.size());
        o.addProperty("page", page);
        o.addProperty("per_page", perPage);
        return o;
    }

    private static Store.Ad ownAd(GaperServer.Req r, Store.User me) {
        Store.Ad ad = r.store.ads.get(r.requiredInt("ads_id"));
        if (ad == null || ad.deleted) {
            throw ApiError.notFound("AD_NOT_FOUND");
        }
        if (ad.userId != me.id) {
            throw ApiError.forbidden("NOT_YOUR_AD");
        }
        return ad;
    }

    private static void checkLengths(String title, String content) {
        if (title.length() > MAX_TITLE || content.length() > MAX_CONTENT) {
            throw ApiError.bad("TOO_LONG");
        }
    }

    /** Sets the ad's picture; sizes not given (0) are read from the picture itself. */
    private static void setPhoto(Store.Ad ad, Store.Photo photo, int width, int height) {
        ad.photoId = photo.id;
        if (width <= 0 || height <= 0) {
            try {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(photo.bytes));
                if (img != null) {
                    width = img.getWidth();
                    height = img.getHeight();
                }
            } catch (Exception | LinkageError e) {
                // the sizes stay unknown
            }
        }
        ad.picWidth = Math.max(width, 0);
        ad.picHeight = Math.max(height, 0);
    }
}
