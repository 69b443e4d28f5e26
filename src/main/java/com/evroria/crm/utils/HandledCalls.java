package com.evroria.crm.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Calls whose outcome is saved, by popup key (CallStatusRules.popupKey:
 * "<last10>:<30 s bucket>"). Kept in prefs so it survives restarts, and a
 * deferred or re-broadcast popup of a saved call is dropped.
 *
 * A key with bucket 0 (start unknown) names no single call, only the number,
 * so it counts as handled for a short while only.
 */
public final class HandledCalls {

    private static final String PREFS = "handled_calls";
    private static final String KEY = "keys";
    /** How long a saved call is remembered. */
    static final long KEEP_MS = 3L * 86_400_000L;
    /** How long a key without a start time blocks its number. */
    static final long UNKNOWN_START_MS = 10L * 60_000L;
    static final int MAX_KEYS = 500;

    private HandledCalls() {}

    public static synchronized boolean isHandled(Context ctx, String popupKey) {
        if (popupKey == null || popupKey.isEmpty()) return false;
        long at = load(ctx).optLong(popupKey, 0);
        if (at <= 0) return false;
        long age = System.currentTimeMillis() - at;
        return age < (popupKey.endsWith(":0") ? UNKNOWN_START_MS : KEEP_MS);
    }

    public static synchronized void mark(Context ctx, String popupKey) {
        if (popupKey == null || popupKey.isEmpty()) return;
        long now = System.currentTimeMillis();
        JSONObject all = load(ctx);
        try {
            all.put(popupKey, now);
            // Drop expired keys, then the oldest beyond the cap.
            List<long[]> order = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (Iterator<String> it = all.keys(); it.hasNext(); ) {
                String k = it.next();
                long t = all.optLong(k, 0);
                if (now - t >= KEEP_MS) continue;
                order.add(new long[]{t, names.size()});
                names.add(k);
            }
            Collections.sort(order, (a, b) -> Long.compare(b[0], a[0]));
            JSONObject kept = new JSONObject();
            for (int i = 0; i < order.size() && i < MAX_KEYS; i++) {
                kept.put(names.get((int) order.get(i)[1]), order.get(i)[0]);
            }
            prefs(ctx).edit().putString(KEY, kept.toString()).apply();
        } catch (Exception ignored) { }
    }

    private static JSONObject load(Context ctx) {
        try {
            return new JSONObject(prefs(ctx).getString(KEY, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
