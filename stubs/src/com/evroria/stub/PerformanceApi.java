/*
 * Every endpoint reads the same store figures through ranked, which runs stats once per person and
 * then orders and ranks the results. Periods are IST [from, to) spans from period, and key turns a
 * span's start into the period key. badge works out each seeded badge's key from its "for" day, so
 * badgesOf, report and certificate all match badges to the same key. For both the week and the
 * month, me compares the current figures with those of the span that ends just before the current
 * one starts. greenDays runs stats once per past day of the span.
 */
package com.evroria.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Performance: my week and month (/performance/me), the team leaderboard, the manager's week /
 * month report and badge certificates. Every figure comes from the store's calls and follow-ups
 * through one plain formula (stats):
 *   results    = min(100, 25 x conversions + 10 x new interested)
 *   effort     = min(100, 100 x calls / target calls)       (daily target x working days)
 *   quality    = connect rate (connected / calls, %)
 *   discipline = follow-ups done / due (%); with none due, 100 when there were calls, else 0
 *   score      = mean of the four, one decimal; grade A >= 75, B >= 50, C >= 25, else D.
 * A day is rated as /coach/my-report rates it: green at the call target, red under half of it.
 * Awards and coaching modes are company records: the read-only store refuses them.
 */
final class PerformanceApi {

    private PerformanceApi() {}

    static void register(Server s) {
        s.get("/performance/me", PerformanceApi::me);
        s.get("/performance/leaderboard", PerformanceApi::leaderboard);
        s.get("/performance/report", PerformanceApi::report);
        s.get("/performance/certificate/{id}", PerformanceApi::certificate);
    }

    // ── endpoints ─────────

    static Server.Response me(Server.Request r) throws Exception {
        Store st = r.store;
        long now = System.currentTimeMillis();
        JSONObject data = new JSONObject()
                .put("settings", settings(st))
                .put("coaching", new JSONObject().put("mode", coachingMode(st, r.user)));
        for (String period : new String[]{"week", "month"}) {
            long[] p = period(period, now);
            List<JSONObject> board = ranked(st, peers(st, r.user), p[0], p[1]);
            JSONObject mine = null;
            for (JSONObject row : board) if (row.optString("user_id").equals(r.userId())) mine = row;
            if (mine == null) mine = stats(st, r.user, p[0], p[1]);
            long[] prev = period(period, p[0] - 1);
            JSONObject before = stats(st, r.user, prev[0], prev[1]);
            mine.put("improvement", mine.optInt("calls") == 0 && before.optInt("calls") == 0 ? JSONObject.NULL
                    : Math.round((mine.optDouble("score") - before.optDouble("score")) * 10) / 10.0);
            if (!settings(st).optBoolean("public_leaderboard", true)) mine.put("rank", JSONObject.NULL);
            mine.put("green_days", greenDays(st, r.user, p[0], p[1]));
            mine.put("badges", badgesOf(st, r.userId(), period, key(period, p[0])));
            data.put(period, new JSONObject().put("from", day(p[0])).put("to", day(p[1] - 1))
                    .put("team_size", board.size()).put("me", mine));
        }
        JSONArray badges = new JSONArray();
        for (JSONObject b : st.where("badges", b -> r.userId().equals(b.optString("user_id")))) badges.put(badge(b));
        JSONArray rewards = new JSONArray();
        for (JSONObject w : st.where("rewards", w -> r.userId().equals(w.optString("user_id")))) {
            JSONObject b = st.find("badges", w.optString("badge_id"));
            rewards.put(new JSONObject(w.toString()).put("badge_code", b == null ? "" : b.optString("code")));
        }
        return Server.Response.ok(data.put("badges", badges).put("rewards", rewards));
    }

    static Server.Response leaderboard(Server.Request r) throws Exception {
        Store st = r.store;
        long[] p = period(r.q("period", "month"), System.currentTimeMillis());
        boolean pub = settings(st).optBoolean("public_leaderboard", true);
        JSONArray rows = new JSONArray();
        for (JSONObject a : ranked(st, peers(st, r.user), p[0], p[1])) {
            JSONArray icons = new JSONArray();
            JSONArray bs = badgesOf(st, a.optString("user_id"), r.q("period", "month"), key(r.q("period", "month"), p[0]));
            for (int i = 0; i < bs.length(); i++) icons.put(new JSONObject().put("icon", bs.getJSONObject(i).optString("icon")));
            JSONObject row = new JSONObject()
                    .put("name", a.optString("name"))
                    .put("me", a.optString("user_id").equals(r.userId()))
                    .put("band", a.optString("band"))
                    .put("badges", icons);
            if (pub) row.put("rank", a.opt("rank")).put("grade", a.optString("grade")).put("score", a.optDouble("score"))
                    .put("calls", a.optInt("calls")).put("conversions", a.optInt("conversions"));
            rows.put(row);
        }
        return Server.Response.ok(new JSONObject().put("public", pub).put("rows", rows));
    }

    static Server.Response report(Server.Request r) throws Exception {
        Store st = r.store;
        String period = "month".equals(r.q("period", "week")) ? "month" : "week";
        long at = Store.parse(r.q("date", ""));
        long now = System.currentTimeMillis();
        long[] p = period(period, at == 0 ? now : at);
        String pk = key(period, p[0]);
        List<JSONObject> agents = ranked(st, TeamApi.members(st, r.user), p[0], p[1]);
        int calls = 0, connected = 0, conversions = 0;
        int[] grades = new int[4];
        double sum = 0;
        JSONArray list = new JSONArray();
        for (JSONObject a : agents) {
            calls += a.optInt("calls");
            connected += a.optInt("connected");
            conversions += a.optInt("conversions");
            sum += a.optDouble("score");
            grades["ABCD".indexOf(a.optString("grade"))]++;
            list.put(a.put("badges", badgesOf(st, a.optString("user_id"), period, pk))
                    .put("flags", flags(a)).put("is_new", false));
        }
        JSONObject team = new JSONObject()
                .put("avg_score", agents.isEmpty() ? 0 : Math.round(sum / agents.size() * 10) / 10.0)
                .put("A", grades[0]).put("B", grades[1]).put("C", grades[2]).put("D", grades[3])
                .put("calls", calls).put("connected", connected).put("conversions", conversions);
        JSONArray shortlist = new JSONArray();
        for (JSONObject a : agents) {
            if (shortlist.length() == 3 || a.isNull("rank")) break;
            shortlist.put(new JSONObject().put("user_id", a.optString("user_id")).put("name", a.optString("name"))
                    .put("score", a.optDouble("score")).put("grade", a.optString("grade"))
                    .put("citation", "Score " + a.optDouble("score") + " · " + a.optInt("calls") + " calls · "
                            + a.optInt("connected") + " connected · " + a.optInt("conversions") + " conversions"));
        }
        JSONArray confirmed = new JSONArray();
        Set<String> ids = new HashSet<>();
        for (JSONObject a : agents) ids.add(a.optString("user_id"));
        for (JSONObject b : st.where("badges", b -> ids.contains(b.optString("user_id")))) {
            JSONObject x = badge(b);
            if (!pk.equals(x.optString("period_key")) || b.isNull("confirmed_at") || !b.has("confirmed_at")) continue;
            confirmed.put(new JSONObject().put("code", x.optString("code"))
                    .put("name", st.user(b.optString("user_id")).optString("name")).put("reason", x.optString("reason")));
        }
        return Server.Response.ok(new JSONObject()
                .put("from", day(p[0])).put("to", day(p[1] - 1)).put("final", p[1] <= now).put("period_key", pk)
                .put("team", team).put("agents", list)
                .put("shortlist", "month".equals(period) ? shortlist : new JSONArray()).put("confirmed", confirmed));
    }

    static Server.Response certificate(Server.Request r) throws Exception {
        Store st = r.store;
        JSONObject b = st.find("badges", r.params.get("id"));
        if (b == null || !st.teamOf(r.user).contains(b.optString("user_id"))) return Server.Response.fail(404, "Certificate not found");
        JSONObject x = badge(b);
        return Server.Response.ok(new JSONObject()
                .put("icon", x.optString("icon")).put("label", x.optString("label"))
                .put("company_name", st.company().optString("name"))
                .put("period_label", x.optString("period_key"))
                .put("agent_name", st.user(b.optString("user_id")).optString("name"))
                .put("reason", x.optString("reason"))
                .put("verification", String.format(Locale.US, "%s-%08X", st.company().optString("id").toUpperCase(Locale.US),
                        (st.company().optString("id") + "/" + b.optString("id") + "/" + x.optString("period_key")).hashCode())));
    }

    // ── the formula ─────────

    /** One person's figures over [from, to), with pillars, score and grade (work calls only). */
    static JSONObject stats(Store st, JSONObject u, long from, long to) throws Exception {
        String id = u.optString("id");
        long now = System.currentTimeMillis();
        List<JSONObject> calls = HomeApi.callsOf(st, id, new long[]{from, to}, null);
        HomeApi.Tally t = new HomeApi.Tally(st, calls);
        int interested = 0;
        Set<String> days = new HashSet<>();
        for (JSONObject c : calls) {
            if (c.optBoolean("is_personal")) continue;
            days.add(c.optString("called_at").substring(0, 10));
            if ("interested".equals(c.optString("outcome"))) interested++;
        }
        int due = 0, done = 0, overdue = 0;
        for (JSONObject f : st.where("followups", f -> id.equals(f.optString("user_id")))) {
            long at = Store.parse(f.optString("scheduled_at"));
            boolean isDone = "done".equals(f.optString("status"));
            if (at >= from && at < to) { due++; if (isDone) done++; }
            if ("pending".equals(f.optString("status")) && at < Math.min(to, now)) overdue++;
        }
        int workingDays = workingDays(st, from, Math.min(to, Store.dayStart(now, 1)));
        int target = u.optInt("daily_call_target") * workingDays;
        int rate = t.calls == 0 ? 0 : Math.round(100f * t.connected / t.calls);
        int results = Math.min(100, 25 * t.conversions + 10 * interested);
        int effort = target > 0 ? Math.min(100, Math.round(100f * t.calls / target)) : (t.calls > 0 ? 100 : 0);
        int discipline = due == 0 ? (t.calls > 0 ? 100 : 0) : Math.round(100f * done / due);
        double score = Math.round((results + effort + rate + discipline) * 10 / 4.0) / 10.0;
        return new JSONObject()
                .put("user_id", id).put("name", u.optString("name"))
                .put("calls", t.calls).put("target_calls", target).put("connected", t.connected).put("connect_rate", rate)
                .put("talk_time", t.talk).put("sim_talk", t.sim).put("wa_talk", t.wa)
                .put("conversions", t.conversions).put("new_interested", interested)
                .put("followups_due", due).put("followups_done", done).put("followups_overdue", overdue)
                .put("active_days", days.size()).put("working_days", workingDays)
                .put("pillars", new JSONObject().put("results", results).put("effort", effort)
                        .put("quality", rate).put("discipline", discipline))
                .put("score", score).put("grade", grade(score));
    }

    static String grade(double score) {
        return score >= 75 ? "A" : score >= 50 ? "B" : score >= 25 ? "C" : "D";
    }

    /** A day's rating, as /coach/my-report rates it: green at the call target, red under half of it. */
    static String rating(JSONObject day, int dailyTarget) {
        int calls = day.optInt("calls");
        return dailyTarget <= 0 ? (calls > 0 ? "green" : "amber")
                : calls >= dailyTarget ? "green" : calls * 2 < dailyTarget ? "red" : "amber";
    }

    /** Stats of each person, best score first (then most calls); rank only for those who called. */
    static List<JSONObject> ranked(Store st, List<JSONObject> people, long from, long to) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject u : people) out.add(stats(st, u, from, to));
        out.sort((x, y) -> x.optDouble("score") != y.optDouble("score")
                ? Double.compare(y.optDouble("score"), x.optDouble("score"))
                : y.optInt("calls") - x.optInt("calls"));
        int rank = 0;
        for (JSONObject a : out) {
            boolean called = a.optInt("calls") > 0;
            a.put("rank", called ? ++rank : JSONObject.NULL);
            a.put("band", !called ? "push" : rank <= Math.ceil(out.size() / 3.0) ? "top"
                    : rank <= Math.ceil(out.size() * 2 / 3.0) ? "middle" : "push");
        }
        return out;
    }

    private static int greenDays(Store st, JSONObject u, long from, long to) throws Exception {
        int n = 0;
        for (long d = from; d < to && d < System.currentTimeMillis(); d = Store.dayStart(d, 1)) {
            if ("green".equals(rating(stats(st, u, d, Store.dayStart(d, 1)), u.optInt("daily_call_target")))) n++;
        }
        return n;
    }

    private static JSONArray flags(JSONObject a) {
        JSONArray f = new JSONArray();
        if (a.optInt("followups_overdue") > 0) f.put(overdue(a.optInt("followups_overdue")));
        if (a.optInt("active_days") * 2 < a.optInt("working_days"))
            f.put("active on " + a.optInt("active_days") + " of " + a.optInt("working_days") + " days");
        return f;
    }

    static String overdue(int n) {
        return n + (n == 1 ? " follow-up overdue" : " follow-ups overdue");
    }

    /** Days in [from, to) that are work days in the coach config. */
    private static int workingDays(Store st, long from, long to) {
        JSONArray wd = st.object("coach_config").optJSONArray("work_days");
        String[] names = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
        int n = 0;
        Calendar c = Calendar.getInstance(Store.IST, Locale.US);
        for (long d = from; d < to; d = Store.dayStart(d, 1)) {
            c.setTimeInMillis(d);
            if (wd == null || wd.toString().contains("\"" + names[c.get(Calendar.DAY_OF_WEEK) - 1] + "\"")) n++;
        }
        return n;
    }

    // ── people, periods, badges ─────────

    /** Whom a person is ranked among: the team they lead (everyone for an admin), else those with the same leader. */
    static List<JSONObject> peers(Store st, JSONObject me) {
        List<String> led = st.teamOf(me);
        String lead = me.optString("reports_to", "");
        return st.where("users", u -> !"inactive".equals(u.optString("status"))
                && (led.size() > 1 || lead.isEmpty() ? led.contains(u.optString("id")) : lead.equals(u.optString("reports_to"))));
    }

    /** The company's toggles: sees_rating (agents see their grade), public_leaderboard (ranks, not bands). */
    static JSONObject settings(Store st) {
        return st.object("performance_settings");
    }

    private static String coachingMode(Store st, JSONObject u) {
        if (u.has("coaching_mode")) return u.optString("coaching_mode");
        JSONObject c = st.object("coach_config").optJSONObject("coaching");
        return c == null ? "auto" : c.optString("mode", "auto");
    }

    /** [from, to) of the IST Monday week or month holding ms. */
    static long[] period(String period, long ms) {
        Calendar c = Calendar.getInstance(Store.IST, Locale.US);
        c.setTimeInMillis(Store.dayStart(ms, 0));
        if ("month".equals(period)) {
            c.set(Calendar.DAY_OF_MONTH, 1);
            long from = c.getTimeInMillis();
            c.add(Calendar.MONTH, 1);
            return new long[]{from, c.getTimeInMillis()};
        }
        int back = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;   // days since Monday
        c.add(Calendar.DAY_OF_MONTH, -back);
        long from = c.getTimeInMillis();
        c.add(Calendar.DAY_OF_MONTH, 7);
        return new long[]{from, c.getTimeInMillis()};
    }

    /** "2025-06" for a month, "2025-W07" for a week (ISO week of its Monday). */
    static String key(String period, long from) {
        Calendar c = Calendar.getInstance(Store.IST, Locale.US);
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setMinimalDaysInFirstWeek(4);
        c.setTimeInMillis(from);
        if ("month".equals(period)) return String.format(Locale.US, "%04d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
        c.add(Calendar.DAY_OF_MONTH, 3);   // the Thursday decides the ISO week's year
        return String.format(Locale.US, "%04d-W%02d", c.get(Calendar.YEAR), c.get(Calendar.WEEK_OF_YEAR));
    }

    static String day(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(Store.IST);
        return f.format(new Date(ms));
    }

    /** A seeded badge with its period key worked out from the day it was earned for ("for"). */
    static JSONObject badge(JSONObject b) throws Exception {
        String period = b.optString("period", "week");
        return new JSONObject(b.toString())
                .put("period_key", key(period, period(period, Store.parse(b.optString("for")))[0]));
    }

    private static JSONArray badgesOf(Store st, String userId, String period, String pk) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject b : st.where("badges", b -> userId.equals(b.optString("user_id")) && period.equals(b.optString("period", "week")))) {
            JSONObject x = badge(b);
            if (pk.equals(x.optString("period_key"))) out.put(x);
        }
        return out;
    }
}
