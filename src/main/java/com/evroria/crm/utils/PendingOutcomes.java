/*
 * Keeps a list of calls awaiting an outcome as one JSON array string in private SharedPreferences,
 * and rewrites the whole array on every change. add replaces or appends an entry by cid and prunes
 * before saving, while complete removes entries by cid. list, count, contains and cidForKey all
 * read through prune, so expired or overflowing entries are hidden even before the next write.
 * item builds an entry stamped with saved_at, which prune uses for expiry, and pageIntent turns a
 * stored entry into the extras the post-call screen reads. Each storage method locks on the class,
 * so load-modify-save sequences in one process do not interleave.
 */
package com.evroria.crm.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.evroria.crm.PostCallActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * On-device list of calls still waiting for an outcome tag.
 *
 * Entries are keyed by client call id ("cid"), stay until complete() is
 * called for them, are capped at MAX entries and expire after KEEP_MS.
 */
public final class PendingOutcomes {

    private static final String SP = "yk_pending_outcomes";
    private static final String KEY = "list";
    /**
     * prune keeps only the last MAX array positions, which hold the most recently appended
     * entries; a merged entry keeps its old position.
     */
    static final int MAX = 200;
    /**
     * 7 days × 24 × 60 × 60 × 1000 = 604,800,000 ms.
     */
    static final long KEEP_MS = 7L * 24 * 60 * 60 * 1000;

    private PendingOutcomes() {}

    /** Add-or-merge by client call id. A measured duration is never
     * downgraded: if the caller passes a smaller duration than the stored
     * one, the stored (larger) value wins. */
    public static synchronized void add(Context ctx, JSONObject item) {
        if (ctx == null || item == null) return;
        String cid = item.optString("cid", "");
        // cid is the merge and removal key, so an entry without one could never be completed and
        // is dropped.
        if (cid.isEmpty()) return;
        // save is the last step, so any exception leaves the stored list as it was.
        try {
            JSONArray arr = load(ctx);
            JSONArray out = new JSONArray();
            boolean merged = false;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                // The new item replaces the stored object outright, so fields missing from the new
                // item are lost, except duration.
                if (cid.equals(o.optString("cid"))) {
                    // Never let a merge shrink the stored duration.
                    if (item.optInt("duration", 0) < o.optInt("duration", 0)) {
                        // For example, stored 42 and new 0 gives 42. This writes into the caller's
                        // JSONObject.
                        item.put("duration", o.optInt("duration", 0));
                    }
                    out.put(item);
                    merged = true;
                } else {
                    out.put(o);
                }
            }
            // New cids go to the end of the array, which list returns first.
            if (!merged) out.put(item);
            save(ctx, prune(out, System.currentTimeMillis()));
        } catch (Exception ignored) {}
    }

    /** Clears the entry for the given client call id.
     * Returns true if an entry was removed. */
    public static synchronized boolean complete(Context ctx, String cid) {
        if (ctx == null || cid == null || cid.isEmpty()) return false;
        try {
            JSONArray arr = load(ctx);
            JSONArray out = new JSONArray();
            boolean removed = false;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                // Drops every entry with this cid, not just the first.
                if (cid.equals(o.optString("cid"))) { removed = true; continue; }
                out.put(o);
            }
            // The array is saved unpruned. Expired entries stay in storage until the next add, but
            // reads still filter them out.
            if (removed) save(ctx, out);
            return removed;
        } catch (Exception e) { return false; }
    }

    /** Live entries, newest-first. */
    public static synchronized List<JSONObject> list(Context ctx) {
        List<JSONObject> out = new ArrayList<>();
        try {
            // Pruning here only filters the returned view; nothing is saved back.
            JSONArray arr = prune(load(ctx), System.currentTimeMillis());
            // Walking backwards gives newest-first order because add appends.
            for (int i = arr.length() - 1; i >= 0; i--) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) out.add(o);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Each call loads, parses and prunes the whole list.
     */
    public static int count(Context ctx) {
        return list(ctx).size();
    }

    /** True if a live entry carries the given client call id. */
    public static boolean contains(Context ctx, String cid) {
        // The class lock is re-entrant, so list's own synchronized lock is acquired without
        // blocking. A null cid always yields false.
        synchronized (PendingOutcomes.class) {
            for (JSONObject o : list(ctx)) {
                if (cid != null && cid.equals(o.optString("cid"))) return true;
            }
            return false;
        }
    }

    /** Reverse lookup: the client call id of the live entry whose
     * record_key matches. Null if no live entry carries that record key. */
    public static synchronized String cidForKey(Context ctx, String recordKey) {
        // item() never sets record_key, so only entries that carry it from elsewhere can match.
        if (recordKey == null) return null;
        for (JSONObject o : list(ctx)) {
            if (recordKey.equals(o.optString("record_key", ""))) {
                // The newest matching entry wins. Null is returned if that entry has no cid.
                return o.optString("cid", null);
            }
        }
        return null;
    }

    // ---- entry construction -----------------------------------------------

    public static JSONObject item(String cid, String rowId, String phone, String leadId,
            String name, int duration, String callType, long startMs, long endMs,
            boolean fromDialer, String sessionId) {
        // Null strings become empty strings or defaults, so pageIntent's reads find consistent
        // values.
        JSONObject o = new JSONObject();
        try {
            o.put("cid", cid);
            if (rowId != null && !rowId.isEmpty()) o.put("row_id", rowId);
            o.put("phone", phone == null ? "" : phone);
            o.put("lead_id", leadId == null ? "" : leadId);
            o.put("name", name == null ? "" : name);
            // Negative durations are clamped, e.g. -5 is stored as 0.
            o.put("duration", Math.max(0, duration));
            o.put("call_type", callType == null ? "outgoing" : callType);
            o.put("start", startMs);
            o.put("end", endMs);
            o.put("from_dialer", fromDialer);
            if (sessionId != null && !sessionId.isEmpty()) o.put("session_id", sessionId);
            // saved_at is the clock prune measures KEEP_MS against.
            o.put("saved_at", System.currentTimeMillis());
        } catch (Exception ignored) {}
        return o;
    }

    /** Intent that opens the post-call screen (PostCallActivity) for a
     * pending entry. */
    public static Intent pageIntent(Context ctx, JSONObject o) {
        Intent in = new Intent(ctx, PostCallActivity.class);
        // NEW_TASK lets a non-Activity context start the screen. CLEAR_TOP reuses a running
        // instance and clears activities above it.
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int duration = o.optInt("duration", 0);
        String ct = o.optString("call_type", "outgoing");
        String leadId = o.optString("lead_id", "");
        in.putExtra("phone_number", o.optString("phone", ""));
        in.putExtra("duration", duration);
        // Duration 30 with call_type "missed" gives false, and duration 0 gives false for any
        // type.
        in.putExtra("was_connected", duration > 0
                && !"missed".equals(ct) && !"rejected".equals(ct));
        in.putExtra("lead_id", leadId);
        in.putExtra("lead_name", o.optString("name", ""));
        in.putExtra("session_id", o.optString("session_id", ""));
        in.putExtra("call_type", ct);
        // An entry with no lead id is treated as a personal call.
        in.putExtra("is_personal_call", leadId.isEmpty());
        in.putExtra("call_start", o.optLong("start", 0));
        in.putExtra("call_end", o.optLong("end", 0));
        in.putExtra("client_call_id", o.optString("cid"));
        if (o.has("row_id")) in.putExtra("calllog_row_id", o.optString("row_id"));
        if (o.has("record_key")) in.putExtra("record_key", o.optString("record_key"));
        // item() never sets voip_session_id, so this branch only runs for entries that carry it
        // from elsewhere.
        if (o.has("voip_session_id")) {
            in.putExtra("is_voip_call", true);
            in.putExtra("voip_session_id", o.optString("voip_session_id"));
            in.putExtra("voip_direction", o.optString("voip_direction", ""));
            in.putExtra("wa_confidence", o.optString("wa_confidence", ""));
            in.putExtra("voip_app", o.optString("voip_app", "com.whatsapp"));
            // Overrides the earlier value and ignores call type, e.g. duration 30 with "missed"
            // gives true here.
            in.putExtra("was_connected", duration > 0);
        }
        // Marks the launch as coming from the pending list.
        in.putExtra("from_pending_list", true);
        return in;
    }

    // ---- storage ----------------------------------------------------------

    static JSONArray prune(JSONArray arr, long now) {
        JSONArray out = new JSONArray();
        // With 205 entries, start = 5, so indexes 5 to 204 are kept and the 5 oldest positions are
        // dropped.
        int start = Math.max(0, arr.length() - MAX);
        for (int i = start; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            // An entry without saved_at falls back to now, gives a difference of 0 and is never
            // expired.
            if (now - o.optLong("saved_at", now) > KEEP_MS) continue;
            out.put(o);
        }
        return out;
    }

    private static JSONArray load(Context ctx) {
        try {
            // A missing or unparsable string yields an empty array, which the next save then
            // overwrites.
            return new JSONArray(sp(ctx).getString(KEY, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static void save(Context ctx, JSONArray arr) {
        // apply updates the in-memory preferences at once and writes to disk later, so the next
        // load already sees the change.
        sp(ctx).edit().putString(KEY, arr.toString()).apply();
    }

    private static SharedPreferences sp(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(SP, Context.MODE_PRIVATE);
    }
}
