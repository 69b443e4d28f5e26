package com.evroria.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * The manager's approvals desk (/mobile/approvals), for the leads of the people the user leads
 * (everyone for an admin): payments agents recorded, transfer requests and AI suggestions
 * (seeded items still pending), leads in review (seed "lead_review") and idle customers (won
 * leads with no conversation for the rules' days), and follow-ups over a day late. Every
 * decision on them changes company records, so the read-only store refuses it.
 */
final class ApprovalsApi {

    private ApprovalsApi() {}

    static final long DAY_MS = 86_400_000L;

    static void register(Server s) {
        s.get("/mobile/approvals", ApprovalsApi::approvals);
    }

    static Server.Response approvals(Server.Request r) throws Exception {
        Store st = r.store;
        long now = System.currentTimeMillis();
        List<String> team = st.teamOf(r.user);
        JSONObject rules = st.object("approval_rules");
        int cycles = rules.optInt("review_cycles", 3), idleDays = rules.optInt("idle_customer_days", 7);

        JSONArray review = new JSONArray();
        for (JSONObject x : st.where("lead_review", x -> mine(st, team, x.optString("lead_id")))) {
            if (x.optInt("cycle_count") >= cycles) review.put(lead(st, st.find("leads", x.optString("lead_id"))).put("cycle_count", x.optInt("cycle_count")));
        }
        JSONArray idle = new JSONArray();
        for (JSONObject l : st.where("leads", l -> won(st, l) && mine(st, team, l.optString("id")))) {
            String talked = lastTalk(st, l.optString("id"));
            if (talked == null || Store.parse(talked) < now - idleDays * DAY_MS) idle.put(lead(st, l).put("cycle_count", 0));
        }
        JSONArray overdue = new JSONArray();
        for (JSONObject f : st.where("followups", f -> "pending".equals(f.optString("status"))
                && team.contains(f.optString("user_id")) && Store.parse(f.optString("scheduled_at")) < now - DAY_MS)) {
            JSONObject l = st.find("leads", f.optString("lead_id"));
            overdue.put(new JSONObject().put("id", f.optString("id")).put("lead_id", f.optString("lead_id"))
                    .put("lead_name", l == null ? JSONObject.NULL : l.optString("name"))
                    .put("mobile_number", l == null ? JSONObject.NULL : l.optString("mobile_number"))
                    .put("hours_overdue", (now - Store.parse(f.optString("scheduled_at"))) / 3_600_000L)
                    .put("agent_name", name(st, f.optString("user_id")))
                    .put("scheduled_at", f.optString("scheduled_at")).put("note", f.optString("note")));
        }
        JSONArray suggestions = new JSONArray(), applied = new JSONArray();
        for (JSONObject a : st.where("ai_suggestions", a -> mine(st, team, a.optString("lead_id")))) {
            JSONObject l = st.find("leads", a.optString("lead_id"));
            JSONObject x = new JSONObject(a.toString()).put("lead_name", l.optString("name"))
                    .put("mobile_number", l.optString("mobile_number")).put("agent_name", name(st, a.optString("user_id")));
            if ("pending".equals(a.optString("status"))) suggestions.put(x);
            else if ("applied".equals(a.optString("status")) && Store.parse(a.optString("created_at")) >= now - 7 * DAY_MS) applied.put(x);
        }
        JSONArray payments = new JSONArray();
        for (JSONObject p : st.where("payments", p -> "pending".equals(p.optString("status")) && mine(st, team, p.optString("lead_id")))) {
            JSONObject l = st.find("leads", p.optString("lead_id"));
            payments.put(new JSONObject(p.toString()).put("lead_name", l.optString("name"))
                    .put("mobile_number", l.optString("mobile_number")).put("claimed_by_name", name(st, p.optString("claimed_by"))));
        }
        JSONArray transfers = new JSONArray();
        for (JSONObject t : st.where("transfers", t -> "pending".equals(t.optString("status")) && mine(st, team, t.optString("lead_id")))) {
            JSONObject l = st.find("leads", t.optString("lead_id"));
            transfers.put(new JSONObject(t.toString()).put("lead_name", l.optString("name"))
                    .put("mobile_number", l.optString("mobile_number"))
                    .put("from_name", name(st, t.optString("from_user"))).put("to_name", name(st, t.optString("to_user")))
                    .put("requested_by_name", name(st, t.optString("requested_by"))));
        }
        JSONArray agents = new JSONArray();
        for (JSONObject u : TeamApi.members(st, r.user)) {
            String id = u.optString("id");
            agents.put(new JSONObject().put("id", id).put("name", u.optString("name"))
                    .put("open_leads", st.where("leads", l -> id.equals(l.optString("assigned_to")) && "open".equals(group(st, l))).size())
                    .put("conversions_90d", st.where("leads", l -> id.equals(l.optString("assigned_to")) && won(st, l)
                            && Store.parse(l.optString("updated_at")) >= now - 90 * DAY_MS).size()));
        }
        return Server.Response.ok(new JSONObject()
                .put("review", review).put("idle_customers", idle).put("overdue_followups", overdue)
                .put("ai_suggestions", suggestions).put("ai_applied", applied)
                .put("payments", payments).put("transfers", transfers).put("agents", agents)
                .put("rules", new JSONObject().put("review_cycles", cycles).put("idle_customer_days", idleDays))
                .put("can_confirm_payments", "admin".equals(r.role())));
    }

    /** A lead the user may decide on: held by their team, or by nobody. */
    private static boolean mine(Store st, List<String> team, String leadId) {
        JSONObject l = st.find("leads", leadId);
        return l != null && (l.isNull("assigned_to") || team.contains(l.optString("assigned_to")));
    }

    private static JSONObject lead(Store st, JSONObject l) throws Exception {
        return new JSONObject().put("id", l.optString("id")).put("name", l.optString("name"))
                .put("mobile_number", l.optString("mobile_number"))
                .put("agent_name", l.isNull("assigned_to") ? JSONObject.NULL : name(st, l.optString("assigned_to")))
                .put("status", l.optString("status"))
                .put("call_count", st.where("calls", c -> l.optString("id").equals(c.optString("lead_id"))).size())
                .put("last_called_at", l.opt("last_called_at"));
    }

    private static String group(Store st, JSONObject l) {
        for (JSONObject s : st.where("lead_statuses", s -> s.optString("key").equals(l.optString("status")))) return s.optString("group");
        return "open";
    }

    private static boolean won(Store st, JSONObject l) { return "won".equals(group(st, l)); }

    /** When someone last spoke with the lead (its latest connected call), or null. */
    private static String lastTalk(Store st, String leadId) {
        String last = null;
        for (JSONObject c : st.where("calls", c -> leadId.equals(c.optString("lead_id")) && HomeApi.connected(c))) {
            if (last == null || c.optString("called_at").compareTo(last) > 0) last = c.optString("called_at");
        }
        return last;
    }

    private static Object name(Store st, String userId) {
        JSONObject u = st.user(userId);
        return u == null ? JSONObject.NULL : u.optString("name");
    }
}
