package com.evroria.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Leads: my leads and the pool (filtered, searched, sorted and paged from the store), one lead
 * with its timeline, and the number lookup. Claiming a pool lead and uploading leads change
 * company records, so they are not served (the server refuses them as read_only).
 */
final class LeadsApi {

    private LeadsApi() {}

    static void register(Server s) {
        s.get("/mobile/leads", r -> list(r, false));
        s.get("/mobile/pool-leads", r -> list(r, true));
        s.get("/mobile/leads/{id}", LeadsApi::one);
        s.get("/mobile/lookup", LeadsApi::lookup);
    }

    private static final String[] PRIORITY_ORDER = {"hot", "warm", "cold"};

    /** GET /mobile/leads and /mobile/pool-leads: page, perPage, search, status, bucket, priority, sort, process_id. */
    static Server.Response list(Server.Request r, boolean pool) throws Exception {
        Store st = r.store;
        List<String> team = st.teamOf(r.user);
        String search = r.q("search", "").trim().toLowerCase(Locale.US);
        String status = r.q("status", "");
        String bucket = r.q("bucket", "");
        String priority = r.q("priority", "");
        String process = r.q("process_id", "");
        long now = System.currentTimeMillis();
        List<JSONObject> rows = st.where("leads", l -> {
            String owner = l.isNull("assigned_to") ? "" : l.optString("assigned_to", "");
            if (pool ? !owner.isEmpty() : !team.contains(owner)) return false;
            if (!process.isEmpty() && !process.equals(l.optString("process_id"))) return false;
            if (!status.isEmpty() && !status.equals(l.optString("status"))) return false;
            if (!priority.isEmpty() && !priority.equals(l.optString("priority"))) return false;
            if (!bucket.isEmpty() && !bucket.equals(bucketOf(st, l, now))) return false;
            return search.isEmpty() || matches(l, search);
        });
        rows.sort(order(r.q("sort", "newest")));
        int perPage = Math.max(1, r.qInt("perPage", 20));
        int page = Math.max(1, r.qInt("page", 1));
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(rows.size(), page * perPage); i++) {
            out.put(view(st, rows.get(i), now));
        }
        JSONObject pagination = new JSONObject()
                .put("total", rows.size())
                .put("page", page)
                .put("perPage", perPage)
                .put("totalPages", Math.max(1, (rows.size() + perPage - 1) / perPage));
        return Server.Response.ok(new JSONObject().put("data", out).put("pagination", pagination));
    }

    private static boolean matches(JSONObject l, String search) {
        for (String k : new String[]{"name", "mobile_number", "email", "company_name", "city"}) {
            if (l.optString(k, "").toLowerCase(Locale.US).contains(search)) return true;
        }
        return false;
    }

    /** closed (won or lost status), followup (a pending follow-up due by tonight), not_called, or active. */
    static String bucketOf(Store st, JSONObject l, long now) {
        String group = statusOf(st, l.optString("status")).optString("group", "open");
        if ("won".equals(group) || "lost".equals(group)) return "closed";
        JSONObject next = nextFollowup(st, l.optString("id"));
        if (next != null && Store.parse(next.optString("scheduled_at")) < Store.dayStart(now, 1)) return "followup";
        return l.optInt("call_count", 0) == 0 ? "not_called" : "active";
    }

    private static Comparator<JSONObject> order(String sort) {
        Comparator<JSONObject> created = Comparator.comparingLong(l -> Store.parse(l.optString("created_at")));
        switch (sort) {
            case "oldest": return created;
            case "name": return Comparator.comparing(l -> l.optString("name").toLowerCase(Locale.US));
            case "last_called": return Comparator.comparingLong((JSONObject l) -> Store.parse(l.optString("last_called_at"))).reversed();
            case "most_called": return Comparator.comparingInt((JSONObject l) -> l.optInt("call_count")).reversed();
            case "priority": return Comparator.comparingInt((JSONObject l) -> rank(l.optString("priority"))).thenComparing(created.reversed());
            default: return created.reversed();
        }
    }

    private static int rank(String priority) {
        for (int i = 0; i < PRIORITY_ORDER.length; i++) if (PRIORITY_ORDER[i].equals(priority)) return i;
        return PRIORITY_ORDER.length;
    }

    static JSONObject statusOf(Store st, String key) {
        List<JSONObject> l = st.where("lead_statuses", o -> o.optString("key").equals(key));
        return l.isEmpty() ? new JSONObject() : l.get(0);
    }

    /** The lead's earliest pending follow-up, or null. */
    static JSONObject nextFollowup(Store st, String leadId) {
        JSONObject best = null;
        for (JSONObject f : st.where("followups", f -> leadId.equals(f.optString("lead_id")) && "pending".equals(f.optString("status")))) {
            if (best == null || Store.parse(f.optString("scheduled_at")) < Store.parse(best.optString("scheduled_at"))) best = f;
        }
        return best;
    }

    static String userName(Store st, String id) {
        JSONObject u = id == null ? null : st.user(id);
        return u == null ? "" : u.optString("name");
    }

    static String dispositionLabel(Store st, String id) {
        JSONObject d = st.find("dispositions", id);
        return d == null ? "" : d.optString("label");
    }

    /** The stored lead plus the fields the app reads that come from other records. */
    static JSONObject view(Store st, JSONObject l, long now) throws Exception {
        JSONObject v = new JSONObject(l.toString());
        JSONObject s = statusOf(st, l.optString("status"));
        v.put("status_label", s.optString("label", ""));
        v.put("status_color", s.optString("color", ""));
        v.put("stage_group", s.optString("group", ""));
        v.put("assigned_to_name", userName(st, l.isNull("assigned_to") ? null : l.optString("assigned_to")));
        JSONObject last = null;
        for (JSONObject c : st.where("calls", c -> l.optString("id").equals(c.optString("lead_id")))) {
            if (last == null || Store.parse(c.optString("called_at")) > Store.parse(last.optString("called_at"))) last = c;
        }
        if (last != null) v.put("last_disposition", dispositionLabel(st, last.optString("disposition_id")));
        JSONObject next = nextFollowup(st, l.optString("id"));
        if (next != null) {
            v.put("next_followup_at", next.optString("scheduled_at"));
            v.put("next_followup", new JSONObject().put("id", next.optString("id"))
                    .put("kind", next.optString("kind", "lead")).put("status", next.optString("status"))
                    .put("scheduled_at", next.optString("scheduled_at")).put("type", next.optString("type"))
                    .put("note", next.optString("note")));
        }
        return v;
    }

    /** The leads this user may open: the team's and the pool's. */
    private static boolean visible(Store st, JSONObject me, JSONObject l) {
        return l.isNull("assigned_to") || l.optString("assigned_to", "").isEmpty()
                || st.teamOf(me).contains(l.optString("assigned_to"));
    }

    /** GET /mobile/leads/{id}: the lead, its calls, follow-ups and notes. */
    static Server.Response one(Server.Request r) throws Exception {
        Store st = r.store;
        JSONObject l = st.find("leads", r.params.get("id"));
        if (l == null || !visible(st, r.user, l)) return Server.Response.fail(404, "Lead not found");
        long now = System.currentTimeMillis();
        String id = l.optString("id");
        JSONArray calls = new JSONArray(), followups = new JSONArray(), notes = new JSONArray();
        for (JSONObject c : st.where("calls", c -> id.equals(c.optString("lead_id")))) {
            calls.put(new JSONObject(c.toString()).put("agent_name", userName(st, c.optString("user_id")))
                    .put("disposition_label", dispositionLabel(st, c.optString("disposition_id"))));
        }
        for (JSONObject f : st.where("followups", f -> id.equals(f.optString("lead_id")))) {
            followups.put(new JSONObject(f.toString()).put("agent_name", userName(st, f.optString("user_id"))));
        }
        for (JSONObject n : st.where("notes", n -> id.equals(n.optString("lead_id")))) {
            notes.put(new JSONObject(n.toString()).put("user_name", userName(st, n.optString("user_id"))));
        }
        return Server.Response.ok(new JSONObject().put("lead", view(st, l, now))
                .put("calls", calls).put("followups", followups).put("notes", notes));
    }

    /** GET /mobile/lookup?phone=<last 10 digits>: the company's lead with that number. */
    static Server.Response lookup(Server.Request r) throws Exception {
        String digits = r.q("phone", "").replaceAll("[^0-9]", "");
        String last10 = digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
        List<JSONObject> found = new ArrayList<>();
        if (last10.length() == 10) {
            found = r.store.where("leads", l -> l.optString("mobile_number").replaceAll("[^0-9]", "").endsWith(last10));
        }
        JSONObject data = new JSONObject().put("found", !found.isEmpty());
        if (!found.isEmpty()) {
            JSONObject l = found.get(0);
            String owner = l.isNull("assigned_to") ? "" : l.optString("assigned_to", "");
            data.put("lead", new JSONObject().put("id", l.optString("id")).put("name", l.optString("name"))
                    .put("status_label", statusOf(r.store, l.optString("status")).optString("label", ""))
                    .put("is_mine", owner.equals(r.userId()))
                    .put("assigned_to_name", userName(r.store, owner)));
        }
        return Server.Response.ok(data);
    }
}
