package com.evroria.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The home screen's numbers, all counted from the store's calls, leads and follow-ups: the
 * dashboard counts, personal talk time, the leaderboard, the daily report card, and the
 * companies a user belongs to.
 */
final class HomeApi {

    private HomeApi() {}

    static void register(Server s) {
        s.get("/mobile/dashboard", HomeApi::dashboard);
        s.get("/mobile/talktime", HomeApi::talktime);
        s.get("/mobile/leaderboard", HomeApi::leaderboard);
        s.get("/coach/my-report", HomeApi::myReport);
        s.get("/mobile/companies", r -> Server.Response.ok(new JSONObject().put("companies", companiesOf(r.store, r.user))));
    }

    /** The user's own company plus their memberships: {id, name, role}. */
    static JSONArray companiesOf(Store st, JSONObject u) throws Exception {
        JSONObject me = st.all().user(u.optString("id"));
        JSONObject c = st.in(st.companyOf(me)).company();
        JSONArray out = new JSONArray().put(new JSONObject().put("id", c.optString("id"))
                .put("name", c.optString("name")).put("role", me.optString("role")));
        for (JSONObject m : st.where("memberships", m -> u.optString("id").equals(m.optString("user_id")))) {
            out.put(new JSONObject().put("id", m.optString("company_id")).put("name", m.optString("name"))
                    .put("role", m.optString("role")));
        }
        return out;
    }

    /** [from, to) of a period: today | yesterday | 7days | 30days | week (from Monday) | month. */
    static long[] window(String period, long now) {
        long today = Store.dayStart(now, 0), end = Store.dayStart(now, 1);
        Calendar c = Calendar.getInstance(Store.IST, Locale.US);
        c.setTimeInMillis(today);
        switch (period) {
            case "yesterday": return new long[]{Store.dayStart(now, -1), today};
            case "7days": return new long[]{Store.dayStart(now, -6), end};
            case "30days": return new long[]{Store.dayStart(now, -29), end};
            case "week":
                int back = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;   // days since Monday
                return new long[]{Store.dayStart(now, -back), end};
            case "month": return new long[]{Store.dayStart(now, 1 - c.get(Calendar.DAY_OF_MONTH)), end};
            default: return new long[]{today, end};
        }
    }

    static List<JSONObject> callsOf(Store st, String userId, long[] w, String processId) {
        return st.where("calls", c -> {
            long at = Store.parse(c.optString("called_at"));
            if (!userId.equals(c.optString("user_id")) || at < w[0] || at >= w[1]) return false;
            if (processId == null || processId.isEmpty()) return true;
            JSONObject lead = st.find("leads", c.optString("lead_id"));
            return lead != null && processId.equals(lead.optString("process_id"));
        });
    }

    static boolean connected(JSONObject c) { return "connected".equals(c.optString("call_status")); }
    static boolean whatsapp(JSONObject c) { return "whatsapp".equals(c.optString("source")); }

    /** Work calls (not personal) and their connected talk, split SIM / WhatsApp. */
    static final class Tally {
        int calls, connected, outbound, inbound, missed, talk, sim, wa, personal, personalTalk, conversions;
        Tally(Store st, List<JSONObject> list) {
            for (JSONObject c : list) {
                int d = Math.max(0, c.optInt("duration", 0));
                if (c.optBoolean("is_personal")) { personal++; personalTalk += d; continue; }
                calls++;
                if ("inbound".equals(c.optString("direction"))) inbound++; else outbound++;
                if ("missed".equals(c.optString("call_status"))) missed++;
                if (!connected(c)) continue;
                connected++;
                talk += d;
                if (whatsapp(c)) wa += d; else sim += d;
                if (wonOutcome(st, c.optString("outcome"))) conversions++;
            }
        }
    }

    static boolean wonOutcome(Store st, String key) {
        if (key.isEmpty()) return false;
        JSONArray pls = st.list("pipelines");
        for (int i = 0; i < pls.length(); i++) {
            JSONObject oc = pls.optJSONObject(i).optJSONObject("outcomes");
            for (java.util.Iterator<String> k = oc == null ? null : oc.keys(); k != null && k.hasNext(); ) {
                JSONArray a = oc.optJSONArray(k.next());
                for (int j = 0; a != null && j < a.length(); j++) {
                    JSONObject o = a.optJSONObject(j);
                    if (key.equals(o.optString("key")) && "won_claim".equals(o.optString("next"))) return true;
                }
            }
        }
        return false;
    }

    /** The people ranked on the leaderboard: every active user who is not an admin. */
    static List<JSONObject> board(Store st, String period, long now) throws Exception {
        long[] w = window(period, now);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject u : st.where("users", u -> !"inactive".equals(u.optString("status")) && !"admin".equals(u.optString("role")))) {
            Tally t = new Tally(st, callsOf(st, u.optString("id"), w, null));
            rows.add(new JSONObject().put("user_id", u.optString("id")).put("name", u.optString("name"))
                    .put("designation", u.optString("designation")).put("calls", t.calls).put("connected", t.connected)
                    .put("talk_time", t.talk).put("sim_talk", t.sim).put("wa_talk", t.wa));
        }
        rows.sort((a, b) -> a.optInt("calls") != b.optInt("calls") ? b.optInt("calls") - a.optInt("calls")
                : b.optInt("talk_time") - a.optInt("talk_time"));
        for (int i = 0; i < rows.size(); i++) rows.get(i).put("rank", i + 1);
        return rows;
    }

    static int rankOf(List<JSONObject> board, String userId) {
        for (JSONObject r : board) if (userId.equals(r.optString("user_id"))) return r.optInt("rank");
        return 0;
    }

    /** Pending follow-ups of the user scheduled in [from, to). */
    static int followups(Store st, String userId, long from, long to) {
        return st.where("followups", f -> userId.equals(f.optString("user_id")) && "pending".equals(f.optString("status"))
                && Store.parse(f.optString("scheduled_at")) >= from && Store.parse(f.optString("scheduled_at")) < to).size();
    }

    /** Days in a row, ending today (or yesterday when today has no calls yet), with a work call. */
    static int streak(Store st, String userId, long now) {
        int days = 0;
        for (int d = 0; d > -365; d--) {
            long[] w = {Store.dayStart(now, d), Store.dayStart(now, d + 1)};
            if (new Tally(st, callsOf(st, userId, w, null)).calls > 0) days++;
            else if (d < 0) break;
        }
        return days;
    }

    /** GET /mobile/dashboard?period=today|yesterday|7days|30days[&process_id=]: my counts. */
    static Server.Response dashboard(Server.Request r) throws Exception {
        Store st = r.store;
        String me = r.userId(), process = r.q("process_id", "");
        long now = System.currentTimeMillis(), end = Store.dayStart(now, 1);
        Tally t = new Tally(st, callsOf(st, me, window(r.q("period", "today"), now), process));
        Tally today = new Tally(st, callsOf(st, me, window("today", now), process));
        List<JSONObject> mine = st.where("leads", l -> me.equals(l.optString("assigned_to"))
                && (process.isEmpty() || process.equals(l.optString("process_id"))));
        int notCalled = 0;
        for (JSONObject l : mine) if (l.optInt("call_count", 0) == 0) notCalled++;
        List<JSONObject> board = board(st, "today", now);
        return Server.Response.ok(new JSONObject()
                .put("total_calls", t.calls).put("outbound_calls", t.outbound)
                .put("inbound_calls", t.inbound).put("connected_calls", t.connected)
                .put("missed_calls", t.missed).put("total_talk_time", t.talk)
                .put("pending_followups", followups(st, me, 0, end))
                .put("overdue_followups", followups(st, me, 0, now))
                .put("due_soon_followups", followups(st, me, now, end))
                .put("leads_assigned", mine.size()).put("leads_not_called", notCalled)
                .put("daily_call_target", r.user.optInt("daily_call_target", 0)).put("today_calls", today.calls)
                .put("streak_days", streak(st, me, now)).put("rank", rankOf(board, me)).put("team_size", board.size()));
    }

    /** GET /mobile/talktime?period=today|7days|30days: my talk time, split SIM / WhatsApp. */
    static Server.Response talktime(Server.Request r) throws Exception {
        Tally t = new Tally(r.store, callsOf(r.store, r.userId(), window(r.q("period", "today"), System.currentTimeMillis()), null));
        return Server.Response.ok(new JSONObject().put("effective_talktime", t.talk).put("total_calls", t.calls)
                .put("personal_calls", t.personal).put("personal_talktime", t.personalTalk)
                .put("sim_talktime", t.sim).put("wa_talktime", t.wa).put("wa_confidence", t.wa > 0 ? "approx" : ""));
    }

    /** GET /mobile/leaderboard?period=today|week|month. */
    static Server.Response leaderboard(Server.Request r) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject row : board(r.store, r.q("period", "today"), System.currentTimeMillis())) {
            out.put(row.put("is_me", r.userId().equals(row.optString("user_id"))));
        }
        return Server.Response.ok(new JSONObject().put("board", out).put("period", r.q("period", "today")));
    }

    /**
     * GET /coach/my-report: today's report once the day has calls or follow-ups due, else
     * yesterday's, with the manager's note on that day (report_notes). Green at the call target,
     * red under half of it, amber between.
     */
    static Server.Response myReport(Server.Request r) throws Exception {
        Store st = r.store;
        String me = r.userId();
        long now = System.currentTimeMillis();
        int back = 0;
        Tally t = new Tally(st, callsOf(st, me, window("today", now), null));
        int due = followups(st, me, 0, Store.dayStart(now, 1));
        if (t.calls == 0 && due == 0) {
            back = -1;
            t = new Tally(st, callsOf(st, me, window("yesterday", now), null));
            due = followups(st, me, 0, Store.dayStart(now, 0));
        }
        long day = Store.dayStart(now, back);
        String date = Store.ist(day).substring(0, 10);
        List<JSONObject> board = board(st, back == 0 ? "today" : "yesterday", now);
        int target = r.user.optInt("daily_call_target", 0);
        int overdue = followups(st, me, 0, Math.min(now, Store.dayStart(now, back + 1)));
        String rating = target <= 0 ? (t.calls > 0 ? "green" : "amber")
                : t.calls >= target ? "green" : t.calls * 2 < target ? "red" : "amber";
        JSONArray wins = new JSONArray(), reasons = new JSONArray();
        if (target > 0 && t.calls >= target) wins.put("Call target reached");
        if (t.connected > 0) wins.put(t.connected + " connected");
        if (target > t.calls) reasons.put((target - t.calls) + " calls short of the target of " + target);
        if (overdue > 0) reasons.put(overdue + (overdue == 1 ? " follow-up overdue" : " follow-ups overdue"));
        JSONObject mine = new JSONObject().put("calls", t.calls).put("connected", t.connected).put("talk_time", t.talk)
                .put("followups_due", due).put("rating", rating).put("rank", rankOf(board, me))
                .put("wins", wins).put("reasons", reasons).put("conversions", t.conversions).put("admin_note", TeamApi.noteOf(st, me, date));
        return Server.Response.ok(new JSONObject().put("day", date)
                .put("team_size", board.size()).put("me", mine));
    }
}
