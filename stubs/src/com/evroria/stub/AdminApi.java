package com.evroria.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.List;

/**
 * Admin panels: the people list, a person's WhatsApp invite and the add-on list. Switching a
 * person on or off, adding a person and add-on trials change company records: the server
 * refuses them (read_only) by itself.
 */
final class AdminApi {

    private AdminApi() {}

    static void register(Server s) {
        s.get("/users", AdminApi::users);
        s.get("/onboarding/invite-link", AdminApi::inviteLink);
        s.get("/addons", AdminApi::addons);
    }

    /** The people the caller may see (admins: everyone), paged; data is an array. */
    static Server.Response users(Server.Request r) throws Exception {
        List<String> seen = r.store.teamOf(r.user);
        List<JSONObject> all = r.store.where("users", u -> seen.contains(u.optString("id")));
        int per = Math.max(1, r.qInt("perPage", 20)), page = Math.max(1, r.qInt("page", 1));
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * per; i < Math.min(all.size(), page * per); i++) {
            JSONObject u = all.get(i);
            out.put(new JSONObject().put("id", u.optString("id")).put("name", u.optString("name"))
                    .put("role", u.optString("role")).put("email", u.optString("email"))
                    .put("phone", u.optString("phone", "").isEmpty() ? JSONObject.NULL : u.optString("phone"))
                    .put("status", u.optString("status")));
        }
        return Server.Response.ok(out);
    }

    /** The invite text for one person, and a wa.me link to their mobile when they have one. */
    static Server.Response inviteLink(Server.Request r) throws Exception {
        String id = r.q("user_id", "");
        JSONObject u = r.store.user(id);
        if (u == null || !r.store.teamOf(r.user).contains(id)) return Server.Response.fail(404, "No such person");
        String text = "Hi " + u.optString("name") + ", you are invited to " + r.store.company().optString("name")
                + " on the CRM app. Sign in with " + u.optString("email") + " (tap \"Forgot?\" to set your password).";
        String digits = u.optString("phone", "").replaceAll("[^0-9]", "");
        if (digits.length() == 10) digits = "91" + digits;
        Object url = digits.isEmpty() ? JSONObject.NULL
                : "https://wa.me/" + digits + "?text=" + URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        return Server.Response.ok(new JSONObject().put("text", text).put("whatsapp_url", url));
    }

    /** The add-ons and their status for this company. */
    static Server.Response addons(Server.Request r) throws Exception {
        return Server.Response.ok(new JSONObject().put("note", JSONObject.NULL).put("addons", r.store.list("addons")));
    }
}
