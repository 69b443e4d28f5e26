/*
 * A SQLite store for captured SIM calls, VoIP sessions, dialer intents, a key/value meta table and
 * an upload queue, created once per process through get() on the application context.
 * SQLiteOpenHelper opens the file on first use and runs onCreate to build the schema. Each read
 * opens the readable database and maps cursor rows back to value objects by column position. The
 * queue is keyed by (kind, key): enqueue merges into an existing slot, due() hands out ready
 * items, and done() or retry() settles each one. prune() trims old history but keeps rows whose
 * state is still held or queued.
 */
package com.evroria.crm.capture;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The durable {@link CaptureStore}. Five tables in one SQLite file:
 *
 * <pre>
 *  meta    (k PK, v)             — persisted numbers/strings
 *  records (dev, row_id)         — one SIM call
 *  voip    (session_id PK)       — one VoIP session
 *  intents (id, ...)             — dialer intents
 *  queue   (id, kind, rkey)      — the upload queue
 * </pre>
 *
 * <p>Indexes exist on {@code records(date)}, {@code records(state)},
 * {@code voip(started)} and {@code intents(at)}.</p>
 *
 * <p>All mutators are {@code synchronized} — one writer at a time. Inserts of records and
 * VoIP sessions use {@link android.database.sqlite.SQLiteDatabase#insertWithOnConflict}
 * with {@code CONFLICT_IGNORE}: a row that already exists is left untouched and the call
 * returns {@code -1}.</p>
 */
public final class SqliteCaptureStore extends SQLiteOpenHelper implements CaptureStore {

    /**
     * The file name of the database; changing it makes the app open a new, empty database.
     */
    private static final String DB = "yk_capture.db";
    /**
     * Raising this sends existing files through onUpgrade, which leaves their tables unchanged.
     */
    private static final int VERSION = 1;

    /**
     * volatile so that a thread taking the unlocked fast path in get() sees a fully constructed
     * instance.
     */
    private static volatile SqliteCaptureStore instance;

    public static SqliteCaptureStore get(Context ctx) {
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops two racing threads from each building one. The application context
        // keeps the singleton from holding on to an Activity.
        if (instance == null) {
            synchronized (SqliteCaptureStore.class) {
                if (instance == null) {
                    instance = new SqliteCaptureStore(ctx.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /** Test seam: forget the singleton so the next {@link #get} reopens a fresh database. */
    public static synchronized void resetForTests() {
        // Runs under the same class lock as get(). Errors from close are swallowed so the field is
        // always cleared.
        if (instance != null) {
            try {
                instance.close();
            } catch (Throwable ignored) {
            }
        }
        instance = null;
    }

    private SqliteCaptureStore(Context ctx) {
        super(ctx, DB, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the file does not exist yet. The meta table holds text values,
        // and putLong stores numbers as decimal strings.
        db.execSQL("CREATE TABLE meta (k TEXT PRIMARY KEY, v TEXT)");

        // The composite key (dev, row_id) lets equal row ids from different devices coexist. It is
        // also the conflict that makes insertRecord ignore a repeat. Booleans are stored as 0 or
        // 1.
        db.execSQL("CREATE TABLE records ("
                + "dev TEXT NOT NULL, "
                + "row_id TEXT NOT NULL, "
                + "number TEXT, type TEXT, duration INTEGER, date INTEGER, "
                + "origin INTEGER, state TEXT, twin_of TEXT, lead_id TEXT, "
                + "dialer_session_id TEXT, process_id TEXT, "
                + "during_other INTEGER DEFAULT 0, personal INTEGER DEFAULT 0, "
                + "created_at INTEGER, "
                + "PRIMARY KEY (dev, row_id))");
        // These two indexes serve the date-range scan in recordsBetween, the state filter in
        // recordsInState, and prune.
        db.execSQL("CREATE INDEX idx_records_date ON records(date)");
        db.execSQL("CREATE INDEX idx_records_state ON records(state)");

        db.execSQL("CREATE TABLE voip ("
                + "session_id TEXT PRIMARY KEY, "
                + "dev TEXT, app TEXT, direction TEXT, direction_known INTEGER, "
                + "answered INTEGER, number TEXT, name TEXT, "
                + "started INTEGER, ended INTEGER, duration INTEGER, "
                + "confidence TEXT, video INTEGER, source TEXT, state TEXT, "
                + "personal INTEGER)");
        // Backs voipBetween and prune, which both filter on started.
        db.execSQL("CREATE INDEX idx_voip_started ON voip(started)");

        db.execSQL("CREATE TABLE intents ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "number TEXT, lead_id TEXT, session_id TEXT, process_id TEXT, "
                + "at INTEGER, used_by TEXT)");
        // Backs intentsBetween and the age-based deletes in addIntent and prune.
        db.execSQL("CREATE INDEX idx_intents_at ON intents(at)");

        // UNIQUE (kind, rkey) allows one queue row per key, and enqueue relies on this by updating
        // an existing row instead of inserting.
        db.execSQL("CREATE TABLE queue ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "kind TEXT NOT NULL, rkey TEXT NOT NULL, payload TEXT, "
                + "attempts INTEGER DEFAULT 0, next_at INTEGER, created INTEGER, "
                + "last_error TEXT, "
                + "UNIQUE (kind, rkey))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // Version 1: nothing to migrate.
    }

    // ------------------------------------------------------------------------- meta

    @Override
    public long getLong(String key, long def) {
        // A missing key or an unparseable value such as "abc" both yield def.
        String s = getString(key, null);
        if (s == null) {
            return def;
        }
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return def;
        }
    }

    @Override
    public void putLong(String key, long value) {
        putString(key, String.valueOf(value));
    }

    @Override
    public String getString(String key, String def) {
        // k is the primary key, so there is at most one row. putString never stores a null v, so a
        // hit returns a real value.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT v FROM meta WHERE k = ?", new String[]{key})) {
            return c.moveToFirst() ? c.getString(0) : def;
        }
    }

    @Override
    public void putString(String key, String value) {
        // A null value removes the key, so later reads fall back to their default.
        if (value == null) {
            getWritableDatabase().delete("meta", "k = ?", new String[]{key});
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("k", key);
        cv.put("v", value);
        // CONFLICT_REPLACE overwrites the row for an existing key instead of failing.
        getWritableDatabase().insertWithOnConflict("meta", null, cv,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    // --------------------------------------------------------------------- records

    private static ContentValues cv(CallRecord r) {
        ContentValues cv = new ContentValues();
        cv.put("dev", r.deviceId);
        cv.put("row_id", r.rowId);
        cv.put("number", r.number);
        cv.put("type", r.type);
        cv.put("duration", r.duration);
        cv.put("date", r.date);
        cv.put("origin", r.origin);
        cv.put("state", r.state);
        cv.put("twin_of", r.twinOf);
        cv.put("lead_id", r.leadId);
        cv.put("dialer_session_id", r.dialerSessionId);
        cv.put("process_id", r.processId);
        cv.put("during_other", r.duringOtherCall ? 1 : 0);
        cv.put("personal", r.personal ? 1 : 0);
        cv.put("created_at", r.createdAt);
        return cv;
    }

    /**
     * The order here must match the positional indexes in rec(). Reordering one without the other
     * shifts every field after the change.
     */
    private static final String RCOLS = "dev, row_id, number, type, duration, date, origin,"
            + " state, twin_of, lead_id, dialer_session_id, process_id, during_other, personal, created_at";

    private static CallRecord rec(Cursor c) {
        return new CallRecord(
                c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                c.getInt(4), c.getLong(5), c.getInt(6), c.getString(7), c.getString(8),
                c.getString(9), c.getString(10), c.getString(11),
                c.getInt(12) == 1, c.getInt(13) == 1, c.getLong(14));
    }

    @Override
    public synchronized boolean insertRecord(CallRecord r) {
        // Returns false when (dev, row_id) already exists: the stored row stays as it was, so
        // changes must go through updateRecord. insertWithOnConflict also returns -1 on other
        // insert errors.
        long id = getWritableDatabase().insertWithOnConflict("records", null, cv(r),
                SQLiteDatabase.CONFLICT_IGNORE);
        return id != -1L;
    }

    @Override
    public CallRecord record(String deviceId, String rowId) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT " + RCOLS + " FROM records WHERE dev = ? AND row_id = ?",
                new String[]{deviceId, rowId})) {
            return c.moveToFirst() ? rec(c) : null;
        }
    }

    @Override
    public synchronized void updateRecord(CallRecord r) {
        // Matches on (dev, row_id). If no such row exists, nothing is written; this never inserts.
        getWritableDatabase().update("records", cv(r), "dev = ? AND row_id = ?",
                new String[]{r.deviceId, r.rowId});
    }

    @Override
    public List<CallRecord> recordsBetween(long fromMs, long toMs) {
        List<CallRecord> out = new ArrayList<>();
        // Both bounds are inclusive. The INTEGER affinity of date makes the bound strings compare
        // as numbers. The secondary sort casts row_id so that "10" follows "9", where text order
        // would put it between "1" and "2".
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT " + RCOLS + " FROM records WHERE date >= ? AND date <= ? ORDER BY date, "
                        + "CAST(row_id AS INTEGER)",
                new String[]{String.valueOf(fromMs), String.valueOf(toMs)})) {
            while (c.moveToNext()) {
                out.add(rec(c));
            }
        }
        return out;
    }

    @Override
    public List<CallRecord> recordsInState(String state) {
        List<CallRecord> out = new ArrayList<>();
        // Exact state match, oldest call first.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT " + RCOLS + " FROM records WHERE state = ? ORDER BY date",
                new String[]{state})) {
            while (c.moveToNext()) {
                out.add(rec(c));
            }
        }
        return out;
    }

    // ------------------------------------------------------------------------ voip

    private static ContentValues cv(VoipRecord v) {
        // The field names startedAt and endedAt map to the columns started and ended.
        ContentValues cv = new ContentValues();
        cv.put("session_id", v.sessionId);
        cv.put("dev", v.deviceId);
        cv.put("app", v.app);
        cv.put("direction", v.direction);
        cv.put("direction_known", v.directionKnown ? 1 : 0);
        cv.put("answered", v.answered ? 1 : 0);
        cv.put("number", v.number);
        cv.put("name", v.name);
        cv.put("started", v.startedAt);
        cv.put("ended", v.endedAt);
        cv.put("duration", v.duration);
        cv.put("confidence", v.confidence);
        cv.put("video", v.video ? 1 : 0);
        cv.put("source", v.source);
        cv.put("state", v.state);
        cv.put("personal", v.personal ? 1 : 0);
        return cv;
    }

    /**
     * The order here must match the indexes read in voip(Cursor).
     */
    private static final String VCOLS = "session_id, dev, app, direction, direction_known, "
            + "answered, number, name, started, ended, duration, confidence, video, source, state, personal";

    private static VoipRecord voip(Cursor c) {
        return new VoipRecord(
                c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                c.getInt(4) == 1, c.getInt(5) == 1, c.getString(6), c.getString(7),
                c.getLong(8), c.getLong(9), c.getInt(10), c.getString(11),
                c.getInt(12) == 1, c.getString(13), c.getString(14), c.getInt(15) == 1);
    }

    @Override
    public synchronized boolean insertVoip(VoipRecord v) {
        // As with records, a repeat session_id leaves the stored row untouched and returns false.
        long id = getWritableDatabase().insertWithOnConflict("voip", null, cv(v),
                SQLiteDatabase.CONFLICT_IGNORE);
        return id != -1L;
    }

    @Override
    public VoipRecord voip(String sessionId) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT " + VCOLS + " FROM voip WHERE session_id = ?", new String[]{sessionId})) {
            return c.moveToFirst() ? voip(c) : null;
        }
    }

    @Override
    public synchronized void updateVoip(VoipRecord v) {
        // Updates by session_id only. An unknown session writes nothing.
        getWritableDatabase().update("voip", cv(v), "session_id = ?",
                new String[]{v.sessionId});
    }

    @Override
    public List<VoipRecord> voipBetween(long fromMs, long toMs) {
        List<VoipRecord> out = new ArrayList<>();
        // Inclusive range on started, earliest first.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT " + VCOLS + " FROM voip WHERE started >= ? AND started <= ?"
                        + " ORDER BY started",
                new String[]{String.valueOf(fromMs), String.valueOf(toMs)})) {
            while (c.moveToNext()) {
                out.add(voip(c));
            }
        }
        return out;
    }

    // --------------------------------------------------------------------- intents

    @Override
    public synchronized void addIntent(DialerIntent i) {
        // used_by is not set here, so a new intent stays null, meaning unused, until
        // markIntentUsed.
        ContentValues cv = new ContentValues();
        cv.put("number", i.number);
        cv.put("lead_id", i.leadId);
        cv.put("session_id", i.sessionId);
        cv.put("process_id", i.processId);
        cv.put("at", i.at);
        // The cutoff for the delete below is measured from the new intent's own time, not the wall
        // clock. For example, at = 1,000,000,000 gives 1,000,000,000 − 259,200,000 = 740,800,000.
        // The 1000L factor keeps the product in long arithmetic.
        getWritableDatabase().insert("intents", null, cv);
        // Cheap housekeeping: drop intents older than three days.
        getWritableDatabase().delete("intents", "at < ?",
                new String[]{String.valueOf(i.at - 3 * 24 * 60 * 60 * 1000L)});
    }

    @Override
    public List<DialerIntent> intentsBetween(long fromMs, long toMs) {
        List<DialerIntent> out = new ArrayList<>();
        // The result includes used intents; used_by tells them apart.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id, number, lead_id, session_id, process_id, at, used_by FROM intents"
                        + " WHERE at >= ? AND at <= ? ORDER BY at",
                new String[]{String.valueOf(fromMs), String.valueOf(toMs)})) {
            while (c.moveToNext()) {
                out.add(new DialerIntent(
                        c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getLong(5), c.getString(6)));
            }
        }
        return out;
    }

    @Override
    public synchronized void markIntentUsed(long id, String key) {
        ContentValues cv = new ContentValues();
        // An id that no longer exists, for example one pruned, matches nothing.
        cv.put("used_by", key);
        getWritableDatabase().update("intents", cv, "id = ?", new String[]{String.valueOf(id)});
    }

    // ----------------------------------------------------------------------- queue

    private static QueueItem q(Cursor c) {
        // The column order here must match the SELECT lists in due, pending and item.
        return new QueueItem(c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                c.getInt(4), c.getLong(5), c.getLong(6), c.getString(7));
    }

    @Override
    public synchronized long enqueue(QueueItem it) {
        SQLiteDatabase db = getWritableDatabase();
        // The lookup and the write share this synchronized method, so two enqueues for the same
        // key cannot both take the insert branch.
        QueueItem have = item(it.kind, it.key);
        if (have != null) {
            // Same key reusing its slot: the newer payload wins, attempts and error reset,
            // and the earlier due time is kept.
            ContentValues cv = new ContentValues();
            cv.put("payload", it.payload);
            cv.put("attempts", 0);
            // For example, a stored next_at of 5000 and a new one of 9000 keep 5000. A new 2000
            // moves the item up. kind, rkey and created do not change, and the existing id is
            // returned.
            cv.put("next_at", Math.min(have.nextAt, it.nextAt));
            cv.putNull("last_error");
            db.update("queue", cv, "id = ?", new String[]{String.valueOf(have.id)});
            return have.id;
        }
        ContentValues cv = new ContentValues();
        cv.put("kind", it.kind);
        cv.put("rkey", it.key);
        cv.put("payload", it.payload);
        cv.put("attempts", it.attempts);
        cv.put("next_at", it.nextAt);
        cv.put("created", it.created);
        // Returns the new row id, or -1 if the insert fails.
        return db.insert("queue", null, cv);
    }

    @Override
    public List<QueueItem> due(long now, int limit) {
        List<QueueItem> out = new ArrayList<>();
        // Selects items whose next_at is at or before now, in insertion order. A limit of 0 or
        // less is raised to 1. The limit is an int concatenated into the SQL, not a bound
        // parameter.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id, kind, rkey, payload, attempts, next_at, created, last_error FROM queue"
                        + " WHERE next_at <= ? ORDER BY id LIMIT " + Math.max(1, limit),
                new String[]{String.valueOf(now)})) {
            while (c.moveToNext()) {
                out.add(q(c));
            }
        }
        return out;
    }

    @Override
    public List<QueueItem> pending(String kind) {
        List<QueueItem> out = new ArrayList<>();
        // A null kind lists every queued item, whether due or not, oldest first.
        try (Cursor c = kind == null
                ? getReadableDatabase().rawQuery(
                "SELECT id, kind, rkey, payload, attempts, next_at, created, last_error FROM queue"
                        + " ORDER BY id", null)
                : getReadableDatabase().rawQuery(
                "SELECT id, kind, rkey, payload, attempts, next_at, created, last_error FROM queue"
                        + " WHERE kind = ? ORDER BY id", new String[]{kind})) {
            while (c.moveToNext()) {
                out.add(q(c));
            }
        }
        return out;
    }

    @Override
    public QueueItem item(String kind, String key) {
        // The UNIQUE constraint means at most one row matches.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id, kind, rkey, payload, attempts, next_at, created, last_error FROM queue"
                        + " WHERE kind = ? AND rkey = ?", new String[]{kind, key})) {
            return c.moveToFirst() ? q(c) : null;
        }
    }

    @Override
    public synchronized void done(long id) {
        // Removes the item for good. An unknown id is a no-op.
        getWritableDatabase().delete("queue", "id = ?", new String[]{String.valueOf(id)});
    }

    @Override
    public synchronized void retry(long id, int attempts, long nextAt, String err) {
        // The caller supplies the new attempt count and due time, and the payload is kept. A later
        // enqueue for the same key resets attempts to 0.
        ContentValues cv = new ContentValues();
        cv.put("attempts", attempts);
        cv.put("next_at", nextAt);
        cv.put("last_error", err);
        getWritableDatabase().update("queue", cv, "id = ?", new String[]{String.valueOf(id)});
    }

    // --------------------------------------------------------------------- prune

    @Override
    public synchronized void prune(long olderThanMs) {
        // Every cutoff is strict, so rows dated exactly olderThanMs survive. A null state also
        // keeps a row, because NOT IN and <> give NULL rather than true. Intents are deleted
        // whether used or not, and the queue table is not touched.
        String b = String.valueOf(olderThanMs);
        // Records still held or queued, and VoIP sessions still queued, are kept.
        getWritableDatabase().delete("records", "date < ? AND state NOT IN ('held','queued')",
                new String[]{b});
        getWritableDatabase().delete("voip", "started < ? AND state <> 'queued'",
                new String[]{b});
        getWritableDatabase().delete("intents", "at < ?", new String[]{b});
    }

    @Override
    public int queueSize() {
        // Counts every queued item, including ones not yet due.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM queue", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }
}
