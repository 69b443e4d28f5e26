package com.evroria.stub;

/** The licence: always refused (state read_only, no plan). */
final class LicenceApi {

    private LicenceApi() {}

    static void register(Server s) {
        s.get("/licence", r -> Server.Response.ok(r.store.licence()));
    }
}
