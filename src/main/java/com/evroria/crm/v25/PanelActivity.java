/*
 * Shows one of four account screens (plan, marketplace, team, targets) in a single activity,
 * chosen by the "screen" intent extra and built in code into one scrolling column. onCreate picks
 * the screen and calls load, which sends it to one loader. Each loader shows a header with a
 * spinner, fetches JSON through ApiClient callbacks, then redraws the column. All screens share
 * root, and header empties it, so every redraw replaces what was there. Actions post to the server
 * and report by toast or dialog; adding a person reloads the team screen.
 */
package com.evroria.crm.v25;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.evroria.crm.R;
import com.evroria.crm.data.ApiClient;
import com.evroria.crm.data.PrefsManager;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Four screens, one activity, selected by the "screen" extra:
 * plan | marketplace | team | targets.
 */
public class PanelActivity extends AppCompatActivity {

    /**
     * Holds the extra's value; load treats anything other than "marketplace", "team" or "targets"
     * as the plan screen.
     */
    private String screen;
    private ApiClient api;
    /**
     * The single column every screen draws into; header clears it, so it never holds two screens
     * at once.
     */
    private LinearLayout root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screen = getIntent().getStringExtra("screen");
        // A missing extra falls back to the plan screen; an unknown value reaches the same screen
        // through load's default case.
        if (screen == null) screen = "plan";
        api = ApiClient.getInstance(this);
        root = Ui.column(this, 16);
        // Wrapping root in a scroll view lets long lists of cards scroll; root is then filled by
        // load.
        setContentView(Ui.scroll(this, root));
        load();
    }

    /**
     * Empties root and draws a back row and optional subtitle, so every render must call it first
     * or its views are lost; a null sub skips the subtitle line.
     */
    private void header(String title, String sub) {
        root.removeAllViews();
        LinearLayout r = Ui.row(this);
        TextView back = Ui.text(this, "←", 22, R.color.text_primary);
        back.setPadding(0, 0, Ui.dp(this, 12), 0);
        // The arrow closes this activity, returning to whatever screen started it, including
        // another PanelActivity.
        back.setOnClickListener(v -> finish());
        r.addView(back);
        r.addView(Ui.title(this, title));
        root.addView(r);
        if (sub != null) root.addView(Ui.sub(this, sub), Ui.matchWrap(4, this));
        root.addView(Ui.gap(this, 10));
    }

    private void loading(String title) {
        // Clearing through header and adding a spinner means the spinner disappears once a
        // callback calls header again.
        header(title, null);
        root.addView(new ProgressBar(this));
    }

    /**
     * Appends below what is already shown and clears nothing, so the error callbacks call header
     * first to remove the spinner.
     */
    private void error(String e) {
        root.addView(Ui.banner(this, e, "red"), Ui.matchWrap(8, this));
    }

    private static String inr(int v) {
        // Formats with the en-IN locale's number grouping and prefixes the rupee sign by hand
        // rather than using a currency format.
        return "₹" + NumberFormat.getNumberInstance(new Locale("en", "IN")).format(v);
    }

    private void load() {
        switch (screen) {
            case "marketplace": loadMarketplace(); break;
            case "team":        loadTeam(); break;
            case "targets":     loadTargets(); break;
            default:            loadPlan(); break;
        }
    }

    // ------------------------------------------------------------------
    // Plan & billing
    // ------------------------------------------------------------------
    private void loadPlan() {
        // Shows the spinner, then fetches the licence and builds cards for plan, users, AI
        // allowance and, if sent, prices.
        loading("Plan & billing");
        api.get("/licence", new ApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject r) {
                JSONObject l = r.optJSONObject("data");
                if (l == null) { error("Could not load the plan"); return; }
                // Called only once the data object exists, replacing the spinner with the real
                // header.
                header("Plan & billing", "Your own login is always free.");

                JSONObject banner = l.optJSONObject("banner");
                // The banner is optional; its colour level defaults to "blue" when the key is
                // absent.
                if (banner != null) root.addView(
                        Ui.banner(PanelActivity.this, banner.optString("text"), banner.optString("level", "blue")),
                        Ui.matchWrap(0, PanelActivity.this));

                // Ui.card takes root, so each card here is created already attached; the views
                // added to it appear in order.
                LinearLayout c = Ui.card(PanelActivity.this, root);
                c.addView(Ui.label(PanelActivity.this, "Plan"));
                // A JSON null plan (no plan at all) would otherwise show as the text "null".
                c.addView(Ui.heading(PanelActivity.this, (l.isNull("plan_name") ? "No plan" : l.optString("plan_name"))
                        + ("read_only".equals(l.optString("state")) ? " · view-only"
                        : "grace".equals(l.optString("state")) ? " · ended (grace)" : "")));
                // A JSON null or missing ends_at gives an empty string; otherwise at most the
                // first ten characters are kept, so a timestamp is cut to its date part and a
                // shorter string stays whole.
                String ends = l.isNull("ends_at") ? ""
                        : l.optString("ends_at", "").substring(0, Math.min(10, l.optString("ends_at", "").length()));
                // Picks one of four texts from is_beta and whether ends is empty; for example a
                // paid plan with no end date reads "No end date".
                c.addView(Ui.small(PanelActivity.this,
                        l.optBoolean("is_beta")
                                ? (ends.isEmpty()
                                   ? "Free during the beta. The end date will be announced at least 30 days ahead."
                                   : "The beta runs until " + ends + ". Everyone moves to paid plans on the same day.")
                                : (ends.isEmpty() ? "No end date" : "Paid until " + ends)),
                        Ui.matchWrap(4, PanelActivity.this));

                LinearLayout u = Ui.card(PanelActivity.this, root);
                u.addView(Ui.label(PanelActivity.this, "Users"));
                // optInt gives 0 for missing keys, so an empty licence shows "0 of 0 · 0 free"
                // rather than failing.
                u.addView(Ui.heading(PanelActivity.this,
                        l.optInt("users_in_use") + " of " + l.optInt("users_cap")
                        + " · " + l.optInt("users_left") + " free"));
                u.addView(Ui.small(PanelActivity.this,
                        "Counted across all your companies. Switching someone off frees their place at once."),
                        Ui.matchWrap(4, PanelActivity.this));
                // Opens a new instance on the team screen; back from there returns to this plan
                // screen.
                u.addView(Ui.secondary(PanelActivity.this, "Manage people",
                        v -> startActivity(new Intent(PanelActivity.this, PanelActivity.class).putExtra("screen", "team"))),
                        Ui.matchWrap(8, PanelActivity.this));

                LinearLayout a = Ui.card(PanelActivity.this, root);
                a.addView(Ui.label(PanelActivity.this, "AI call reviews this month"));
                a.addView(Ui.heading(PanelActivity.this,
                        l.optInt("ai_used") + " of " + l.optInt("ai_monthly")));
                a.addView(Ui.small(PanelActivity.this,
                        "Every recorded call is summarised and scored. The allowance resets on the 1st."),
                        Ui.matchWrap(4, PanelActivity.this));

                // The whole prices card, including the free line, is drawn only when the server
                // sends a prices array.
                JSONArray prices = l.optJSONArray("prices");
                if (prices != null) {
                    LinearLayout p = Ui.card(PanelActivity.this, root);
                    p.addView(Ui.label(PanelActivity.this,
                            l.optBoolean("is_beta") ? "What happens after the beta" : "Plans"));
                    // A missing gst object shows "No GST charged"; otherwise its label is shown as
                    // given.
                    JSONObject gst = l.optJSONObject("gst");
                    p.addView(Ui.small(PanelActivity.this,
                            "Per month for the whole team · "
                            + (gst == null ? "No GST charged" : gst.optString("label"))
                            + " · you are always free"), Ui.matchWrap(2, PanelActivity.this));
                    // The free tier always shows
                    p.addView(Ui.text(PanelActivity.this,
                            "Free · just you · ₹0 forever", 14, R.color.text_primary),
                            Ui.matchWrap(8, PanelActivity.this));
                    for (int i = 0; i < prices.length(); i++) {
                        JSONObject pl = prices.optJSONObject(i);
                        int users = pl.optInt("users");
                        // users 0 gives "just you, more capacity", 1 gives "1 person + you", and 5
                        // gives "up to 5 + you".
                        String who = users == 0 ? "just you, more capacity"
                                : users == 1 ? "1 person + you"
                                : "up to " + users + " + you";
                        // m1 is the monthly and m12 the yearly price, both read as whole numbers
                        // and formatted by inr.
                        p.addView(Ui.text(PanelActivity.this,
                                pl.optString("name") + " · " + who + "\n"
                                        + inr(pl.optInt("m1")) + " / month · "
                                        + inr(pl.optInt("m12")) + " / year",
                                14, R.color.text_primary), Ui.matchWrap(8, PanelActivity.this));
                    }
                    // The closing note depends only on is_beta.
                    p.addView(Ui.small(PanelActivity.this,
                            l.optBoolean("is_beta")
                                    ? "Nothing to pay during the beta. At launch: bank transfer / UPI (we confirm and your plan starts), online payment later."
                                    : "To renew or change plan, contact Evroria."), Ui.matchWrap(10, PanelActivity.this));
                }
            }
            // header removes the spinner before the red banner is added.
            @Override public void onError(String e) { header("Plan & billing", null); error(e); }
        });
    }

    // ------------------------------------------------------------------
    // Marketplace
    // ------------------------------------------------------------------
    private void loadMarketplace() {
        loading("Marketplace");
        api.get("/addons", new ApiClient.ApiCallback() {
            // data may be null; renderMarketplace handles that by showing the default subtitle and
            // no cards.
            @Override public void onSuccess(JSONObject r) { renderMarketplace(r.optJSONObject("data")); }
            @Override public void onError(String e) { header("Marketplace", null); error(e); }
        });
    }

    /**
     * Also called by tryAddon with the toggle response, so the server's reply redraws the whole
     * list.
     */
    private void renderMarketplace(JSONObject d) {
        header("Marketplace",
                d == null || d.isNull("note") ? "Extras for your team." : d.optString("note"));
        JSONArray adds = d == null ? null : d.optJSONArray("addons");
        // The loop test checks adds for null, so a missing array draws no cards.
        for (int i = 0; adds != null && i < adds.length(); i++) {
            JSONObject a = adds.optJSONObject(i);
            String st = a.optString("status");
            // Unknown statuses and "available" both read "Available"; for example "trial" reads
            // "Free try".
            String badge = "free_beta".equals(st) ? "Free during beta"
                    : "coming_soon".equals(st) ? "Coming soon"
                    : "trial".equals(st) ? "Free try"
                    : "active".equals(st) ? "On" : "Available";
            LinearLayout c = Ui.card(this, root);
            c.addView(Ui.heading(this, a.optString("name")));
            // Colour is amber for coming_soon, blue for available and green for every other
            // status, unknown ones included.
            c.addView(Ui.banner(this, badge,
                    "coming_soon".equals(st) ? "amber" : "available".equals(st) ? "blue" : "green"),
                    Ui.matchWrap(6, this));
            c.addView(Ui.small(this, a.optString("description")), Ui.matchWrap(6, this));
            // The needs line is skipped both for JSON null and for an empty string.
            if (!a.isNull("needs") && !a.optString("needs").isEmpty())
                c.addView(Ui.small(this, "You need: " + a.optString("needs")), Ui.matchWrap(4, this));
            // Price and trial button appear only for available add-ons; price_monthly is truncated
            // to int, so 499.99 shows as ₹499.
            if ("available".equals(st)) {
                c.addView(Ui.small(this, inr((int) a.optDouble("price_monthly"))
                        + " per company / month"), Ui.matchWrap(4, this));
                // The trial button appears only when the server sets can_try; code is read when
                // the button is tapped.
                if (a.optBoolean("can_try")) c.addView(
                        Ui.primary(this, "Try free for 7 days", v -> tryAddon(a.optString("code"))),
                        Ui.matchWrap(8, this));
            }
            // Independent of status: any add-on the server marks company_on gets the web-panel
            // note.
            if (a.optBoolean("company_on"))
                c.addView(Ui.small(this, "Open it on the web panel: " + a.optString("name")),
                        Ui.matchWrap(6, this));
        }
    }

    /**
     * Posts on=true to the add-on's toggle endpoint; success toasts the server message (default
     * "Started") and redraws from the returned data, while an error only toasts and leaves the
     * list as it is.
     */
    private void tryAddon(String code) {
        JSONObject body = new JSONObject();
        try { body.put("on", true); } catch (Exception ignored) {}
        api.post("/addons/" + code + "/toggle", body, new ApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject r) {
                Ui.toast(PanelActivity.this, r.optString("message", "Started"));
                renderMarketplace(r.optJSONObject("data"));
            }
            @Override public void onError(String e) { Ui.toast(PanelActivity.this, e); }
        });
    }

    // ------------------------------------------------------------------
    // Team — switch people on/off, invite over WhatsApp
    // ------------------------------------------------------------------
    private void loadTeam() {
        // Makes two requests in sequence: the users request starts only after the licence
        // succeeds, so both results reach renderTeam together and a licence error stops the chain.
        loading("People");
        api.get("/licence", new ApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject lr) {
                JSONObject l = lr.optJSONObject("data");
                // Asks for 100 per page; only this one response is drawn, with no further pages
                // fetched.
                api.get("/users?perPage=100", new ApiClient.ApiCallback() {
                    @Override public void onSuccess(JSONObject r) {
                        renderTeam(l, r.optJSONArray("data"));
                    }
                    @Override public void onError(String e) { header("People", null); error(e); }
                });
            }
            @Override public void onError(String e) { header("People", null); error(e); }
        });
    }

    private void renderTeam(JSONObject l, JSONArray users) {
        // A null licence leaves the subtitle out instead of showing zero counts.
        header("People", l == null ? null
                : l.optInt("users_in_use") + " of " + l.optInt("users_cap")
                  + " places used · your own login is free");

        root.addView(Ui.primary(this, "+ Add a person", v -> addPerson()), Ui.matchWrap(0, this));
        root.addView(Ui.gap(this, 10));

        // The stored e-mail identifies the signed-in user's own row, which gets no switch and no
        // invite link.
        String me = PrefsManager.getInstance(this).getUserEmail();
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            String id = u.optString("id");
            LinearLayout c = Ui.card(this, root);
            LinearLayout r = Ui.row(this);
            LinearLayout info = Ui.column(this, 0);
            info.addView(Ui.heading(this, u.optString("name")));
            String role = u.optString("role");
            // Any role other than admin or manager, including a missing one, shows as "Sales
            // executive"; the phone part is dropped when phone is JSON null.
            info.addView(Ui.small(this,
                    ("admin".equals(role) ? "Admin"
                            : "manager".equals(role) ? "Team leader / manager" : "Sales executive")
                    + " · " + u.optString("email")
                    + (u.isNull("phone") ? "" : " · " + u.optString("phone"))));
            // Zero width with weight 1 makes the info column take the leftover width, pushing the
            // switch to the right edge.
            r.addView(info, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            // Compared ignoring case, so differently cased forms of the same address still match;
            // a null stored e-mail matches nobody.
            boolean isMe = me != null && me.equalsIgnoreCase(u.optString("email"));
            if (!isMe) {
                SwitchCompat sw = new SwitchCompat(this);
                // On unless the status is "inactive" or "invited"; for example "active" or a
                // missing status shows on, "invited" shows off.
                sw.setChecked(!"inactive".equals(u.optString("status"))
                        && !"invited".equals(u.optString("status")));
                // The listener is set after setChecked, so drawing the initial state sends no
                // request.
                sw.setOnCheckedChangeListener((x, on) -> setStatus(id, on, sw));
                r.addView(sw);
            }
            c.addView(r);
            if (!isMe) {
                TextView invite = Ui.small(this, "Send WhatsApp invite");
                invite.setTextColor(Ui.color(this, R.color.primary));
                invite.setOnClickListener(v -> sendInvite(id));
                c.addView(invite, Ui.matchWrap(6, this));
            }
        }
    }

    /**
     * Sends status "active" or "inactive" for one user and toasts the result; the switch is
     * already showing the new state when this runs.
     */
    private void setStatus(String id, boolean on, SwitchCompat sw) {
        org.json.JSONObject body = new org.json.JSONObject();
        try { body.put("status", on ? "active" : "inactive"); } catch (Exception ignored) {}
        api.put("/users/" + id, body, new ApiClient.ApiCallback() {
            @Override public void onSuccess(org.json.JSONObject r) {
                Ui.toast(PanelActivity.this,
                        on ? "Switched on" : "Switched off — their place is free");
            }
            @Override public void onError(String e) {
                Ui.toast(PanelActivity.this, e);
                // Put the switch back where it actually is
                sw.setOnCheckedChangeListener(null);
                sw.setChecked(!on);
                sw.setOnCheckedChangeListener((x, o) -> setStatus(id, o, sw));
            }
        });
    }

    /** The server builds the invite; the app opens its WhatsApp link or shares the text. */
    private void sendInvite(String id) {
        // A response without data does nothing; a non-null whatsapp_url is opened directly,
        // otherwise the text goes to the system share chooser.
        api.get("/onboarding/invite-link?user_id=" + id, new ApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject r) {
                JSONObject d = r.optJSONObject("data");
                if (d == null) return;
                // JSON null and a missing key both give null here, which selects the share-text
                // path.
                String url = d.isNull("whatsapp_url") ? null : d.optString("whatsapp_url", null);
                try {
                    if (url != null) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } else {
                        startActivity(Intent.createChooser(
                                new Intent(Intent.ACTION_SEND).setType("text/plain")
                                        .putExtra(Intent.EXTRA_TEXT, d.optString("text")),
                                "Send invite"));
                    }
                } catch (Exception e) { Ui.toast(PanelActivity.this, "No app to share with"); }
            }
            @Override public void onError(String e) { Ui.toast(PanelActivity.this, e); }
        });
    }

    /**
     * Builds a form dialog; pressing Add posts the new user and reloads the team screen on
     * success.
     */
    private void addPerson() {
        LinearLayout f = Ui.column(this, 18);
        EditText n = Ui.input(this, "Name", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        EditText ph = Ui.input(this, "Mobile (for the WhatsApp invite)", InputType.TYPE_CLASS_PHONE);
        EditText em = Ui.input(this, "E-mail (their sign-in)", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Spinner role = new Spinner(this);
        // Position 0 maps to role "agent" and position 1 to "manager" when the body is built.
        role.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Sales executive", "Team leader"}));
        f.addView(n); f.addView(ph); f.addView(em); f.addView(role, Ui.matchWrap(8, this));
        f.addView(Ui.small(this,
                "They set their own password from the invite (\"Forgot?\" on first sign-in)."),
                Ui.matchWrap(6, this));

        new AlertDialog.Builder(this).setTitle("Add a person").setView(f)
                .setPositiveButton("Add", (d, w) -> {
                    org.json.JSONObject body = new org.json.JSONObject();
                    try {
                        // Random password — they set their own through the invite/reset flow
                        String pw = "Yk" + Long.toString(Math.abs(
                                new java.security.SecureRandom().nextLong()), 36) + "!9";
                        // Fields are trimmed; empty fields are sent as empty strings and any
                        // rejection comes back through onError.
                        body.put("name", n.getText().toString().trim())
                                .put("phone", ph.getText().toString().trim())
                                .put("email", em.getText().toString().trim())
                                .put("password", pw)
                                .put("role", role.getSelectedItemPosition() == 1 ? "manager" : "agent");
                    } catch (Exception ignored) {}
                    api.post("/users", body, new ApiClient.ApiCallback() {
                        @Override public void onSuccess(org.json.JSONObject r) {
                            Ui.toast(PanelActivity.this, "Added. Send the WhatsApp invite next.");
                            // Reloading redraws the people list with its spinner so the new person
                            // appears.
                            loadTeam();
                        }
                        @Override public void onError(String e) {
                            // Failures show in a dialog rather than a toast, keeping the server
                            // message on screen until dismissed.
                            new AlertDialog.Builder(PanelActivity.this).setTitle("Could not add")
                                    .setMessage(e).setPositiveButton("OK", null).show();
                        }
                    });
                }).setNegativeButton("Cancel", null).show();
    }

    // ------------------------------------------------------------------
    // Team targets — daily call target per person
    // ------------------------------------------------------------------
    private void loadTargets() {
        // Fetches the team overview and draws one row per agent with today's calls, an editable
        // target and a Save button.
        loading("Team targets");
        api.get("/mobile/team/overview", new ApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject r) {
                JSONObject d = r.optJSONObject("data");
                JSONArray agents = d == null ? null : d.optJSONArray("agents");
                // The header is drawn before the null checks, so a response without data still
                // gets a header and then the empty message.
                header("Team targets", "Daily calls each person should make. They see it on their home screen.");
                for (int i = 0; agents != null && i < agents.length(); i++) {
                    JSONObject a = agents.optJSONObject(i);
                    // Uses user_id when present and falls back to id.
                    String uid = a.optString("user_id", a.optString("id"));
                    LinearLayout c = Ui.card(PanelActivity.this, root);
                    LinearLayout row = Ui.row(PanelActivity.this);
                    LinearLayout info = Ui.column(PanelActivity.this, 0);
                    info.addView(Ui.heading(PanelActivity.this, a.optString("name")));
                    info.addView(Ui.small(PanelActivity.this,
                            a.optInt("calls_today") + " calls today"));
                    row.addView(info, new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    EditText t = Ui.input(PanelActivity.this, "0", InputType.TYPE_CLASS_NUMBER);
                    // Prefills the current target, or 0 when the server omits it.
                    t.setText(String.valueOf(a.optInt("daily_call_target", 0)));
                    row.addView(t, new LinearLayout.LayoutParams(Ui.dp(PanelActivity.this, 80),
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    row.addView(Ui.secondary(PanelActivity.this, "Save", v -> {
                        org.json.JSONObject body = new org.json.JSONObject();
                        try {
                            body.put("user_id", uid).put("daily_call_target",
                                    Integer.parseInt("0" + t.getText().toString().trim()));
                        } catch (Exception ignored) {}
                        // Each Save sends one request for that person only; success shows a toast
                        // and the screen is not reloaded.
                        api.post("/mobile/team/target", body, new ApiClient.ApiCallback() {
                            @Override public void onSuccess(org.json.JSONObject x) {
                                Ui.toast(PanelActivity.this, "Target saved");
                            }
                            @Override public void onError(String e) { Ui.toast(PanelActivity.this, e); }
                        });
                    }));
                    c.addView(row);
                }
                // Runs after the loop, so the message shows only when no rows were drawn.
                if (agents == null || agents.length() == 0)
                    root.addView(Ui.sub(PanelActivity.this, "Nobody in your team yet."));
            }
            // header clears the spinner before the error banner is shown.
            @Override public void onError(String e) { header("Team targets", null); error(e); }
        });
    }
}
