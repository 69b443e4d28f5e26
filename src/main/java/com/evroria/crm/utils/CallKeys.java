package com.evroria.crm.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Stamps a device id, the call-log row id and a clock reference onto outbound call payloads.
 *
 * Every value here degrades to "absent" on any failure, so this class never drops a call row.
 */
public final class CallKeys {

    private static final String SP = "yk_call_keys";
    private static final String K_DEVICE = "device_id";
    private static final String K_OFFSET = "clock_offset_ms";
    private static final String K_OFFSET_AT = "clock_offset_at";

    /** An offset older than this stops being trusted. */
    static final long OFFSET_MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000;

    private CallKeys() {}

    /**
     * Bracketed clock-offset estimate: the request left the phone at {@code sentAtMs}, the server
     * stamped {@code serverNowMs}, the answer came back at {@code receivedAtMs}. Assume the trip
     * was symmetric, so the server clock read ≈ the phone clock at the MIDPOINT of that window.
     */
    public static long offsetFrom(long sentAtMs, long receivedAtMs, long serverNowMs) {
        // A negative round trip is clamped to 0, which reduces the estimate to sent minus server.
        // Example: sent 1000, received 1200, server 5000 gives 1100 − 5000 = −3900, so the phone
        // clock is 3.9 s behind.
        long roundTrip = Math.max(0L, receivedAtMs - sentAtMs);
        return (sentAtMs + roundTrip / 2L) - serverNowMs;
    }

    /**
     * Add the four correlation fields to a payload in place, touching nothing when absent. Never
     * overwrites device_id, calllog_row_id or clock_offset_ms when already present.
     * Safe to call with {@code null}.
     */
    public static JSONObject stamp(JSONObject p, String deviceId, Long offsetMs, long nowMs) {
        if (p == null) return null;
        try {
            if (deviceId != null && !deviceId.isEmpty() && !p.has("device_id")) {
                p.put("device_id", deviceId);
            }
            // A JSON null is also replaced. It stays absent when no row id can be derived from
            // client_call_id.
            if (!p.has("calllog_row_id") || p.isNull("calllog_row_id")) {
                String rid = CallSessionRules.rowIdFromCid(p.optString("client_call_id", null));
                if (rid != null) p.put("calllog_row_id", rid);
            }
            if (offsetMs != null && !p.has("clock_offset_ms")) {
                p.put("clock_offset_ms", offsetMs.longValue());
            }
            // Always overwritten, so each send carries the current phone time. forStorage removes
            // it again.
            p.put("device_now_ms", nowMs);
        } catch (Exception ignored) {}
        return p;
    }

    /** Strip the transport-only {@code device_now_ms} before a payload is persisted. */
    public static JSONObject forStorage(JSONObject p) {
        if (p != null) p.remove("device_now_ms");
        return p;
    }

    /** Keep the device id log-safe: only [A-Za-z0-9._:-], capped at 64 chars; null if under 4. */
    public static String cleanDeviceId(String raw) {
        if (raw == null) return null;
        // Example: "a-12 34!" becomes "a-1234".
        String s = raw.replaceAll("[^A-Za-z0-9._:-]", "");
        if (s.length() > 64) s = s.substring(0, 64);
        return s.length() >= 4 ? s : null;
    }

    /** Stable per-install device id: ANDROID_ID where real, a one-time UUID otherwise. */
    public static String deviceId(Context ctx) {
        if (ctx == null) return null;
        try {
            Context app = ctx.getApplicationContext();
            SharedPreferences sp = app.getSharedPreferences(SP, Context.MODE_PRIVATE);
            String cached = sp.getString(K_DEVICE, null);
            // The first id stored is always reused, so a UUID fallback is generated only once per
            // install.
            if (cached != null) return cached;

            String id = null;
            try {
                String aid = Settings.Secure.getString(ctx.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // A known ANDROID_ID value that is not unique per device.
                if (aid != null && !aid.isEmpty() && !"9774d56d682e549c".equals(aid)) id = "a-" + aid;
            } catch (Throwable ignored) {}
            // "i-" plus 32 hex digits is 34 characters, inside the 64 cap.
            if (id == null) id = "i-" + UUID.randomUUID().toString().replace("-", "");

            id = cleanDeviceId(id);
            sp.edit().putString(K_DEVICE, id).apply();
            return id;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Record a fresh clock-offset sample from one server round-trip. */
    public static void rememberOffset(Context ctx, long sentAtMs, long receivedAtMs, long serverNowMs) {
        // Responses without a positive server time are ignored.
        if (ctx == null || serverNowMs <= 0L) return;
        try {
            // The sample's age is measured from receivedAtMs.
            ctx.getApplicationContext().getSharedPreferences(SP, Context.MODE_PRIVATE).edit()
                    .putLong(K_OFFSET, offsetFrom(sentAtMs, receivedAtMs, serverNowMs))
                    .putLong(K_OFFSET_AT, receivedAtMs)
                    .apply();
        } catch (Throwable ignored) {}
    }

    /** The last known clock offset, or null when none is recorded or it has gone stale. */
    public static Long offset(Context ctx) {
        if (ctx == null) return null;
        try {
            SharedPreferences sp = ctx.getApplicationContext()
                    .getSharedPreferences(SP, Context.MODE_PRIVATE);
            long at = sp.getLong(K_OFFSET_AT, 0L);
            if (at <= 0L) return null;
            // The absolute value also rejects a sample more than 7 days in the future, as after
            // the clock was set back.
            if (Math.abs(System.currentTimeMillis() - at) > OFFSET_MAX_AGE_MS) return null;
            return sp.getLong(K_OFFSET, 0L);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Convenience: stamp with the stored device id + stored offset + now. */
    public static JSONObject stamp(Context ctx, JSONObject p) {
        return stamp(p, deviceId(ctx), offset(ctx), System.currentTimeMillis());
    }

    /**
     * Feed the offset estimate from a backend response carrying {@code server_now_ms}.
     * A no-op when the field is absent.
     */
    public static void observe(Context ctx, JSONObject data, long sentAtMs) {
        if (data == null) return;
        long srv = data.optLong("server_now_ms", 0L);
        // The receive time is read here, so this should run as soon as the response arrives; any
        // delay widens the round trip and shifts the midpoint.
        if (srv > 0L) rememberOffset(ctx, sentAtMs, System.currentTimeMillis(), srv);
    }
}
