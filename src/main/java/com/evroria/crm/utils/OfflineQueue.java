/*
 * Turns an outcome JSON body into a pending_calls row. The indexed fields become separate columns
 * and the whole body is stored as text beside them, so a later sender has both. Blank text fields
 * become null, numbers default to 0, and a missing called_at is filled with the current local
 * time.
 */
package com.evroria.crm.utils;

import android.content.Context;
import android.util.Log;

import com.evroria.crm.data.LocalDB;

import org.json.JSONObject;

/**
 * The legacy offline queue: an outcome body that could not be sent is kept
 * in LocalDB's pending_calls, whole, and SyncService sends it later.
 */
public final class OfflineQueue {

    private static final String TAG = "OfflineQueue";

    private OfflineQueue() {}

    /** Stores the outcome body; returns the row id, or -1 on failure. */
    public static long queueCall(Context ctx, JSONObject callLog) {
        if (ctx == null || callLog == null) return -1;
        try {
            String calledAt = LeadPlaybook.str(callLog, "called_at");
            // The queue time is used only when the body has no called_at, so a body's own time
            // always wins.
            if (calledAt.isEmpty()) calledAt = CallStatusRules.isoLocal(System.currentTimeMillis());
            return LocalDB.getInstance(ctx).insertPendingCall(
                    textOrNull(callLog, "lead_id"),
                    textOrNull(callLog, "process_id"),
                    textOrNull(callLog, "disposition_id"),
                    callLog.optInt("duration", 0),
                    textOrNull(callLog, "call_status"),
                    LeadPlaybook.str(callLog, "notes"),
                    textOrNull(callLog, "phone_number"),
                    textOrNull(callLog, "call_type"),
                    callLog.optInt("is_personal", 0),
                    textOrNull(callLog, "session_id"),
                    calledAt,
                    callLog.toString());
        } catch (Exception e) {
            Log.e(TAG, "queueCall failed: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Turns an empty result of LeadPlaybook.str into null, so keys that are absent reach
     * insertPendingCall as null and not as an empty string.
     */
    private static String textOrNull(JSONObject o, String key) {
        String s = LeadPlaybook.str(o, key);
        return s.isEmpty() ? null : s;
    }
}
