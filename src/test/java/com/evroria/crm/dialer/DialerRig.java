/*
 * Sets up a signed-in agent's device before any activity starts. It resets static flags, starts
 * the StandIn server and signs in, stores consent and the synced processes, grants permissions and
 * settings, and registers in-memory call-log and contacts providers. Tests then call openDialer to
 * launch MainActivity on the dialer tab, look views up inside the "frag_dialer" fragment, move
 * time with idle, and take started activities and services from the shadow application. stop must
 * run after each test to tear down the activity and the server.
 */
package com.evroria.crm.dialer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evroria.crm.MainActivity;
import com.evroria.crm.PostCallActivity;
import com.evroria.crm.R;
import com.evroria.crm.capture.CaptureMode;
import com.evroria.crm.capture.SqliteCaptureStore;
import com.evroria.crm.data.PrefsManager;
import com.evroria.crm.services.CallTrackAssistService;
import com.evroria.crm.services.CallTrackingService;
import com.evroria.crm.testing.StandIn;
import com.evroria.crm.utils.CallGuardUi;
import com.evroria.stub.Server;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A signed-in agent's phone for the dialer tests: the stand-in, the app's session, and the
 * device as the tests set it (permissions, the call log and contacts providers, telephony state
 * through Robolectric's shadows).
 */
final class DialerRig {

    /**
     * The signed-in StandIn session; tests reach the logged requests and the server's store
     * through it.
     */
    final StandIn s;
    final Application app;
    final TelephonyManager tm;
    /**
     * controller and activity stay null until openDialer runs.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    DialerRig(String email, String password) {
        // Runs before StandIn starts and the app reads its statics, so flags left by an earlier
        // test cannot leak in.
        freshProcess();
        s = StandIn.start().signIn(email, password);
        app = (Application) StandIn.app();
        PrefsManager p = PrefsManager.getInstance(app);
        p.setConsentGiven();
        // The processes, as More → Sync stores them.
        p.setProcesses(s.call("GET", "/mobile/sync", null).optJSONObject("data").optJSONArray("processes").toString());
        // A phone the app was set up on: permissions, overlay and call track assist granted,
        // the one-time recording guide seen.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS);
        // Overlay permission and track assist are granted up front; tests that need them off turn
        // them off afterwards.
        ShadowSettings.setCanDrawOverlays(true);
        enableTrackAssist(true);
        app.getSharedPreferences("app_state", Context.MODE_PRIVATE).edit()
                .putBoolean("recording_guide_shown", true).apply();
        // The lists are static and shared across rigs, so they are emptied here. Tests must add
        // their rows after constructing the rig.
        Phone.calls.clear();
        Phone.contacts.clear();
        // Registers the providers under the real CallLog and ContactsContract authorities, so the
        // app's resolver queries reach Phone's lists.
        Robolectric.buildContentProvider(Phone.CallLogProvider.class).create(CallLog.AUTHORITY);
        Robolectric.buildContentProvider(Phone.ContactsProvider.class).create(ContactsContract.AUTHORITY);
        tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** The app's statics as a new process has them (other tests may have left them set). */
    static void freshProcess() {
        CallGuardUi.interceptForTests = false;
        CallGuardUi.serverRefreshEnabled = true;
        CaptureMode.forceLive = null;
        PostCallActivity.isShowing = false;
        SqliteCaptureStore.resetForTests();
    }

    void enableTrackAssist(boolean on) {
        // "package/ServiceClass" marks the service as enabled; an empty string leaves no
        // accessibility service enabled.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                on ? app.getPackageName() + "/" + CallTrackAssistService.class.getName() : "");
    }

    /** The app's start, then the Dialer tab. */
    DialerRig openDialer() {
        // setup() takes MainActivity through create, start and resume before the tab is selected.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_dialer);
        // Runs the posted fragment transaction so "frag_dialer" exists before any view lookup.
        idle(0);
        return this;
    }

    /**
     * Views are looked up under the fragment tagged "frag_dialer", so openDialer must have run
     * first.
     */
    View root() { return activity.getSupportFragmentManager().findFragmentByTag("frag_dialer").getView(); }

    View view(int id) { return root().findViewById(id); }

    String text(int id) { return ((TextView) view(id)).getText().toString(); }

    void click(int id) { view(id).performClick(); }

    boolean shown(int id) { return view(id).getVisibility() == View.VISIBLE; }

    /** Runs the main looper ms ahead (fake clock). */
    static void idle(long ms) {
        // Moves the looper's clock forward and runs every task due within ms; idle(0) runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The latest request with this method and path, waited for. */
    Server.Logged await(String method, String path, int count) {
        // Waits up to StandIn.waitFor's limit for at least count matching requests, then returns
        // the latest one.
        StandIn.waitFor(() -> count(method, path) >= count);
        return s.last(method, path);
    }

    int count(String method, String path) {
        int n = 0;
        // Matches on the method and the exact path; the query string is not part of the path.
        for (Server.Logged l : s.requests()) if (l.method.equals(method) && l.path.equals(path)) n++;
        return n;
    }

    /** The next started activity with this action (or, for null, any explicit one of this class). */
    Intent nextActivity(String actionOrClass) {
        // Every started intent up to and including the match is consumed, and non-matching ones
        // are dropped. A later lookup cannot see them, and null means the queue ran out.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (actionOrClass.equals(i.getAction())
                    || (i.getComponent() != null && actionOrClass.equals(i.getComponent().getClassName()))) return i;
        }
        return null;
    }

    /** The tracker the dialer started for its next dial, running. */
    ServiceController<CallTrackingService> tracker() {
        // Like nextActivity, this drains started services, discarding the others. It then builds a
        // real CallTrackingService from the captured intent and runs onCreate and onStartCommand;
        // the caller destroys it.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (CallTrackingService.class.getName().equals(i.getComponent().getClassName())) {
                return Robolectric.buildService(CallTrackingService.class, i).create().startCommand(0, 1);
            }
        }
        return null;
    }

    /** The phone's side of a placed call: off hook, its call-log row, back to idle, then the settle time. */
    long call(String number, int talkSeconds) {
        // Captured before going off hook; it becomes the call-log row's date and is returned so
        // tests can match it.
        long at = System.currentTimeMillis();
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, number);
        idle(1000);
        // Row ids are 100 plus the current list size, so the first call through here gets "100".
        // The row is added before idle so the app finds it when the line goes idle.
        Phone.calls.add(new Object[]{String.valueOf(100 + Phone.calls.size()), number,
                CallLog.Calls.OUTGOING_TYPE, talkSeconds, at});
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, number);
        // Three seconds of looper time for the dialer to react to the idle state.
        idle(3000);
        return at;
    }

    /** The latest shown list dialog (process or SIM picker) that offers this item; its list is clicked there. */
    static void pick(String item) {
        List<Dialog> shown = new ArrayList<>(ShadowDialog.getShownDialogs());
        // Reversed so the most recently shown dialog is tried first.
        java.util.Collections.reverse(shown);
        for (Dialog d : shown) {
            ListView list = d instanceof androidx.appcompat.app.AlertDialog
                    ? ((androidx.appcompat.app.AlertDialog) d).getListView()
                    : d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getListView() : null;
            // Dialogs without a list, or already dismissed, cannot take the pick.
            if (list == null || !d.isShowing()) continue;
            for (int i = 0; i < list.getCount(); i++) {
                // A substring match, so a short label fragment is enough to select an item.
                if (String.valueOf(list.getItemAtPosition(i)).contains(item)) {
                    list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                    return;
                }
            }
        }
        // Nothing matched in any open list dialog, so the test fails here.
        throw new AssertionError("no dialog offers " + item);
    }

    void stop() {
        // controller is null when openDialer never ran; the server is stopped either way.
        if (controller != null) controller.pause().stop().destroy();
        s.stop();
    }

    /** The phone's call log and contacts, as content providers. */
    static final class Phone {
        /** {_id, number, type, duration, date}. */
        static final List<Object[]> calls = new ArrayList<>();
        /** {display_name, number}. */
        static final List<String[]> contacts = new ArrayList<>();

        public static class CallLogProvider extends Provider {
            private static final String[] COLS = {CallLog.Calls._ID, CallLog.Calls.NUMBER,
                    CallLog.Calls.TYPE, CallLog.Calls.DURATION, CallLog.Calls.DATE};

            @Override
            public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
                MatrixCursor c = new MatrixCursor(projection);
                // The first selection argument is read as epoch milliseconds and only rows dated
                // after it are returned; the selection text itself is ignored.
                long since = args != null && args.length > 0 ? Long.parseLong(args[0]) : 0;
                List<Object[]> rows = new ArrayList<>(calls);
                // Sorted by date ascending, then reversed when the sort order ends with DESC.
                rows.sort((a, b) -> Long.compare((long) a[4], (long) b[4]));
                if (order != null && order.endsWith("DESC")) java.util.Collections.reverse(rows);
                for (Object[] r : rows) {
                    if ((long) r[4] > since) c.addRow(pick(projection, COLS, r));
                }
                return c;
            }
        }

        /** ContactsContract phones, filtered by "&lt;column&gt; LIKE ?" as the dial pad asks. */
        public static class ContactsProvider extends Provider {
            private static final String[] COLS = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER};

            @Override
            public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
                MatrixCursor c = new MatrixCursor(projection);
                // Filters on the number column when the selection starts with its name, otherwise
                // on the display name.
                int col = sel != null && sel.startsWith(COLS[1]) ? 1 : 0;
                // Strips the % wildcards and lowercases, so a LIKE "%98765%" becomes a plain
                // contains test; args must not be null.
                String like = args[0].replace("%", "").toLowerCase(Locale.US);
                for (String[] r : contacts) {
                    // Stored numbers are reduced to digits, so "+91 98765 00001" is compared as
                    // "919876500001".
                    String v = col == 1 ? r[1].replaceAll("[^0-9]", "") : r[0].toLowerCase(Locale.US);
                    if (v.contains(like)) c.addRow(pick(projection, COLS, r));
                }
                return c;
            }
        }

        /**
         * Maps each requested column to the row value of the column with the same name; unknown
         * columns stay null.
         */
        private static Object[] pick(String[] projection, String[] cols, Object[] row) {
            Object[] out = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                for (int j = 0; j < cols.length; j++) if (cols[j].equals(projection[i])) out[i] = row[j];
            }
            return out;
        }

        /**
         * Only query answers; every other provider operation is a no-op.
         */
        abstract static class Provider extends ContentProvider {
            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues v) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        }
    }

    /**
     * A body that is not JSON fails the test, with the request and its body in the message.
     */
    static JSONObject body(Server.Logged l) {
        try { return new JSONObject(l.body); } catch (Exception e) { throw new AssertionError(l + ": " + l.body); }
    }
}
