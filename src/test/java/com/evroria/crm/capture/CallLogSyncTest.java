/*
 * Tests how rows from the device call log end up as records in the capture store. A
 * ContentProvider backed by SQLite is registered under CallLog's authority, so the sync reads rows
 * inserted through the content resolver. In shadow mode, the first sync records recent rows as
 * shadow records, marks a near-duplicate row as a twin and queues nothing. In live mode, a row
 * matching a noted dialer intent carries that intent's lead and session ids, and its facts are
 * queued.
 */
package com.evroria.crm.capture;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

import com.evroria.crm.utils.CallSessionRules;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.*;

/** The OS call log copied into the capture store, in shadow and in live mode. */
@RunWith(RobolectricTestRunner.class)
public class CallLogSyncTest {
    /**
     * A carries a country code and spaces while B is ten bare digits, so both number forms go
     * through the sync.
     */
    static final String A = "+91 98765 43210", B = "9123456789";
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Read once, so that every row date and every expected watermark is relative to the same
     * instant.
     */
    final long now = System.currentTimeMillis();

    /** The device's call log: a content provider under CallLog's authority. */
    public static class DeviceCallLog extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) gives an in-memory database, and its columns are named as in
         * CallLog.Calls. The autoincrement _id gives each inserted row a fresh, rising id.
         */
        private SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                    + " type INTEGER, duration INTEGER, date INTEGER)");
            return true;
        }
        /**
         * Projection, selection, arguments and sort order go straight to SQLite, so the sync's own
         * query runs as SQL.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return db.query("calls", p, s, a, null, null, o);
        }
        @Override public Uri insert(Uri u, ContentValues v) {
            // Returns the content URI with the new row id appended, which call parses back to a
            // string id.
            return ContentUris.withAppendedId(u, db.insert("calls", null, v));
        }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // Emptying the store both before and after each test keeps records from leaking between
        // tests.
        SqliteCaptureStore.resetForTests();
        // Registers the provider for CallLog.AUTHORITY, so the content resolver routes
        // CallLog.Calls.CONTENT_URI to it.
        Robolectric.setupContentProvider(DeviceCallLog.class, CallLog.AUTHORITY);
    }

    @After
    public void tearDown() {
        // Clearing the override keeps later tests from running in forced live mode.
        CaptureMode.forceLive = null;
        SqliteCaptureStore.resetForTests();
    }

    /**
     * Returns the new row's id as a string, the form the store uses to look up records.
     */
    String call(String number, int type, int sec, long date) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, number);
        v.put(CallLog.Calls.TYPE, type);
        v.put(CallLog.Calls.DURATION, sec);
        v.put(CallLog.Calls.DATE, date);
        return String.valueOf(ContentUris.parseId(app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v)));
    }

    @Test
    public void requestCopiesNewRowsAsShadowRecordsAndMarksTwins() throws Exception {
        // Ten days old, this row lies outside the first sync's reach, so it never becomes a
        // record.
        String old = call(B, CallLog.Calls.INCOMING_TYPE, 9, now - 10 * 86_400_000L);
        String first = call(A, CallLog.Calls.OUTGOING_TYPE, 30, now - 60_000);
        // Same number and type as first, 2 s later and 0 s long, so it is recorded as first's
        // twin.
        String twin = call(A, CallLog.Calls.OUTGOING_TYPE, 0, now - 58_000);
        String missed = call(B, CallLog.Calls.MISSED_TYPE, 12, now - 30_000);

        CaptureStore st = CallLogSync.store(app);
        CallLogSync.request(app, "test");
        // request works in the background, so this polls up to 10 s for the watermark to be
        // written.
        long end = System.currentTimeMillis() + 10_000;
        while (st.getLong(CallLogSync.WM, -1) < 0 && System.currentTimeMillis() < end) Thread.sleep(10);

        String dev = CallLogSync.deviceIdFor(app);
        assertNotNull(dev);
        // The watermark is the date of the newest row synced, missed at now - 30_000.
        assertEquals(now - 30_000, st.getLong(CallLogSync.WM, -1));
        assertNull(st.record(dev, old));   // before the first sync's reach
        CallRecord r = st.record(dev, first);
        assertEquals("shadow", r.state);
        assertEquals("outgoing", r.type);
        assertEquals(30, r.talk());
        assertEquals("twin", st.record(dev, twin).state);
        assertEquals(r.key(), st.record(dev, twin).twinOf);
        assertEquals("missed", st.record(dev, missed).type);
        // A missed call keeps its 12 s duration in the log, but its talk time is 0.
        assertEquals(0, st.record(dev, missed).talk());

        // a later sync adds only the new row, and rowsSince reads the rows after a time, oldest first
        String next = call(A, CallLog.Calls.INCOMING_TYPE, 5, now - 1_000);
        // Rows are dated old, now - 60_000, now - 58_000, now - 30_000 and now - 1_000. Only
        // missed and next lie strictly after now - 58_000, so twin at exactly that time is left
        // out.
        List<CallSessionRules.Row> rows = CallLogSync.rowsSince(app, now - 58_000);
        assertEquals(2, rows.size());
        assertEquals(missed, rows.get(0).id);
        assertEquals(next, rows.get(1).id);
        // Four records: the three from the first sync plus next, while old is still absent.
        assertEquals(4, st.recordsBetween(0, Long.MAX_VALUE).size());
        // Shadow mode records rows but queues nothing.
        assertEquals(0, st.queueSize());
        assertNull(CallLogSync.recordOf(app, null));
    }

    @Test
    public void inLiveModeARowIsTaggedByTheDialerIntentAndItsFactsQueued() {
        // Forces live mode regardless of how CaptureMode would decide.
        CaptureMode.forceLive = true;
        // Noted before the row exists, so the row for A that follows is tagged with lead-1 and
        // session s1.
        LineSessionService.noteDialerIntent(app, A, "lead-1", "s1", "");
        String row = call(A, CallLog.Calls.OUTGOING_TYPE, 42, now);
        String other = call(B, CallLog.Calls.INCOMING_TYPE, 7, now - 100_000);

        // recordOf syncs when the row is not in the store yet
        CallRecord r = CallLogSync.recordOf(app, row);
        assertNotNull(r);
        assertEquals("queued", r.state);
        assertEquals("lead-1", r.leadId);
        assertEquals("s1", r.dialerSessionId);
        assertNull(r.processId);
        CaptureStore st = CallLogSync.store(app);
        QueueItem q = st.item(QueueItem.FACTS, r.key());
        assertTrue(q.payload.contains("\"calllog_row_id\":\"" + row + "\""));
        assertNull(st.record(r.deviceId, other).leadId);
        // Both rows are queued, including other, which has no lead.
        assertEquals(2, st.queueSize());
    }
}
