package com.evroria.crm.capture;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evroria.crm.utils.CallKeys;
import com.evroria.crm.utils.CallSessionRules;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Assembles the per-phone daily summaries that travel inside the heartbeat.
 *
 *   - APP summary   : built from the stored call records as rows
 *   - SHADOW summary: built from the same records, added only while capture
 *     is in shadow mode
 *
 * Both come from the same store, so they describe the same calls.
 * Built at most every 5 minutes.
 */
public final class CaptureSummary {
    private static final String TAG = "CaptureSummary";
    private static final String SP = "yk_capture_summary";

    /** One summary set per 5 minutes, even if the heartbeat runs faster. */
    static final long EVERY_MS = 5 * 60_000L;

    private CaptureSummary() {}

    /**
     * Returns a JSONArray of summary blobs to attach to this heartbeat, or null
     * when none is due / there is no history yet. Never throws: a summary
     * problem must never stop the heartbeat.
     */
    public static JSONArray forHeartbeat(Context ctx) {
        if (ctx == null) return null;
        Context app = ctx.getApplicationContext();
        try {
            SharedPreferences sp = app.getSharedPreferences(SP, Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            // The default of 0 lets the first call build at once.
            if (now - sp.getLong("last", 0) < EVERY_MS) return null;
            JSONArray out = build(app, now);
            // The timestamp moves only when something was built, so a null or empty result is
            // retried on the next heartbeat rather than after 5 minutes.
            if (out != null && out.length() > 0) {
                sp.edit().putLong("last", now).apply();
            }
            return out;
        } catch (Throwable t) {
            Log.w(TAG, "summary: " + t.getMessage());
            return null;
        }
    }

    /**
     * Setting "last" to 0 makes the next heartbeat build regardless of the 5-minute spacing.
     */
    public static void invalidate(Context ctx) {
        try {
            ctx.getApplicationContext().getSharedPreferences(SP, Context.MODE_PRIVATE)
                    .edit().putLong("last", 0).apply();
        } catch (Throwable ignored) {}
    }

    static JSONArray build(Context app, long now) throws Exception {
        CaptureStore st = CallLogSync.store(app);
        // Nothing to summarise until the sync has a watermark.
        if (st.getLong("sync_wm", -1) < 0) return null;

        // The same offset is used for days here and in RecordingCount.inc, so both agree on which
        // day a recording counts for.
        Long offset = CallKeys.offset(app);
        String devId = CallLogSync.deviceIdFor(app);
        boolean live = CaptureMode.isLive(app);
        JSONArray out = new JSONArray();
        for (String day : PhoneSummary.days(now, offset)) {
            // Look back three days from the start of today.
            long fromData = CallLogSyncCore.startOfDayIst(now) - 3 * 86_400_000L;
            List<CallRecord> recs = st.recordsBetween(fromData, Long.MAX_VALUE);
            List<CallSessionRules.Row> facts = new ArrayList<>();
            for (CallRecord r : recs) facts.add(r.asRow());
            List<VoipRecord> voips = st.voipBetween(fromData, Long.MAX_VALUE);
            int rec = RecordingCount.get(app, day);
            // Round-tripping through text puts a plain JSONObject into the array. The app summary
            // is added in both modes.
            out.put(new JSONObject(PhoneSummary.app(day, devId, facts, voips, rec, offset).toString()));
            if (!live) {
                // The shadow summary takes the raw records, while the app summary takes their
                // rows.
                out.put(new JSONObject(PhoneSummary.shadow(day, devId, recs, voips, rec, offset).toString()));
            }
        }
        return out;
    }

    /** Summary-side parts of the heartbeat ANSWER: capture mode + the server's
     *  phone_summary errors. */
    public static void onHeartbeatAnswer(Context ctx, JSONObject data) {
        if (ctx == null || data == null) return;
        try {
            // Each part has its own try, so a failure in the mode update still lets the error
            // check run.
            CaptureMode.observe(ctx, data.optJSONObject("capture"));
        } catch (Throwable ignored) {}
        try {
            JSONObject ack = data.optJSONObject("phone_summary");
            // optJSONArray gives null when "errors" is missing or not an array.
            if (ack != null && ack.optJSONArray("errors") != null && ack.optJSONArray("errors").length() > 0) {
                Log.w(TAG, "server refused part of the summary: " + ack.optJSONArray("errors"));
            }
        } catch (Throwable ignored) {}
    }

    /** Counts recordings started per day. */
    public static final class RecordingCount {
        private RecordingCount() {}

        public static void inc(Context ctx, long atMs) {
            try {
                String day = PhoneSummary.dayOf(atMs, CallKeys.offset(ctx));
                SharedPreferences sp = ctx.getApplicationContext()
                        .getSharedPreferences(SP, Context.MODE_PRIVATE);
                // Counts share the summary preferences with "last", under keys "rec_" plus the day
                // string.
                sp.edit().putInt("rec_" + day, sp.getInt("rec_" + day, 0) + 1).apply();
            } catch (Throwable ignored) {}
        }

        public static int get(Context ctx, String day) {
            try {
                return ctx.getApplicationContext().getSharedPreferences(SP, Context.MODE_PRIVATE)
                        .getInt("rec_" + day, 0);
            } catch (Throwable t) {
                return 0;
            }
        }
    }
}
