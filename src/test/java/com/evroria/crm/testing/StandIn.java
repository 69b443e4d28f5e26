/*
 * Starts a Server seeded from Store on a free port inside the test JVM, after clearing app
 * singletons, and points PrefsManager's server URL at it. signIn then performs a real login and
 * writes the session into PrefsManager. Calls in the app that check the login state see it as if a
 * user had signed in. The Server logs every request, and requests and last let tests inspect that
 * log. waitFor pumps Robolectric's main looper while polling a condition. start must come before
 * signIn, and stop belongs in teardown.
 */
package com.evroria.crm.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.evroria.crm.data.ApiClient;
import com.evroria.crm.data.PrefsManager;
import com.evroria.stub.Server;
import com.evroria.stub.Store;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: runs the back-end stand-in (stubs/) in this JVM on a free port and points the
 * app's server URL at it. Typical use:
 *   StandIn s = StandIn.start().signIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
 *   ... drive the app ...; StandIn.waitFor(() -> done[0]);
 *   s.last("POST", "/mobile/heartbeat").body; s.stop();   // in @After
 */
public final class StandIn {

    /**
     * Accounts the seed accepts. signIn throws if a pair is refused.
     */
    public static final String ADMIN = "admin@sunrise.test", ADMIN_PASSWORD = "admin123";
    public static final String MANAGER = "manager@sunrise.test", MANAGER_PASSWORD = "manager123";
    public static final String AGENT = "agent@sunrise.test", AGENT_PASSWORD = "agent123";

    public final Server server;
    /** The signed-in user from the sign-in answer (id, name, email, role, company_id, company_name). */
    public JSONObject user;

    private StandIn(Server server) { this.server = server; }

    /** Starts the stand-in from the seed, with fresh app singletons, and sets the server URL. */
    public static StandIn start() {
        try {
            // Must run before PrefsManager.getInstance below, or that call would return an
            // instance bound to an earlier test's context.
            resetSingletons();
            // Port 0 asks the OS for any free port. url() then reports the port actually bound.
            Server s = new Server(0, Store.load()).start();
            PrefsManager.getInstance(app()).setServerUrl(s.url());
            return new StandIn(s);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Signs in over HTTP and stores the session the way the app keeps it (PrefsManager). */
    public StandIn signIn(String email, String password) {
        // The token is null here, so the login request is sent without an Authorization header.
        JSONObject ans = call("POST", "/mobile/login", "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}", null);
        JSONObject data = ans.optJSONObject("data");
        // A refused sign-in has no data object. The server's whole answer goes into the exception
        // message.
        if (data == null) throw new IllegalStateException("sign-in failed: " + ans);
        user = data.optJSONObject("user");
        PrefsManager p = PrefsManager.getInstance(app());
        p.setToken(data.optString("token"));
        // Stamps the token with the current time.
        p.setTokenIssuedAt(System.currentTimeMillis());
        // The services' startIfLoggedIn methods depend on this flag. Before it is set they start
        // nothing.
        p.setIsLoggedIn(true);
        p.setUserId(user.optString("id"));
        p.setUserName(user.optString("name"));
        p.setUserEmail(user.optString("email"));
        p.setUserRole(user.optString("role"));
        p.setCompanyId(user.optString("company_id"));
        p.setCompanyName(user.optString("company_name"));
        // The answer must include a companies array, since optJSONArray gives null when it is
        // absent.
        p.setCompanies(data.optJSONArray("companies").toString());
        return this;
    }

    /** A direct request to the stand-in (not through ApiClient), with the stored token. */
    public JSONObject call(String method, String path, String body) {
        return call(method, path, body, PrefsManager.getInstance(app()).getToken());
    }

    private JSONObject call(String method, String path, String body, String token) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
            c.setRequestMethod(method);
            // The bearer header is added only when a token is passed.
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            // HttpURLConnection throws from getInputStream for status 400 and above, so the error
            // stream is read instead. A 403 therefore returns its JSON body rather than an
            // exception.
            InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Copies bytes until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            // A body that is not JSON throws, and the catch below wraps it.
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Every request that reached the stand-in, oldest first. */
    public List<Server.Logged> requests() { return server.requests(); }

    /** The latest request with this method and path, or null. */
    public Server.Logged last(String method, String path) {
        List<Server.Logged> l = server.requests();
        // Walks the log from the end, so the newest match wins.
        for (int i = l.size() - 1; i >= 0; i--) {
            if (l.get(i).method.equals(method) && l.get(i).path.equals(path)) return l.get(i);
        }
        return null;
    }

    public void stop() { server.stop(); }

    /** Runs the paused main looper until cond holds (10 s at most); false on timeout. */
    public static boolean waitFor(BooleanSupplier cond) {
        // The deadline is measured on the wall clock, not the looper clock.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Runs every due main-looper task before each check, so callbacks posted by app code
            // can complete. The 5 ms sleep gives background threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            // An interrupt ends the wait as a timeout.
            try { Thread.sleep(5); } catch (InterruptedException e) { return false; }
        }
        return false;
    }

    public static Context app() { return RuntimeEnvironment.getApplication(); }

    /** App singletons keep the context of the test that made them; each test gets new ones. */
    private static void resetSingletons() throws Exception {
        // Each class keeps its singleton in a static field named instance. Nulling it makes the
        // next getInstance or get build a new one on the current application.
        for (Class<?> c : new Class<?>[]{PrefsManager.class, ApiClient.class, com.evroria.crm.coach.CoachEngine.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // AppCompat keeps every live activity's delegate, and a new night mode (ThemeManager)
        // recreates them all: earlier tests' activities must not be among them.
        java.lang.reflect.Field d = androidx.appcompat.app.AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        // The static collection is cleared in place through reflection.
        d.setAccessible(true);
        ((java.util.Collection<?>) d.get(null)).clear();
    }
}
