package com.evroria.crm.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.evroria.crm.data.ApiClient;
import com.evroria.crm.data.PrefsManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Users who belong to several companies. The list ({id, name, role}) is kept
 * in PrefsManager "companies_json"; when it is missing it is fetched from
 * GET /mobile/companies (data.companies, or data as an array). Switching sets
 * the company id, name and role that every request carries, and restarts the
 * app on the new company.
 */
public final class CompanySwitcher {

    /** One fetch at most in this span, so a failing server is not asked on every resume. */
    static final long REFETCH_GAP_MS = 5L * 60_000L;
    private static long lastFetchAt = 0;
    private static boolean fetching = false;
    /** Callers waiting for the fetch in flight (the Dashboard chip and the More screen ask at once). */
    private static final java.util.List<Runnable> waiting = new java.util.ArrayList<>();

    private CompanySwitcher() {}

    public static boolean canSwitch(PrefsManager p) {
        return p != null && p.getCompanyCount() > 1;
    }

    /** The current company's name; "Company" when unknown. */
    public static String headerLabel(PrefsManager p) {
        String name = p == null ? "" : LeadPlaybook.str(current(p), "name");
        if (name.isEmpty() && p != null && p.getCompanyName() != null) name = p.getCompanyName().trim();
        return name.isEmpty() || "null".equalsIgnoreCase(name) ? "Company" : name;
    }

    private static JSONObject current(PrefsManager p) {
        String id = p.getCompanyId();
        JSONArray cs = companies(p);
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = cs.optJSONObject(i);
            if (c != null && id != null && !id.isEmpty() && id.equals(LeadPlaybook.str(c, "id"))) return c;
        }
        return null;
    }

    /** "Super admin", "Admin" (also owner), "Manager", "Team leader", else "Agent". */
    public static String roleLabel(String role) {
        String r = role == null ? "" : role.trim().toLowerCase(java.util.Locale.US);
        switch (r) {
            case "super_admin": return "Super admin";
            case "admin": case "owner": return "Admin";
            case "manager": return "Manager";
            case "team_leader": return "Team leader";
            default: return "Agent";
        }
    }

    /**
     * Fetches the company list when none is cached, and runs onLoaded on the
     * main thread once the list arrived; never more than once per call.
     */
    public static void refreshIfMissing(Context ctx, Runnable onLoaded) {
        final Context app = ctx.getApplicationContext();
        final PrefsManager p = PrefsManager.getInstance(app);
        if (p.getCompanyCount() > 0 || !p.isLoggedIn()) return;
        long now = System.currentTimeMillis();
        synchronized (CompanySwitcher.class) {
            if (!fetching && now - lastFetchAt < REFETCH_GAP_MS) return;
            if (onLoaded != null) waiting.add(onLoaded);
            if (fetching) return;
            fetching = true;
            lastFetchAt = now;
        }
        ApiClient.getInstance(app).get("/mobile/companies", new ApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject response) {
                java.util.List<Runnable> run;
                synchronized (CompanySwitcher.class) { fetching = false; run = new java.util.ArrayList<>(waiting); waiting.clear(); }
                Object data = response.opt("data");
                JSONArray list = data instanceof JSONArray ? (JSONArray) data
                        : data instanceof JSONObject ? ((JSONObject) data).optJSONArray("companies") : null;
                if (list == null || list.length() == 0) return;
                p.setCompanies(list.toString());
                for (Runnable r : run) r.run();
            }
            @Override public void onError(String error) {
                synchronized (CompanySwitcher.class) { fetching = false; waiting.clear(); }
            }
        });
    }

    /** The company picker; picking another company switches to it. */
    public static void showPicker(Activity a) {
        if (a == null || a.isFinishing()) return;
        final PrefsManager p = PrefsManager.getInstance(a);
        final JSONArray cs = companies(p);
        if (cs.length() == 0) return;
        String currentId = p.getCompanyId();
        String[] names = new String[cs.length()];
        int checked = -1;
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = cs.optJSONObject(i);
            String name = LeadPlaybook.str(c, "name");
            names[i] = name.isEmpty() ? "Company " + (i + 1) : name;
            if (c != null && currentId != null && currentId.equals(LeadPlaybook.str(c, "id"))) checked = i;
        }
        final int current = checked;
        new AlertDialog.Builder(a)
                .setTitle("Switch company")
                .setSingleChoiceItems(names, checked, (d, which) -> {
                    d.dismiss();
                    if (which != current) switchTo(a, cs.optJSONObject(which));
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private static void switchTo(Activity a, JSONObject c) {
        String id = LeadPlaybook.str(c, "id");
        if (id.isEmpty()) return;
        PrefsManager p = PrefsManager.getInstance(a);
        p.setCompanyId(id);
        p.setCompanyName(LeadPlaybook.str(c, "name"));
        String role = LeadPlaybook.str(c, "role");
        if (!role.isEmpty()) p.setUserRole(role);
        Toast.makeText(a, "Switched to " + headerLabel(p), Toast.LENGTH_SHORT).show();
        // Every screen reloads for the new company.
        Intent i = a.getPackageManager().getLaunchIntentForPackage(a.getPackageName());
        if (i == null) { a.recreate(); return; }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        a.startActivity(i);
        a.finish();
    }

    private static JSONArray companies(PrefsManager p) {
        try {
            return new JSONArray(p.getCompanies());
        } catch (Exception e) {
            return new JSONArray();
        }
    }
}
