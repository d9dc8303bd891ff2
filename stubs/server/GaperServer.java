/*
 * Replacement for the Gaper app's REST and websocket server, written from the client's calls
 * (net/ApiService, websocket/WsManagerNew and the screens that use them), for tests and the demo
 * start. All state is held in memory; every answer is computed from what earlier requests stored.
 *
 * This file: start and stop, the HTTP side (com.sun.net.httpserver on 127.0.0.1), parameters,
 * the answer envelope and the photo URLs. The endpoints are in AccountApi, MemberApi, AdsApi and
 * ShopApi; the websocket is WsHub.
 *
 * Envelope: HTTP 200 with {"status":200,"result":"success","data":...} (data left out when there
 * is none) or {"status":N,"result":"error","error":"CODE"}. Body status 401 means an unknown or
 * expired token (the app then calls v1/user/revoke_token and retries). Parameters: GET query
 * parameters, POST application/x-www-form-urlencoded fields (both are read for either method).
 * Unknown paths: HTTP 404. Photos: GET /photos/<id>.jpg answers the picture bytes.
 *
 * System properties: gaper.server.port (main only, default 0 = any free port), gaper.places
 * (places file, default src/main/assets/places.json), gaper.token.ttl (token lifetime in seconds,
 * default 604800).
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class GaperServer {

    /** One REST endpoint: answers the envelope's data (null for none) or throws ApiError. */
    interface Endpoint {
        JsonElement handle(Req r);
    }

    /** One request's parameters and the store, as the endpoints see them. */
    static final class Req {
        final Store store;
        final GaperServer server;
        final Map<String, String> params;

        Req(GaperServer server, Map<String, String> params) {
            this.server = server;
            this.store = server.store;
            this.params = params;
        }

        /** The raw value, or null when absent. */
        String raw(String name) {
            return params.get(name);
        }

        /** The trimmed value, "" when absent. */
        String opt(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }

        /** The trimmed value; ApiError MISSING_FIELD when absent or empty. */
        String required(String name) {
            String v = opt(name);
            if (v.isEmpty()) {
                throw ApiError.bad("MISSING_FIELD");
            }
            return v;
        }

        boolean has(String name) {
            return !opt(name).isEmpty();
        }

        int intParam(String name, int def) {
            String v = opt(name);
            if (v.isEmpty()) {
                return def;
            }
            try {
                return Integer.parseInt(v);
            } catch (NumberFormatException e) {
                throw ApiError.bad("INVALID_FIELD");
            }
        }

        int requiredInt(String name) {
            required(name);
            return intParam(name, 0);
        }

        int page() {
            return Math.max(1, intParam("page", 1));
        }

        int perPage() {
            int n = intParam("per_page", 20);
            return n < 1 ? 20 : Math.min(n, 10000);
        }

        /** The asking user, from the token; ApiError 401 when the token is unknown or expired. */
        Store.User user() {
            return store.authenticate(params.get("token"));
        }

        /** Another member named by a parameter; ApiError NOT_FOUND when there is none. */
        Store.User member(String name) {
            Store.User u = store.users.get(requiredInt(name));
            if (u == null) {
                throw ApiError.notFound("USER_NOT_FOUND");
            }
            return u;
        }
    }

    /** Largest POST body taken (six Base64 photos of the app are a few MB). */
    private static final int MAX_BODY = 64 * 1024 * 1024;

    final Store store;
    final Map<String, Endpoint> routes = new HashMap<String, Endpoint>();
    private HttpServer http;
    private ExecutorService executor;
    WsHub hub;
    private String apiUrl;
    private String wsUrl;

    private GaperServer(Store store) {
        this.store = store;
        AccountApi.register(this);
        MemberApi.register(this);
        AdsApi.register(this);
        ShopApi.register(this);
    }

    void route(String path, Endpoint e) {
        routes.put(path, e);
    }

    /**
     * Starts the REST server on 127.0.0.1:port (0 = any free port) and the websocket on
     * 127.0.0.1 at another free port.
     */
    public static GaperServer start(int port) throws IOException {
        Places places = Places.load(System.getProperty("gaper.places", "src/main/assets/places.json"));
        long ttl = Long.getLong("gaper.token.ttl", 7L * 24 * 3600);
        final GaperServer s = new GaperServer(new Store(places, ttl));
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        s.http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        s.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            private final AtomicInteger n = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "gaper-http-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
        s.http.setExecutor(s.executor);
        s.http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                s.serve(ex);
            }
        });
        s.http.start();
        int restPort = s.http.getAddress().getPort();
        s.apiUrl = "http://127.0.0.1:" + restPort + "/";
        synchronized (s.store) {
            s.store.baseUrl = s.apiUrl;
        }
        try {
            s.hub = WsHub.start(s.store, new InetSocketAddress(loopback, 0));
        } catch (IOException e) {
            s.http.stop(0);
            s.executor.shutdownNow();
            throw e;
        }
        s.wsUrl = "ws://127.0.0.1:" + s.hub.boundPort();
        return s;
    }

    /** The REST base URL, e.g. "http://127.0.0.1:PORT/" (ends in "/"). */
    public String apiUrl() {
        return apiUrl;
    }

    /** The websocket URL, e.g. "ws://127.0.0.1:PORT2". */
    public String wsUrl() {
        return wsUrl;
    }

    /**
     * Marks a member's verification photo as reviewed: verified 1 (accepted) or 2 (refused).
     * Nothing in the app's API reviews photos, so tests and the demo use this; false when there
     * is no such member.
     */
    public boolean setVerified(int userId, int verified) {
        synchronized (store) {
            Store.User u = store.users.get(userId);
            if (u == null) {
                return false;
            }
            u.verified = verified;
            return true;
        }
    }

    /**
     * Blocks or unblocks a member's account, as the service's operators do (nothing in the app's
     * API does); false when there is no such member.
     */
    public boolean setBlocked(int userId, boolean blocked) {
        synchronized (store) {
            Store.User u = store.users.get(userId);
            if (u == null) {
                return false;
            }
            u.blocked = blocked;
            return true;
        }
    }

    public void stop() {
        if (hub != null) {
            hub.shutdown();
        }
        if (http != null) {
            http.stop(0);
        }
        if (executor != null) {
            executor.shutdownNow();
            try {
                executor.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("gaper.server.port", 0);
        final GaperServer s = start(port);
        System.out.println("Gaper replacement server");
        System.out.println("api_url=" + s.apiUrl());
        System.out.println("ws_url=" + s.wsUrl());
        System.out.flush();
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                s.stop();
            }
        }));
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            while (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            if (path.startsWith("photos/")) {
                servePhoto(ex, path.substring("photos/".length()));
                return;
            }
            Endpoint endpoint = routes.get(path);
            if (endpoint == null) {
                sendJson(ex, 404, error(404, "NOT_FOUND"));
                return;
            }
            Map<String, String> params = new LinkedHashMap<String, String>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                byte[] body = readAll(ex.getRequestBody(), MAX_BODY);
                if (body == null) {
                    sendJson(ex, 413, error(413, "TOO_LARGE"));
                    return;
                }
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            JsonElement data;
            JsonObject body;
            try {
                synchronized (store) {
                    data = endpoint.handle(new Req(this, params));
                }
                body = new JsonObject();
                body.addProperty("status", 200);
                body.addProperty("result", "success");
                if (data != null && !data.isJsonNull()) {
                    body.add("data", data);
                }
            } catch (ApiError e) {
                body = error(e.status, e.code);
            }
            sendJson(ex, 200, body);
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 500, error(500, "SERVER_ERROR"));
        } finally {
            ex.close();
        }
    }

    private void servePhoto(HttpExchange ex, String name) throws IOException {
        String idText = name.endsWith(".jpg") ? name.substring(0, name.length() - 4) : name;
        Store.Photo photo = null;
        try {
            synchronized (store) {
                photo = store.photos.get(Integer.parseInt(idText));
            }
        } catch (NumberFormatException e) {
            photo = null;
        }
        if (photo == null || !("GET".equalsIgnoreCase(ex.getRequestMethod()) || "HEAD".equalsIgnoreCase(ex.getRequestMethod()))) {
            sendJson(ex, 404, error(404, "NOT_FOUND"));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", photo.contentType);
        ex.getResponseHeaders().set("Cache-Control", "max-age=86400");
        if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, photo.bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(photo.bytes);
        out.close();
    }

    static JsonObject error(int status, String code) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("result", "error");
        o.addProperty("error", code);
        return o;
    }

    private static void sendJson(HttpExchange ex, int httpStatus, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(httpStatus, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The whole body, or null when it is longer than limit bytes. */
    private static byte[] readAll(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) {
            if (out.size() + n > limit) {
                return null;
            }
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Adds the name=value pairs of a query string or form body (later values win). */
    static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String part : text.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String name = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // a malformed pair is skipped
            }
        }
    }
}
