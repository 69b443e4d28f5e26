package com.evroria.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Comparator;
import java.util.List;

/**
 * The signed-in user's follow-ups by IST day: today, upcoming (the next 30 days), overdue (pending
 * from earlier days) and completed in the last N days, paged and counted from the store.
 * Creating, completing and rescheduling change company records and are not served (read_only).
 */
final class FollowUpsApi {

    private FollowUpsApi() {}

    static void register(Server s) {
        s.get("/mobile/followups", FollowUpsApi::list);
    }

    /** GET /mobile/followups?today=1|upcoming=1|overdue=1|completed_days=N [&page][&perPage]. */
    static Server.Response list(Server.Request r) throws Exception {
        Store st = r.store;
        long now = System.currentTimeMillis();
        long today = Store.dayStart(now, 0), tomorrow = Store.dayStart(now, 1);
        int doneDays = r.qInt("completed_days", 0);
        String me = r.userId();
        List<JSONObject> rows = st.where("followups", f -> {
            if (!me.equals(f.optString("user_id"))) return false;
            long at = Store.parse(f.optString("scheduled_at"));
            boolean pending = "pending".equals(f.optString("status"));
            if (doneDays > 0) {
                return "done".equals(f.optString("status"))
                        && Store.parse(f.optString("completed_at", f.optString("scheduled_at"))) >= Store.dayStart(now, -doneDays);
            }
            if (!pending) return false;
            if ("1".equals(r.q("overdue", ""))) return at < today;
            if ("1".equals(r.q("upcoming", ""))) return at >= tomorrow && at < Store.dayStart(now, 31);
            if ("1".equals(r.q("today", ""))) return at >= today && at < tomorrow;
            return true;
        });
        rows.sort(Comparator.comparingLong(f -> Store.parse(f.optString("scheduled_at"))));
        int perPage = Math.max(1, r.qInt("perPage", 20));
        int page = Math.max(1, r.qInt("page", 1));
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(rows.size(), page * perPage); i++) {
            JSONObject f = rows.get(i);
            JSONObject lead = st.find("leads", f.optString("lead_id"));
            out.put(new JSONObject(f.toString())
                    .put("lead_name", lead == null ? "" : lead.optString("name"))
                    .put("lead_phone", lead == null ? "" : lead.optString("mobile_number")));
        }
        JSONObject pagination = new JSONObject().put("total", rows.size()).put("page", page).put("perPage", perPage)
                .put("totalPages", Math.max(1, (rows.size() + perPage - 1) / perPage));
        return Server.Response.ok(new JSONObject().put("data", out).put("total", rows.size()).put("pagination", pagination));
    }
}
