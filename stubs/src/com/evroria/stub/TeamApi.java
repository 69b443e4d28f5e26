package com.evroria.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The manager's team: the live view (/mobile/team/overview) from today's calls, follow-ups,
 * coach events and presence (heartbeats; the seed's "presence" list is the state at start), and
 * the daily report (/coach/daily-report) rated as /coach/my-report rates a day. Notes to agents
 * are company records: the read-only store refuses them.
 */
final class TeamApi {

    private TeamApi() {}

    /** A heartbeat older than this leaves the person offline. */
    static final long ONLINE_MS = 5 * 60_000L;

    static void register(Server s) {
        s.get("/mobile/team/overview", TeamApi::overview);
        s.get("/coach/daily-report", TeamApi::dailyReport);
    }

    /** The active people the user leads (everyone for an admin), the user left out. */
    static List<JSONObject> members(Store st, JSONObject me) {
        List<String> ids = st.teamOf(me);
        return st.where("users", u -> ids.contains(u.optString("id")) && !u.optString("id").equals(me.optString("id"))
                && !"inactive".equals(u.optString("status")));
    }

    static Server.Response overview(Server.Request r) throws Exception {
        Store st = r.store;
        long now = System.currentTimeMillis();
        long[] today = {Store.dayStart(now, 0), Store.dayStart(now, 1)};
        String day = Store.ist(now).substring(0, 10);
        Map<String, JSONObject> presence = presence(st, now);
        JSONObject policy = st.company().optJSONObject("recording_policy");
        JSONArray agents = new JSONArray();
        Map<String, JSONObject> teams = new LinkedHashMap<>();
        int online = 0, calls = 0, connected = 0;
        for (JSONObject u : members(st, r.user)) {
            String id = u.optString("id");
            List<JSONObject> mine = HomeApi.callsOf(st, id, today, null);
            HomeApi.Tally t = new HomeApi.Tally(st, mine);
            JSONObject p = presence.get(id);
            String status = p == null ? "not_logged_in" : now - p.optLong("at") > ONLINE_MS ? "offline"
                    : "available".equals(p.optString("status")) ? "idle" : p.optString("status");
            boolean on = !status.equals("offline") && !status.equals("not_logged_in") && !status.equals("checked_out");
            int talkCalls = 0, recorded = 0;
            for (JSONObject c : mine) {
                if (!HomeApi.connected(c) || c.optInt("duration") <= 0 || HomeApi.whatsapp(c) || c.optBoolean("is_personal")) continue;
                talkCalls++;
                if (c.optBoolean("has_recording")) recorded++;
            }
            List<JSONObject> events = CoachApi.eventsOn(st, id, day);
            String lead = u.optString("reports_to", "");
            JSONObject leader = st.user(lead);
            agents.put(new JSONObject()
                    .put("id", id).put("name", u.optString("name")).put("status", status)
                    .put("reports_to", lead).put("reports_to_name", leader == null ? JSONObject.NULL : leader.optString("name"))
                    .put("designation", u.optString("designation")).put("role", u.optString("role"))
                    .put("calls_today", t.calls).put("connected_today", t.connected).put("talk_time_today", t.talk)
                    .put("sim_talk_today", t.sim).put("wa_talk_today", t.wa)
                    .put("overdue_followups", HomeApi.followups(st, id, 0, now))
                    .put("daily_call_target", u.optInt("daily_call_target"))
                    .put("coach_idle_minutes", minutes(events, "idle_end"))
                    .put("coach_break_minutes", minutes(events, "break_end"))
                    .put("coach_warnings", CoachApi.count(events, "warning"))
                    .put("last_call_at", lastCall(st, id))
                    .put("recording", new JSONObject()
                            .put("state", talkCalls == recorded ? "ok" : recorded == 0 ? "off" : "failing")
                            .put("talk_calls", talkCalls).put("recorded", recorded)
                            .put("detail", policy != null && policy.optBoolean("recording_required") ? "required" : "not required")));
            if (on) online++;
            calls += t.calls;
            connected += t.connected;
            if (!lead.isEmpty()) {
                JSONObject team = teams.get(lead);
                if (team == null) {
                    List<JSONObject> led = st.where("teams", x -> lead.equals(x.optString("manager_id")));
                    String name = !led.isEmpty() ? led.get(0).optString("name")
                            : (leader == null ? "?" : leader.optString("name")) + "'s team";
                    teams.put(lead, team = new JSONObject().put("id", lead).put("name", name).put("online", 0).put("agents", 0));
                }
                team.put("agents", team.optInt("agents") + 1).put("online", team.optInt("online") + (on ? 1 : 0));
            }
        }
        JSONObject totals = new JSONObject().put("agents", agents.length()).put("online", online)
                .put("calls", calls).put("connected", connected);
        return Server.Response.ok(new JSONObject().put("agents", agents)
                .put("teams", new JSONArray(teams.values())).put("totals", totals));
    }

    static Server.Response dailyReport(Server.Request r) throws Exception {
        Store st = r.store;
        long now = System.currentTimeMillis();
        long from = Store.parse(r.q("date", ""));
        if (from == 0) from = Store.dayStart(now, 0);
        String day = PerformanceApi.day(from);
        List<JSONObject> rows = PerformanceApi.ranked(st, members(st, r.user), from, Store.dayStart(from, 1));
        JSONArray agents = new JSONArray();
        int calls = 0, connected = 0, talk = 0, interested = 0, conversions = 0, green = 0, amber = 0, red = 0;
        int rank = 0;
        for (JSONObject a : rows) {
            int target = st.user(a.optString("user_id")).optInt("daily_call_target");
            String rating = PerformanceApi.rating(a, target);
            JSONArray wins = new JSONArray(), reasons = new JSONArray();
            if (target > 0 && a.optInt("calls") >= target) wins.put("Call target reached");
            if (a.optInt("connected") > 0) wins.put(a.optInt("connected") + " connected");
            if (a.optInt("conversions") > 0) wins.put(a.optInt("conversions") + " conversions");
            if (target > a.optInt("calls")) reasons.put((target - a.optInt("calls")) + " calls short of the target of " + target);
            if (a.optInt("followups_overdue") > 0) reasons.put(PerformanceApi.overdue(a.optInt("followups_overdue")));
            String note = noteOf(st, a.optString("user_id"), day);
            agents.put(a.put("rank", ++rank).put("rating", rating).put("target_calls", target)
                    .put("ai_score", JSONObject.NULL).put("wins", wins).put("reasons", reasons).put("admin_note", note));
            calls += a.optInt("calls");
            connected += a.optInt("connected");
            talk += a.optInt("talk_time");
            interested += a.optInt("new_interested");
            conversions += a.optInt("conversions");
            if ("green".equals(rating)) green++; else if ("red".equals(rating)) red++; else amber++;
        }
        JSONObject team = new JSONObject().put("calls", calls).put("connected", connected)
                .put("connect_rate", calls == 0 ? 0 : Math.round(100f * connected / calls)).put("talk_time", talk)
                .put("new_interested", interested).put("conversions", conversions)
                .put("green", green).put("amber", amber).put("red", red);
        return Server.Response.ok(new JSONObject().put("day", day).put("team", team).put("agents", agents));
    }

    /** Heartbeat presence by user id; the seed's "presence" entries count as heard at the first read. */
    @SuppressWarnings("unchecked")
    static Map<String, JSONObject> presence(Store st, long now) throws Exception {
        Map<String, JSONObject> p = (Map<String, JSONObject>)
                st.runtime.computeIfAbsent("presence", k -> new ConcurrentHashMap<String, JSONObject>());
        if (st.runtime.putIfAbsent("presence_seeded", true) == null) {
            for (JSONObject s : st.where("presence", s -> true)) {
                p.putIfAbsent(s.optString("user_id"), new JSONObject().put("status", s.optString("status")).put("at", now));
            }
        }
        return p;
    }

    private static int minutes(List<JSONObject> events, String type) {
        int n = 0;
        for (JSONObject e : events) if (type.equals(e.optString("type"))) n += e.optInt("minutes");
        return n;
    }

    /** When the person last made or took a work call, or null. */
    private static Object lastCall(Store st, String userId) {
        String last = null;
        for (JSONObject c : st.where("calls", c -> userId.equals(c.optString("user_id")) && !c.optBoolean("is_personal"))) {
            String at = c.optString("called_at");
            if (last == null || at.compareTo(last) > 0) last = at;
        }
        return last == null ? JSONObject.NULL : last;
    }

    /** The manager's note on a user's report for a day ("yyyy-MM-dd"), or "". */
    static String noteOf(Store st, String userId, String day) {
        String note = "";
        for (JSONObject n : st.where("report_notes", n -> userId.equals(n.optString("user_id"))
                && n.optString("day").startsWith(day))) note = n.optString("note");
        return note;
    }
}
