package com.evroria.crm.capture;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.util.Log;

import com.evroria.crm.services.CallTrackAssistService;
import com.evroria.crm.utils.CallAutoLog;
import com.evroria.crm.utils.CallKeys;
import com.evroria.crm.utils.CallSessionRules;
import com.evroria.crm.utils.CallTextRules;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Android side of the call-log sync: copies new OS call-log rows into the {@link CaptureStore}.
 * In shadow mode rows are kept as "shadow"; in live mode they are "held" until the line is
 * idle, then {@link LineSessionEngine#apply} tags them and queues their facts for upload.
 */
public final class CallLogSync {
    private static final String TAG = "CallLogSync";
    /** Store meta key: date (epoch ms) of the newest call-log row synced; absent before the first sync. */
    static final String WM = "sync_wm";
    /** The first sync reaches back three days before today (IST), as far as the summaries read. */
    static final long FIRST_DAYS_MS = 3 * 86_400_000L;
    /** Rows are re-read this far behind the watermark: a call's row lands when it ends, so an
     *  earlier-started call can arrive after a later one. Known rows are ignored by the store. */
    static final long REREAD_MS = 2 * 3_600_000L;
    /** Records older than this are pruned. */
    static final long KEEP_MS = 7 * 86_400_000L;
    /** Origin of records read from the OS call log. */
    static final int ORIGIN_CALL_LOG = 0;

    private static final ExecutorService BG = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "yk-calllog-sync");
        t.setDaemon(true);
        return t;
    });

    private CallLogSync() {}

    public static CaptureStore store(Context ctx) {
        return SqliteCaptureStore.get(ctx);
    }

    /** The device id of the record keys; the same id as {@link CallKeys#deviceId}. */
    public static String deviceIdFor(Context ctx) {
        return CallKeys.deviceId(ctx);
    }

    /** Sync in the background. */
    public static void request(Context ctx, String reason) {
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext();
        BG.execute(() -> {
            try {
                int n = sync(app);
                Log.d(TAG, "sync (" + reason + "): " + n + " new rows");
            } catch (Throwable t) {
                Log.w(TAG, "sync: " + t.getMessage());
            }
        });
    }

    /** Call-log rows dated after {@code sinceMs}, oldest first, read from the store after a sync. */
    public static List<CallSessionRules.Row> rowsSince(Context ctx, long sinceMs) {
        List<CallSessionRules.Row> out = new ArrayList<>();
        try {
            sync(ctx);
            for (CallRecord r : store(ctx).recordsBetween(sinceMs + 1, Long.MAX_VALUE)) {
                out.add(r.asRow());
            }
        } catch (Throwable t) {
            Log.w(TAG, "rowsSince: " + t.getMessage());
        }
        return out;
    }

    /** The stored record of a call-log row, syncing once when it is not there yet; null if none. */
    public static CallRecord recordOf(Context ctx, String rowId) {
        if (ctx == null || rowId == null || rowId.isEmpty()) return null;
        try {
            CaptureStore st = store(ctx);
            String dev = deviceIdFor(ctx);
            CallRecord r = st.record(dev, rowId);
            if (r == null && sync(ctx) > 0) r = st.record(dev, rowId);
            return r;
        } catch (Throwable t) {
            Log.w(TAG, "recordOf: " + t.getMessage());
            return null;
        }
    }

    /**
     * Keeps a VoIP call (CallTrackAssistService) in the store. A live ("held") call's facts are
     * queued for upload at once, as a SIM row's are once its line is idle; a shadow one stays.
     */
    public static void addVoip(Context ctx, VoipRecord v) {
        Context app = ctx.getApplicationContext();
        CaptureStore st = store(app);
        if (!st.insertVoip(v) || !"held".equals(v.state)) return;
        CallLogSyncCore.enqueueFacts(st, env(app), v);
        UploadQueue.kick(app);
    }

    static CallLogSyncCore.Env env(Context ctx) {
        final Context app = ctx.getApplicationContext();
        return new CallLogSyncCore.Env() {
            @Override
            public long now() {
                return System.currentTimeMillis();
            }

            @Override
            public boolean oldPathLogged(String rowId) {
                return CallAutoLog.isRowLogged(app, rowId);
            }
        };
    }

    /** Copy new call-log rows into the store and move the watermark. Returns the rows added. */
    static synchronized int sync(Context ctx) {
        Context app = ctx.getApplicationContext();
        CaptureStore st = store(app);
        String dev = deviceIdFor(app);
        if (dev == null) return 0;
        long now = System.currentTimeMillis();
        long wm = st.getLong(WM, -1);
        long since = wm >= 0 ? wm - REREAD_MS : CallLogSyncCore.startOfDayIst(now) - FIRST_DAYS_MS;
        boolean live = CaptureMode.isLive(app);
        long newest = wm >= 0 ? wm : since;
        int added = 0;
        try (Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.TYPE,
                        CallLog.Calls.DURATION, CallLog.Calls.DATE},
                CallLog.Calls.DATE + " > ?", new String[]{String.valueOf(since)},
                CallLog.Calls.DATE + " ASC")) {
            while (c != null && c.moveToNext()) {
                String rowId = c.getString(0);
                long date = c.getLong(4);
                newest = Math.max(newest, date);
                if (rowId == null || st.record(dev, rowId) != null) continue;
                CallRecord r = new CallRecord(dev, rowId, c.getString(1),
                        CallTextRules.directionForLogType(c.getInt(2)), Math.max(0, c.getInt(3)),
                        date, ORIGIN_CALL_LOG, live ? "held" : "shadow", null, null, null, null,
                        false, false, now);
                CallRecord twin = twinOf(st, r);
                if (twin != null) {
                    r = new CallRecord(dev, rowId, r.number, r.type, r.duration, date, r.origin,
                            "twin", twin.key(), null, null, null, false, false, now);
                }
                if (st.insertRecord(r)) added++;
            }
        } catch (SecurityException se) {
            Log.w(TAG, "No CallLog permission: " + se.getMessage());
        }
        st.putLong(WM, newest);
        st.prune(now - KEEP_MS);
        if (live && !LineSessionService.lineActive) {
            // The line is idle: tag the held rows by their session and queue their facts.
            List<CallRecord> held = st.recordsInState("held");
            if (!held.isEmpty()) {
                LineSessionEngine.apply(st, env(app), held.get(0).date, 0L, null,
                        LineSessionService.promptedKeys(), true,
                        CallTrackAssistService.isVoipCallActive());
            }
            UploadQueue.kick(app);
        }
        return added;
    }

    /** A stored record of the same type that is the same attempt as {@code r}
     *  ({@link CallSessionRules#twins}), or null. */
    private static CallRecord twinOf(CaptureStore st, CallRecord r) {
        for (CallRecord o : st.recordsBetween(r.date - CallSessionRules.TWIN_MS,
                r.date + CallSessionRules.TWIN_MS)) {
            if (!"twin".equals(o.state) && o.type.equals(r.type)
                    && CallSessionRules.twins(o.asRow(), r.asRow())) {
                return o;
            }
        }
        return null;
    }
}
