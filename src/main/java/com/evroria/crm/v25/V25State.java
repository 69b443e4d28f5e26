package com.evroria.crm.v25;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.evroria.crm.data.ApiClient;
import com.evroria.crm.data.PrefsManager;
import com.evroria.crm.utils.CallGuardUi;
import com.evroria.crm.utils.PipelineStore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Small store for the sync contract values:
 *   - licence   (state / plan / flags / read_only_message)
 *   - lead_fields  (company-defined fields, rendered natively)
 *   - panel     (the server role string)
 *
 * Filled from /mobile/sync responses. Reads fall back to defaults when values are missing.
 */
public final class V25State {

    private V25State() {}

    /** Store the contract fields from a /mobile/sync data block (or any response). */
    public static void store(Context ctx, JSONObject data) {
        if (data == null) return;
        PrefsManager p = PrefsManager.getInstance(ctx);
        JSONArray lf = data.optJSONArray("lead_fields");
        // Each key is written only when it is present. Missing keys keep the last stored value.
        if (lf != null) p.setString("v25_lead_fields", lf.toString());
        JSONObject lic = data.optJSONObject("licence");
        if (lic != null) p.setString("v25_licence", lic.toString());
        if (data.has("panel")) p.setString("v25_panel", data.optString("panel", "agent"));
        if (data.has("is_owner")) p.setString("v25_is_owner", data.optBoolean("is_owner") ? "1" : "0");
        // Flags are stored as "1" or "0". A setup_done that is present but not a boolean counts as
        // done.
        if (data.has("setup_done")) p.setString("v25_setup_done", data.optBoolean("setup_done", true) ? "1" : "0");
        if (data.has("level_name")) p.setString("v25_level_name", data.optString("level_name", ""));
        // Fresh licence state also clears stale read-only messaging.
        if (lic != null && !"read_only".equals(lic.optString("state"))) {
            p.setString("v25_read_only_msg", "");
        }
        // Pipeline data and the call-guard rule are refreshed from the same sync block.
        PipelineStore.storeFromSync(ctx, data);
        CallGuardUi.storeRuleFromSync(ctx, data);
    }

    /** Role the client should render for: admin | team_leader | agent, or the server's panel value. */
    public static String panel(Context ctx) {
        PrefsManager p = PrefsManager.getInstance(ctx);
        String v = p.getString("v25_panel", "");
        // A panel stored from sync always wins. The role mapping below is used only until a sync
        // has stored one.
        if (v != null && !v.isEmpty()) return v;
        // For example, role "Owner" maps to admin, "Manager" to team_leader, and null or anything
        // else to agent.
        String r = p.getUserRole() == null ? "" : p.getUserRole().toLowerCase();
        if (r.equals("admin") || r.equals("owner") || r.equals("super_admin")) return "admin";
        if (r.equals("manager")) return "team_leader";
        return "agent";
    }

    public static boolean isAdmin(Context ctx) { return "admin".equals(panel(ctx)); }

    /** True only for the company owner. */
    public static boolean isOwner(Context ctx) {
        return "1".equals(PrefsManager.getInstance(ctx).getString("v25_is_owner", "0"));
    }

    /** False when the owner hasn't finished the setup wizard yet. */
    public static boolean setupDone(Context ctx) {
        // Anything other than "0" counts as done, including no value stored yet.
        return !"0".equals(PrefsManager.getInstance(ctx).getString("v25_setup_done", "1"));
    }

    public static JSONObject licence(Context ctx) {
        // Stored text that fails to parse gives an empty object instead of throwing.
        try { return new JSONObject(PrefsManager.getInstance(ctx).getString("v25_licence", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    public static JSONArray leadFields(Context ctx) {
        try { return new JSONArray(PrefsManager.getInstance(ctx).getString("v25_lead_fields", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    /** Display name for the signed-in user: server level wins, role is the fallback. */
    public static String panelLabel(Context ctx) {
        String lvl = PrefsManager.getInstance(ctx).getString("v25_level_name", "");
        if (lvl != null && !lvl.isEmpty()) return lvl;
        switch (panel(ctx)) {
            case "admin":  return isOwner(ctx) ? "Owner" : "Admin";
            case "team_leader": return "Team leader";
            // The role fallback never returns "accounts", so this label appears only when sync
            // stored that panel.
            case "accounts": return "Accounts";
            default:       return "Sales executive";
        }
    }

    /** Refresh the contract state in the background; throttled unless a callback is given. */
    public static void refresh(Context ctx, Runnable then) {
        long now = System.currentTimeMillis();
        // Without a callback, calls within 600,000 ms (10 minutes) are skipped. lastRefresh is set
        // before the request, so a failed call also starts the window.
        if (now - lastRefresh < 600_000L && then == null) return;   // throttle hard
        lastRefresh = now;
        ApiClient.getInstance(ctx).get("/mobile/sync", new ApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject resp) {
                V25State.store(ctx, resp.optJSONObject("data"));
                if (then != null) then.run();
            }
            // then runs on error too, so callers waiting on it always continue.
            @Override public void onError(String error) { if (then != null) then.run(); }
        });
    }
    private static long lastRefresh = 0;

    // ── Hard-gate hook ─────────
    private static long lastBlockAt = 0;
    private static long lastReadOnlyToast = 0;

    public static void onBlocked(Context ctx, String code, String message) {
        // Work is posted to the main thread, so onBlocked can be called from any thread.
        Handler h = new Handler(Looper.getMainLooper());
        if ("read_only".equals(code)) {
            // Downgrade in place and show a throttled toast instead of a blocking screen.
            PrefsManager.getInstance(ctx).setString("v25_read_only_msg", message == null ? "" : message);
            long now = System.currentTimeMillis();
            if (now - lastReadOnlyToast > 600_000L) {
                lastReadOnlyToast = now;
                h.post(() -> Toast.makeText(ctx, message, Toast.LENGTH_LONG).show());
            }
            return;
        }
        long now = System.currentTimeMillis();
        // A new block screen opens at most once every 8 seconds. Later codes inside that window
        // are dropped.
        if (now - lastBlockAt < 8_000L) return;   // debounce a burst of blocks
        lastBlockAt = now;
        h.post(() -> {
            try {
                Intent i = new Intent(ctx, LicenceBlockActivity.class);
                i.putExtra("code", code);
                i.putExtra("message", message);
                // NEW_TASK allows starting from a non-Activity context. CLEAR_TOP with SINGLE_TOP
                // brings back an existing block screen instead of stacking a new one.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                ctx.startActivity(i);
            } catch (Exception ignored) {}
        });
    }
}
