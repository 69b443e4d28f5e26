package com.evroria.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The work coach: its rules (the company's coach config), today's suggestions counted from
 * the user's follow-ups, leads and calls, the events the phone uploads (kept as runtime state,
 * not company records), today's timeline, and the messages the heartbeat hands on.
 */
final class CoachApi {

    private CoachApi() {}

    static void register(Server s) {
        s.get("/mobile/coach/config", CoachApi::config);
        s.get("/mobile/coach/today", CoachApi::today);
        s.post("/mobile/coach/events", CoachApi::events);
        s.get("/coach/activity", CoachApi::activity);
    }

    /** GET /mobile/coach/config: the company's rules, with the user's own call target. */
    static Server.Response config(Server.Request r) throws Exception {
        JSONObject c = new JSONObject(r.store.object("coach_config").toString());
        int target = r.user.optInt("daily_call_target", 0);
        if (target > 0) c.put("daily_call_target", target);
        return Server.Response.ok(c);
    }

    /** Events the phone uploaded, per user id (runtime state). */
    @SuppressWarnings("unchecked")
    static List<JSONObject> uploaded(Store st, String userId) {
        Map<String, List<JSONObject>> m = (Map<String, List<JSONObject>>)
                st.runtime.computeIfAbsent("coach_events", k -> new ConcurrentHashMap<String, List<JSONObject>>());
        return m.computeIfAbsent(userId, k -> new ArrayList<>());
    }

    /** The user's events on an IST day (yyyy-MM-dd): the seeded history, then the uploads. */
    static List<JSONObject> eventsOn(Store st, String userId, String day) {
        List<JSONObject> out = new ArrayList<>(st.where("coach_events",
                e -> userId.equals(e.optString("user_id")) && e.optString("at").startsWith(day)));
        List<JSONObject> up = uploaded(st, userId);
        synchronized (up) {
            for (JSONObject e : up) if (e.optString("at").startsWith(day)) out.add(e);
        }
        return out;
    }

    static int count(List<JSONObject> events, String type) {
        int n = 0;
        for (JSONObject e : events) if (type.equals(e.optString("type"))) n++;
        return n;
    }

    /** today{target_calls, calls, wa_messages} for the user on an IST day. */
    static JSONObject todayBlock(Store st, JSONObject user, String day) throws Exception {
        long from = Store.parse(day);
        HomeApi.Tally t = new HomeApi.Tally(st, HomeApi.callsOf(st, user.optString("id"),
                new long[]{from, Store.dayStart(from, 1)}, null));
        return new JSONObject().put("target_calls", user.optInt("daily_call_target", 0)).put("calls", t.calls)
                .put("wa_messages", count(eventsOn(st, user.optString("id"), day), "wa_message"));
    }

    private static JSONObject suggestion(String kind, String action, List<String> ids, int count, String title,
                                         String body, int priority) throws Exception {
        return new JSONObject().put("kind", kind).put("action", action).put("count", count)
                .put("lead_ids", new JSONArray(ids)).put("title", title).put("body", body).put("priority", priority);
    }

    /** GET /mobile/coach/today: what to do next, most urgent first. */
    static Server.Response today(Server.Request r) throws Exception {
        Store st = r.store;
        String me = r.userId();
        long now = System.currentTimeMillis();
        String day = Store.ist(now).substring(0, 10);
        JSONObject today = todayBlock(st, r.user, day);
        List<String> overdue = new ArrayList<>(), dueToday = new ArrayList<>(), fresh = new ArrayList<>();
        for (JSONObject f : st.where("followups", f -> me.equals(f.optString("user_id")) && "pending".equals(f.optString("status")))) {
            long at = Store.parse(f.optString("scheduled_at"));
            if (at < now) overdue.add(f.optString("lead_id"));
            else if (at < Store.dayStart(now, 1)) dueToday.add(f.optString("lead_id"));
        }
        for (JSONObject l : st.where("leads", l -> me.equals(l.optString("assigned_to")) && l.optInt("call_count", 0) == 0)) {
            fresh.add(l.optString("id"));
        }
        JSONArray out = new JSONArray();
        if (!overdue.isEmpty()) out.put(suggestion("followups_overdue", "followups", overdue, overdue.size(),
                overdue.size() + (overdue.size() == 1 ? " follow-up is overdue" : " follow-ups are overdue"),
                "Call them back before new dials.", 90));
        if (!dueToday.isEmpty()) out.put(suggestion("followups_today", "followups", dueToday, dueToday.size(),
                dueToday.size() + (dueToday.size() == 1 ? " follow-up due today" : " follow-ups due today"),
                "Keep the time you promised.", 70));
        if (!fresh.isEmpty()) out.put(suggestion("leads_not_called", "dialer", fresh, fresh.size(),
                fresh.size() + (fresh.size() == 1 ? " new lead not called yet" : " new leads not called yet"),
                "Start the dialer while they are fresh.", 60));
        int gap = today.optInt("target_calls") - today.optInt("calls");
        if (gap > 0) out.put(suggestion("target", "dialer", new ArrayList<>(), 0,
                gap + " calls to today's target", today.optInt("calls") + " of " + today.optInt("target_calls") + " done.", 40));
        return Server.Response.ok(new JSONObject().put("today", today).put("suggestions", out));
    }

    /** POST /mobile/coach/events {events[], state}: kept per user; a re-sent event (same ts and type) counts once. */
    static Server.Response events(Server.Request r) throws Exception {
        JSONArray in = r.body.optJSONArray("events");
        if (in == null) return Server.Response.fail(422, "events must be an array");
        List<JSONObject> up = uploaded(r.store, r.userId());
        int added = 0;
        synchronized (up) {
            for (int i = 0; i < in.length(); i++) {
                JSONObject e = in.optJSONObject(i);
                if (e == null || e.optString("type").isEmpty()) continue;
                boolean seen = false;
                for (JSONObject o : up) seen |= o.optLong("ts") == e.optLong("ts") && o.optString("type").equals(e.optString("type"));
                if (seen) continue;
                up.add(new JSONObject(e.toString()).put("user_id", r.userId()));
                added++;
            }
        }
        JSONObject state = r.body.optJSONObject("state");
        if (state != null) r.store.runtime.put("coach_state:" + r.userId(), state);
        return Server.Response.ok(new JSONObject().put("received", added));
    }

    /** GET /coach/activity?date=yyyy-MM-dd: the user's events that day, with lead names. */
    static Server.Response activity(Server.Request r) throws Exception {
        Store st = r.store;
        String day = r.q("date", Store.ist(System.currentTimeMillis()).substring(0, 10));
        JSONArray events = new JSONArray();
        for (JSONObject e : eventsOn(st, r.userId(), day)) {
            JSONObject v = new JSONObject(e.toString());
            v.remove("user_id");
            JSONObject lead = st.find("leads", e.optString("lead_id"));
            if (lead != null) v.put("lead_name", lead.optString("name"));
            events.put(v);
        }
        return Server.Response.ok(new JSONObject().put("date", day).put("events", events)
                .put("today", todayBlock(st, r.user, day)));
    }

    /** The coach messages for this user that the heartbeat hands on. */
    static JSONArray messagesFor(Store st, String userId) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject m : st.where("coach_messages", m -> userId.equals(m.optString("user_id")))) {
            JSONObject v = new JSONObject(m.toString());
            v.remove("user_id");
            out.put(v);
        }
        return out;
    }
}
