/*
 * Replacement for the Gaper app's REST and websocket server, written from the client's calls
 * (net/ApiService, websocket/WsManagerNew and the screens that use them), for tests and the demo
 * start. All state is held in memory.
 *
 * This file: keys, places, accounts and the member's own profile:
 * v1/app/pwd_encode_info, v1/country, v1/state, v1/city, v1/location_lookup, v3/user/create,
 * v3/user/login, v1/user, v1/user/info, v1/user/revoke_token, v1/user/logout,
 * v1/user/reset_password, v1/user/change_email, v1/user/change_password, v1/user/set_disabled,
 * v1/user/update/hidden, v1/user/push_switch, v1/user/verify, v1/user/feedback,
 * v1/user/more_details, v1/user/update/photos, v1/user/update/basic, v1/user/update/bio.
 */
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Each route handler takes the request r and returns the JSON body to send, or null; a failure
 * leaves the handler by throwing ApiError, and the checks in most handlers come before any write,
 * so a refused request leaves the store as it was.
 */
final class AccountApi {
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    /**
     * Caps photo_cnt in more_details and update/photos, so photo_7 and above are never read even
     * when photo_cnt is larger.
     */
    private static final int MAX_PHOTOS = 6;
    /**
     * 30 * 60 = 1800, added to Store.now() when a reset code is issued and compared with it when
     * the code is checked.
     */
    private static final long RESET_CODE_SECONDS = 30 * 60;

    private AccountApi() {
    }

    static void register(final GaperServer srv) {
        // The key and iv answered here are the same ones decryptPassword uses, so a client
        // encrypts its password fields with them.
        srv.route("v1/app/pwd_encode_info", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("key", r.store.encKey);
            o.addProperty("iv", r.store.encIv);
            return o;
        });

        // ---------------------------------------------------------- places
        srv.route("v1/country", r -> {
            return r.store.places.countriesJson();
        });
        srv.route("v1/state", r -> {
            return r.store.places.statesJson(r.opt("country_id"));
        });
        srv.route("v1/city", r -> {
            return r.store.places.citiesJson(r.opt("state_id"));
        });
        srv.route("v1/location_lookup", r -> {
            // A lookup that finds nothing answers LOCATION_NOT_FOUND rather than an empty object.
            JsonObject found = r.store.places.lookup(r.opt("country"), r.opt("state"), r.opt("city"));
            if (found == null) {
                throw ApiError.notFound("LOCATION_NOT_FOUND");
            }
            return found;
        });

        // ---------------------------------------------------------- accounts
        srv.route("v3/user/create", r -> {
            // All six required fields are read before any check, so a missing field is reported
            // before a bad one; gender is then read a second time as a number.
            String genderText = r.required("gender");
            String nickname = r.required("nickname");
            String email = r.required("email");
            String password = r.required("password");
            String countryId = r.required("country_id");
            String birth = r.required("birth");
            int gender = r.intParam("gender", 0);
            // Only the exact texts "1" and "2" pass, so the number stored in gender is checked
            // through its text form.
            if (!genderText.equals("1") && !genderText.equals("2")) {
                throw ApiError.bad("INVALID_GENDER");
            }
            if (!EMAIL.matcher(email).matches()) {
                throw ApiError.bad("INVALID_EMAIL");
            }
            // length() counts UTF-16 units, so a nickname of 40 units passes and 41 is refused.
            if (nickname.length() > 40) {
                throw ApiError.bad("INVALID_NICKNAME");
            }
            // Password, place, birth and the free address are all checked before addUser, so a
            // refused sign-up adds no account.
            String plain = decryptPassword(r.store, password);
            String[] place = resolvePlace(r.store.places, countryId, r.opt("state_id"), r.opt("city_id"));
            if (Store.parseBirth(birth) == null) {
                throw ApiError.bad("INVALID_BIRTH");
            }
            if (r.store.userByEmail(email) != null) {
                throw ApiError.conflict("EMAIL_TAKEN");
            }
            // The account is filled in after it is added, and the session is made last, so the
            // answer carries the new member and a fresh token.
            Store.User u = r.store.addUser(email);
            u.passHash = Crypto.storedHash(plain);
            u.nickname = nickname;
            u.gender = gender;
            u.birth = birth;
            u.orientation = r.intParam("orientation", 0);
            u.countryId = place[0];
            u.stateId = place[1];
            u.cityId = place[2];
            u.gpsLon = r.opt("gps_lon");
            u.gpsLat = r.opt("gps_lat");
            return Views.userWithAccess(r.store, u, r.store.newSession(u));
        });

        srv.route("v3/user/login", r -> {
            String email = r.required("email");
            String pass = r.required("pass");
            String nonce = r.required("nonce");
            Store.User u = r.store.userByEmail(email);
            if (u == null) {
                throw ApiError.notFound("UNKNOWN_EMAIL");
            }
            // pass is not the password but a proof made from the stored hash and the client's
            // nonce; it is lower-cased first, so upper-case hex also matches.
            if (!Crypto.same(Crypto.loginProof(u.passHash, nonce), pass.toLowerCase())) {
                throw ApiError.forbidden("WRONG_PASSWORD");
            }
            // Checked after the password, so a wrong password on a disabled account answers
            // WRONG_PASSWORD, not ACCOUNT_DISABLED.
            if (u.disabled) {
                throw ApiError.forbidden("ACCOUNT_DISABLED");
            }
            return Views.userWithAccess(r.store, u, r.store.newSession(u));
        });

        srv.route("v1/user", r -> {
            Store.User me = r.user();
            return Views.user(r.store, me, me);
        });

        srv.route("v1/user/info", r -> {
            Store.User me = r.user();
            Store.User other = r.member("user_id");
            // Opening a profile shows the viewer that person's like.
            Store.Like theirs = r.store.like(other.id, me.id);
            // Only the first opening marks the like viewed and pushes a new count to the viewer;
            // later openings change nothing.
            if (theirs != null && !theirs.viewed) {
                theirs.viewed = true;
                r.store.pushLikeCount(me.id);
            }
            JsonObject o = Views.user(r.store, other, me);
            JsonArray ads = new JsonArray();
            for (Store.Ad ad : AdsApi.adsOf(r.store, other.id)) {
                ads.add(Views.ad(r.store, ad, me));
            }
            o.add("ads", ads);
            return o;
        });

        srv.route("v1/user/revoke_token", r -> {
            // renew trades the token and secret for a session, whose token, secret and expiry are
            // answered.
            Store.Session s = r.store.renew(r.opt("token"), r.opt("secret"));
            if (s == null) {
                // Not 401: the app's interceptor would answer a 401 here by revoking again.
                throw ApiError.forbidden("INVALID_TOKEN");
            }
            JsonObject o = new JsonObject();
            o.addProperty("token", s.token);
            o.addProperty("secret", s.secret);
            o.addProperty("expires", s.expires);
            return o;
        });

        srv.route("v1/user/logout", r -> {
            // Called only for its check that the token belongs to a session; the session is then
            // removed and its sockets closed by the raw token.
            r.user();
            String token = r.opt("token");
            r.store.sessions.remove(token);
            r.server.hub.closeSocketsOfToken(token);
            return null;
        });

        srv.route("v1/user/reset_password", r -> {
            String email = r.required("email");
            Store.User u = r.store.userByEmail(email);
            if (u == null) {
                throw ApiError.notFound("UNKNOWN_EMAIL");
            }
            // With no code this is step one, issuing a code; with a code it is step two, setting
            // the new password.
            String code = r.opt("code");
            if (code.isEmpty()) {
                // Six random digits valid for 1800 seconds; asking again replaces the earlier code
                // and its expiry.
                u.resetCode = Crypto.randomDigits(6);
                u.resetExpires = Store.now() + RESET_CODE_SECONDS;
                // The code goes to standard output in place of mail, flushed so it shows at once
                // in the log.
                System.out.println("MAIL to " + u.email + ": your code is " + u.resetCode);
                System.out.flush();
                return null;
            }
            // No code issued, an expired code and a wrong code all give the same INVALID_CODE.
            if (u.resetCode == null || u.resetExpires < Store.now() || !Crypto.same(u.resetCode, code)) {
                throw ApiError.bad("INVALID_CODE");
            }
            String plain = decryptPassword(r.store, r.required("password"));
            u.passHash = Crypto.storedHash(plain);
            // Clearing the code after success makes each code usable once.
            u.resetCode = null;
            u.resetExpires = 0;
            return null;
        });

        srv.route("v1/user/change_email", r -> {
            Store.User me = r.user();
            String oldEmail = r.required("old_email");
            String newEmail = r.required("new_email");
            // The password is checked first, so a wrong password is reported ahead of a wrong or
            // bad address.
            checkPassword(r.store, me, r.required("password"));
            if (!oldEmail.equalsIgnoreCase(me.email)) {
                throw ApiError.bad("WRONG_EMAIL");
            }
            if (!EMAIL.matcher(newEmail).matches()) {
                throw ApiError.bad("INVALID_EMAIL");
            }
            Store.User holder = r.store.userByEmail(newEmail);
            // The member's own record may hold the new address, so changing only the case of one's
            // own address is allowed, assuming userByEmail ignores case as the old_email check
            // does.
            if (holder != null && holder != me) {
                throw ApiError.conflict("EMAIL_TAKEN");
            }
            r.store.changeEmail(me, newEmail);
            return null;
        });

        srv.route("v1/user/change_password", r -> {
            Store.User me = r.user();
            checkPassword(r.store, me, r.required("old_password"));
            String plain = decryptPassword(r.store, r.required("new_password"));
            me.passHash = Crypto.storedHash(plain);
            return null;
        });

        srv.route("v1/user/set_disabled", r -> {
            Store.User me = r.user();
            checkPassword(r.store, me, r.required("password"));
            // Besides the flag, every session and live socket of the member is ended at once; a
            // later login then answers ACCOUNT_DISABLED.
            me.disabled = true;
            r.store.endSessionsOf(me.id);
            r.server.hub.disconnectUser(me.id);
            return null;
        });

        srv.route("v1/user/update/hidden", r -> {
            Store.User me = r.user();
            // zeroOrOne refuses anything but 0 or 1, so the flag is true only for 1.
            me.hidden = zeroOrOne(r, "is_hidden") == 1;
            return null;
        });

        srv.route("v1/user/push_switch", r -> {
            Store.User me = r.user();
            String type = r.required("type");
            int value = zeroOrOne(r, "value");
            if (type.equals("push_notification")) {
                me.pushNotification = value;
            } else if (type.equals("email_notification")) {
                me.emailNotification = value;
            } else {
                throw ApiError.bad("INVALID_TYPE");
            }
            return null;
        });

        srv.route("v1/user/verify", r -> {
            Store.User me = r.user();
            String photo = r.required("photo");
            // Only verified == 1 blocks a new request; any other value lets a new photo replace
            // the last one.
            if (me.verified == 1) {
                throw ApiError.conflict("ALREADY_VERIFIED");
            }
            // The new photo is added before the old one is removed, so if addPhoto throws, the
            // earlier verify photo stays in place.
            Store.Photo p = r.store.addPhoto(photo, me.id);
            if (me.verifyPhotoId > 0) {
                r.store.photos.remove(me.verifyPhotoId);
            }
            me.verifyPhotoId = p.id;
            me.verified = 3;
            return null;
        });

        srv.route("v1/user/feedback", r -> {
            // The log-in screen's help link sends it before log-in, with no token.
            Store.User me = r.has("token") ? r.user() : null;
            Store.Feedback f = new Store.Feedback();
            f.userId = me == null ? 0 : me.id;
            f.content = r.required("content");
            // The email field wins; without it a logged-in member's address is used; with neither,
            // required throws for the missing email.
            f.email = r.has("email") ? r.opt("email") : me != null ? me.email : r.required("email");
            // Only photo_1 to photo_3 are read; each is stored under the sender's id, or 0 without
            // a token.
            for (int i = 1; i <= 3; i++) {
                if (r.has("photo_" + i)) {
                    f.photoIds.add(r.store.addPhoto(r.opt("photo_" + i), f.userId).id);
                }
            }
            f.time = Store.now();
            r.store.feedbacks.add(f);
            return null;
        });

        // ---------------------------------------------------------- profile
        srv.route("v1/user/more_details", r -> {
            Store.User me = r.user();
            // photo_cnt 10 gives 6 slots, photo_cnt 2 gives 2; missing slots inside the range are
            // skipped, not counted as errors.
            int count = Math.min(r.intParam("photo_cnt", MAX_PHOTOS), MAX_PHOTOS);
            List<String> pictures = new ArrayList<String>();
            for (int i = 1; i <= count; i++) {
                if (r.has("photo_" + i)) {
                    pictures.add(r.opt("photo_" + i));
                }
            }
            if (pictures.isEmpty()) {
                throw ApiError.bad("MISSING_FIELD");
            }
            List<Integer> added = new ArrayList<Integer>();
            // If any picture fails, the photos added so far in this request are removed and the
            // error rethrown, so the member keeps the old set.
            try {
                for (String picture : pictures) {
                    added.add(r.store.addPhoto(picture, me.id).id);
                }
            } catch (ApiError e) {
                for (Integer id : added) {
                    r.store.photos.remove(id);
                }
                throw e;
            }
            // The old photos are removed only after every new one was added, and the new list
            // replaces them all.
            for (Integer old : me.photoIds) {
                r.store.photos.remove(old);
            }
            me.photoIds.clear();
            me.photoIds.addAll(added);
            return null;
        });

        srv.route("v1/user/update/photos", r -> {
            Store.User me = r.user();
            // ActivityEditPhoto sends, in the new order, either the id of a kept photo or a
            // Base64 picture (new) in photo_1..photo_<photo_cnt>, and the ids it removed,
            // comma-separated, in delete_photo_ids; like a kept id, each must be one of the
            // member's photos.
            Set<Integer> delete = new HashSet<Integer>();
            // "3, 5,," gives {3, 5}: blanks are skipped and each part trimmed; any other text
            // gives INVALID_FIELD.
            for (String part : r.opt("delete_photo_ids").split(",")) {
                if (!part.trim().isEmpty()) {
                    try {
                        delete.add(Integer.parseInt(part.trim()));
                    } catch (NumberFormatException e) {
                        throw ApiError.bad("INVALID_FIELD");
                    }
                }
            }
            // Every id to delete must be one of the member's photos, or nothing changes.
            if (!me.photoIds.containsAll(delete)) {
                throw ApiError.bad("UNKNOWN_PHOTO");
            }
            int count = Math.min(r.intParam("photo_cnt", MAX_PHOTOS), MAX_PHOTOS);
            List<String> slots = new ArrayList<String>();
            for (int i = 1; i <= count; i++) {
                if (r.has("photo_" + i)) {
                    slots.add(r.opt("photo_" + i));
                }
            }
            // Check everything before changing anything.
            for (String slot : slots) {
                // A slot is taken as an id only when it is 1 to 9 digits, which always fits an
                // int; anything else is treated as picture data.
                if (slot.matches("\\d{1,9}")) {
                    int id = Integer.parseInt(slot);
                    if (!me.photoIds.contains(id)) {
                        throw ApiError.bad("UNKNOWN_PHOTO");
                    }
                }
            }
            List<Integer> next = new ArrayList<Integer>();
            List<Integer> added = new ArrayList<Integer>();
            try {
                for (String slot : slots) {
                    if (slot.matches("\\d{1,9}")) {
                        int id = Integer.parseInt(slot);
                        // An id listed for deletion or already placed is dropped: photos [4, 7],
                        // delete {7}, slots "7", "4", "4", picture gives next [4, new id].
                        if (!delete.contains(id) && !next.contains(id)) {
                            next.add(id);
                        }
                    } else {
                        Store.Photo p = r.store.addPhoto(slot, me.id);
                        added.add(p.id);
                        next.add(p.id);
                    }
                }
            } catch (ApiError e) {
                for (Integer id : added) {
                    r.store.photos.remove(id);
                }
                throw e;
            }
            // next can only be empty when no picture was added, so nothing needs to be rolled back
            // here.
            if (next.isEmpty()) {
                throw ApiError.bad("NO_PHOTO");
            }
            // Old photos missing from next are removed from the store, whether named in
            // delete_photo_ids or just left out of the slots.
            for (Integer old : me.photoIds) {
                if (!next.contains(old)) {
                    r.store.photos.remove(old);
                }
            }
            me.photoIds.clear();
            me.photoIds.addAll(next);
            return null;
        });

        srv.route("v1/user/update/basic", r -> {
            Store.User me = r.user();
            // Every field is optional: an empty nickname or birth keeps the current one, and
            // orientation defaults to the member's own.
            String nickname = r.opt("nickname");
            if (nickname.length() > 40) {
                throw ApiError.bad("INVALID_NICKNAME");
            }
            String[] place = null;
            if (r.has("country_id")) {
                place = resolvePlace(r.store.places, r.opt("country_id"), r.opt("state_id"), r.opt("city_id"));
            }
            int orientation = r.intParam("orientation", me.orientation);
            // Only 0 to 4 pass; the default keeps the member's stored value, so a stored value
            // outside that range would be refused on every call.
            if (orientation < 0 || orientation > 4) {
                throw ApiError.bad("INVALID_ORIENTATION");
            }
            String birth = r.opt("birth");
            if (!birth.isEmpty() && Store.parseBirth(birth) == null) {
                throw ApiError.bad("INVALID_BIRTH");
            }
            // All checks above run before the first write, so a bad field leaves the whole profile
            // unchanged.
            if (!nickname.isEmpty()) {
                me.nickname = nickname;
            }
            if (place != null) {
                me.countryId = place[0];
                me.stateId = place[1];
                me.cityId = place[2];
            }
            me.orientation = orientation;
            if (!birth.isEmpty()) {
                me.birth = birth;
            }
            return null;
        });

        srv.route("v1/user/update/bio", r -> {
            Store.User me = r.user();
            String bio = r.opt("bio");
            // An empty bio passes and clears the old one; 2000 UTF-16 units is the most kept.
            if (bio.length() > 2000) {
                throw ApiError.bad("BIO_TOO_LONG");
            }
            me.bio = bio;
            return null;
        });
    }

    // ------------------------------------------------------------------ helpers

    static int zeroOrOne(GaperServer.Req r, String name) {
        // requiredInt supplies the number; anything but 0 or 1 becomes INVALID_FIELD.
        int v = r.requiredInt(name);
        if (v != 0 && v != 1) {
            throw ApiError.bad("INVALID_FIELD");
        }
        return v;
    }

    /** The plain password of an encrypt(pw) field; ApiError INVALID_PASSWORD when it does not decrypt. */
    static String decryptPassword(Store store, String encrypted) {
        String plain = Crypto.decrypt(encrypted, store.encKey, store.encIv);
        // An empty result is refused like a failed decryption, so no account can get an empty
        // password.
        if (plain == null || plain.isEmpty()) {
            throw ApiError.bad("INVALID_PASSWORD");
        }
        return plain;
    }

    /** Checks an encrypt(pw) field against the member's password; ApiError WRONG_PASSWORD when it differs. */
    static void checkPassword(Store store, Store.User u, String encrypted) {
        String plain = decryptPassword(store, encrypted);
        // The stored hash of the decrypted text is compared with the member's, through Crypto.same
        // rather than equals.
        if (!Crypto.same(Crypto.storedHash(plain), u.passHash)) {
            throw ApiError.forbidden("WRONG_PASSWORD");
        }
    }

    /**
     * Checks a place given as ids and answers {country, state, city} ids with "" for none. The
     * country must be a real one (not "0" Anywhere); state "0"/"" and city "0"/"" mean none; a
     * city without a state brings its state; each must belong to the one above it.
     */
    static String[] resolvePlace(Places places, String countryId, String stateId, String cityId) {
        Places.Country country = places.country(countryId);
        if (country == null || country.id.equals(Places.ANYWHERE_ID)) {
            throw ApiError.bad("INVALID_PLACE");
        }
        Places.State state = null;
        if (!Places.isUnset(stateId)) {
            state = places.state(stateId);
            if (state == null || !state.country_id.equals(country.id)) {
                throw ApiError.bad("INVALID_PLACE");
            }
        }
        Places.City city = null;
        if (!Places.isUnset(cityId)) {
            city = places.city(cityId);
            if (city == null) {
                throw ApiError.bad("INVALID_PLACE");
            }
            Places.State cityState = places.state(city.state_id);
            if (cityState == null || !cityState.country_id.equals(country.id)
                    || (state != null && !state.id.equals(cityState.id))) {
                throw ApiError.bad("INVALID_PLACE");
            }
            // The city's own state replaces the one given: country X, state "", city c in X's
            // state s gives {X, s, c}; state t with that city gives INVALID_PLACE.
            state = cityState;
        }
        return new String[] {country.id, state == null ? "" : state.id, city == null ? "" : city.id};
    }

    /** Members sorted newest first (for lists without a time of their own). */
    static void newestFirst(List<Store.User> users) {
        Collections.sort(users, new Comparator<Store.User>() {
            @Override
            public int compare(Store.User a, Store.User b) {
                // b before a sorts by id from high to low: ids 3, 9, 5 become 9, 5, 3.
                return Integer.compare(b.id, a.id);
            }
        });
    }
}
