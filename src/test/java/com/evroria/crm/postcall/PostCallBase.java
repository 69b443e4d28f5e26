package com.evroria.crm.postcall;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evroria.crm.PostCallActivity;
import com.evroria.crm.capture.CaptureMode;
import com.evroria.crm.capture.SqliteCaptureStore;
import com.evroria.crm.data.LocalDB;
import com.evroria.crm.services.CallTrackingService;
import com.evroria.crm.services.GlobalCallMonitorService;
import com.evroria.crm.utils.PendingOutcomes;
import com.evroria.crm.testing.StandIn;
import com.evroria.crm.utils.CallGuardUi;
import com.evroria.crm.utils.PostCallGate;
import com.evroria.crm.utils.TemplatePicker;
import com.evroria.stub.Server;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared set-up of the post-call tests: the stand-in with the agent signed in, fresh process-wide
 * state, and the post-call form opened with the intent the call tracker builds for it.
 */
public abstract class PostCallBase {

    protected StandIn s;

    @Before
    public void startStandIn() throws Exception {
        s = StandIn.start().signIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        // Process-wide state the app keeps in statics: each test starts from none.
        setStatic(PostCallActivity.class, "lastPostCallShownTime", 0L);
        setStatic(LocalDB.class, "instance", null);
        setStatic(com.evroria.crm.coach.CoachEngine.class, "instance", null);
        setStatic(TemplatePicker.class, "cached", null);
        setStatic(PostCallGate.class, "receiver", null);
        ((List<?>) getStatic(PostCallGate.class, "pending")).clear();
        PostCallActivity.isShowing = false;
        CaptureMode.forceLive = null;
        CallGuardUi.interceptForTests = false;
        SqliteCaptureStore.resetForTests();
        phoneProviders();
    }

    /** The phone's call log: rows of {_id, number, type, duration, date}. */
    public static class FakeCallLog extends ContentProvider {
        static final List<Object[]> rows = new ArrayList<>();
        private static final String[] COLS = {CallLog.Calls._ID, CallLog.Calls.NUMBER,
                CallLog.Calls.TYPE, CallLog.Calls.DURATION, CallLog.Calls.DATE};

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            for (Object[] r : rows) {
                String a = args == null || args.length == 0 ? "" : args[0];
                boolean match = sel == null ? true
                        : sel.startsWith(CallLog.Calls._ID) ? a.equals(r[0])
                        : sel.contains("LIKE") ? ((String) r[1]).endsWith(a.replace("%", ""))
                        : (long) r[4] > Long.parseLong(a);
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

    /** The address book: phone lookups answer the display name saved for a number. */
    public static class FakeContacts extends FakeCallLog {
        static final java.util.Map<String, String> names = new java.util.HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            String name = names.get(uri.getLastPathSegment());
            if (name != null) c.addRow(new Object[]{name});
            return c;
        }
    }

    /** Puts the call log and address book in place. */
    protected static void phoneProviders() {
        FakeCallLog.rows.clear();
        FakeContacts.names.clear();
        Robolectric.buildContentProvider(FakeCallLog.class).create(CallLog.AUTHORITY);
        Robolectric.buildContentProvider(FakeContacts.class).create(ContactsContract.AUTHORITY);
    }

    @After
    public void stopStandIn() {
        CaptureMode.forceLive = null;
        s.stop();
    }

    /** The popup intent the call tracker builds when a dialled lead call ends (CTS:983-999). */
    protected static Intent trackerIntent(String leadId, String name, String phone, int duration,
                                          boolean connected, String cid) throws Exception {
        CallTrackingService svc = Robolectric.buildService(CallTrackingService.class).get();
        Method m = CallTrackingService.class.getDeclaredMethod("createPostCallIntent", String.class,
                String.class, String.class, int.class, boolean.class, long.class, long.class, String.class);
        m.setAccessible(true);
        long end = System.currentTimeMillis() - 2_000;
        Intent it = (Intent) m.invoke(svc, leadId, name, phone, duration, connected,
                end - duration * 1000L - 8_000, end, "ds-1");
        it.putExtra("client_call_id", cid);
        it.putExtra("dial_placed", true);
        return it;
    }

    /** The popup the call monitor opens for a call the app did not place (a fresh call-log row). */
    protected static Intent monitorPopup(String rowId, String phone, int logType, int duration) {
        long at = System.currentTimeMillis() - duration * 1000L - 5_000;
        FakeCallLog.rows.add(new Object[]{rowId, phone, logType, duration, at});
        GlobalCallMonitorService.setCrmCallActive(StandIn.app(), false);
        GlobalCallMonitorService.requestSessionScan(at - 1_000, at + 1_000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent it = shadowOf((android.app.Application) StandIn.app()).getNextStartedActivity();
        if (it == null) throw new AssertionError("the monitor opened no post-call page");
        return it;
    }

    /** A call waiting in the pending-outcomes list, and the page intent the list opens for it. */
    protected static Intent pendingPage(String cid, String phone, String leadId, String name, int duration, String type) {
        long start = System.currentTimeMillis() - 600_000;
        JSONObject o = PendingOutcomes.item(cid, null, phone, leadId, name, duration, type,
                start, start + duration * 1000L + 10_000, false, null);
        PendingOutcomes.add(StandIn.app(), o);
        return PendingOutcomes.pageIntent(StandIn.app(), o);
    }

    private final List<ActivityController<PostCallActivity>> opened = new ArrayList<>();

    protected ActivityController<PostCallActivity> open(Intent it) {
        ActivityController<PostCallActivity> c = Robolectric.buildActivity(PostCallActivity.class, it).setup();
        opened.add(c);
        settle();
        return c;
    }

    /** The agent leaves the form; a later call's popup may open (past the 5 s duplicate window). */
    protected void close(PostCallActivity a) throws Exception {
        for (ActivityController<PostCallActivity> c : opened) {
            if (c.get() == a) { a.finish(); c.pause().stop().destroy(); }
        }
        setStatic(PostCallActivity.class, "lastPostCallShownTime", 0L);
    }

    /** Runs the looper until the stand-in has seen no new request for a while. */
    protected void settle() {
        int n;
        do {
            n = s.requests().size();
            idleFor(200);
        } while (n != s.requests().size());
    }

    /** Lets background answers arrive: runs the looper for about ms. */
    protected static boolean idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            try { Thread.sleep(5); } catch (InterruptedException e) { return true; }
        }
        return true;
    }

    protected static <T extends View> T view(PostCallActivity a, int id) {
        return a.findViewById(id);
    }

    protected static String text(PostCallActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Every view under root whose text contains part (outcome cards, sub-form chips, labels). */
    protected static List<TextView> texts(View root, String part) {
        List<TextView> out = new ArrayList<>();
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) {
            out.add((TextView) root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i), part));
        }
        return out;
    }

    /** The one shown view holding part; fails when there is none. */
    protected static TextView find(PostCallActivity a, String part) {
        for (TextView t : texts(a.getWindow().getDecorView(), part)) if (t.isShown()) return t;
        throw new AssertionError("no view shows \"" + part + "\"");
    }

    /** The shown input with this hint (the sub-forms' fields). */
    protected static android.widget.EditText input(PostCallActivity a, String hint) {
        for (TextView t : texts(a.getWindow().getDecorView(), "")) {
            if (t instanceof android.widget.EditText && t.isShown() && hint.contentEquals(String.valueOf(t.getHint()))) {
                return (android.widget.EditText) t;
            }
        }
        throw new AssertionError("no input \"" + hint + "\"");
    }

    protected static boolean shows(PostCallActivity a, String part) {
        for (TextView t : texts(a.getWindow().getDecorView(), part)) if (t.isShown()) return true;
        return false;
    }

    /** The labels of the outcome cards on screen, in order. */
    protected static List<String> cards(PostCallActivity a) {
        List<String> out = new ArrayList<>();
        for (TextView t : texts(a.findViewById(com.evroria.crm.R.id.disposition_container), "")) {
            if (t instanceof com.google.android.material.chip.Chip) out.add(t.getText().toString().replaceFirst("^\\S+\\s+", ""));
        }
        return out;
    }

    protected static void pick(PostCallActivity a, String label) {
        find(a, label).performClick();
    }

    protected static String toast() {
        CharSequence t = ShadowToast.getTextOfLatestToast();
        return t == null ? "" : t.toString();
    }

    /** Taps submit and waits for the stand-in to log the outcome at path; returns its body. */
    protected JSONObject submitTo(PostCallActivity a, int button, String path) throws Exception {
        a.findViewById(button).performClick();
        StandIn.waitFor(() -> s.last("POST", path) != null && idleFor(100));
        Server.Logged l = s.last("POST", path);
        if (l == null) throw new AssertionError("nothing reached " + path + "; toast: " + toast() + "; " + s.requests());
        return new JSONObject(l.body);
    }

    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected static Object getStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
