package com.evroria.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The setup wizard: the hosted question set, the company's saved answers, and the preview of
 * what a set of answers builds (each line counting what the saved answers don't have yet).
 * Applying changes company records: the server refuses it (read_only) by itself.
 */
final class SetupApi {

    private SetupApi() {}

    static void register(Server s) {
        s.get("/setup/questions", r -> Server.Response.ok(r.store.object("setup_questions")));
        s.get("/setup", r -> Server.Response.ok(new JSONObject()
                .put("questions", r.store.object("setup_questions")).put("answers", saved(r.store))));
        s.post("/setup/preview", SetupApi::preview);
    }

    /** The saved answers; the company's own details come from its record. */
    static JSONObject saved(Store st) throws Exception {
        JSONObject c = st.company();
        JSONObject a = new JSONObject(st.object("setup_answers").toString());
        JSONObject rp = c.optJSONObject("recording_policy");
        return a.put("company", new JSONObject().put("name", c.optString("name"))
                        .put("city", c.opt("city")).put("phone", c.opt("phone")))
                .put("industry", c.optString("industry"))
                .put("recording_required", rp != null && rp.optBoolean("recording_required"));
    }

    static Server.Response preview(Server.Request r) throws Exception {
        JSONObject q = r.store.object("setup_questions");
        JSONArray lines = lines(q, r.body.optJSONObject("answers") == null ? new JSONObject() : r.body.optJSONObject("answers"));
        JSONArray have = lines(q, saved(r.store));
        for (int i = 0; i < lines.length(); i++) {
            JSONArray items = lines.getJSONObject(i).getJSONArray("items");
            String old = have.getJSONObject(i).getJSONArray("items").toString();
            int adds = 0;
            for (int j = 0; j < items.length(); j++) if (!old.contains(JSONObject.quote(items.getString(j)))) adds++;
            lines.getJSONObject(i).put("adds", adds);
        }
        return Server.Response.ok(new JSONObject().put("lines", lines));
    }

    /** What the answers build: lead details, customer types, lead sources and the team rules. */
    private static JSONArray lines(JSONObject q, JSONObject a) throws Exception {
        JSONObject ind = byKey(q.optJSONArray("industries"), a.optString("industry"));
        JSONArray targets = a.optJSONArray("targets"), custom = a.optJSONArray("targets_custom");
        JSONArray fields = new JSONArray(), types = new JSONArray(), sources = new JSONArray(), team = new JSONArray();
        JSONArray fp = ind == null ? null : ind.optJSONArray("fields_preview");
        for (int i = 0; fp != null && i < fp.length(); i++) fields.put(fp.getString(i));
        for (int i = 0; targets != null && i < targets.length(); i++)
            label(types, ind == null ? null : ind.optJSONArray("targets"), targets.optString(i));
        for (int i = 0; custom != null && i < custom.length(); i++) types.put(custom.optString(i));
        if (types.length() > 0) fields.put("Customer type");
        JSONArray src = a.optJSONArray("sources");
        for (int i = 0; src != null && i < src.length(); i++) label(sources, q.optJSONArray("sources"), src.optString(i));
        label(team, q.optJSONArray("team_sizes"), a.optString("team_size"));
        if (a.optBoolean("has_team_leaders") && !"solo".equals(a.optString("team_size"))) team.put("Team leaders");
        label(team, q.optJSONArray("sharing"), a.optString("sharing"));
        label(team, q.optJSONArray("calling"), a.optString("calling"));
        return new JSONArray()
                .put(new JSONObject().put("title", "Lead details").put("items", fields))
                .put(new JSONObject().put("title", "Customer types").put("items", types))
                .put(new JSONObject().put("title", "Lead sources").put("items", sources))
                .put(new JSONObject().put("title", "Team").put("items", team));
    }

    private static void label(JSONArray out, JSONArray options, String key) {
        JSONObject o = byKey(options, key);
        if (o != null) out.put(o.optString("label"));
    }

    private static JSONObject byKey(JSONArray a, String key) {
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && o.optString("key").equals(key)) return o;
        }
        return null;
    }
}
