package com.evroria.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The auto-dialer: a session's lead queue (POST /mobile/dialer/start) and the check before each
 * dial (GET /mobile/can-call). Neither changes company records, so both are served while the
 * store is read-only.
 *
 * Queue: the signed-in user's open leads (and the pool's) of the chosen process; "fresh" takes
 * those never called, hot first; "recall" those called before, the longest-waiting first; "list"
 * the given leads in the given order. can-call counts today's calls to the number (by anyone)
 * against the company's call rule, and names the active number list the number is on.
 */
final class DialerApi {

    private static final List<String> CLOSED = Arrays.asList(
            "converted", "won", "not_interested", "lost", "closed", "dnc", "wrong_number", "invalid");
    private static final List<String> PRIORITY = Arrays.asList("hot", "warm", "cold");

    private DialerApi() {}

    static void register(Server s) {
        s.post("/mobile/dialer/start", DialerApi::start);
        s.get("/mobile/can-call", DialerApi::canCall);
    }

    static Server.Response start(Server.Request r) throws Exception {
        Store st = r.store;
        String me = r.userId();
        String mode = r.body.optString("mode", "fresh");
        String processId = r.body.optString("process_id", "");
        long now = System.currentTimeMillis();
        List<JSONObject> leads = new ArrayList<>();
        if ("list".equals(mode)) {
            JSONArray ids = r.body.optJSONArray("lead_ids");
            if (ids == null || ids.length() == 0) return Server.Response.fail(422, "lead_ids is required for a list session");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject l = st.find("leads", ids.optString(i));
                if (l != null && dialable(l, me) && !leads.contains(l)) leads.add(l);
            }
        } else if ("fresh".equals(mode) || "recall".equals(mode)) {
            JSONObject p = st.find("processes", processId);
            if (p == null) return Server.Response.fail(422, "Choose a process to dial");
            JSONArray members = p.optJSONArray("member_ids");
            if ("agent".equals(r.role()) && (members == null || !members.toString().contains("\"" + me + "\""))) {
                return Server.Response.fail(403, "You are not in the process " + p.optString("name"));
            }
            boolean recall = "recall".equals(mode);
            leads = st.where("leads", l -> processId.equals(l.optString("process_id"))
                    && dialable(l, me) && (lastCallAt(st, l) > 0) == recall);
            leads.sort(recall
                    ? Comparator.comparingLong(l -> lastCallAt(st, l))
                    : Comparator.<JSONObject>comparingInt(l -> rank(l.optString("priority")))
                            .thenComparingLong(l -> Store.parse(l.optString("created_at"))));
        } else {
            return Server.Response.fail(422, "Unknown dialer mode: " + mode);
        }
        JSONArray queue = new JSONArray();
        for (JSONObject l : leads) {
            String phone = l.optString("mobile_number");
            long endOfToday = Store.dayStart(now, 1);
            boolean due = !st.where("followups", f -> l.optString("id").equals(f.optString("lead_id"))
                    && "pending".equals(f.optString("status"))
                    && Store.parse(f.optString("scheduled_at")) < endOfToday).isEmpty();
            JSONObject row = new JSONObject()
                    .put("lead_id", l.optString("id"))
                    .put("id", l.optString("id"))
                    .put("name", l.optString("name"))
                    .put("phone", phone)
                    .put("mobile_number", phone)
                    .put("status", l.optString("status"))
                    .put("has_pending_followup", due)
                    .put("call_count", Math.max(l.optInt("call_count", 0), callsOf(st, l).size()))
                    .put("pipeline_id", l.opt("pipeline_id"))
                    .put("can_call", check(st, last10(phone), l, now));
            if (l.has("number_list")) row.put("number_list", l.get("number_list"));
            queue.put(row);
        }
        return Server.Response.ok(new JSONObject()
                .put("session_id", "ds-" + me + "-" + now)
                .put("mode", mode)
                .put("queue", queue));
    }

    static Server.Response canCall(Server.Request r) throws Exception {
        String phone = last10(r.q("phone", ""));
        if (phone.length() < 6) return Server.Response.fail(422, "phone is required");
        String leadId = r.q("lead_id", "");
        JSONObject lead = leadId.isEmpty() ? null : r.store.find("leads", leadId);
        if (lead == null) {
            List<JSONObject> byPhone = r.store.where("leads", l -> phone.equals(last10(l.optString("mobile_number"))));
            lead = byPhone.isEmpty() ? null : byPhone.get(0);
        }
        return Server.Response.ok(check(r.store, phone, lead, System.currentTimeMillis()));
    }

    /** The can_call answer for a number: today's calls against the rule, and its number list. */
    static JSONObject check(Store st, String phone10, JSONObject lead, long now) throws Exception {
        long from = Store.dayStart(now, 0), to = Store.dayStart(now, 1);
        JSONObject last = null;
        int today = 0;
        for (JSONObject c : st.where("calls", c -> phone10.equals(last10(c.optString("phone_number"))))) {
            long at = Store.parse(c.optString("called_at"));
            if (at < from || at >= to) continue;
            today++;
            if (last == null || at > Store.parse(last.optString("called_at"))) last = c;
        }
        JSONObject rule = st.company().optJSONObject("call_rule");
        if (rule == null) rule = new JSONObject();
        int maxPerDay = Math.max(1, rule.optInt("max_per_day", 1));
        JSONObject list = lead == null ? null : lead.optJSONObject("number_list");
        if (list != null && (list.optString("list").isEmpty() || lapsed(list, now))) list = null;
        // The call rule decides allowed; a number list is told apart in blocked_list (the dialer
        // skips such leads by their number_list, a manual call by blocked_list).
        boolean allowed = today < maxPerDay;
        String reason = list != null
                ? "This number is on the " + list.optString("list").toUpperCase() + " list"
                : allowed ? null : "Already called " + today + (today == 1 ? " time" : " times") + " today";
        return new JSONObject()
                .put("phone", phone10)
                .put("lead_id", lead == null ? JSONObject.NULL : lead.optString("id"))
                .put("allowed", allowed)
                .put("dialer_allowed", allowed)
                .put("policy", rule.optString("policy", "block"))
                .put("reason", reason == null ? JSONObject.NULL : reason)
                .put("message", reason == null ? JSONObject.NULL : reason)
                .put("calls_today", today)
                .put("last_call_at", last == null ? JSONObject.NULL : last.optString("called_at"))
                .put("last_call_answered", last == null ? JSONObject.NULL
                        : (Object) "connected".equals(last.optString("call_status")))
                .put("next_allowed_at", JSONObject.NULL)
                .put("next_allowed_text", allowed ? JSONObject.NULL
                        : "tomorrow after " + rule.optString("work_start", "10:00"))
                .put("exception", JSONObject.NULL)
                .put("manual", false)
                .put("blocked_list", list == null ? JSONObject.NULL : list)
                .put("checked_at", Store.ist(now))
                .put("server_now_ms", now);
    }

    /** The lead can go in the user's queue: theirs or the pool's, and still open. */
    private static boolean dialable(JSONObject l, String me) {
        String owner = l.isNull("assigned_to") ? "" : l.optString("assigned_to");
        return (owner.isEmpty() || owner.equals(me)) && !CLOSED.contains(l.optString("status"));
    }

    private static List<JSONObject> callsOf(Store st, JSONObject l) {
        return st.where("calls", c -> l.optString("id").equals(c.optString("lead_id")));
    }

    /** The lead's latest call (its record or last_called_at), 0 when never called. */
    private static long lastCallAt(Store st, JSONObject l) {
        long at = l.isNull("last_called_at") ? 0 : Store.parse(l.optString("last_called_at"));
        for (JSONObject c : callsOf(st, l)) at = Math.max(at, Store.parse(c.optString("called_at")));
        return at;
    }

    private static boolean lapsed(JSONObject list, long now) {
        long until = list.isNull("blocked_until") ? 0 : Store.parse(list.optString("blocked_until"));
        return until > 0 && until <= now;
    }

    private static int rank(String priority) {
        int i = PRIORITY.indexOf(priority);
        return i < 0 ? PRIORITY.size() : i;
    }

    static String last10(String phone) {
        String d = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        return d.length() > 10 ? d.substring(d.length() - 10) : d;
    }
}
