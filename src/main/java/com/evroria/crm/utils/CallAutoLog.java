/*
 * Keeps three JSON maps in private SharedPreferences: "pending" maps a client call id to {at,
 * body}; "sent" and "rows" map an id to the time it was marked. fromPopupIntent fills pending.
 * markSent, or a successful catchUp post through done, moves an id to sent. The public methods are
 * synchronized on the class, so the read-modify-write of each prefs string is not interleaved
 * between them.
 */
package com.evroria.crm.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.evroria.crm.data.ApiClient;
import com.evroria.crm.data.PrefsManager;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Silent call logging on the old (non-live) capture path. When a tracked
 * call ends, its facts are kept as a call-log body under the call's client
 * id. The agent's own outcome for that call (markSent) replaces it; a call
 * that gets no outcome within the grace time is sent as it is by catchUp,
 * to POST /mobile/call/log with auto_logged=1.
 *
 * Call-log rows already logged through this path (markRow) are remembered,
 * so the live capture path does not log them twice.
 */
public final class CallAutoLog {

    private static final String TAG = "CallAutoLog";
    private static final String PREFS = "call_auto_log";
    /** The agent has this long to save an outcome before the call is logged without one. */
    static final long GRACE_MS = 10L * 60_000L;
    /** Entries and marks older than this are dropped. */
    static final long KEEP_MS = 7L * 86_400_000L;

    private CallAutoLog() {}

    /** Keeps the ended call's facts, from the post-call intent extras, for a silent log. */
    public static synchronized void fromPopupIntent(Context ctx, Intent popupIntent) {
        if (ctx == null || popupIntent == null) return;
        String cid = popupIntent.getStringExtra("client_call_id");
        // An id already in sent is skipped, so an outcome saved first is never followed by a
        // silent log. A second intent for an unsent id overwrites the entry and restarts its grace
        // time.
        if (cid == null || cid.isEmpty() || map(ctx, "sent").has(cid)) return;
        try {
            JSONObject body = bodyFromIntent(popupIntent);
            JSONObject entry = new JSONObject();
            // The grace time counts from when the entry is kept, not from the call's end time.
            entry.put("at", System.currentTimeMillis());
            entry.put("body", body);
            JSONObject pending = map(ctx, "pending");
            pending.put(cid, entry);
            put(ctx, "pending", pending);
        } catch (Exception e) {
            Log.w(TAG, "fromPopupIntent: " + e.getMessage());
        }
    }

    static JSONObject bodyFromIntent(Intent in) throws Exception {
        // A negative duration is clamped to 0.
        int duration = Math.max(0, in.getIntExtra("duration", 0));
        // Connected needs both the flag and a positive duration. Example: was_connected=true with
        // duration 0 gives not connected.
        boolean connected = in.getBooleanExtra("was_connected", false) && duration > 0;
        long start = in.getLongExtra("call_start", 0);
        long end = in.getLongExtra("call_end", 0);
        String callType = in.getStringExtra("call_type");
        // Only these four types count as inbound; any other value, null included, is outbound.
        boolean inbound = "incoming".equals(callType) || "inbound".equals(callType)
                || "missed".equals(callType) || "rejected".equals(callType);
        JSONObject b = new JSONObject();
        b.put("client_call_id", in.getStringExtra("client_call_id"));
        String lead = in.getStringExtra("lead_id");
        // A missing or empty lead id is sent as JSON null, not as an empty string.
        b.put("lead_id", lead != null && !lead.isEmpty() ? lead : JSONObject.NULL);
        b.put("phone_number", in.getStringExtra("phone_number") != null ? in.getStringExtra("phone_number") : "");
        b.put("duration", duration);
        // The status depends on connected alone, since the other arguments are fixed.
        b.put("call_status", CallStatusRules.decide(connected, false, null, null));
        String calledAt = CallStatusRules.isoLocal(start);
        // When isoLocal returns null, the key is left out of the body instead of being sent empty.
        if (calledAt != null) b.put("called_at", calledAt);
        String endedAt = CallStatusRules.isoLocal(end);
        if (endedAt != null) b.put("call_ended_at", endedAt);
        b.put("direction", inbound ? "inbound" : "outbound");
        // A null call_type is sent as "outbound".
        b.put("call_type", callType != null ? callType : "outbound");
        String session = in.getStringExtra("session_id");
        if (session != null && !session.isEmpty()) b.put("session_id", session);
        String row = in.getStringExtra("calllog_row_id");
        if (row != null && !row.isEmpty()) b.put("calllog_row_id", row);
        b.put("is_personal", 0);
        b.put("notes", "");
        b.put("auto_logged", 1);
        return b;
    }

    /** The agent's outcome for this call went out (or was queued): no silent log for it. */
    public static synchronized void markSent(Context ctx, String clientCallId) {
        if (clientCallId == null || clientCallId.isEmpty()) return;
        JSONObject pending = map(ctx, "pending");
        // The prefs are rewritten only when something was actually removed.
        if (pending.remove(clientCallId) != null) put(ctx, "pending", pending);
        // Marked even with no pending entry, so a popup intent that arrives later for this id is
        // ignored.
        mark(ctx, "sent", clientCallId);
    }

    /** This call-log row is logged through the old path. */
    public static synchronized void markRow(Context ctx, String callLogRowId) {
        if (callLogRowId == null || callLogRowId.isEmpty()) return;
        mark(ctx, "rows", callLogRowId);
    }

    /** True when markRow saw this call-log row (CallLogSyncCore.Env.oldPathLogged). */
    public static synchronized boolean isRowLogged(Context ctx, String callLogRowId) {
        return callLogRowId != null && map(ctx, "rows").has(callLogRowId);
    }

    /** Sends the kept calls whose grace time is over. Runs off the main thread; needs a sign-in. */
    public static void catchUp(Context ctx) {
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext();
        PrefsManager p = PrefsManager.getInstance(app);
        // Without a session nothing is sent, and entries wait in pending for a later run.
        if (!p.isLoggedIn() || p.getToken() == null || p.getToken().isEmpty()) return;
        long now = System.currentTimeMillis();
        JSONObject pending;
        // Under the lock, malformed entries and entries older than KEEP_MS are dropped unsent.
        // Example: an entry kept 8 days ago is removed.
        synchronized (CallAutoLog.class) {
            pending = map(app, "pending");
            boolean dropped = false;
            for (Iterator<String> it = pending.keys(); it.hasNext(); ) {
                String cid = it.next();
                JSONObject e = pending.optJSONObject(cid);
                if (e == null || now - e.optLong("at", 0) > KEEP_MS) { it.remove(); dropped = true; }
            }
            if (dropped) put(app, "pending", pending);
        }
        // Iterates the pruned copy outside the lock while the posts run asynchronously. Example:
        // an entry kept 9 minutes ago is skipped; one kept 11 minutes ago is posted.
        for (Iterator<String> it = pending.keys(); it.hasNext(); ) {
            final String cid = it.next();
            JSONObject e = pending.optJSONObject(cid);
            if (e == null || now - e.optLong("at", 0) < GRACE_MS) continue;
            final JSONObject body = e.optJSONObject("body");
            if (body == null) continue;
            ApiClient.getInstance(app).post("/mobile/call/log", body, new ApiClient.ApiCallback() {
                @Override public void onSuccess(JSONObject response) {
                    // A response without "success" counts as success. An explicit false leaves the
                    // entry pending for the next catchUp.
                    if (response.optBoolean("success", true)) done(app, cid, body);
                }
                @Override public void onError(String error) {
                    Log.w(TAG, "auto-log " + cid + ": " + error);
                }
                @Override public void onHttpError(int code, String error) {
                    // A refused body will not pass later either.
                    if (PipelineRules.isPermanentRejection(code)) done(app, cid, null);
                    onError(error);
                }
            });
        }
    }

    /**
     * Moves the id from pending to sent and, for a sent body, marks its call-log row so the live
     * capture path skips it.
     */
    private static synchronized void done(Context app, String cid, JSONObject sentBody) {
        JSONObject pending = map(app, "pending");
        if (pending.remove(cid) != null) put(app, "pending", pending);
        mark(app, "sent", cid);
        if (sentBody != null) markRow(app, LeadPlaybook.str(sentBody, "calllog_row_id"));
    }

    // ── store: JSON maps in prefs ─────────

    private static void mark(Context ctx, String name, String key) {
        // Each mark first prunes keys older than KEEP_MS and then stamps the key with now. A JSON
        // failure is swallowed and the map is written as it stands.
        long now = System.currentTimeMillis();
        JSONObject m = map(ctx, name);
        try {
            for (Iterator<String> it = m.keys(); it.hasNext(); ) {
                if (now - m.optLong(it.next(), 0) > KEEP_MS) it.remove();
            }
            m.put(key, now);
        } catch (Exception ignored) { }
        put(ctx, name, m);
    }

    private static JSONObject map(Context ctx, String name) {
        try {
            // A missing key reads as "{}" and unreadable JSON gives an empty map, which the next
            // put overwrites.
            return new JSONObject(prefs(ctx).getString(name, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static void put(Context ctx, String name, JSONObject m) {
        // apply writes asynchronously, but the next getString in this process already sees the new
        // value.
        prefs(ctx).edit().putString(name, m.toString()).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        // The application context keeps the prefs file the same whichever context is passed in.
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
