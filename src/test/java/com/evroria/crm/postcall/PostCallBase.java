package com.evroria.crm.postcall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evroria.crm.PostCallActivity;
import com.evroria.crm.R;
import com.evroria.crm.capture.CaptureMode;
import com.evroria.crm.capture.SqliteCaptureStore;
import com.evroria.crm.services.CallTrackingService;
import com.evroria.crm.services.GlobalCallMonitorService;
import com.evroria.crm.testing.StandIn;
import com.evroria.crm.utils.PendingOutcomes;
import com.evroria.stub.Server;
import com.google.android.material.chip.Chip;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The post-call tests' start: the stand-in with the agent signed in, and the form opened as the app opens it. */
public abstract class PostCallBase {

    protected StandIn s;
    /**
     * Every controller open() has made; close() searches it for the one that owns a given
     * activity.
     */
    private final List<ActivityController<PostCallActivity>> opened = new ArrayList<>();

    @Before
    public void startStandIn() throws Exception {
        s = StandIn.start().signIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        // State the app keeps in statics: each test starts from none.
        for (Object[] f : new Object[][]{{PostCallActivity.class, "lastPostCallShownTime", 0L},
                {com.evroria.crm.data.LocalDB.class, "instance", null},
                {com.evroria.crm.coach.CoachEngine.class, "instance", null},
                {com.evroria.crm.utils.TemplatePicker.class, "cached", null},
                {com.evroria.crm.utils.PostCallGate.class, "receiver", null}}) {
            // Each triple is class, static field name and value; reflection reaches private
            // fields, and a null instance makes the next use build a fresh one.
            setStatic((Class<?>) f[0], (String) f[1], f[2]);
        }
        ((List<?>) getStatic(com.evroria.crm.utils.PostCallGate.class, "pending")).clear();
        // JobIntentService keeps the job scheduler of the first context that queued work.
        ((Map<?, ?>) getStatic(androidx.core.app.JobIntentService.class, "sClassWorkEnqueuer")).clear();
        // Public test flags and stores are reset here too, because statics outlive a single test
        // in the same process.
        PostCallActivity.isShowing = false;
        CaptureMode.forceLive = null;
        com.evroria.crm.utils.CallGuardUi.interceptForTests = false;
        SqliteCaptureStore.resetForTests();
        // Rows and names live in statics shared by every test, so they must be emptied before the
        // providers are registered.
        FakeCallLog.rows.clear();
        FakeContacts.names.clear();
        // Registering under the system authorities routes the app's call-log and contacts queries
        // to the fakes.
        Robolectric.buildContentProvider(FakeCallLog.class).create(CallLog.AUTHORITY);
        Robolectric.buildContentProvider(FakeContacts.class).create(ContactsContract.AUTHORITY);
    }

    @After
    public void stopStandIn() {
        // Cleared again after the test, so a test that forced capture mode leaves nothing set for
        // the next one.
        CaptureMode.forceLive = null;
        s.stop();
    }

    /** The phone's call log: rows of {_id, number, type, duration, date}. */
    public static class FakeCallLog extends ContentProvider {
        /**
         * Each row holds the five values in COLS order; tests append to it directly and read back
         * fields such as index 4, the date.
         */
        public static final List<Object[]> rows = new ArrayList<>();
        private static final String[] COLS = {CallLog.Calls._ID, CallLog.Calls.NUMBER,
                CallLog.Calls.TYPE, CallLog.Calls.DURATION, CallLog.Calls.DATE};

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            // The cursor's columns follow the caller's projection. Each requested column is looked
            // up by name in COLS, and one not found stays null.
            MatrixCursor c = new MatrixCursor(projection);
            // Only the first selection argument is used.
            String a = args == null || args.length == 0 ? "" : args[0];
            for (Object[] r : rows) {
                // A null selection returns every row; a selection starting with the id column
                // matches the row whose id equals the argument; any other selection keeps rows
                // dated strictly after the argument read as a long. For example, rows dated t and
                // t+70000 with argument t return only the second.
                boolean match = sel == null || (sel.startsWith(CallLog.Calls._ID) ? a.equals(r[0])
                        : (long) r[4] > Long.parseLong(a));
                if (!match) continue;
                Object[] out = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    for (int j = 0; j < COLS.length; j++) if (COLS[j].equals(projection[i])) out[i] = r[j];
                }
                c.addRow(out);
            }
            return c;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The address book: a phone lookup answers the name saved for the number. */
    public static class FakeContacts extends FakeCallLog {
        static final Map<String, String> names = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            // The lookup URI's last path segment is taken as the number and must match a key
            // exactly. A hit returns one single-value row with the name, and a miss returns an
            // empty cursor; because MatrixCursor rejects rows whose width differs from its column
            // count, the projection must have one column.
            if (names.containsKey(uri.getLastPathSegment())) c.addRow(new Object[]{names.get(uri.getLastPathSegment())});
            return c;
        }
    }

    /** The popup intent the call tracker builds when a dialled lead call ends (CTS:977-999). */
    protected static Intent trackerIntent(String leadId, String name, String phone, int duration,
                                          boolean connected, String cid) throws Exception {
        // The private method is found by its exact parameter list, so a changed signature fails
        // here with NoSuchMethodException.
        Method m = CallTrackingService.class.getDeclaredMethod("createPostCallIntent", String.class,
                String.class, String.class, int.class, boolean.class, long.class, long.class, String.class);
        m.setAccessible(true);
        // The call ended 2 s ago. Its start is put the duration plus 8 s earlier, so a 95 s call
        // started 103 s before its end.
        long end = System.currentTimeMillis() - 2_000;
        // The method is invoked on a service that is built but never created.
        Intent it = (Intent) m.invoke(Robolectric.buildService(CallTrackingService.class).get(), leadId, name,
                phone, duration, connected, end - duration * 1000L - 8_000, end, "ds-1");
        // The two extras are added on top of whatever the service's method put in the intent.
        return it.putExtra("client_call_id", cid).putExtra("dial_placed", true);
    }

    /** The popup the call monitor opens for a call the app did not place (a new call-log row). */
    protected static Intent monitorPopup(String rowId, String phone, int logType, int duration) {
        // The row is dated so that date plus duration lands 5 s before now.
        long at = System.currentTimeMillis() - duration * 1000L - 5_000;
        FakeCallLog.rows.add(new Object[]{rowId, phone, logType, duration, at});
        GlobalCallMonitorService.setCrmCallActive(StandIn.app(), false);
        // The scan window is 1 s either side of the row's date.
        GlobalCallMonitorService.requestSessionScan(at - 1_000, at + 1_000);
        shadowOf(Looper.getMainLooper()).idle();
        // The popup is taken from the application's shadow; if nothing was started, the test fails
        // here with a clear message.
        Intent it = shadowOf((Application) StandIn.app()).getNextStartedActivity();
        if (it == null) throw new AssertionError("the monitor opened no post-call page");
        return it;
    }

    /** A call waiting in the pending-outcomes list, and the page intent the list opens for it. */
    protected static Intent pendingPage(String cid, String phone, String leadId, String name, int duration, String type) {
        // The call is placed ten minutes back, and its end is the start plus the duration plus 10
        // s.
        long start = System.currentTimeMillis() - 600_000;
        JSONObject o = PendingOutcomes.item(cid, null, phone, leadId, name, duration, type,
                start, start + duration * 1000L + 10_000, false, null);
        // The item is stored before the intent is built, so the page opens for an entry the list
        // holds.
        PendingOutcomes.add(StandIn.app(), o);
        return PendingOutcomes.pageIntent(StandIn.app(), o);
    }

    protected ActivityController<PostCallActivity> open(Intent it) {
        ActivityController<PostCallActivity> c = Robolectric.buildActivity(PostCallActivity.class, it).setup();
        opened.add(c);
        // Until the stand-in has seen no new request (lookup, lead refresh) for a while.
        int n;
        // Compares the request count before and after each 200 ms idle and stops on the first
        // round that adds nothing, so open() always takes at least 200 ms.
        do {
            n = s.requests().size();
            idleFor(200);
        } while (n != s.requests().size());
        return c;
    }

    /** The agent leaves the form; a later call's popup may open (past the 5 s duplicate window). */
    protected void close(PostCallActivity a) throws Exception {
        for (ActivityController<PostCallActivity> c : opened) {
            // Only controllers made by open() are torn down; the activity is finished first, then
            // taken through pause, stop and destroy.
            if (c.get() == a) { a.finish(); c.pause().stop().destroy(); }
        }
        setStatic(PostCallActivity.class, "lastPostCallShownTime", 0L);
    }

    /** Runs the looper for about ms of real time, so that background answers arrive. */
    protected static boolean idleFor(long ms) {
        // Measured in wall-clock time, not looper time: each pass drains the main looper and
        // sleeps 5 ms, so answers that background threads post back are handled. It returns true
        // so it can be chained with && inside waitFor conditions.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // An interrupt ends the wait early.
            try { Thread.sleep(5); } catch (InterruptedException e) { return true; }
        }
        return true;
    }

    protected static <T extends View> T view(PostCallActivity a, int id) { return a.findViewById(id); }

    protected static String text(PostCallActivity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /** Every text view under root whose text contains part. */
    protected static List<TextView> texts(View root, String part) {
        List<TextView> out = new ArrayList<>();
        // Depth-first, each view before its children. An empty part matches every text view, which
        // input() and cards() use to walk them all.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) out.add((TextView) root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) root).getChildAt(i), part));
        }
        return out;
    }

    private static TextView shown(PostCallActivity a, String part) {
        // isShown() is false when the view or any ancestor is hidden, so text in collapsed
        // sub-forms is skipped.
        for (TextView t : texts(a.getWindow().getDecorView(), part)) if (t.isShown()) return t;
        return null;
    }

    protected static boolean shows(PostCallActivity a, String part) { return shown(a, part) != null; }

    protected static TextView find(PostCallActivity a, String part) {
        TextView t = shown(a, part);
        if (t == null) throw new AssertionError("no view shows \"" + part + "\"");
        return t;
    }

    /** The shown input with this hint (the sub-forms' fields). */
    protected static EditText input(PostCallActivity a, String hint) {
        for (TextView t : texts(a.getWindow().getDecorView(), "")) {
            // A view with no hint compares as the string "null".
            if (t instanceof EditText && t.isShown() && hint.contentEquals(String.valueOf(t.getHint()))) return (EditText) t;
        }
        throw new AssertionError("no input \"" + hint + "\"");
    }

    /** The labels of the outcome cards, in order. */
    protected static List<String> cards(PostCallActivity a) {
        List<String> out = new ArrayList<>();
        for (TextView t : texts(a.findViewById(R.id.disposition_container), "")) {
            // A card's label begins with a first token and spaces, which the regex drops: "❌  Not
            // connected" becomes "Not connected".
            if (t instanceof Chip) out.add(t.getText().toString().replaceFirst("^\\S+\\s+", ""));
        }
        return out;
    }

    protected static void pick(PostCallActivity a, String label) { find(a, label).performClick(); }

    protected static String toast() { return String.valueOf(ShadowToast.getTextOfLatestToast()); }

    /** Taps the button and waits for the stand-in to log the outcome at path; returns its body. */
    protected JSONObject submitTo(PostCallActivity a, int button, String path) throws Exception {
        a.findViewById(button).performClick();
        // Waits until a POST to this path is logged, then idles 100 ms more so the activity
        // handles the answer.
        StandIn.waitFor(() -> s.last("POST", path) != null && idleFor(100));
        Server.Logged l = s.last("POST", path);
        // On failure the message carries the latest toast and every logged request.
        if (l == null) throw new AssertionError("nothing reached " + path + "; toast: " + toast() + "; " + s.requests());
        return new JSONObject(l.body);
    }

    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        // setAccessible lets the test reach private fields; null below is the target because the
        // field is static.
        f.setAccessible(true);
        f.set(null, value);
    }

    protected static Object getStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
