package com.evroria.crm.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.evroria.crm.data.ApiClient;
import com.evroria.crm.data.PrefsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Prompt surfaces for the call guard. Turns {@link CallGuard.Decision} into
 * dialogs (manual calls) or a silent skip (auto-dialer), and remembers the chosen
 * repeat reason for 10 minutes so it can be attached to the next outbound call payload.
 *
 * A manual call consults the server only when the local decision allows it, and waits
 * at most a short budget before falling back to the local decision.
 */
public final class CallGuardUi {

    private static final String TAG = "CallGuardUi";
    private static final String SP = "yk_call_guard";

    /** Hard cap on how long a manual tap waits for a refined server answer. */
    static final long SERVER_BUDGET_MS = 2_000L;
    /** A remembered repeat reason lives this long, plus the call duration. */
    static final long REASON_TTL_MS = 10 * 60_000L;

    /** Options offered when calling a number again the same day. */
    public static final String[] REASONS = {
        "Customer asked me to call back now",
        "Call dropped / wrong number dialled",
        "Customer is waiting for details",
        "Manager asked me to call",
    };

    /** Test/diagnostic counters: which source stamped a guard check. */
    public static final List<String> CHECKS = Collections.synchronizedList(new ArrayList<String>());
    /** True = pure-local unit tests (no server call, no dialogs). */
    public static volatile boolean interceptForTests = false;
    /** When false the server refine step is skipped (unit tests). */
    public static volatile boolean serverRefreshEnabled = true;
    /** Last decision made by the guard. */
    public static volatile CallGuard.Decision lastDecision;

    private CallGuardUi() {}

    public static boolean wasChecked(String source) {
        synchronized (CHECKS) {
            for (String s : CHECKS) if (s.startsWith(source + "|")) return true;
            return false;
        }
    }

    private static void record(String source, String phone) {
        CHECKS.add((source == null ? "?" : source) + "|" + CallGuard.last10(phone));
    }

    // ---------- manual call ----------

    /** @param canCall the cached can_call snapshot (nullable). */
    public static void check(Context ctx, String source, String phone, String leadId, JSONObject canCall,
                             long personFollowupAtMs, Proceed proceed) {
        check(ctx, source, phone, leadId, canCall, personFollowupAtMs, proceed, null);
    }

    /** Overload with {@code onStop}: lets a caller know when the guard cancelled (so it can
     *  clear any "dialing" state it set before launching). */
    public static void check(Context ctx, String source, String phone, String leadId, JSONObject canCall,
                             long personFollowupAtMs, Proceed proceed, Runnable onStop) {
        // The check is recorded before the test intercept and the null checks, so wasChecked sees
        // every call, including ones that do nothing else.
        record(source, phone);
        // In test mode neither proceed nor onStop runs.
        if (interceptForTests) return;
        // A null context or proceed returns without running onStop.
        if (ctx == null || proceed == null) return;

        final CallGuard.Decision base = manualDecision(phone, canCall);

        boolean serverOk = false;
        // Any failure while probing network or login state counts as offline, so the local
        // decision is used.
        try {
            serverOk = serverRefreshEnabled
                && NetworkUtils.isNetworkAvailable(ctx)
                && PrefsManager.getInstance(ctx).isLoggedIn();
        } catch (Throwable ignored) {}

        // The server is only asked when the local decision allows the call and there is a
        // number to refine against.
        String last10 = CallGuard.last10(phone);
        // A local block is final: the server can only refine a call the local decision already
        // allows. A number with fewer than 6 digits after last10 is never sent.
        if (!serverOk || !base.allowed || last10.length() < 6) {
            finish(ctx, phone, base, proceed, onStop);
            return;
        }

        // Exactly one of timeout, success, error or request failure reaches finish; the others see
        // done already set and return. Example: if the server answers at 2.5 s, the 2 s timeout
        // has already finished on the local decision and the answer is ignored.
        final AtomicBoolean done = new AtomicBoolean(false);
        final Handler h = new Handler(Looper.getMainLooper());
        // Posted on the main looper, so the timeout path opens its dialog on the UI thread.
        final Runnable timeout = () -> {
            if (done.compareAndSet(false, true)) finish(ctx, phone, base, proceed, onStop);
        };
        h.postDelayed(timeout, SERVER_BUDGET_MS);

        String url = "/mobile/can-call?phone=" + Uri.encode(last10);
        // A lead id that is blank or the literal text "null" is left off the query.
        if (leadId != null && !leadId.trim().isEmpty() && !"null".equalsIgnoreCase(leadId.trim())) {
            url += "&lead_id=" + Uri.encode(leadId.trim());
        }

        try {
            ApiClient.getInstance(ctx).get(url, new ApiClient.ApiCallback() {
                @Override public void onSuccess(JSONObject response) {
                    if (!done.compareAndSet(false, true)) return;
                    h.removeCallbacks(timeout);
                    CallGuard.Decision d = base;
                    try {
                        JSONObject data = response != null ? response.optJSONObject("data") : null;
                        // The server's data block replaces the cached snapshot entirely. A missing
                        // block or a parse failure keeps the local decision.
                        if (data != null) d = manualDecision(phone, data);
                    } catch (Throwable t) {
                        Log.w(TAG, "can-call parse: " + t.getMessage());
                    }
                    finish(ctx, phone, d, proceed, onStop);
                }
                @Override public void onError(String error) {
                    if (!done.compareAndSet(false, true)) return;
                    h.removeCallbacks(timeout);
                    finish(ctx, phone, base, proceed, onStop);
                }
            });
        } catch (Throwable t) {
            // Couldn't issue the request => proceed on the local decision.
            if (done.compareAndSet(false, true)) {
                h.removeCallbacks(timeout);
                finish(ctx, phone, base, proceed, onStop);
            }
        }
    }

    /** Pure: can-call data -> manual decision. */
    public static CallGuard.Decision manualDecision(String phone, JSONObject canCall) {
        JSONObject bl = canCall != null ? canCall.optJSONObject("blocked_list") : null;
        String listReason = bl != null ? str(bl, "list") : null;
        return CallGuard.decideManual(phone, listReason, canCall != null ? str(canCall, "reason") : null);
    }

    private static void finish(Context ctx, String phone, CallGuard.Decision d, Proceed proceed, Runnable onStop) {
        // Set before any UI, so it holds the decision even when the dialog then fails.
        lastDecision = d;
        // An allowed call proceeds with a null reason, and onStop never runs.
        if (d.allowed) {
            safeRun(proceed, null);
            return;
        }
        Activity act = activityOf(ctx);
        // A finishing activity cannot host a dialog, so it is handled like a context without one.
        if (act == null || act.isFinishing()) {
            // No dialog context (e.g. service): show a toast and stop.
            try { Toast.makeText(ctx.getApplicationContext(), d.message, Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {}
            if (onStop != null) onStop.run();
            return;
        }
        // A dismissal without the proceed button counts as stop; onStop runs at most once.
        final AtomicBoolean handled = new AtomicBoolean(false);
        try {
            // needsWarn is a soft block that can be overridden with a reason. Any other block only
            // offers OK.
            if (d.needsWarn) {
                AlertDialog dlg = new AlertDialog.Builder(act)
                    .setTitle("Already called today")
                    .setMessage(d.message)
                    .setPositiveButton("Call anyway", (dialog, w) -> {
                        // Set before the click dismisses this dialog, so its dismiss listener
                        // skips onStop. From here the reason picker owns onStop.
                        handled.set(true);
                        askReason(act, phone, proceed, onStop);
                    })
                    .setNegativeButton("Cancel", null)
                    .create();
                dlg.setOnDismissListener(x -> {
                    if (!handled.get() && onStop != null) { handled.set(true); onStop.run(); }
                });
                dlg.show();
            } else {
                AlertDialog dlg = new AlertDialog.Builder(act)
                    .setTitle(d.blockedList != null ? "Cannot call this number" : "Already called today")
                    .setMessage(d.message)
                    .setPositiveButton("OK", null)
                    .create();
                dlg.setOnDismissListener(x -> {
                    if (!handled.get() && onStop != null) { handled.set(true); onStop.run(); }
                });
                dlg.show();
            }
        } catch (Throwable t) {
            Log.w(TAG, "guard dialog: " + t.getMessage());
            try { Toast.makeText(ctx.getApplicationContext(), d.message, Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {}
            // No dialog was shown: treat it as stop so the caller is not left waiting.
            if (onStop != null && !handled.get()) onStop.run();
        }
    }

    private static void askReason(Activity act, String phone, Proceed proceed, Runnable onStop) {
        // A dismissal of the picker without a choice means no call: run onStop exactly once.
        // A successful pick dismisses the dialog too, so gate on pick to avoid firing onStop
        // after proceed.
        final AtomicBoolean picked = new AtomicBoolean(false);
        AlertDialog dlg = new AlertDialog.Builder(act)
            .setTitle("Why call again today?")
            .setSingleChoiceItems(REASONS, -1, (dialog, which) -> {
                // Ignores out-of-range indexes so REASONS[which] cannot throw.
                if (which < 0 || which >= REASONS.length) return;
                // Only the first pick counts. Repeated taps before the dismissal lands are
                // dropped.
                if (!picked.compareAndSet(false, true)) return;
                String reason = REASONS[which];
                dialog.dismiss();
                // The reason is stored for attachRepeatReason on the next outbound payload. The
                // override lets one blocked dialer decision for this number pass within the next 2
                // minutes.
                rememberRepeatReason(act, phone, reason, System.currentTimeMillis());
                grantOverride(phone, System.currentTimeMillis());
                safeRun(proceed, reason);
            })
            .setNegativeButton("Cancel", null)
            .create();
        dlg.setOnDismissListener(x -> {
            if (!picked.get() && onStop != null) { picked.set(true); onStop.run(); }
        });
        dlg.show();
    }

    /**
     * Proceed failures are logged, not rethrown, so they cannot escape the dialog callback.
     */
    private static void safeRun(Proceed p, String reason) {
        try { p.run(reason); } catch (Throwable t) { Log.e(TAG, "proceed failed: " + t.getMessage()); }
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found. An application or service context
     * yields null.
     */
    private static Activity activityOf(Context c) {
        Context cur = c;
        while (cur instanceof ContextWrapper) {
            if (cur instanceof Activity) return (Activity) cur;
            cur = ((ContextWrapper) cur).getBaseContext();
        }
        return null;
    }

    public interface Proceed {
        /** reason = the chosen repeat reason, or {@code null} when none was asked. */
        void run(String reason);
    }

    // ---------- auto-dialer ----------

    /** Auto-dialer needs the decision synchronously, off the local call log + cached snapshot. */
    public static CallGuard.Decision autoDialerDecision(Context ctx, JSONObject row, String phone, long nowMs) {
        record("AutoDialer", phone);
        CallGuard.Decision d = autoDialerDecision(row, phone, readToday(ctx, phone, nowMs), nowMs, rule(ctx));
        // The override is checked only when the decision blocks, so an allowed call leaves it
        // unused.
        if (!d.allowed && consumeOverride(phone, nowMs)) {
            d.allowed = true;
            d.needsWarn = false;
            d.message = null;
            d.exception = "agent_override";
        }
        lastDecision = d;
        return d;
    }

    /** Pure: one row + today's local calls -> decision. */
    public static CallGuard.Decision autoDialerDecision(JSONObject row, String phone, List<CallGuard.Entry> local,
                                                        long nowMs, CallGuard.Rule rule) {
        // A row without a can_call block gives a null snapshot.
        CallGuard.Snapshot s = row != null ? snapshotFromJson(row.optJSONObject("can_call"), nowMs) : null;
        return CallGuard.decideDialer(phone, nowMs, local, s, rule);
    }

    public static boolean shouldSkip(JSONObject row, String phone, List<CallGuard.Entry> local, long nowMs, CallGuard.Rule rule) {
        return !autoDialerDecision(row, phone, local, nowMs, rule).allowed;
    }

    public static String skipText(String phone) {
        return "Skipped " + CallGuard.last10(phone) + " — already called today";
    }

    // ---------- override ----------

    static final long OVERRIDE_TTL_MS = 2 * 60_000L;
    private static final Map<String, Long> OVERRIDES =
        new HashMap<String, Long>();

    public static void grantOverride(String phone, long nowMs) {
        // One entry per number; a second grant replaces the earlier expiry.
        synchronized (OVERRIDES) { OVERRIDES.put(CallGuard.last10(phone), nowMs + OVERRIDE_TTL_MS); }
    }

    public static boolean consumeOverride(String phone, long nowMs) {
        synchronized (OVERRIDES) {
            // Removed whether or not it is still valid, so each grant works at most once. An
            // expiry equal to nowMs still counts.
            Long until = OVERRIDES.remove(CallGuard.last10(phone));
            return until != null && until >= nowMs;
        }
    }

    // ---------- parsing / policy reads ----------

    /** Parse a can_call JSON block. {@code fallbackCheckedAtMs} stamps it when no checked_at. */
    public static CallGuard.Snapshot snapshotFromJson(JSONObject o, long fallbackCheckedAtMs) {
        // A block without "allowed" yields no snapshot at all. When "allowed" is present, it
        // defaults to true.
        if (o == null || !o.has("allowed")) return null;
        CallGuard.Snapshot s = new CallGuard.Snapshot();
        s.allowed = o.optBoolean("allowed", true);
        s.policy = str(o, "policy");
        s.reason = str(o, "reason");
        s.nextAllowedAt = CallGuard.parseServerTime(str(o, "next_allowed_at"));
        s.nextAllowedText = str(o, "next_allowed_text");
        // Negative counts are clamped to 0.
        s.callsToday = Math.max(0, o.optInt("calls_today", 0));
        s.lastCallAt = CallGuard.parseServerTime(str(o, "last_call_at"));
        // Three states: null means unknown, distinct from false.
        s.lastCallAnswered = (!o.has("last_call_answered") || o.isNull("last_call_answered"))
            ? null : o.optBoolean("last_call_answered", false);
        s.exception = str(o, "exception");
        s.manual = o.optBoolean("manual", false);
        // Null when the field is absent or null in the payload.
        s.dialerAllowed = (!o.has("dialer_allowed") || o.isNull("dialer_allowed"))
            ? null : o.optBoolean("dialer_allowed", true);
        long c = CallGuard.parseServerTime(str(o, "checked_at"));
        // A missing or unparseable checked_at takes the caller's fallback time.
        s.checkedAt = c > 0 ? c : fallbackCheckedAtMs;
        return s;
    }

    private static String str(JSONObject o, String k) {
        if (o == null || !o.has(k) || o.isNull(k)) return null;
        String v = o.optString(k, "");
        // Blank values and the literal text "null" count as absent. A value that passes is
        // returned untrimmed.
        return (v == null || v.trim().isEmpty() || "null".equalsIgnoreCase(v.trim())) ? null : v;
    }

    public static CallGuard.Rule rule(Context ctx) {
        try {
            // A missing or malformed stored rule falls back to the default Rule.
            return ruleFromJson(new JSONObject(PrefsManager.getInstance(ctx).getCallRuleJson()));
        } catch (Throwable ignored) {
            return new CallGuard.Rule();
        }
    }

    public static CallGuard.Rule ruleFromJson(JSONObject o) {
        if (o == null) return new CallGuard.Rule();
        CallGuard.Rule r = new CallGuard.Rule(str(o, "policy"), str(o, "work_start"));
        // Only keys that are present override the defaults. max_per_day is at least 1, and the
        // other two are at least 0.
        if (o.has("max_per_day")) r.maxPerDay = Math.max(1, o.optInt("max_per_day", 1));
        if (o.has("callback_extra")) r.callbackExtra = Math.max(0, o.optInt("callback_extra", 1));
        if (o.has("callback_gap_hours")) r.callbackGapHours = Math.max(0, o.optInt("callback_gap_hours", 3));
        return r;
    }

    public static void storeRuleFromSync(Context ctx, JSONObject syncData) {
        if (ctx == null || syncData == null) return;
        JSONObject r = syncData.optJSONObject("call_rule");
        // A sync without call_rule keeps the previously stored rule.
        if (r != null) PrefsManager.getInstance(ctx).setCallRuleJson(r.toString());
    }

    /** Scheduled time of an open PERSON follow-up due today, or 0. */
    public static long personFollowupToday(JSONObject nextFollowUp, long nowMs) {
        if (nextFollowUp == null) return 0L;
        String kind = str(nextFollowUp, "kind");
        if (kind == null) kind = str(nextFollowUp, "followup_kind");
        if (kind == null || !"person".equalsIgnoreCase(kind.trim())) return 0L;
        String st = str(nextFollowUp, "status");
        // A missing status is accepted; any status other than pending, scheduled or overdue is
        // not.
        if (st != null) {
            String s = st.trim().toLowerCase(Locale.US);
            if (!s.equals("pending") && !s.equals("scheduled") && !s.equals("overdue")) return 0L;
        }
        long at = CallGuard.parseServerTime(str(nextFollowUp, "scheduled_at"));
        if (at <= 0) return 0L;
        long d0 = CallGuard.startOfDay(nowMs);
        // Window is [start of day, start + 24 h). Example: with d0 at midnight, 23:59 today counts
        // and the next midnight does not.
        return (at >= d0 && at < d0 + 86_400_000L) ? at : 0L;
    }

    // ---------- local call-log read (auto-dialer dedup) ----------

    /**
     * Today's local call-log entries for {@code phone} (last-10). Needs READ_CALL_LOG;
     * returns an empty list without it or on any read failure.
     */
    public static List<CallGuard.Entry> readToday(Context ctx, String phone, long nowMs) {
        List<CallGuard.Entry> out = new ArrayList<CallGuard.Entry>();
        String last10 = CallGuard.last10(phone);
        if (ctx == null || last10.length() < 6) return out;
        try {
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) return out;
        } catch (Throwable t) { return out; }

        long d0 = CallGuard.startOfDay(nowMs);
        long from = d0 - 1L; // strict '>' below, so calls at the start of the day are included
        String[] cols = {CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DURATION, CallLog.Calls.DATE};
        try (Cursor c = ctx.getContentResolver().query(
                CallLog.Calls.CONTENT_URI, cols, CallLog.Calls.DATE + " > ?", new String[]{String.valueOf(from)},
                CallLog.Calls.DATE + " ASC")) {
            if (c == null) return out;
            while (c.moveToNext()) {
                String num = c.getString(0);
                // Numbers are matched by last10 in code rather than in the query, so differently
                // formatted entries for the same line still match.
                if (!last10.equals(CallGuard.last10(num))) continue;
                // Entry takes date before duration, so the column indexes are 3 then 2, not the
                // cols order.
                out.add(new CallGuard.Entry(num, c.getInt(1), c.getLong(3), c.getInt(2)));
            }
        } catch (Throwable t) {
            Log.w(TAG, "call log read: " + t.getMessage());
        }
        return out;
    }

    // ---------- repeat reason correlation (dialog -> next call payload) ----------

    public static void rememberRepeatReason(Context ctx, String phone, String reason, long nowMs) {
        String last10 = CallGuard.last10(phone);
        if (ctx == null || last10.isEmpty() || reason == null) return;
        // Stored as "millis|reason", one per number. A newer reason overwrites an older one.
        sp(ctx).edit().putString("rr_" + last10, nowMs + "|" + reason).apply();
    }

    /**
     * Stamp a pending repeat reason onto an outbound payload. Best-effort and never throws.
     * Expired reasons change nothing; the stored value is consumed either way.
     */
    public static void attachRepeatReason(Context ctx, JSONObject payload) {
        try {
            // A payload that already has repeat_reason, or is not outbound, leaves the stored
            // value in place for a later call.
            if (ctx == null || payload == null || payload.has("repeat_reason") || !isOutbound(payload)) return;
            String phone = payload.optString("phone_number", "");
            String last10 = CallGuard.last10(phone);
            if (last10.isEmpty()) return;
            SharedPreferences p = sp(ctx);
            String stored = p.getString("rr_" + last10, null);
            if (stored == null) return;
            String reason = pickReason(stored, System.currentTimeMillis(), payload.optInt("duration", 0));
            // Consumed even when expired, so a stale reason is never retried.
            p.edit().remove("rr_" + last10).apply();
            if (reason != null) payload.put("repeat_reason", reason);
        } catch (Throwable t) {
            Log.w(TAG, "attach repeat_reason: " + t.getMessage());
        }
    }

    /** Pure: return the stored reason if still inside the 10 min (+duration) window. */
    public static String pickReason(String stored, long nowMs, int durationSec) {
        if (stored == null) return null;
        int bar = stored.indexOf('|');
        // A bar at index 0 means no timestamp, and no bar means a malformed value.
        if (bar <= 0) return null;
        long at;
        try { at = Long.parseLong(stored.substring(0, bar)); } catch (NumberFormatException e) { return null; }
        String reason = stored.substring(bar + 1);
        if (reason.isEmpty()) return null;
        // Example: stored at t with a 90 s call, the reason is valid until t + 600000 + 90000 = t
        // + 690000 ms. A now earlier than t is rejected.
        long ttl = REASON_TTL_MS + Math.max(0, durationSec) * 1000L;
        return (nowMs >= at && (nowMs - at) <= ttl) ? reason : null;
    }

    /** False for inbound, incoming, missed or rejected calls. */
    public static boolean isOutbound(JSONObject p) {
        // A missing direction or call_type counts as outbound.
        String dir = p.optString("direction", "").toLowerCase(Locale.US);
        if (dir.equals("inbound") || dir.equals("incoming")) return false;
        String t = p.optString("call_type", "").toLowerCase(Locale.US);
        if (t.equals("inbound") || t.equals("incoming")
                || t.equals("missed") || t.equals("rejected")) return false;
        return true;
    }

    private static SharedPreferences sp(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(SP, Context.MODE_PRIVATE);
    }
}
