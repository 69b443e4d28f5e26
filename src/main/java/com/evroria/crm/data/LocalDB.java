/*
 * Keeps two SQLite tables for offline work: a queue of call records waiting to be uploaded and a
 * cache of leads for lookup without a network. A call row is written with synced set to
 * SYNC_PENDING and read back as JSON by getUnsyncedCalls, oldest first. The caller then either
 * marks it SYNC_DONE or records a server rejection, which moves the row to SYNC_FAILED once enough
 * attempts have built up. cleanupOldSyncedRecords later deletes old done and failed rows. Leads
 * are upserted by id, found by comparing the trailing digits of phone numbers, and cleared all at
 * once. Errors raised inside each operation's try block are logged and turned into fallback
 * results (-1, an empty or partial list, 0, false or null) rather than thrown.
 */
package com.evroria.crm.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Local database manager for offline storage
 * of pending calls and cached leads
 */
public class LocalDB extends SQLiteOpenHelper {
    private static final String TAG = "LocalDB";
    private static final String DB_NAME = "evroria_local.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old number. onCreate builds the
     * version-5 schema directly, so both places must be changed together.
     */
    private static final int DB_VERSION = 5;

    // Sync status constants (used in synced column)
    public static final int SYNC_PENDING = 0;   // Waiting to be uploaded
    /**
     * Done rows are kept for seven days after created_at and then deleted by
     * cleanupOldSyncedRecords.
     */
    public static final int SYNC_DONE = 1;      // Successfully uploaded
    /**
     * getUnsyncedCalls and getPendingCallCount filter on SYNC_PENDING only, so failed rows are
     * never handed out again. They are counted by getFailedCallCount and deleted after thirty
     * days.
     */
    public static final int SYNC_FAILED = 2;    // Permanently rejected by server after retries — do NOT retry

    // Table names
    private static final String TABLE_PENDING_CALLS = "pending_calls";
    private static final String TABLE_LEADS_CACHE = "leads_cache";

    // Column names (consistent across code)
    private static final String COL_ID = "id";
    private static final String COL_LEAD_ID = "lead_id";
    private static final String COL_PROCESS_ID = "process_id";
    private static final String COL_DISPOSITION_ID = "disposition_id";
    private static final String COL_DURATION = "duration";
    private static final String COL_CALL_STATUS = "call_status";
    private static final String COL_NOTES = "notes";
    private static final String COL_PHONE_NUMBER = "phone_number";
    private static final String COL_CALL_TYPE = "call_type";
    private static final String COL_IS_PERSONAL = "is_personal";
    private static final String COL_SESSION_ID = "session_id";
    /**
     * Holds the caller's timestamp string and comes out as called_at. The cleanup compares it as
     * text against SQLite's datetime('now', …) output, which has the form 'YYYY-MM-DD HH:MM:SS',
     * so age-based deletion orders correctly only for timestamps written in a matching format.
     */
    private static final String COL_CREATED_AT = "created_at";
    // Full upload body captured at call time.
    private static final String COL_PAYLOAD = "payload";
    /**
     * Holds one of the three SYNC_ constants above; every read and cleanup query filters on it.
     */
    private static final String COL_SYNCED = "synced";
    // Number of server-rejection attempts so far. Drives dead-lettering.
    private static final String COL_ATTEMPTS = "attempts";
    // Last server-rejection reason (e.g. "HTTP 422") for diagnosis.
    private static final String COL_LAST_ERROR = "last_error";

    /**
     * Columns of leads_cache. That table reuses COL_ID, but there it is a TEXT primary key holding
     * the server's lead id rather than an autoincrement number.
     */
    private static final String COL_NAME = "name";
    private static final String COL_MOBILE_NUMBER = "mobile_number";
    private static final String COL_EMAIL = "email";
    private static final String COL_STATUS = "status";
    private static final String COL_PRIORITY = "priority";
    private static final String COL_SOURCE = "source";
    private static final String COL_CALL_COUNT = "call_count";
    private static final String COL_LAST_CALLED_AT = "last_called_at";
    private static final String COL_COMPANY_NAME = "company_name";
    private static final String COL_CUSTOM_FIELDS = "custom_fields";
    private static final String COL_TAGS = "tags";
    private static final String COL_UPDATED_AT = "updated_at";

    /**
     * One shared helper for the process, created lazily under the class lock in getInstance.
     */
    private static LocalDB instance;

    private LocalDB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized LocalDB getInstance(Context context) {
        if (instance == null) {
            // The application context is stored so that the long-lived singleton does not keep the
            // caller's context alive. Later calls ignore their context argument.
            instance = new LocalDB(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * SQLiteOpenHelper runs this only when the database file does not exist yet, so fresh installs
     * get every column here and never pass through onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create pending_calls table with ALL columns including new ones
        String createPendingCallsTable = "CREATE TABLE " + TABLE_PENDING_CALLS + " (" +
                COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COL_LEAD_ID + " TEXT, " +
                COL_PROCESS_ID + " TEXT, " +
                COL_DISPOSITION_ID + " TEXT, " +
                COL_DURATION + " INTEGER, " +
                COL_CALL_STATUS + " TEXT, " +
                COL_NOTES + " TEXT, " +
                COL_PHONE_NUMBER + " TEXT, " +
                COL_CALL_TYPE + " TEXT DEFAULT 'outbound', " +
                COL_IS_PERSONAL + " INTEGER DEFAULT 0, " +
                COL_SESSION_ID + " TEXT, " +
                COL_CREATED_AT + " TEXT, " +
                COL_PAYLOAD + " TEXT, " +
                COL_SYNCED + " INTEGER DEFAULT 0, " +
                COL_ATTEMPTS + " INTEGER DEFAULT 0, " +
                COL_LAST_ERROR + " TEXT" +
                ")";

        // Create leads_cache table with ALL columns
        String createLeadsCacheTable = "CREATE TABLE " + TABLE_LEADS_CACHE + " (" +
                COL_ID + " TEXT PRIMARY KEY, " +
                COL_NAME + " TEXT, " +
                COL_MOBILE_NUMBER + " TEXT, " +
                COL_EMAIL + " TEXT, " +
                COL_STATUS + " TEXT, " +
                COL_PRIORITY + " TEXT, " +
                COL_SOURCE + " TEXT, " +
                COL_CALL_COUNT + " INTEGER, " +
                COL_LAST_CALLED_AT + " TEXT, " +
                COL_COMPANY_NAME + " TEXT, " +
                COL_CUSTOM_FIELDS + " TEXT, " +
                COL_TAGS + " TEXT, " +
                COL_UPDATED_AT + " TEXT" +
                ")";

        db.execSQL(createPendingCallsTable);
        db.execSQL(createLeadsCacheTable);

        Log.d(TAG, "Database created successfully");
    }

    /**
     * SQLiteOpenHelper runs this when the file's stored version is lower than DB_VERSION. It
     * changes only pending_calls; leads_cache is left as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The version checks are independent rather than else-if. A database at version 2, for
        // example, runs all three blocks and gains attempts, last_error, payload, is_personal and
        // session_id. Each ALTER is wrapped on its own, so a column that already exists only logs
        // a warning and the remaining columns are still added.
        if (oldVersion < 5) {
            try {
                // Existing rows take the DEFAULT of 0, so old queued calls start with no recorded
                // rejections.
                db.execSQL("ALTER TABLE " + TABLE_PENDING_CALLS + " ADD COLUMN " + COL_ATTEMPTS + " INTEGER DEFAULT 0");
            } catch (Exception e) {
                Log.w(TAG, "attempts column may already exist");
            }
            try {
                db.execSQL("ALTER TABLE " + TABLE_PENDING_CALLS + " ADD COLUMN " + COL_LAST_ERROR + " TEXT");
            } catch (Exception e) {
                Log.w(TAG, "last_error column may already exist");
            }
        }
        if (oldVersion < 4) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_PENDING_CALLS + " ADD COLUMN " + COL_PAYLOAD + " TEXT");
            } catch (Exception e) {
                Log.w(TAG, "payload column may already exist");
            }
        }
        if (oldVersion < 3) {
            try { db.execSQL("ALTER TABLE " + TABLE_PENDING_CALLS + " ADD COLUMN " + COL_IS_PERSONAL + " INTEGER DEFAULT 0"); } catch (Exception e) { Log.w(TAG, "is_personal column may already exist"); }
            try { db.execSQL("ALTER TABLE " + TABLE_PENDING_CALLS + " ADD COLUMN " + COL_SESSION_ID + " TEXT"); } catch (Exception e) { Log.w(TAG, "session_id column may already exist"); }
        }
    }

    // ===========================================
    // PENDING CALLS OPERATIONS
    // ===========================================

    /**
     * Insert a pending call record
     */
    public long insertPendingCall(String leadId, String processId, String dispositionId,
                                  int duration, String callStatus, String notes,
                                  String phoneNumber, String callType, int isPersonal,
                                  String sessionId, String timestamp) {
        // Passes a null payload, so these rows are rebuilt only from their columns in
        // getUnsyncedCalls.
        return insertPendingCall(leadId, processId, dispositionId, duration, callStatus,
                notes, phoneNumber, callType, isPersonal, sessionId, timestamp, null);
    }

    /**
     * Insert a pending call record along with the full upload body captured at call
     * time (payload). Storing the body means a queued call can be sent without
     * re-reading the device call log on flush. Returns the new row id, or -1 on failure.
     */
    public long insertPendingCall(String leadId, String processId, String dispositionId,
                                  int duration, String callStatus, String notes,
                                  String phoneNumber, String callType, int isPersonal,
                                  String sessionId, String timestamp, String payloadJson) {
        // The database is opened outside the try, so a failure to open reaches the caller instead
        // of producing -1.
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            String sql = "INSERT INTO " + TABLE_PENDING_CALLS + " (" +
                    COL_LEAD_ID + ", " + COL_PROCESS_ID + ", " + COL_DISPOSITION_ID + ", " +
                    COL_DURATION + ", " + COL_CALL_STATUS + ", " + COL_NOTES + ", " +
                    COL_PHONE_NUMBER + ", " + COL_CALL_TYPE + ", " + COL_IS_PERSONAL + ", " +
                    COL_SESSION_ID + ", " + COL_CREATED_AT + ", " + COL_PAYLOAD + ", " +
                    COL_SYNCED + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            // A null callType is replaced here because binding NULL explicitly would store NULL
            // and bypass the column DEFAULT 'outbound'. synced is set explicitly to SYNC_PENDING
            // so that getUnsyncedCalls picks the row up.
            db.execSQL(sql, new Object[]{
                    leadId, processId, dispositionId, duration, callStatus, notes,
                    phoneNumber, callType != null ? callType : "outbound", isPersonal,
                    sessionId, timestamp, payloadJson, SYNC_PENDING
            });

            // last_insert_rowid() reports the row just inserted on this connection. If the cursor
            // is empty or anything throws, the method falls through to -1.
            try (Cursor cursor = db.rawQuery("SELECT last_insert_rowid() as id", null)) {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error inserting pending call", e);
        }
        return -1;
    }

    /**
     * Get all unsynced calls, rebuilding each from its stored payload so flushing does
     * NOT depend on re-reading the call log. Falls back to the row's own outcome columns
     * when no payload was stored (legacy rows). Oldest first so calls upload in
     * occurrence order.
     */
    public List<JSONObject> getUnsyncedCalls() {
        List<JSONObject> calls = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        // Only pending rows are returned. Ordering by the autoincrement id gives insertion order,
        // which is the upload order.
        String sql = "SELECT * FROM " + TABLE_PENDING_CALLS +
                " WHERE " + COL_SYNCED + " = " + SYNC_PENDING +
                " ORDER BY " + COL_ID + " ASC";

        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                JSONObject obj = new JSONObject();
                int rowId = cursor.getInt(cursor.getColumnIndexOrThrow(COL_ID));
                // The local row id is exposed as "id" so the caller can pass it back to
                // markCallSynced or recordPermanentRejection.
                obj.put(COL_ID, rowId);
                obj.put("lead_id", cursor.getString(cursor.getColumnIndexOrThrow(COL_LEAD_ID)));
                obj.put("process_id", cursor.getString(cursor.getColumnIndexOrThrow(COL_PROCESS_ID)));
                obj.put("disposition_id", cursor.getString(cursor.getColumnIndexOrThrow(COL_DISPOSITION_ID)));
                obj.put("duration", cursor.getInt(cursor.getColumnIndexOrThrow(COL_DURATION)));
                obj.put("call_status", cursor.getString(cursor.getColumnIndexOrThrow(COL_CALL_STATUS)));
                obj.put("notes", cursor.getString(cursor.getColumnIndexOrThrow(COL_NOTES)));
                obj.put("phone_number", cursor.getString(cursor.getColumnIndexOrThrow(COL_PHONE_NUMBER)));
                obj.put("call_type", cursor.getString(cursor.getColumnIndexOrThrow(COL_CALL_TYPE)));
                obj.put("is_personal", cursor.getInt(cursor.getColumnIndexOrThrow(COL_IS_PERSONAL)));

                String sessionId = cursor.getString(cursor.getColumnIndexOrThrow(COL_SESSION_ID));
                if (sessionId != null && !sessionId.isEmpty()) {
                    obj.put("session_id", sessionId);
                }
                String createdAt = cursor.getString(cursor.getColumnIndexOrThrow(COL_CREATED_AT));
                if (createdAt != null && !createdAt.isEmpty()) {
                    // The column created_at is sent under the key called_at. It and session_id are
                    // left out entirely when null or empty.
                    obj.put("called_at", createdAt);
                }

                // If a full payload was stored, it takes precedence — overlay it onto the row defaults.
                int payloadIdx = cursor.getColumnIndex(COL_PAYLOAD);
                String payloadJson = payloadIdx >= 0 ? cursor.getString(payloadIdx) : null;
                if (payloadJson != null && !payloadJson.isEmpty()) {
                    try {
                        // Parsing finishes before any key is copied, so a malformed payload leaves
                        // the row values untouched. A valid one overwrites any matching keys, "id"
                        // included. For example, a row with duration 30 and payload
                        // {"duration":45} produces duration 45.
                        JSONObject stored = new JSONObject(payloadJson);
                        Iterator<String> it = stored.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            obj.put(key, stored.get(key));
                        }
                    } catch (Exception ignored) {
                        // Malformed payload — keep the row defaults above.
                    }
                }
                // Guarantee a stable idempotency key even if the payload lacked one.
                if (!obj.has("client_call_id")) {
                    // For a row with id 17 and no client_call_id this gives "offline-17". The same
                    // key is produced on every read, so retries of one row carry an identical key.
                    // optInt reads "id" after the overlay, so a payload id would be used here
                    // instead.
                    obj.put("client_call_id", "offline-" + obj.optInt(COL_ID));
                }

                calls.add(obj);
            }
        } catch (Exception e) {
            // If a row fails part-way through, the calls collected before it are still returned.
            Log.e(TAG, "Error retrieving unsynced calls", e);
        }

        return calls;
    }

    /**
     * Mark a call as synced
     */
    public void markCallSynced(int callId) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            String sql = "UPDATE " + TABLE_PENDING_CALLS +
                    " SET " + COL_SYNCED + " = " + SYNC_DONE +
                    " WHERE " + COL_ID + " = ?";
            // Nothing checks that a row matched; an unknown id changes no rows and raises no
            // error.
            db.execSQL(sql, new Object[]{callId});
        } catch (Exception e) {
            Log.e(TAG, "Error marking call synced", e);
        }
    }

    /**
     * Record a server rejection for a queued call. Increments its attempt counter
     * and, once it has been refused `maxAttempts` times, marks it SYNC_FAILED so a
     * permanently-invalid call stops clogging the queue.
     * Returns true if the call was dead-lettered as a result.
     */
    public boolean recordPermanentRejection(int callId, int httpCode, int maxAttempts) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // Three separate statements with no surrounding transaction: increment, read back,
            // then possibly mark failed. COALESCE treats a NULL attempts value as 0 before adding
            // one.
            db.execSQL("UPDATE " + TABLE_PENDING_CALLS +
                            " SET " + COL_ATTEMPTS + " = COALESCE(" + COL_ATTEMPTS + ",0) + 1, " +
                            COL_LAST_ERROR + " = ? WHERE " + COL_ID + " = ?",
                    new Object[]{"HTTP " + httpCode, callId});
            // Stays 0 when no row has this id. The call then returns false unless maxAttempts is 0
            // or less.
            int attempts = 0;
            try (Cursor c = db.rawQuery("SELECT " + COL_ATTEMPTS + " FROM " + TABLE_PENDING_CALLS +
                    " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(callId)})) {
                if (c.moveToFirst()) attempts = c.getInt(0);
            }
            // Example with maxAttempts 3: the first two rejections leave attempts at 1 and 2 and
            // return false; the third reaches 3 and dead-letters the row. A maxAttempts of 1 fails
            // the row on its first rejection.
            if (attempts >= maxAttempts) {
                // Only synced changes; attempts keeps growing. Calling this again on an already
                // failed row increments the count and returns true again.
                db.execSQL("UPDATE " + TABLE_PENDING_CALLS + " SET " + COL_SYNCED + " = " + SYNC_FAILED +
                        " WHERE " + COL_ID + " = ?", new Object[]{callId});
                Log.w(TAG, "Queued call " + callId + " refused " + attempts + "x (HTTP " + httpCode + ") - marked failed");
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error recording rejection", e);
        }
        return false;
    }

    /** Count of calls dead-lettered after repeated server rejections. */
    public int getFailedCallCount() {
        try {
            // The database is opened inside the try here, so open errors also give 0.
            SQLiteDatabase db = this.getReadableDatabase();
            try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_PENDING_CALLS +
                    " WHERE " + COL_SYNCED + " = " + SYNC_FAILED, null)) {
                if (c.moveToFirst()) return c.getInt(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting failed count", e);
        }
        return 0;
    }

    /**
     * Get count of pending (unsynced) calls
     */
    public int getPendingCallCount() {
        try {
            // Counts only SYNC_PENDING rows, matching what getUnsyncedCalls would return; failed
            // and done rows are excluded.
            SQLiteDatabase db = this.getReadableDatabase();
            try (Cursor cursor = db.rawQuery(
                    "SELECT COUNT(*) FROM " + TABLE_PENDING_CALLS +
                            " WHERE " + COL_SYNCED + " = " + SYNC_PENDING,
                    null)) {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting pending count", e);
        }
        return 0;
    }

    // ===========================================
    // LEADS CACHE OPERATIONS
    // ===========================================

    /**
     * Cache a lead for offline use
     */
    public void cacheLead(JSONObject lead) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // INSERT OR REPLACE on the id primary key makes re-caching a lead overwrite its whole
            // row. Fields missing from the new JSON become "" or 0 instead of keeping their old
            // values.
            String sql = "INSERT OR REPLACE INTO " + TABLE_LEADS_CACHE + " (" +
                    COL_ID + ", " + COL_NAME + ", " + COL_MOBILE_NUMBER + ", " +
                    COL_EMAIL + ", " + COL_STATUS + ", " + COL_PRIORITY + ", " +
                    COL_SOURCE + ", " + COL_CALL_COUNT + ", " + COL_LAST_CALLED_AT + ", " +
                    COL_COMPANY_NAME + ", " + COL_CUSTOM_FIELDS + ", " +
                    COL_TAGS + ", " + COL_UPDATED_AT +
                    ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            // getString throws when "id" is missing. That is caught below, so nothing is written
            // for such a lead. optString stores nested values such as custom_fields or tags as
            // their string form.
            db.execSQL(sql, new Object[]{
                    lead.getString("id"),
                    lead.optString("name", ""),
                    lead.optString("mobile_number", ""),
                    lead.optString("email", ""),
                    lead.optString("status", ""),
                    lead.optString("priority", ""),
                    lead.optString("source", ""),
                    lead.optInt("call_count", 0),
                    lead.optString("last_called_at", ""),
                    lead.optString("company_name", ""),
                    lead.optString("custom_fields", ""),
                    lead.optString("tags", ""),
                    lead.optString("updated_at", "")
            });
        } catch (Exception e) {
            Log.e(TAG, "Error caching lead", e);
        }
    }

    /**
     * Clear leads cache
     */
    public void clearLeadsCache() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Removes every cached lead but leaves pending_calls untouched.
            db.execSQL("DELETE FROM " + TABLE_LEADS_CACHE);
        } catch (Exception e) {
            Log.e(TAG, "Error clearing cache", e);
        }
    }

    /**
     * Look up a cached lead by phone number (last 10 digits match).
     * Returns the lead JSON if found in the offline cache, null otherwise.
     */
    public JSONObject getLeadByPhone(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.isEmpty()) return null;

        // Both the input and the stored numbers are reduced to digits and then to their last ten.
        // For example, "+91 98765-43210" becomes "919876543210" and then "9876543210".
        String cleaned = phoneNumber.replaceAll("[^0-9]", "");
        if (cleaned.length() > 10) {
            cleaned = cleaned.substring(cleaned.length() - 10);
        }
        // Inputs with fewer than seven digits after cleaning, such as "12345", return null without
        // querying.
        if (cleaned.length() < 7) return null;

        SQLiteDatabase db = this.getReadableDatabase();
        try {
            // The whole table is scanned because the digit cleanup runs in Java, not SQL. The
            // first matching row in cursor order wins when several leads share a number.
            Cursor cursor = db.rawQuery(
                    "SELECT id, name, mobile_number FROM " + TABLE_LEADS_CACHE,
                    null
            );
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String mobile = cursor.getString(cursor.getColumnIndexOrThrow(COL_MOBILE_NUMBER));
                        if (mobile == null || mobile.isEmpty()) continue;
                        String mobileCleaned = mobile.replaceAll("[^0-9]", "");
                        if (mobileCleaned.length() > 10) {
                            mobileCleaned = mobileCleaned.substring(mobileCleaned.length() - 10);
                        }
                        // Exact equality after cleanup, so an 8-digit stored number never matches
                        // a 10-digit input even when one ends with the other.
                        if (cleaned.equals(mobileCleaned)) {
                            JSONObject lead = new JSONObject();
                            lead.put("id", cursor.getString(cursor.getColumnIndexOrThrow(COL_ID)));
                            lead.put("name", cursor.getString(cursor.getColumnIndexOrThrow(COL_NAME)));
                            // Returns the stored number as written, not the cleaned form, and only
                            // the id, name and mobile_number fields.
                            lead.put("mobile_number", mobile);
                            return lead;
                        }
                    }
                } finally {
                    // The finally closes the cursor on every exit, including the early return of a
                    // match.
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error looking up lead by phone: " + e.getMessage());
        }
        return null;
    }

    /**
     * Clean up old synced records (older than 7 days)
     */
    public void cleanupOldSyncedRecords() {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // Pending rows are never deleted here, however old. Rows with a NULL created_at never
            // satisfy the comparison, so they stay as well.
            int deletedCount = db.delete(TABLE_PENDING_CALLS,
                    COL_SYNCED + " = " + SYNC_DONE + " AND " + COL_CREATED_AT + " < datetime('now', '-7 days')",
                    null);
            // Also clean dead-lettered records after 30 days
            deletedCount += db.delete(TABLE_PENDING_CALLS,
                    COL_SYNCED + " = " + SYNC_FAILED + " AND " + COL_CREATED_AT + " < datetime('now', '-30 days')",
                    null);
            if (deletedCount > 0) {
                Log.d(TAG, "Cleaned up " + deletedCount + " old synced records");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error cleaning up old records", e);
        }
    }
}
