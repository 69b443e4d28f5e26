/*
 * Registers the licence routes; prices, sign-up and access requests go through s.open, and prices
 * rebuilds its reply from the store's licence object.
 */
package com.evroria.stub;

import org.json.JSONObject;

/**
 * The licence: always refused. /licence reports state read_only with no plan; sign-up needs an
 * invite code and every code is refused, and so is every access request. Nothing turns this off.
 */
final class LicenceApi {

    static final String INVITE_REFUSED = "This invite code is not valid. A new company needs a valid invite code.";
    static final String ACCESS_REFUSED = "Access requests are closed: no new companies are being taken on.";

    private LicenceApi() {}

    static void register(Server s) {
        s.get("/licence", r -> Server.Response.ok(r.store.licence()));
        s.open("GET", "/licence/prices", LicenceApi::prices);
        s.open("POST", "/auth/register", r -> Server.Response.fail(403, INVITE_REFUSED));
        s.open("POST", "/licence/request-access", r -> Server.Response.fail(403, ACCESS_REFUSED));
    }

    /** The price list and the sign-up rule: an invite code is always required. */
    static Server.Response prices(Server.Request r) throws Exception {
        JSONObject lic = r.store.licence();
        return Server.Response.ok(new JSONObject()
                .put("prices", lic.get("prices"))
                .put("gst", lic.get("gst"))
                .put("signup", new JSONObject().put("invite_required", true))
                .put("beta", new JSONObject().put("active", lic.optBoolean("is_beta"))));
    }
}
