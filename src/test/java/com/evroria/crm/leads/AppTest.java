/*
 * Base for Robolectric tests that drive MainActivity from launch against the StandIn server, with
 * the default time zone set to Store.IST for the test and restored afterwards. A test calls
 * standIn() first, may seed records through store() or the add helpers, and then calls open().
 * mark() fixes a starting index in the server's request log, and await() and requests() search
 * only from that index, so each check sees only traffic caused after that point. idle() pumps the
 * main looper in real time so background answers reach the UI. The static helpers lay out
 * RecyclerViews so their rows exist and search view trees for visible text.
 */
package com.evroria.crm.leads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evroria.crm.MainActivity;
import com.evroria.crm.R;
import com.evroria.crm.data.PrefsManager;
import com.evroria.crm.testing.StandIn;
import com.evroria.stub.Server;
import com.evroria.stub.Store;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Predicate;

/** The app from its start (signed in, MainActivity) against the stand-in, on a phone set to IST. */
abstract class AppTest {

    /**
     * Set by standIn() and null until then; tearDown checks for null before stopping it.
     */
    StandIn s;
    /**
     * Set by open(); tearDown drives it through pause, stop and destroy so the activity does not
     * outlive the test.
     */
    ActivityController<MainActivity> ctl;
    MainActivity main;
    /**
     * Captured when the test instance is built, before standIn() changes the default zone, so
     * tearDown can put it back for later tests in the same JVM.
     */
    private final TimeZone savedZone = TimeZone.getDefault();

    /** Starts the stand-in; records may be added to store() before open(). */
    void standIn(String email, String password) {
        // Set before the server and the app start, so every time the app formats or parses uses
        // the same zone as the Store helpers behind at() and today().
        TimeZone.setDefault(Store.IST);
        s = StandIn.start().signIn(email, password);
        // Records consent in the app's preferences before any activity is built, so open() starts
        // with consent already given.
        PrefsManager.getInstance(StandIn.app()).setConsentGiven();
    }

    Store store() { return s.server.store(); }

    /** The app's main screen, with every first load answered. */
    MainActivity open() {
        // setup() runs create, start, postCreate, resume and visible; the idle() that follows lets
        // the screen's first network loads come back.
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        main = ctl.get();
        idle();
        return main;
    }

    @After
    public void tearDown() {
        // Runs only if open() was called.
        if (ctl != null) ctl.pause().stop().destroy();
        // Some tests stop the server themselves, so a second stop may throw; that exception is
        // ignored.
        try { if (s != null) s.stop(); } catch (RuntimeException alreadyStopped) { }
        TimeZone.setDefault(savedZone);
    }

    /** Taps a bottom-navigation tab and returns its fragment. */
    @SuppressWarnings("unchecked")
    <T extends Fragment> T tab(int navId, String tag) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav)).setSelectedItemId(navId);
        // The fragment is looked up only after idling, because the navigation's fragment
        // transaction may still be pending. The unchecked cast fails at the caller if the tag
        // holds another type.
        idle();
        return (T) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The open sub-screen. */
    Fragment subScreen() {
        idle();
        // The loop keeps the last fragment whose tag starts with sub_screen and is not hidden.
        // When several sub-screens are stacked, the latest one in the manager's list wins; the
        // method returns null when there is none.
        Fragment f = null;
        for (Fragment x : main.getSupportFragmentManager().getFragments()) {
            if (x.getTag() != null && x.getTag().startsWith("sub_screen") && !x.isHidden()) f = x;
        }
        return f;
    }

    private int from;

    /** Later awaits look only at requests made from now on. */
    void mark() {
        idle();
        // Idles first so requests from earlier steps are already logged before they are counted.
        // from stays 0 until the first mark(), so awaits before that see the whole log.
        from = s.requests().size();
    }

    /** Runs the main looper until the stand-in has answered a request (since mark()) matching the test. */
    Server.Logged await(String method, String path, Predicate<String> query) {
        // A one-element array lets the lambda hand the match back out.
        Server.Logged[] hit = {null};
        // The condition is handed to StandIn.waitFor; if it never holds, the assertion fails with
        // the full request log in its message.
        assertTrue("no " + method + " " + path + " in " + s.requests(), StandIn.waitFor(() -> {
            List<Server.Logged> all = s.requests();
            // Math.min keeps subList from throwing when from exceeds the log size; for example,
            // from 5 with 3 entries logged gives an empty view.
            for (Server.Logged l : all.subList(Math.min(from, all.size()), all.size())) {
                // hit[0] is overwritten on each match, so the latest matching request since mark()
                // is returned. A null query is tested as the empty string, so predicates need no
                // null check.
                if (l.method.equals(method) && l.path.equals(path) && query.test(l.query == null ? "" : l.query)) hit[0] = l;
            }
            return hit[0] != null;
        }));
        // Idles once more so the app has handled the answer before the test asserts on the UI.
        idle();
        return hit[0];
    }

    /** Requests (since mark()) to a path whose query passes the test. */
    List<Server.Logged> requests(String path, Predicate<String> query) {
        // Idles first so answers to requests still in flight are logged before the log is
        // filtered.
        idle();
        List<Server.Logged> out = new ArrayList<>();
        List<Server.Logged> all = s.requests();
        for (Server.Logged l : all.subList(Math.min(from, all.size()), all.size())) {
            if (l.path.equals(path) && query.test(l.query == null ? "" : l.query)) out.add(l);
        }
        return out;
    }

    /** The newest showing dialog that shows this text. */
    static android.app.Dialog dialogWith(String text) {
        idle();
        List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        // Walks from the end so the most recently shown dialog wins; dialogs that were dismissed
        // stay in ShadowDialog's list and are skipped by isShowing().
        for (int i = shown.size() - 1; i >= 0; i--) {
            android.app.Dialog d = shown.get(i);
            if (d.isShowing() && shows(d.getWindow().getDecorView(), text)) return d;
        }
        throw new AssertionError("no dialog shows " + text);
    }

    /** Waits for in-flight answers to land. */
    static void idle() {
        // Pumps the looper for 300 ms of wall time, sleeping 10 ms between rounds so that
        // background threads can post their results; an interrupt ends the wait early.
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        }
        // Then advances the paused looper's clock by 500 ms, so delayed posts due within that
        // window also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Lays out a list so its rows exist as views. */
    static RecyclerView laidOut(RecyclerView rv) {
        // A 20000-pixel viewport makes the RecyclerView bind many rows at once so they can be
        // found by adapter position.
        return laidOut(rv, 20000);
    }

    static RecyclerView laidOut(RecyclerView rv, int height) {
        // Measures the view exactly 1080 wide and height tall, then lays it out at that size. A
        // RecyclerView creates row views only during layout, so without this step
        // findViewHolderForAdapterPosition finds nothing. A small height such as 1500 leaves
        // content below the fold to scroll to.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, height);
        return rv;
    }

    /** The row view at an adapter position. */
    static View row(RecyclerView rv, int position) {
        laidOut(rv);
        RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(position);
        // Null when the position is not among the laid-out rows.
        return vh == null ? null : vh.itemView;
    }

    /** Texts of a view id over all laid-out rows, in order. */
    static List<String> texts(RecyclerView rv, int id) {
        laidOut(rv);
        List<String> out = new ArrayList<>();
        // Skips positions that are not bound, rows lacking the id, non-TextViews and views that
        // are not VISIBLE, so the result can be shorter than the item count.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(i);
            View v = vh == null ? null : vh.itemView.findViewById(id);
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    /** True when a visible text under root contains the given text (snackbars, dialogs). */
    static boolean shows(View root, String text) {
        // isShown() requires the view and all its ancestors to be visible, so text inside a hidden
        // parent does not count; the match is by substring.
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().contains(text)) return true;
        if (root instanceof ViewGroup) {
            // Depth-first over the children, stopping at the first match.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
        }
        return false;
    }

    boolean screenShows(String text) {
        return shows(main.getWindow().getDecorView(), text);
    }

    static void grantCallPermissions() {
        // Grants both permissions on the shadow application so the call path runs without a
        // permission prompt.
        shadowOf((Application) StandIn.app()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
    }

    /** The first activity started since the last look that passes the test, or null. */
    static Intent started(Predicate<Intent> which) {
        idle();
        // getNextStartedActivity consumes the shadow's queue, so intents that fail the test here
        // are discarded and later calls will not see them.
        for (Intent i; (i = shadowOf((Application) StandIn.app()).getNextStartedActivity()) != null; ) {
            if (which.test(i)) return i;
        }
        return null;
    }

    static Intent startedScreen(Class<?> activity) {
        return started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName()));
    }

    /** The first service started since the last look of this class, or null. */
    static Intent startedService(Class<?> service) {
        // Consumes the started-service queue like started(), but without idling first.
        for (Intent i; (i = shadowOf((Application) StandIn.app()).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) return i;
        }
        return null;
    }

    static final String NINA = "nina@sunrise.test", NINA_PASSWORD = "nina123";

    /** A new agent in Mohan's team, Nina Roy (u9), for tests that need records of their own. */
    void addNina() throws Exception {
        // Appends user u9, reporting to u2, directly to the store's users list. It must run after
        // standIn() and before the app loads anything that lists users.
        store().list("users").put(new JSONObject().put("id", "u9").put("name", "Nina Roy").put("email", NINA)
                .put("password", NINA_PASSWORD).put("role", "agent").put("status", "active").put("reports_to", "u2"));
        // Also adds u9 to team t1's member_ids, so team-scoped answers from the server include
        // this user.
        store().find("teams", "t1").getJSONArray("member_ids").put("u9");
    }

    /** IST server time of an epoch time. */
    static String at(long ms) { return Store.ist(ms); }

    /**
     * Store.dayStart with offset 0 gives the start of the current day; tests add hours and
     * multiples of 86 400 000 ms to it.
     */
    static long today() { return Store.dayStart(System.currentTimeMillis(), 0); }

    JSONObject addFollowup(String id, String leadId, String userId, long when, String status) throws Exception {
        JSONObject f = new JSONObject().put("id", id).put("lead_id", leadId).put("user_id", userId)
                .put("scheduled_at", at(when)).put("type", "call").put("note", "Note " + id)
                .put("status", status).put("kind", "lead");
        // A done follow-up gets completed_at one hour (3 600 000 ms) after its scheduled time.
        if ("done".equals(status)) f.put("completed_at", at(when + 3_600_000L));
        store().list("followups").put(f);
        return f;
    }

    JSONObject addCall(String id, String leadId, String userId, String phone, long when, int seconds, String status) throws Exception {
        // A null leadId is stored as JSON null for calls with no lead. disposition_id is d1 when
        // seconds > 0 and d4 otherwise.
        JSONObject c = new JSONObject().put("id", id).put("lead_id", leadId == null ? JSONObject.NULL : leadId)
                .put("user_id", userId).put("phone_number", phone).put("direction", "outbound").put("called_at", at(when))
                .put("duration", seconds).put("call_status", status).put("disposition_id", seconds > 0 ? "d1" : "d4")
                .put("has_recording", false);
        store().list("calls").put(c);
        return c;
    }

    /** A lead added to the stand-in's store for this test. */
    JSONObject addLead(String id, String name, String phone, String assignedTo, String extra) throws Exception {
        // Defaults are set first and then the extra fields, which may override them or created_at.
        // id, name, mobile_number and assigned_to are written last, so extra cannot override them.
        // created_at is 20 days back.
        JSONObject l = new JSONObject("{\"status\":\"new\",\"priority\":\"warm\",\"call_count\":0,\"process_id\":\"p1\"}");
        l.put("created_at", Store.ist(System.currentTimeMillis() - 86_400_000L * 20));
        // extra is a list of JSON members without braces, for example "status":"won"; an empty
        // string gives an empty object.
        JSONObject more = new JSONObject("{" + extra + "}");
        for (java.util.Iterator<String> k = more.keys(); k.hasNext(); ) { String key = k.next(); l.put(key, more.get(key)); }
        l.put("id", id).put("name", name).put("mobile_number", phone)
                .put("assigned_to", assignedTo == null ? JSONObject.NULL : assignedTo);
        store().list("leads").put(l);
        return l;
    }
}
