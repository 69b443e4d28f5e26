package com.evroria.crm.capture;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

/**
 * The local-capture switch.
 *
 * A heartbeat answer may carry "capture": {"capture_v2": true/false}.
 * This class only records what the server wants; it never flips modes by
 * itself. The applied mode changes through LineSessionService, which decides
 * when it is safe to switch.
 *
 * The effective mode is the applied flag kept in shared preferences, unless
 * forceLive overrides it.
 */
public final class CaptureMode {
    /**
     * The preference file holds both the server's wanted flag and the applied flag. The two are
     * read separately, so a pending switch is visible.
     */
    private static final String TAG = "CaptureMode";
    private static final String SP = "yk_capture_mode";
    private static final String K_WANTED = "wanted_live";
    private static final String K_APPLIED = "applied_live";
    private static final String K_SEEN_AT = "seen_at";
    private static final String K_SOURCE = "source";
    private static final String K_SWITCHES = "switches";
    private static final String K_LAST_SESSION_END = "last_session_end";

    /** Test/force hook. null = follow the stored applied mode. */
    public static volatile Boolean forceLive = null;

    private CaptureMode() {}

    private static SharedPreferences sp(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    /** Effective mode: true = live capture, false = shadow mode. Starts in
     *  shadow until a switch to live has been applied. */
    public static boolean isLive(Context ctx) {
        // The override is checked before the null context, so a forced mode works even without a
        // Context.
        if (forceLive != null) return forceLive;
        if (ctx == null) return false;
        try {
            return sp(ctx).getBoolean(K_APPLIED, false);
        } catch (Throwable t) {
            // Any failure to read the preferences counts as shadow.
            return false;
        }
    }

    /** What the server last asked for (applied only at the next safe moment). */
    public static boolean wanted(Context ctx) {
        try {
            return sp(ctx).getBoolean(K_WANTED, false);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Called with the "capture" object of a heartbeat answer. A missing
     *  object changes nothing; an object without the flag asks for shadow. */
    public static void observe(Context ctx, JSONObject capture) {
        if (ctx == null || capture == null) return;
        try {
            boolean want = capture.optBoolean("capture_v2", false);
            // apply() updates the in-memory preferences at once, so a read of the wanted flag
            // during the switch attempt below sees the new value.
            sp(ctx).edit()
                    .putBoolean(K_WANTED, want)
                    .putString(K_SOURCE, capture.optString("source", ""))
                    .putLong(K_SEEN_AT, System.currentTimeMillis())
                    .apply();
            LineSessionService.maybeApplyMode(ctx);
        } catch (Throwable t) {
            Log.w(TAG, "observe: " + t.getMessage());
        }
    }

    /** Logout/identity change: the wanted mode falls back to shadow. */
    public static void reset(Context ctx) {
        try {
            // Only the wanted flag is cleared. An applied live mode stays until a later switch is
            // applied.
            sp(ctx).edit().putBoolean(K_WANTED, false).apply();
        } catch (Throwable ignored) {}
    }

    /** Applied AFTER the safe-moment switch succeeded. */
    static void setApplied(Context ctx, boolean live) {
        // Unlike the other accessors this is not wrapped, so a preferences failure reaches the
        // caller. The counter grows on every call, even when the value is unchanged.
        sp(ctx).edit()
                .putBoolean(K_APPLIED, live)
                .putInt(K_SWITCHES, sp(ctx).getInt(K_SWITCHES, 0) + 1)
                .apply();
        Log.i(TAG, "capture_v2 now " + (live ? "ON (live)" : "OFF (shadow)"));
    }

    // ── Safe-moment bookkeeping ────────────────────────────────────────────

    static void noteSessionEnd(Context ctx, long at) {
        try { sp(ctx).edit().putLong(K_LAST_SESSION_END, at).apply(); } catch (Throwable ignored) {}
    }

    static long lastSessionEnd(Context ctx) {
        // 0 means no session end was recorded. CaptureSwitch.canApply then skips the grace wait.
        try { return sp(ctx).getLong(K_LAST_SESSION_END, 0); } catch (Throwable t) { return 0; }
    }

    /** Compact status text. */
    public static String describe(Context ctx) {
        // With forceLive set, the wanted flag is compared with the forced value.
        return (isLive(ctx) ? "live" : "shadow") + (wanted(ctx) != isLive(ctx) ? " (switch pending)" : "");
    }
}
