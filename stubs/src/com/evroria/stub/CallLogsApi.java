package com.evroria.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Call logs (mine or the team's, filtered, paged and counted from the store's calls), the
 * team members a manager can narrow them to, and the recordings the logs link to.
 */
final class CallLogsApi {

    private CallLogsApi() {}

    static void register(Server s) {
        s.get("/mobile/call-logs", CallLogsApi::list);
        s.get("/mobile/team", CallLogsApi::team);
        s.open("GET", "/recordings/{file}", CallLogsApi::recording);   // a media player sends no token
    }

    /**
     * GET /recordings/{call id}.m4a: a placeholder for the call's recording, silence as long as the
     * call (8 kHz 8-bit mono WAV; players read the content, not the name); 404 when there is none.
     */
    static Server.Response recording(Server.Request r) throws Exception {
        String file = r.params.get("file");
        JSONObject c = file.endsWith(".m4a") ? r.store.all().find("calls", file.substring(0, file.length() - 4)) : null;
        if (c == null || !c.optBoolean("has_recording")) return Server.Response.fail(404, "No such recording");
        int rate = 8000, n = rate * Math.max(1, c.optInt("duration"));
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate)   // PCM, mono, bytes/s
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        Arrays.fill(b.array(), 44, 44 + n, (byte) 0x80);   // 8-bit PCM silence
        return Server.Response.file("audio/x-wav", b.array());
    }

    /** GET /mobile/call-logs?filter=all|today|week|connected|not_connected&page&per_page&scope=mine|team[&agent_id][&process_id]. */
    static Server.Response list(Server.Request r) throws Exception {
        Store st = r.store;
        List<String> team = st.teamOf(r.user);
        boolean teamScope = "team".equals(r.q("scope", "mine")) && team.size() > 1;
        String agent = r.q("agent_id", "");
        String filter = r.q("filter", "all");
        String process = r.q("process_id", "");
        long now = System.currentTimeMillis();
        List<JSONObject> rows = st.where("calls", c -> {
            String by = c.optString("user_id");
            if (teamScope ? !team.contains(by) || (!agent.isEmpty() && !agent.equals(by)) : !r.userId().equals(by)) return false;
            if (!process.isEmpty()) {
                JSONObject lead = st.find("leads", c.optString("lead_id"));
                if (lead == null || !process.equals(lead.optString("process_id"))) return false;
            }
            long at = Store.parse(c.optString("called_at"));
            boolean connected = "connected".equals(c.optString("call_status"));
            switch (filter) {
                case "today": return at >= Store.dayStart(now, 0);
                case "week": return at >= Store.dayStart(now, -6);
                case "connected": return connected;
                case "not_connected": return !connected;
                default: return true;
            }
        });
        rows.sort(Comparator.comparingLong((JSONObject c) -> Store.parse(c.optString("called_at"))).reversed());
        int perPage = Math.max(1, r.qInt("per_page", 30));
        int page = Math.max(1, r.qInt("page", 1));
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(rows.size(), page * perPage); i++) {
            JSONObject c = rows.get(i);
            JSONObject lead = st.find("leads", c.optString("lead_id"));
            JSONObject v = new JSONObject(c.toString())
                    .put("lead_name", lead == null ? "" : lead.optString("name"))
                    .put("agent_name", LeadsApi.userName(st, c.optString("user_id")))
                    .put("disposition_label", LeadsApi.dispositionLabel(st, c.optString("disposition_id")));
            if (c.optBoolean("has_recording")) v.put("recording_url", r.base + "/recordings/" + c.optString("id") + ".m4a");
            out.put(v);
        }
        return Server.Response.ok(new JSONObject().put("data", out).put("total", rows.size())
                .put("has_more", page * perPage < rows.size()).put("team_enabled", team.size() > 1));
    }

    /** GET /mobile/team: the active members of the teams this user leads. */
    static Server.Response team(Server.Request r) throws Exception {
        JSONArray members = new JSONArray();
        for (String id : r.store.teamOf(r.user)) {
            JSONObject u = r.store.user(id);
            if (u == null || id.equals(r.userId()) || "inactive".equals(u.optString("status"))) continue;
            members.put(new JSONObject().put("id", id).put("name", u.optString("name")));
        }
        return Server.Response.ok(new JSONObject().put("members", members).put("team_enabled", members.length() > 0));
    }
}
