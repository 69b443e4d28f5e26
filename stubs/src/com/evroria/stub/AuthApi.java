package com.evroria.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sign-in, token refresh and sign-out. Sign-in accepts a seeded user's e-mail and password. */
final class AuthApi {

    private AuthApi() {}

    static void register(Server s) {
        s.open("POST", "/mobile/login", AuthApi::login);
        s.post("/mobile/auth/refresh", AuthApi::refresh);
        s.post("/mobile/logout", AuthApi::logout);
    }

    static Server.Response login(Server.Request r) throws Exception {
        String email = r.body.optString("email", "");
        String password = r.body.optString("password", "");
        JSONObject u = r.store.all().userByEmail(email);
        if (u == null || password.isEmpty() || !password.equals(u.optString("password"))) {
            return Server.Response.fail(401, "Invalid email or password");
        }
        if ("inactive".equals(u.optString("status"))) {
            return Server.Response.fail(403, "This account is switched off. Ask your admin.");
        }
        Store st = r.store.in(r.store.companyOf(u));   // the user's own company
        JSONObject c = st.company();
        JSONObject user = new JSONObject()
                .put("id", u.optString("id"))
                .put("name", u.optString("name"))
                .put("email", u.optString("email"))
                .put("role", u.optString("role"))
                .put("company_id", c.optString("id"))
                .put("company_name", c.optString("name"));
        JSONArray companies = HomeApi.companiesOf(st, u);
        JSONObject data = new JSONObject()
                .put("token", r.store.issueToken(u.optString("id")))
                .put("user", user)
                .put("companies", companies)
                .put("processes", SyncApi.processesOf(st, u));
        return Server.Response.ok(data);
    }

    static Server.Response refresh(Server.Request r) throws Exception {
        return Server.Response.ok(new JSONObject().put("token", r.store.issueToken(r.userId())));
    }

    static Server.Response logout(Server.Request r) {
        r.store.revoke(r.token);
        return Server.Response.ok(null, "Signed out");
    }
}
