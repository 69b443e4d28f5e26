/*
 * Runs ApiClient against StandIn's server under Robolectric. It checks that asynchronous get and
 * post deliver JSON to ApiCallback on the main thread, and that errors split between onError and
 * onHttpError. It also covers transport failures and the licence answers: a refused write in
 * read-only mode versus a blocking code that opens LicenceBlockActivity. Finally it covers
 * postSync's blocking response and token refresh. Each test signs the agent in first and stops the
 * server afterwards. Probe objects record which callback ran and on which thread, so await() can
 * check both.
 */
package com.evroria.crm.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.evroria.crm.testing.StandIn;
import com.evroria.crm.v25.LicenceBlockActivity;
import com.evroria.stub.Server;
import com.evroria.stub.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private StandIn standIn;
    private ApiClient api;

    /** Records what reached which callback, and on which thread. */
    static class Probe implements ApiClient.ApiCallback {
        /**
         * httpCode stays −1 unless onHttpError runs, which lets tests tell the two error paths
         * apart. onMain is ANDed, so a single callback off the main thread fails it for good.
         */
        JSONObject ok; String error; int httpCode = -1; boolean onMain = true; boolean done;
        @Override public void onSuccess(JSONObject r) { ok = r; finish(); }
        @Override public void onError(String e) { error = e; finish(); }
        void finish() { onMain &= Looper.myLooper() == Looper.getMainLooper(); done = true; }
    }

    /** Same, but keeps the HTTP status (as PostCallActivity and MainActivity do). */
    static class HttpProbe extends Probe {
        /**
         * A plain Probe has no onHttpError, so HTTP errors reach its onError through the
         * interface's default, as the wrong-token test shows.
         */
        @Override public void onHttpError(int code, String e) { httpCode = code; error = e; finish(); }
    }

    @Before public void setUp() {
        standIn = StandIn.start().signIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        api = ApiClient.getInstance(StandIn.app());
    }

    @After public void tearDown() { standIn.stop(); }

    /**
     * Waits until a callback has run, then fails if any callback ran off the main thread. It
     * returns the probe so calls can chain.
     */
    private <T extends Probe> T await(T p) {
        assertTrue("no callback", StandIn.waitFor(() -> p.done));
        assertTrue("callback off the main thread", p.onMain);
        return p;
    }

    @Test public void getAndPostReachCallbacksOnMainThreadWithData() throws Exception {
        Probe sync = new Probe();
        api.get("/mobile/sync", sync);
        await(sync);
        assertTrue(sync.ok.optBoolean("success"));
        assertEquals("read_only", sync.ok.getJSONObject("data").getJSONObject("licence").getString("state"));

        Probe hb = new Probe();
        api.post("/mobile/heartbeat", new JSONObject().put("status", "available").put("app_version", "2.11.0"), hb);
        await(hb);
        // The agent's seeded follow-ups due by tonight: one today, one overdue.
        assertEquals(2, hb.ok.getJSONObject("data").getInt("pending_followups"));
        // The request log shows the server tied the call to user u3 and received the body as sent.
        Server.Logged req = standIn.last("POST", "/mobile/heartbeat");
        assertEquals("u3", req.userId);
        assertEquals("2.11.0", new JSONObject(req.body).getString("app_version"));
    }

    @Test public void wrongTokenReachesOnErrorThroughTheDefaultHttpHook() {
        // A token the server does not know gives a 401, which Probe sees in onError because it has
        // no HTTP hook.
        PrefsManager.getInstance(StandIn.app()).setToken("stub.not-a-token");
        Probe p = new Probe();
        api.get("/mobile/sync", p);
        await(p);
        assertNull(p.ok);
        assertTrue(p.error, p.error.startsWith("Unauthenticated"));
        assertEquals(401, standIn.last("GET", "/mobile/sync").status);
    }

    @Test public void httpErrorReachesOnHttpErrorWithStatus() {
        HttpProbe p = new HttpProbe();
        api.get("/mobile/no-such-thing", p);
        await(p);
        assertEquals(404, p.httpCode);
        assertTrue(p.error, p.error.startsWith("Not found"));
    }

    @Test public void transportFailureIsWordedAsANetworkProblem() throws Exception {
        int closedPort;
        // Binding port 0 takes a free port, and closing it at once leaves nothing listening there.
        // The connection is refused with no HTTP status, which postSync reports as http 0.
        try (ServerSocket s = new ServerSocket(0)) { closedPort = s.getLocalPort(); }
        PrefsManager.getInstance(StandIn.app()).setServerUrl("http://127.0.0.1:" + closedPort);
        HttpProbe p = new HttpProbe();
        api.get("/mobile/sync", p);
        await(p);
        assertEquals("onError, not onHttpError", -1, p.httpCode);
        assertTrue(p.error, p.error.toLowerCase().contains("network"));
        assertEquals(0, api.postSync("/mobile/calls", "{}").http);
    }

    @Test public void refusedWriteStoresTheReadOnlyMessage() {
        HttpProbe p = new HttpProbe();
        api.post("/mobile/followups/complete", new JSONObject(), p);
        await(p);
        assertEquals(403, p.httpCode);
        assertEquals(Store.READ_ONLY_MESSAGE, p.error);
        // The refusal's message is also kept in prefs under v25_read_only_msg.
        assertEquals(Store.READ_ONLY_MESSAGE, PrefsManager.getInstance(StandIn.app()).getString("v25_read_only_msg", ""));
        // read_only downgrades in place: no blocking screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test public void postSyncReturnsStatusJsonAndTimes() {
        // The server answers writes in read-only mode with 403 and code read_only. SyncResponse
        // carries the status, parsed JSON, raw body, and send and receive times, with receipt
        // never before sending.
        ApiClient.SyncResponse r = api.postSync("/mobile/calls", "{\"calls\":[]}");
        assertEquals(403, r.http);
        assertEquals("read_only", r.json.optString("code"));
        assertTrue(r.body.contains("read_only"));
        assertTrue(r.sentAt > 0 && r.receivedAt >= r.sentAt);
    }

    @Test public void otherLicenceCodeOpensTheBlockScreen() throws Exception {
        // A licence answer other than read_only, as a real back end may give (402 + code).
        standIn.server.get("/test/suspended", r -> {
            // Adds a route that answers 402 with code suspended, a licence state other than
            // read_only.
            Server.Response x = Server.Response.fail(402, "Licence suspended: contact billing");
            x.json.put("code", "suspended");
            return x;
        });
        Probe p = new Probe();
        api.get("/test/suspended", p);
        await(p);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(LicenceBlockActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("suspended", started.getStringExtra("code"));

        // Building the started intent into the activity shows the server's message somewhere in
        // its view tree.
        LicenceBlockActivity a = Robolectric.buildActivity(LicenceBlockActivity.class, started).setup().get();
        assertTrue(shownText(a.getWindow().getDecorView()).contains("Licence suspended: contact billing"));
    }

    @Test public void refreshIfStaleRenewsAnOldTokenOnly() {
        PrefsManager p = PrefsManager.getInstance(StandIn.app());
        String old = p.getToken();
        api.refreshIfStale();          // fresh token: nothing sent
        // Backdating the issue time by twice TOKEN_STALE_MS makes the token stale. The refresh
        // runs asynchronously, so the test waits for the token to change. It then counts exactly
        // one request to REFRESH_PATH, since the first call with a fresh token sent none.
        p.setTokenIssuedAt(System.currentTimeMillis() - 2 * ApiClient.TOKEN_STALE_MS);
        api.refreshIfStale();
        assertTrue(StandIn.waitFor(() -> !old.equals(p.getToken())));
        assertEquals(1, standIn.requests().stream().filter(r -> r.path.equals(ApiClient.REFRESH_PATH)).count());
        assertNotEquals(old, p.getToken());
        Probe ok = new Probe();
        api.get("/mobile/sync", ok);
        assertTrue(await(ok).ok.optBoolean("success"));
    }

    /**
     * Walks the view tree depth first, joining every TextView's text one child per line, so an
     * assertion can search the whole screen.
     */
    private static String shownText(android.view.View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) sb.append(shownText(g.getChildAt(i))).append('\n');
        }
        return sb.toString();
    }
}
