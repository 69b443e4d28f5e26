/*
 * Registers one route; templates keeps templates not marked inactive, optionally of one
 * case-insensitive type, returning id, name, type and body.
 */
package com.evroria.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The post-call form's reads that no other area serves: the message templates of the WhatsApp /
 * SMS picker. Call outcomes, the name update (PUT /leads/{id}) and recordings change company
 * records, so they are not served (the server refuses them as read_only).
 */
final class PostCallApi {

    private PostCallApi() {}

    static void register(Server s) {
        s.get("/mobile/templates", PostCallApi::templates);
    }

    /** GET /mobile/templates: the company's active message templates, optionally of one type. */
    static Server.Response templates(Server.Request r) throws Exception {
        String type = r.q("type", "");
        JSONArray out = new JSONArray();
        for (JSONObject t : r.store.where("templates", t -> !"inactive".equals(t.optString("status"))
                && (type.isEmpty() || type.equalsIgnoreCase(t.optString("type"))))) {
            out.put(new JSONObject().put("id", t.optString("id")).put("name", t.optString("name"))
                    .put("type", t.optString("type", "")).put("body", t.optString("body", "")));
        }
        return Server.Response.ok(new JSONObject().put("templates", out));
    }
}
