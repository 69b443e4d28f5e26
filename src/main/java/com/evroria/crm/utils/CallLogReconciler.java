package com.evroria.crm.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CallLog;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.evroria.crm.data.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches calls saved to the server with the phone's own call log. A call
 * saved before the OS wrote its row carries the app's timer as its talk time;
 * once the row is there, a different OS duration is sent as a correction:
 * PUT /mobile/call-logs/{server call id} {duration, calllog_row_id, called_at}.
 * A call stays remembered until it is matched, or for a day.
 */
public final class CallLogReconciler {

    private static final String TAG = "CallLogReconciler";
    private static final String PREFS = "call_log_reconciler";
    private static final String KEY = "calls";
    static final long KEEP_MS = 86_400_000L;
    static final int MAX_CALLS = 200;

    private static volatile boolean running = false;

    private CallLogReconciler() {}

    /** A call the server saved (id), with what the app knew of it. direction: incoming|outgoing. */
    public static synchronized void remember(Context ctx, String serverCallId, String phone, long startMs,
                                             int durationSec, String direction) {
        if (serverCallId == null || serverCallId.isEmpty() || startMs <= 0) return;
        JSONArray calls = load(ctx);
        try {
            JSONObject c = new JSONObject();
            c.put("id", serverCallId);
            c.put("phone", phone != null ? phone : "");
            c.put("start", startMs);
            c.put("duration", durationSec);
            c.put("direction", direction != null ? direction : "outgoing");
            c.put("at", System.currentTimeMillis());
            calls.put(c);
            while (calls.length() > MAX_CALLS) calls.remove(0);
            save(ctx, calls);
        } catch (Exception ignored) { }
    }

    /** Checks the remembered calls against the call log, on a worker thread; one run at a time. */
    public static void run(Context ctx) {
        if (ctx == null || running) return;
        final Context app = ctx.getApplicationContext();
        if (ContextCompat.checkSelfPermission(app, Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) return;
        synchronized (CallLogReconciler.class) {
            if (load(app).length() == 0) return;
        }
        running = true;
        new Thread(() -> {
            try {
                reconcile(app);
            } catch (Throwable t) {
                Log.w(TAG, "run: " + t.getMessage());
            } finally {
                running = false;
            }
        }, "yk-reconcile").start();
    }

    private static void reconcile(Context app) {
        JSONArray calls;
        synchronized (CallLogReconciler.class) { calls = load(app); }
        long now = System.currentTimeMillis();
        for (int i = 0; i < calls.length(); i++) {
            JSONObject c = calls.optJSONObject(i);
            if (c == null) continue;
            final String id = LeadPlaybook.str(c, "id");
            long[] row = osRow(app, c);
            if (row == null) {
                if (now - c.optLong("at", 0) > KEEP_MS) forget(app, id);
                continue;
            }
            int osDuration = (int) row[2];
            if (osDuration == c.optInt("duration", 0)) { forget(app, id); continue; }
            try {
                JSONObject body = new JSONObject();
                body.put("duration", osDuration);
                body.put("calllog_row_id", String.valueOf(row[0]));
                String at = CallStatusRules.isoLocal(row[1]);
                if (at != null) body.put("called_at", at);
                ApiClient.getInstance(app).put("/mobile/call-logs/" + id, body, new ApiClient.ApiCallback() {
                    @Override public void onSuccess(JSONObject response) { forget(app, id); }
                    @Override public void onError(String error) { Log.w(TAG, "correction " + id + ": " + error); }
                    @Override public void onHttpError(int code, String error) {
                        if (PipelineRules.isPermanentRejection(code)) forget(app, id);
                        onError(error);
                    }
                });
            } catch (Exception ignored) { }
        }
    }

    /** {row id, date ms, duration s} of the call-log row nearest the call, or null. */
    private static long[] osRow(Context app, JSONObject c) {
        long start = c.optLong("start", 0);
        String last10 = CallGuard.last10(LeadPlaybook.str(c, "phone"));
        if (last10.isEmpty()) return null;
        List<long[]> rows = new ArrayList<>();
        String[] cols = {CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE,
                CallLog.Calls.DURATION, CallLog.Calls.TYPE};
        try (Cursor cur = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, cols,
                CallLog.Calls.DATE + " BETWEEN ? AND ?",
                new String[]{String.valueOf(start - 60_000L), String.valueOf(start + 60_000L)}, null)) {
            if (cur == null) return null;
            while (cur.moveToNext()) {
                if (!last10.equals(CallGuard.last10(cur.getString(1)))) continue;
                rows.add(new long[]{cur.getLong(0), cur.getLong(2), cur.getLong(3), cur.getInt(4)});
            }
        } catch (Exception e) {
            return null;
        }
        long[] dates = new long[rows.size()];
        int[] types = new int[rows.size()];
        for (int i = 0; i < rows.size(); i++) { dates[i] = rows.get(i)[1]; types[i] = (int) rows.get(i)[3]; }
        int best = CallStatusRules.nearestRow(dates, types, start,
                !"incoming".equals(LeadPlaybook.str(c, "direction")), true);
        return best < 0 ? null : rows.get(best);
    }

    private static synchronized void forget(Context app, String id) {
        JSONArray calls = load(app);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < calls.length(); i++) {
            JSONObject c = calls.optJSONObject(i);
            if (c != null && !id.equals(LeadPlaybook.str(c, "id"))) kept.put(c);
        }
        save(app, kept);
    }

    private static JSONArray load(Context ctx) {
        try {
            return new JSONArray(prefs(ctx).getString(KEY, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static void save(Context ctx, JSONArray calls) {
        prefs(ctx).edit().putString(KEY, calls.toString()).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
