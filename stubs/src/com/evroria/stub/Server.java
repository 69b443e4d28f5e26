package com.evroria.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * Stand-in for the company's CRM back end, which can't be had here. A small HTTP server
 * (JDK com.sun.net.httpserver + org.json) on 127.0.0.1 that answers the app's requests from
 * its own store, loaded at start from stubs/data/seed.json.
 *
 * The company has no active licence: the store is read-only. Any request that would change
 * company records (every non-GET request that no area registered as served) is refused with
 * HTTP 403 {success:false, code:"read_only"}. Nothing turns this off.
 *
 * A request answers for the company in its X-Company-Id header (else the user's own): the
 * records of that company, with the user's role there; a company the user doesn't belong to is
 * refused (403).
 *
 * Endpoint groups live in their own classes (AuthApi, SyncApi, LicenceApi, ...) and are
 * registered by one line each in the constructor.
 */
public class Server {

    /** One endpoint: gets the request, returns the answer. */
    public interface Handler {
        Response handle(Request r) throws Exception;
    }

    /** What a handler sees: path parameters, query, JSON body, and the signed-in user. */
    public static final class Request {
        public String method, path, rawQuery, rawBody;
        public final Map<String, String> query = new HashMap<>();
        public final Map<String, String> params = new HashMap<>();
        public JSONObject body = new JSONObject();
        public JSONObject user;     // null only on open routes
        public String token;
        /** "http://host:port" as the client addressed this server. */
        public String base;
        /** The records of the company the request is for (store.all(): every company's). */
        public Store store;

        public String q(String name, String def) {
            String v = query.get(name);
            return v == null || v.isEmpty() ? def : v;
        }
        public int qInt(String name, int def) {
            try { return Integer.parseInt(query.get(name)); } catch (Exception e) { return def; }
        }
        public String userId() { return user == null ? "" : user.optString("id"); }
        public String role() { return user == null ? "" : user.optString("role"); }
    }

    /** An HTTP status and a JSON envelope. */
    public static final class Response {
        public final int status;
        public final JSONObject json;
        /** A file sent instead of the JSON, and its content type. */
        byte[] bytes;
        String type = "application/json; charset=utf-8";
        public Response(int status, JSONObject json) { this.status = status; this.json = json; }

        public static Response file(String type, byte[] bytes) {
            Response r = new Response(200, new JSONObject());
            r.type = type;
            r.bytes = bytes;
            return r;
        }

        public static Response ok(Object data) { return ok(data, null); }
        public static Response ok(Object data, String message) {
            JSONObject o = new JSONObject();
            put(o, "success", true);
            if (message != null) put(o, "message", message);
            if (data != null) put(o, "data", data);
            return new Response(200, o);
        }
        public static Response fail(int status, String message) {
            JSONObject o = new JSONObject();
            put(o, "success", false);
            put(o, "message", message);
            return new Response(status, o);
        }
        /** The licence refusal: the company is view only. */
        public static Response readOnly() {
            Response r = fail(403, Store.READ_ONLY_MESSAGE);
            put(r.json, "code", "read_only");
            put(r.json, "retry", false);
            return r;
        }
        private static void put(JSONObject o, String k, Object v) {
            try { o.put(k, v); } catch (Exception ignored) {}
        }
    }

    /** A request as it reached the server (for tests). */
    public static final class Logged {
        public final String method, path, query, body, userId;
        public final int status;
        Logged(String method, String path, String query, String body, String userId, int status) {
            this.method = method; this.path = path; this.query = query; this.body = body;
            this.userId = userId; this.status = status;
        }
        @Override public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " -> " + status;
        }
    }

    private static final class Route {
        final String method; final String[] parts; final boolean open; final Handler handler;
        Route(String method, String pattern, boolean open, Handler handler) {
            this.method = method; this.parts = pattern.split("/"); this.open = open; this.handler = handler;
        }
        boolean literal() {
            for (String p : parts) if (p.startsWith("{")) return false;
            return true;
        }
        Map<String, String> match(String method, String[] path) {
            if (!this.method.equals(method) || parts.length != path.length) return null;
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{")) params.put(parts[i].substring(1, parts[i].length() - 1), path[i]);
                else if (!parts[i].equals(path[i])) return null;
            }
            return params;
        }
    }

    private final Store store;
    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();
    private final List<Logged> log = new ArrayList<>();

    public Server(int port, Store store) throws IOException {
        this.store = store;
        AuthApi.register(this);
        SyncApi.register(this);
        LicenceApi.register(this);
        TeamApi.register(this);
        PerformanceApi.register(this);
        ApprovalsApi.register(this);
        RecallApi.register(this);
        AdminApi.register(this);
        SetupApi.register(this);
        DialerApi.register(this);
        LeadsApi.register(this);
        FollowUpsApi.register(this);
        CallLogsApi.register(this);
        HomeApi.register(this);
        CoachApi.register(this);
        PostCallApi.register(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
    }

    // ── route table ─────────
    public void get(String pattern, Handler h) { routes.add(new Route("GET", pattern, false, h)); }
    public void post(String pattern, Handler h) { routes.add(new Route("POST", pattern, false, h)); }
    public void put(String pattern, Handler h) { routes.add(new Route("PUT", pattern, false, h)); }
    /** A route that needs no token (sign-in). */
    public void open(String method, String pattern, Handler h) { routes.add(new Route(method, pattern, true, h)); }

    public Server start() { http.start(); return this; }
    public void stop() { http.stop(0); }
    public int port() { return http.getAddress().getPort(); }
    public String url() { return "http://127.0.0.1:" + port(); }
    public Store store() { return store; }

    public List<Logged> requests() { synchronized (log) { return new ArrayList<>(log); } }
    public void clearRequests() { synchronized (log) { log.clear(); } }

    private void serve(HttpExchange ex) throws IOException {
        Request r = new Request();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        r.rawQuery = ex.getRequestURI().getRawQuery();
        r.base = "http://" + ex.getRequestHeaders().getFirst("Host");
        r.rawBody = read(ex.getRequestBody());
        Response resp;
        try {
            resp = dispatch(r, ex.getRequestHeaders().getFirst("Authorization"), ex.getRequestHeaders().getFirst("X-Company-Id"));
        } catch (Exception e) {
            resp = Response.fail(500, "Server error: " + e);
        }
        synchronized (log) { log.add(new Logged(r.method, r.path, r.rawQuery, r.rawBody, r.userId(), resp.status)); }
        byte[] out = resp.bytes != null ? resp.bytes : resp.json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", resp.type);
        ex.sendResponseHeaders(resp.status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private Response dispatch(Request r, String auth, String company) throws Exception {
        if (r.rawQuery != null) {
            for (String kv : r.rawQuery.split("&")) {
                int eq = kv.indexOf('=');
                String k = eq < 0 ? kv : kv.substring(0, eq);
                String v = eq < 0 ? "" : kv.substring(eq + 1);
                r.query.put(decode(k), decode(v));
            }
        }
        if (!r.rawBody.trim().isEmpty()) {
            try { r.body = new JSONObject(r.rawBody); }
            catch (Exception e) { return Response.fail(400, "Body is not a JSON object"); }
        }
        String[] path = r.path.split("/");
        Route found = null;
        boolean pathKnown = false;
        for (int pass = 0; pass < 2 && found == null; pass++) {
            for (Route rt : routes) {
                if ((pass == 0) != rt.literal()) continue;
                if (rt.match(rt.method, path) != null) pathKnown = true;
                Map<String, String> p = rt.match(r.method, path);
                if (p != null) { found = rt; r.params.putAll(p); break; }
            }
        }
        r.store = store.in(company);
        if (found == null || !found.open) {
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            JSONObject u = store.userForToken(token);
            if (u == null) return Response.fail(401, "Unauthenticated: sign in again");
            r.token = token;
            if (company == null || company.isEmpty()) r.store = store.in(store.companyOf(u));
            r.user = r.store.user(u.optString("id"));
            if (r.user == null) return Response.fail(403, "You don't belong to this company");
        }
        if (found != null) return found.handler.handle(r);
        // Read-only store: a change that no area serves is refused.
        if (!"GET".equals(r.method)) return Response.readOnly();
        return Response.fail(pathKnown ? 405 : 404, "Not found: " + r.method + " " + r.path);
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Starts the stand-in: args = [port [seed.json path]]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : 8080;
        Store store = args.length > 1 ? Store.load(new java.io.File(args[1])) : Store.load();
        Server s = new Server(port, store).start();
        System.out.println("CRM back-end stand-in listening on " + s.url()
                + " (licence: read_only; Ctrl-C stops it)");
        new CountDownLatch(1).await();
    }
}
