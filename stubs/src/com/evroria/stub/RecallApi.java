/*
 * rows builds one row per team follow-up in the date range, scanning that lead's calls for the
 * latest call, the longest connected talk and the calls made after the scheduled time. history
 * counts its summary over all rows before any filter. It then filters by status, recalled and
 * min_talk, adds can_call from DialerApi.check, sorts the rows and keeps at most perPage of them
 * (at least one). export reuses rows with only the status filter and adds the follow-up's agent,
 * type and note.
 */
package com.evroria.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The re-call list: old follow-ups of the user and the people they lead in a date range, each
 * with its lead's latest call, its best talk, whether anyone called the lead after the
 * follow-up, and today's can_call answer (/mobile/followups/history); and the same rows for
 * the CSV export (/followups/export). A follow-up is "done", else "missed" once its time has
 * passed, else "pending".
 */
final class RecallApi {

    private RecallApi() {}

    static void register(Server s) {
        s.get("/mobile/followups/history", RecallApi::history);
        s.get("/followups/export", RecallApi::export);
    }

    static Server.Response history(Server.Request r) throws Exception {
        Store st = r.store;
        long now = System.currentTimeMillis();
        List<JSONObject> rows = rows(r, now);
        Set<String> leads = new HashSet<>(), never = new HashSet<>();
        int pending = 0, missed = 0, done = 0;
        for (JSONObject x : rows) {
            leads.add(x.optString("lead_id"));
            if (!x.optBoolean("recalled")) never.add(x.optString("lead_id"));
            String b = x.optString("bucket");
            if ("pending".equals(b)) pending++; else if ("missed".equals(b)) missed++; else done++;
        }
        String status = r.q("status", "all");
        boolean neverOnly = "never".equals(r.q("recalled", "any"));
        int minTalk = r.qInt("min_talk", 0);
        List<JSONObject> shown = new ArrayList<>();
        for (JSONObject x : rows) {
            if (!"all".equals(status) && !status.equals(x.optString("bucket"))) continue;
            if (neverOnly && x.optBoolean("recalled")) continue;
            if (x.optInt("best_talk") < minTalk) continue;
            JSONObject lead = st.find("leads", x.optString("lead_id"));
            shown.add(x.put("can_call", DialerApi.check(st, DialerApi.last10(x.optString("mobile_number")), lead, now)));
        }
        Comparator<JSONObject> at = Comparator.comparingLong(x -> Store.parse(x.optString("scheduled_at")));
        String sort = r.q("sort", "recent");
        shown.sort("oldest".equals(sort) ? at
                : "talk".equals(sort) ? Comparator.<JSONObject>comparingInt(x -> -x.optInt("best_talk")).thenComparing(at.reversed())
                : at.reversed());
        JSONArray out = new JSONArray();
        for (int i = 0; i < Math.min(shown.size(), Math.max(1, r.qInt("perPage", 200))); i++) out.put(shown.get(i));
        JSONObject summary = new JSONObject().put("leads", leads.size()).put("never_recalled", never.size())
                .put("pending", pending).put("missed", missed).put("done", done);
        return Server.Response.ok(new JSONObject().put("summary", summary).put("rows", out).put("total", shown.size()));
    }

    static Server.Response export(Server.Request r) throws Exception {
        Store st = r.store;
        String status = r.q("status", "all");
        JSONArray out = new JSONArray();
        for (JSONObject x : rows(r, System.currentTimeMillis())) {
            if (!"all".equals(status) && !status.equals(x.optString("bucket"))) continue;
            JSONObject f = st.find("followups", x.optString("followup_id"));
            JSONObject lc = x.optJSONObject("last_call");
            out.put(new JSONObject()
                    .put("scheduled_at", x.optString("scheduled_at")).put("bucket", x.optString("bucket"))
                    .put("lead_name", x.optString("name")).put("mobile_number", x.optString("mobile_number"))
                    .put("company_name", x.optString("company_name"))
                    .put("agent_name", st.user(f.optString("user_id")).optString("name"))
                    .put("type", f.optString("type")).put("note", f.optString("note"))
                    .put("outcome", lc == null ? JSONObject.NULL : lc.opt("outcome"))
                    .put("lead_status_label", x.optString("status_label"))
                    .put("call_count", x.optInt("call_count")).put("best_talk", x.optInt("best_talk"))
                    .put("last_called_at", lc == null ? JSONObject.NULL : lc.optString("called_at"))
                    .put("last_whatsapp_at", JSONObject.NULL));
        }
        return Server.Response.ok(new JSONObject().put("rows", out));
    }

    /** The follow-ups of the user's team scheduled on the days from..to (IST, both included). */
    private static List<JSONObject> rows(Server.Request r, long now) throws Exception {
        Store st = r.store;
        List<String> team = st.teamOf(r.user);
        long from = Store.parse(r.q("from", "")), to = Store.parse(r.q("to", ""));
        long end = to == 0 ? Long.MAX_VALUE : Store.dayStart(to, 1);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject f : st.where("followups", f -> team.contains(f.optString("user_id")))) {
            long at = Store.parse(f.optString("scheduled_at"));
            JSONObject lead = st.find("leads", f.optString("lead_id"));
            if (at < from || at >= end || lead == null) continue;
            String id = lead.optString("id");
            List<JSONObject> calls = st.where("calls", c -> id.equals(c.optString("lead_id")));
            JSONObject last = null;
            int best = 0, since = 0;
            for (JSONObject c : calls) {
                if (last == null || c.optString("called_at").compareTo(last.optString("called_at")) > 0) last = c;
                if (HomeApi.connected(c)) best = Math.max(best, c.optInt("duration"));
                if (Store.parse(c.optString("called_at")) > at) since++;
            }
            String bucket = "done".equals(f.optString("status")) ? "done" : at < now ? "missed" : "pending";
            String label = lead.optString("status");
            for (JSONObject s : st.where("lead_statuses", s -> s.optString("key").equals(lead.optString("status")))) label = s.optString("label");
            out.add(new JSONObject()
                    .put("followup_id", f.optString("id")).put("lead_id", id).put("name", lead.optString("name"))
                    .put("mobile_number", lead.optString("mobile_number")).put("lead_phone", lead.optString("mobile_number"))
                    .put("company_name", lead.optString("company_name")).put("status_label", label)
                    .put("bucket", bucket).put("scheduled_at", f.optString("scheduled_at")).put("note", f.optString("note"))
                    .put("kind", f.optString("kind")).put("status", f.optString("status"))
                    .put("last_call", last == null ? JSONObject.NULL : new JSONObject()
                            .put("outcome", last.opt("outcome")).put("call_status", last.optString("call_status"))
                            .put("called_at", last.optString("called_at")).put("duration", last.optInt("duration"))
                            .put("ai_summary", JSONObject.NULL))
                    .put("call_count", calls.size()).put("best_talk", best)
                    .put("recalled", since > 0).put("recalled_calls", since));
        }
        return out;
    }
}
