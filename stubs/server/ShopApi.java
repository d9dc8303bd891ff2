/*
 * Replacement for the Gaper app's REST and websocket server, written from the client's calls
 * (net/ApiService, websocket/WsManagerNew and the screens that use them), for tests and the demo
 * start. All state is held in memory.
 *
 * This file: the shop. v4/app/vip_products (VIP subscriptions, coin packs, minute packs, boost
 * packs), v1/app/phurcase (an order for a Google Play product), v1/app/google_in_app_phurcase
 * (credits a paid order; it CANNOT check the Google Play signature, see there),
 * v1/user/buy_boost and v1/user/buy_video_chat (paid with coins), v1/app/vip_info,
 * v1/app/coin_info, v1/app/video_chat_info.
 */
package server;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

final class ShopApi {
    static final String PACKAGE_NAME = "com.syvetor.gaper";

    static final class Product {
        final String kind;
        final String id;
        final String item;
        final String title;
        final String desc;
        final String amount;
        final String save;
        final int coins;
        final int mins;
        final int days;
        final int months;

        Product(String kind, String id, String item, String title, String desc, String amount, String save,
                int coins, int mins, int days, int months) {
            this.kind = kind;
            this.id = id;
            this.item = item;
            this.title = title;
            this.desc = desc;
            this.amount = amount;
            this.save = save;
            this.coins = coins;
            this.mins = mins;
            this.days = days;
            this.months = months;
        }

        JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("coins", coins);
            o.addProperty("mins", mins);
            o.addProperty("days", days);
            o.addProperty("title", title);
            o.addProperty("desc", desc);
            o.addProperty("item", item);
            o.addProperty("amount", amount);
            o.addProperty("save", save);
            return o;
        }
    }

    static final String VIP = "vip";
    static final String COINS = "coins";
    static final String MINUTES = "minutes";
    static final String BOOST = "boost";

    /**
     * The catalogue. VIP subscriptions and coin packs are Google Play products: their id is the
     * Play product id (ActivityPayVIP_New buys PurchaseInfo.id, ActivityPayCoins buys .item, so
     * both carry it). VIPs come as 6, 3 and 1 months, in that order (ActivityPayVIP_New). Minute
     * and boost packs are paid with coins; boosts are listed longest first because
     * ActivityPayTopPick_New prices the others against the last one.
     */
    static final List<Product> PRODUCTS = new ArrayList<Product>();

    static {
        PRODUCTS.add(new Product(VIP, "gaper.vip.6m", "gaper.vip.6m", "6 Months VIP", "VIP membership for 6 months", "$59.99", "50%", 0, 0, 0, 6));
        PRODUCTS.add(new Product(VIP, "gaper.vip.3m", "gaper.vip.3m", "3 Months VIP", "VIP membership for 3 months", "$35.99", "40%", 0, 0, 0, 3));
        PRODUCTS.add(new Product(VIP, "gaper.vip.1m", "gaper.vip.1m", "1 Month VIP", "VIP membership for 1 month", "$19.99", "", 0, 0, 0, 1));
        PRODUCTS.add(new Product(COINS, "gaper.coins.100", "gaper.coins.100", "100 Coins", "100 Coins", "$4.99", "", 100, 0, 0, 0));
        PRODUCTS.add(new Product(COINS, "gaper.coins.300", "gaper.coins.300", "300 Coins", "300 Coins", "$12.99", "13%", 300, 0, 0, 0));
        PRODUCTS.add(new Product(COINS, "gaper.coins.1000", "gaper.coins.1000", "1000 Coins", "1000 Coins", "$39.99", "20%", 1000, 0, 0, 0));
        PRODUCTS.add(new Product(MINUTES, "mins.10", "", "10 Minutes", "10 minutes of video chat", "100 coins", "", 100, 10, 0, 0));
        PRODUCTS.add(new Product(MINUTES, "mins.30", "", "30 Minutes", "30 minutes of video chat", "270 coins", "10%", 270, 30, 0, 0));
        PRODUCTS.add(new Product(MINUTES, "mins.60", "", "60 Minutes", "60 minutes of video chat", "480 coins", "20%", 480, 60, 0, 0));
        PRODUCTS.add(new Product(BOOST, "boost.7d", "", "7 Days Boost", "Top of the search for 7 days", "300 coins", "28%", 300, 0, 7, 0));
        PRODUCTS.add(new Product(BOOST, "boost.3d", "", "3 Days Boost", "Top of the search for 3 days", "150 coins", "17%", 150, 0, 3, 0));
        PRODUCTS.add(new Product(BOOST, "boost.1d", "", "1 Day Boost", "Top of the search for 1 day", "60 coins", "", 60, 0, 1, 0));
    }

    private ShopApi() {
    }

    static List<Product> ofKind(String kind) {
        List<Product> out = new ArrayList<Product>();
        for (Product p : PRODUCTS) {
            if (p.kind.equals(kind)) {
                out.add(p);
            }
        }
        return out;
    }

    /** A Google Play product (VIP or coins) by its Play product id. */
    static Product playProduct(String productId) {
        for (Product p : PRODUCTS) {
            if ((p.kind.equals(VIP) || p.kind.equals(COINS)) && (p.item.equals(productId) || p.id.equals(productId))) {
                return p;
            }
        }
        return null;
    }

    private static JsonArray json(List<Product> products) {
        JsonArray a = new JsonArray();
        for (Product p : products) {
            a.add(p.json());
        }
        return a;
    }

    static void register(final GaperServer srv) {
        srv.route("v4/app/vip_products", r -> {
            JsonObject o = new JsonObject();
            if (r.intParam("coins", 0) == 1) {
                o.add("products", json(ofKind(COINS)));
            } else if (r.intParam("video_chat", 0) == 1) {
                o.add("products", json(ofKind(MINUTES)));
            } else if (r.intParam("boost", 0) == 1) {
                o.add("products", json(ofKind(BOOST)));
            } else {
                o.add("vips", json(ofKind(VIP)));
            }
            return o;
        });

        srv.route("v1/app/phurcase", r -> {
            Store.User me = r.user();
            Product p = playProduct(r.required("product_id"));
            if (p == null) {
                throw ApiError.notFound("PRODUCT_NOT_FOUND");
            }
            Store.Order order = r.store.addOrder(me.id, p.item, p.amount);
            JsonObject o = new JsonObject();
            o.addProperty("trx_id", order.trxId);
            o.addProperty("amount", order.amount);
            o.addProperty("buy_status", order.status);
            return o;
        });

        /*
         * NOTE: this replacement CANNOT check a Google Play signature. The real check verifies
         * `signature` over `purchase_data` with the app's Play licensing public key (or asks
         * the Play Developer API); neither is available here, so the signature is accepted
         * unread. What it does check: the order (trx_id) exists, belongs to the asker and is
         * still pending; purchase_data is Play purchase JSON whose productId is the order's
         * product, whose purchaseState (when given) is 0 = purchased and whose packageName
         * (when given) is the app's; and its orderId/purchaseToken has not paid another order.
         */
        srv.route("v1/app/google_in_app_phurcase", r -> {
            Store.User me = r.user();
            String trxId = r.required("trx_id");
            String purchaseData = r.required("purchase_data");
            Store.Order order = r.store.orders.get(trxId);
            if (order == null || order.userId != me.id) {
                throw ApiError.notFound("ORDER_NOT_FOUND");
            }
            if (!"pending".equals(order.status)) {
                throw ApiError.conflict("ALREADY_PAID");
            }
            JsonObject purchase;
            try {
                JsonElement parsed = new Gson().fromJson(purchaseData, JsonElement.class);
                if (parsed == null || !parsed.isJsonObject()) {
                    throw ApiError.bad("INVALID_PURCHASE_DATA");
                }
                purchase = parsed.getAsJsonObject();
            } catch (JsonParseException e) {
                throw ApiError.bad("INVALID_PURCHASE_DATA");
            }
            String productId = text(purchase, "productId");
            if (!order.productId.equals(productId)) {
                throw ApiError.bad("PRODUCT_MISMATCH");
            }
            if (purchase.has("purchaseState") && !"0".equals(text(purchase, "purchaseState"))) {
                throw ApiError.bad("PURCHASE_NOT_COMPLETED");
            }
            if (purchase.has("packageName") && !PACKAGE_NAME.equals(text(purchase, "packageName"))) {
                throw ApiError.bad("PACKAGE_MISMATCH");
            }
            String storeOrderId = text(purchase, "orderId");
            String purchaseToken = text(purchase, "purchaseToken");
            if ((!storeOrderId.isEmpty() && r.store.usedReceipts.contains("order:" + storeOrderId))
                    || (!purchaseToken.isEmpty() && r.store.usedReceipts.contains("token:" + purchaseToken))) {
                throw ApiError.conflict("RECEIPT_USED");
            }
            Product p = playProduct(order.productId);
            if (p == null) {
                throw ApiError.notFound("PRODUCT_NOT_FOUND");
            }
            long now = Store.now();
            Store.Purchase bought = new Store.Purchase();
            bought.userId = me.id;
            bought.productId = p.item;
            bought.title = p.title;
            bought.trxId = order.trxId;
            bought.storeOrderId = storeOrderId.isEmpty() ? order.trxId : storeOrderId;
            bought.amount = p.amount;
            bought.time = now;
            if (p.kind.equals(COINS)) {
                me.coins += p.coins;
                bought.coins = p.coins;
                me.lastCoins = bought;
            } else {
                long base = Math.max(now, me.vipExpire);
                if (!r.store.isVip(me)) {
                    me.vipStart = now;
                }
                Calendar until = Calendar.getInstance();
                until.setTimeInMillis(base * 1000L);
                until.add(Calendar.MONTH, p.months);
                me.vipExpire = until.getTimeInMillis() / 1000L;
                me.lastVip = bought;
            }
            if (!storeOrderId.isEmpty()) {
                r.store.usedReceipts.add("order:" + storeOrderId);
            }
            if (!purchaseToken.isEmpty()) {
                r.store.usedReceipts.add("token:" + purchaseToken);
            }
            order.status = "paid";
            order.paidAt = now;
            return null;
        });

        srv.route("v1/user/buy_boost", r -> {
            Store.User me = r.user();
            int days = r.requiredInt("days");
            Product p = null;
            for (Product q : ofKind(BOOST)) {
                if (q.days == days) {
                    p = q;
                }
            }
            if (p == null) {
                throw ApiError.notFound("PRODUCT_NOT_FOUND");
            }
            pay(me, p.coins);
            me.boostUntil = Math.max(Store.now(), me.boostUntil) + days * 86400L;
            JsonObject o = p.json();
            o.addProperty("coins", me.coins);
            return o;
        });

        srv.route("v1/user/buy_video_chat", r -> {
            Store.User me = r.user();
            int mins = r.requiredInt("mins");
            Product p = null;
            for (Product q : ofKind(MINUTES)) {
                if (q.mins == mins) {
                    p = q;
                }
            }
            if (p == null) {
                throw ApiError.notFound("PRODUCT_NOT_FOUND");
            }
            pay(me, p.coins);
            me.minsAvailable += p.mins;
            Store.Purchase bought = new Store.Purchase();
            bought.userId = me.id;
            bought.productId = p.id;
            bought.title = p.title;
            bought.amount = p.amount;
            bought.coins = p.coins;
            bought.mins = p.mins;
            bought.time = Store.now();
            me.lastMins = bought;
            JsonObject o = p.json();
            o.addProperty("coins", me.coins);
            return o;
        });

        srv.route("v1/app/vip_info", r -> {
            Store.User me = r.user();
            Store.Purchase p = me.lastVip;
            if (p == null) {
                return null;
            }
            JsonObject o = new JsonObject();
            o.addProperty("title", p.title);
            o.addProperty("nickname", me.nickname);
            o.addProperty("time", p.time);
            o.addProperty("expire", me.vipExpire);
            o.addProperty("transaction_id", p.storeOrderId);
            o.addProperty("email", me.email);
            o.addProperty("price", p.amount);
            o.addProperty("type", "Google Play");
            return o;
        });

        srv.route("v1/app/coin_info", r -> {
            Store.User me = r.user();
            Store.Purchase p = me.lastCoins;
            if (p == null) {
                return null;
            }
            JsonObject o = new JsonObject();
            o.addProperty("coins", p.coins);
            o.addProperty("time", p.time);
            o.addProperty("mins", 0);
            return o;
        });

        srv.route("v1/app/video_chat_info", r -> {
            Store.User me = r.user();
            Store.Purchase p = me.lastMins;
            if (p == null) {
                return null;
            }
            JsonObject o = new JsonObject();
            o.addProperty("coins", me.coins);
            o.addProperty("time", p.time);
            o.addProperty("mins", p.mins);
            return o;
        });
    }

    /** Takes coins from the member; ApiError NOT_ENOUGH_COINS (the app then offers the coin shop). */
    private static void pay(Store.User me, int coins) {
        if (me.coins < coins) {
            throw new ApiError(402, "NOT_ENOUGH_COINS");
        }
        me.coins -= coins;
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null || e.isJsonNull()) {
            return "";
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
}
