/*
 * Keeps leads and pipelines in one SharedPreferences file. Each lead is stored as JSON under
 * lead_<id>, a phone index under phone_<last 10 digits> holds a lead id, and the pipelines array
 * has a single key. Readers parse on every call, so each gets a new object it may change. Writers
 * merge under one static lock, so two read-modify-writes of a lead never interleave.
 * rememberAnswer goes through rememberLead for the same merge.
 */
package com.evroria.crm.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Local cache of leads (by id and by phone) and of the company's pipelines, so the
 * post-call screen and the dialer can show pipeline cards and hints without a round trip.
 * Filled from lead lists, lookups, outcome answers and /mobile/sync. Safe from any thread.
 */
public final class PipelineStore {

    private static final String SP = "yk_pipeline_store";
    private static final String KEY_PIPELINES = "pipelines";
    private static final Object LOCK = new Object();

    private PipelineStore() {}

    /** The cached lead with this id, or null. */
    public static JSONObject lead(Context ctx, String leadId) {
        // The text "null" is refused as well, so a JSON null id never reads a lead_null entry.
        if (ctx == null || leadId == null || leadId.isEmpty() || "null".equals(leadId)) return null;
        synchronized (LOCK) {
            return parse(sp(ctx).getString("lead_" + leadId, null));
        }
    }

    /** The cached lead whose number matches (last 10 digits), or null. */
    public static JSONObject leadByPhone(Context ctx, String phone) {
        // The lookup goes through the phone index. An index entry whose lead is missing or
        // unparseable gives null.
        String p10 = CallGuard.last10(phone);
        if (ctx == null || p10.isEmpty()) return null;
        synchronized (LOCK) {
            String id = sp(ctx).getString("phone_" + p10, null);
            // lead() takes the same lock again; Java monitors are reentrant, so the nested lock
            // does not deadlock.
            return id == null ? null : lead(ctx, id);
        }
    }

    /** The pipelines from the last sync; empty when none. */
    public static JSONArray pipelines(Context ctx) {
        if (ctx == null) return new JSONArray();
        synchronized (LOCK) {
            try { return new JSONArray(sp(ctx).getString(KEY_PIPELINES, "[]")); }
            catch (Exception e) { return new JSONArray(); }
        }
    }

    /** Merges a lead into the cache: fields present and not null replace the stored ones. */
    public static void rememberLead(Context ctx, JSONObject lead) {
        if (ctx == null || lead == null) return;
        String id = lead.optString("id", "");
        // Leads carry their id as id or lead_id; id wins when both are present.
        if (id.isEmpty() || "null".equals(id)) id = lead.optString("lead_id", "");
        if (id.isEmpty() || "null".equals(id)) return;
        synchronized (LOCK) {
            JSONObject merged = lead(ctx, id);
            if (merged == null) merged = new JSONObject();
            try {
                Iterator<String> it = lead.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    // Null or missing fields are skipped, so a partial update never erases stored
                    // values. Example: stored {name:"A", stage:"open"} merged with {stage:"won",
                    // name:null} gives {name:"A", stage:"won"}.
                    if (!lead.isNull(k)) merged.put(k, lead.opt(k));
                }
                // The id is written back, so a lead that arrived with only lead_id also carries
                // id.
                merged.put("id", id);
            } catch (Exception e) { return; }
            SharedPreferences.Editor ed = sp(ctx).edit().putString("lead_" + id, merged.toString());
            String phone = merged.optString("mobile_number", "");
            // The first of mobile_number, phone and mobile that gives ten digits indexes the lead.
            if (CallGuard.last10(phone).isEmpty()) phone = merged.optString("phone", "");
            if (CallGuard.last10(phone).isEmpty()) phone = merged.optString("mobile", "");
            String p10 = CallGuard.last10(phone);
            if (!p10.isEmpty()) ed.putString("phone_" + p10, id);
            ed.apply();
        }
    }

    /** Applies an outcome answer's data to the cached lead (its lead and number_list blocks). */
    public static void rememberAnswer(Context ctx, String leadId, JSONObject data) {
        if (ctx == null || data == null) return;
        JSONObject l = data.optJSONObject("lead");
        JSONObject patch = new JSONObject();
        try {
            // The lead block is copied by reparsing, so setting id and number_list never changes
            // the caller's data object.
            if (l != null) patch = new JSONObject(l.toString());
            String id = leadId;
            // An explicit leadId wins over the id in the lead block.
            if (id == null || id.isEmpty() || "null".equals(id)) id = patch.optString("id", "");
            if (id.isEmpty() || "null".equals(id)) return;
            patch.put("id", id);
            JSONObject nl = data.optJSONObject("number_list");
            if (nl != null) patch.put("number_list", nl);
        } catch (Exception e) { return; }
        rememberLead(ctx, patch);
    }

    /** Keeps the pipelines of a /mobile/sync data block; a sync without them keeps the old ones. */
    public static void storeFromSync(Context ctx, JSONObject syncData) {
        if (ctx == null || syncData == null) return;
        JSONArray p = syncData.optJSONArray("pipelines");
        // A sync with no pipelines array keeps the stored one; an empty array replaces it.
        if (p == null) return;
        synchronized (LOCK) {
            sp(ctx).edit().putString(KEY_PIPELINES, p.toString()).apply();
        }
    }

    private static JSONObject parse(String s) {
        if (s == null) return null;
        try { return new JSONObject(s); } catch (Exception e) { return null; }
    }

    private static SharedPreferences sp(Context ctx) {
        // The application context is used so every activity and service reaches the same prefs
        // file.
        Context app = ctx.getApplicationContext();
        return (app != null ? app : ctx).getSharedPreferences(SP, Context.MODE_PRIVATE);
    }
}
