/*
 * Runs a multi-step setup wizard in a single scrolling column that is rebuilt from scratch on
 * every render. onCreate loads the question set from the server, and when re-running it also loads
 * the saved answers; render then draws the current step from the shared fields step, questions and
 * the answer sets. Because render discards all views, collect reads typed text back before any
 * step change. next validates the step and requests a server preview before the summary step; on
 * the last step apply posts the same object answers() builds. Afterwards a new company is sent to
 * sign-in, while a rerun refreshes state and closes.
 */
package com.evroria.crm.v25;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evroria.crm.LoginActivity;
import com.evroria.crm.R;
import com.evroria.crm.data.ApiClient;
import com.evroria.crm.data.PrefsManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The interactive setup guide. Renders from the hosted question set, collects answers,
 * shows a preview of what gets built, applies, and (new companies) lands in sign-in.
 */
public class SetupActivity extends AppCompatActivity {

    /**
     * The code only ever compares this against "new" and "rerun"; when the extra is missing it
     * becomes "rerun".
     */
    private String mode;
    private JSONObject questions;        // hosted question set (cached: never re-fetched mid-run)
    /**
     * Index into the question set's "steps" array. The last index, n - 1, is the summary, which
     * the switch in render handles as its default case.
     */
    private int step = 0;

    // collected answers (survive Back)
    private String name = "", city = "", phone = "";
    /**
     * Single-choice answers such as industry, size, sharing and calling are also stored as sets
     * and read back with first(). Only the first key in insertion order counts, and LinkedHashSet
     * keeps that order stable.
     */
    private final Set<String> industry = new LinkedHashSet<>();
    private String industryOther = "";
    private final Set<String> targets = new LinkedHashSet<>();
    private final Set<String> sources = new LinkedHashSet<>();
    private final Set<String> size = new LinkedHashSet<>();
    private final Set<String> sharing = new LinkedHashSet<>();
    private final Set<String> calling = new LinkedHashSet<>();
    /**
     * Customer types typed in by the user on the customers step; the Add button caps the list at
     * 6.
     */
    private final List<String> custom = new ArrayList<>();
    /**
     * These defaults match the fallbacks onCreate uses when saved answers lack these keys.
     */
    private boolean leaders = false, recording = true, confirmSales = true;

    private LinearLayout root;
    private TextView err;
    /**
     * Server preview for the summary step. While it is null, the summary shows a spinner; it is
     * reset each time the summary is entered.
     */
    private JSONObject preview;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        mode = getIntent().getStringExtra("mode"); // new | rerun
        if (mode == null) mode = "rerun";
        root = Ui.column(this, 18);
        setContentView(Ui.scroll(this, root));
        // Placeholder until a callback calls render or fail, both of which clear root.
        root.addView(new ProgressBar(this));
        ApiClient api = ApiClient.getInstance(this);
        if ("new".equals(mode)) {
            api.get("/setup/questions", new ApiClient.ApiCallback() {
                @Override public void onSuccess(JSONObject r) {
                    questions = r.optJSONObject("data");
                    // New companies start with team size small, sharing turns and calling fresh,
                    // so the answers hold values even if the team step is never touched.
                    size.add("small"); sharing.add("turns"); calling.add("fresh");
                    render();
                }
                @Override public void onError(String e) { fail(e); }
            });
        } else {
            api.get("/setup", new ApiClient.ApiCallback() {
                @Override public void onSuccess(JSONObject r) {
                    JSONObject d = r.optJSONObject("data");
                    if (d == null) { fail("Could not load setup"); return; }
                    questions = d.optJSONObject("questions");
                    JSONObject a = d.optJSONObject("answers");
                    if (a != null) {
                        JSONObject co = a.optJSONObject("company");
                        // nz turns the literal "null" that org.json's optString returns for a JSON
                        // null into an empty string.
                        if (co != null) { name = co.optString("name", ""); city = nz(co.optString("city", "")); phone = nz(co.optString("phone", "")); }
                        put(industry, a.optString("industry", ""));
                        addAll(targets, a.optJSONArray("targets"));
                        addAll(sources, a.optJSONArray("sources"));
                        JSONArray tc = a.optJSONArray("targets_custom");
                        if (tc != null) for (int i = 0; i < tc.length(); i++) custom.add(tc.optString(i));
                        put(size, a.optString("team_size", "small"));
                        put(sharing, a.optString("sharing", "turns"));
                        put(calling, a.optString("calling", "fresh"));
                        leaders = a.optBoolean("has_team_leaders", false);
                        recording = a.optBoolean("recording_required", true);
                        // Any value other than "off" turns confirmation on. For example, "manual"
                        // or a missing key both give true.
                        confirmSales = !"off".equals(a.optString("sales_confirmation", "manual"));
                        industryOther = nz(a.optString("industry_other", ""));
                    }
                    render();
                }
                @Override public void onError(String e) { fail(e); }
            });
        }
    }

    /**
     * Returns "" for null or the text "null"; any other string comes back unchanged.
     */
    private static String nz(String s) { return (s == null || "null".equals(s)) ? "" : s; }

    /**
     * Replaces the set's contents with one value, or leaves it empty when the value is empty or
     * "null". For example, put(size, "null") leaves size empty.
     */
    private static void put(Set<String> s, String v) { s.clear(); if (v != null && !v.isEmpty() && !"null".equals(v)) s.add(v); }
    private static void addAll(Set<String> s, JSONArray a) {
        if (a == null) return;
        for (int i = 0; i < a.length(); i++) s.add(a.optString(i));
    }
    private static String first(Set<String> s) { return s.isEmpty() ? "" : s.iterator().next(); }

    /**
     * Replaces whatever is on screen, including the loading spinner, with the error and a Close
     * button that finishes the activity.
     */
    private void fail(String e) {
        root.removeAllViews();
        root.addView(Ui.title(this, "Setup could not start"));
        root.addView(Ui.sub(this, e), Ui.matchWrap(8, this));
        root.addView(Ui.primary(this, "Close", v -> finish()), Ui.matchWrap(16, this));
    }

    // ---- hosted question set --------------------------------------------

    private List<String[]> opts(String key) {
        // Turns the array of {key, label} objects under this key into pairs for chips. The result
        // is empty when questions or the array is absent.
        List<String[]> out = new ArrayList<>();
        JSONArray a = questions == null ? null : questions.optJSONArray(key);
        if (a != null) for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            out.add(new String[]{o.optString("key"), o.optString("label")});
        }
        return out;
    }

    /**
     * Finds the question-set entry for the chosen industry. It returns null when nothing is chosen
     * or no key matches, and expects questions to be loaded.
     */
    private JSONObject industryObj() {
        JSONArray a = questions.optJSONArray("industries");
        for (int i = 0; a != null && i < a.length(); i++)
            if (a.optJSONObject(i).optString("key").equals(first(industry))) return a.optJSONObject(i);
        return null;
    }

    // ---- steps ------------------------------------------------------------

    private void render() {
        // Every render throws away all views, so text being edited must go through collect first,
        // or it is lost.
        root.removeAllViews();
        JSONArray steps = questions.optJSONArray("steps");
        // Without a steps array the wizard assumes 6 steps and uses an empty meta, so the title
        // and why text are blank. With 6 steps, index 5 is the summary.
        int n = steps == null ? 6 : steps.length();
        JSONObject meta = steps == null ? new JSONObject() : steps.optJSONObject(step);
        root.addView(Ui.small(this, "Step " + (step + 1) + " of " + n));
        root.addView(Ui.title(this, meta.optString("title")), Ui.matchWrap(2, this));
        root.addView(Ui.sub(this, meta.optString("why")), Ui.matchWrap(4, this));
        // err is recreated on every render, so messages must be set after the render that should
        // show them.
        err = Ui.text(this, "", 13, R.color.danger);
        root.addView(err, Ui.matchWrap(6, this));

        LinearLayout body = Ui.column(this, 0);
        root.addView(body, Ui.matchWrap(8, this));

        switch (step) {
            case 0: { // about you
                EditText en = Ui.input(this, "Company name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS); en.setText(name);
                EditText ec = Ui.input(this, "City", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS); ec.setText(city);
                EditText ep = Ui.input(this, "Your mobile (for the app link)", InputType.TYPE_CLASS_PHONE); ep.setText(phone);
                body.addView(Ui.label(this, "Company name")); body.addView(en);
                body.addView(Ui.label(this, "City"), Ui.matchWrap(10, this)); body.addView(ec);
                body.addView(Ui.label(this, "Your mobile"), Ui.matchWrap(10, this)); body.addView(ep);
                final EditText[] ref = {en, ec, ep};
                // The body's tag carries the three fields so collect can read them before the next
                // render.
                body.setTag(ref);
                break;
            }
            case 1: { // industry, with a free-text field for "other"
                List<String[]> ind = new ArrayList<>();
                JSONArray a = questions.optJSONArray("industries");
                for (int i = 0; a != null && i < a.length(); i++)
                    ind.add(new String[]{a.optJSONObject(i).optString("key"), a.optJSONObject(i).optString("label")});
                final TextView hint = Ui.small(this, "");
                Runnable upd = () -> {
                    // Target keys come from the industry entry, so changing the industry clears
                    // the targets chosen before.
                    JSONObject io = industryObj(); targets.clear();
                    hint.setText(io == null ? "" : "We will add: " + join(io.optJSONArray("fields_preview")));
                };
                // After a chip change the step is redrawn, which shows or hides the free-text
                // field for "other".
                body.addView(Ui.chips(this, ind, false, industry, () -> { upd.run(); render(); }));
                JSONObject io = industryObj();
                hint.setText(io == null ? "" : "We will add: " + join(io.optJSONArray("fields_preview")));
                body.addView(hint, Ui.matchWrap(8, this));
                if ("other".equals(first(industry))) {
                    EditText eo = Ui.input(this, "What do you sell? e.g. Solar panels", InputType.TYPE_NULL);
                    eo.setText(industryOther);
                    body.addView(eo, Ui.matchWrap(8, this));
                    // Tagged so collect can save the "other" text when leaving step 1.
                    body.setTag(eo);
                }
                break;
            }
            case 2: { // customers
                JSONObject io = industryObj();
                List<String[]> t = new ArrayList<>();
                JSONArray a = io == null ? null : io.optJSONArray("targets");
                for (int i = 0; a != null && i < a.length(); i++)
                    t.add(new String[]{a.optJSONObject(i).optString("key"), a.optJSONObject(i).optString("label")});
                body.addView(Ui.chips(this, t, true, targets, null));
                LinearLayout r = Ui.row(this);
                EditText ex = Ui.input(this, "Someone else? e.g. Doctors", InputType.TYPE_NULL);
                r.addView(ex, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                // Blank input is ignored and at most 6 extras are kept; re-rendering shows the
                // updated list.
                r.addView(Ui.secondary(this, "Add", v -> { String x = ex.getText().toString().trim(); if (!x.isEmpty() && custom.size() < 6) { custom.add(x); render(); } }));
                body.addView(r, Ui.matchWrap(8, this));
                if (!custom.isEmpty()) {
                    body.addView(Ui.small(this, "Also: " + TextUtils.join(", ", custom) + "  (tap to clear)"), Ui.matchWrap(4, this));
                    // The last child is the line just added; tapping it clears every custom entry.
                    body.getChildAt(body.getChildCount() - 1).setOnClickListener(v -> { custom.clear(); render(); });
                }
                body.addView(Ui.small(this, "Each adds the questions your callers need for those customers, and a “Customer type” field to filter later."), Ui.matchWrap(8, this));
                break;
            }
            case 3: { // leads
                body.addView(Ui.chips(this, opts("sources"), true, sources, null));
                body.addView(Ui.small(this, "Moving from another CRM? Open Evroria on a computer after setup: Settings → Switch from another CRM brings leads, owners, stages and follow-ups."), Ui.matchWrap(8, this));
                break;
            }
            case 4: { // team
                body.addView(Ui.label(this, "How many people call?"));
                body.addView(Ui.chips(this, opts("team_sizes"), false, size, () -> {
                    // Picking solo forces sharing to "self", replacing whatever was chosen.
                    if ("solo".equals(first(size))) { sharing.clear(); sharing.add("self"); }
                    render();
                }));
                // The leaders box is hidden for solo teams, but the leaders value is kept and
                // still sent.
                if (!"solo".equals(first(size))) {
                    CheckBox cb = new CheckBox(this); cb.setText("We have team leaders"); cb.setChecked(leaders);
                    // Checkbox listeners write straight to the fields, so collect does not need to
                    // read these.
                    cb.setOnCheckedChangeListener((x, on) -> leaders = on);
                    body.addView(cb, Ui.matchWrap(6, this));
                }
                body.addView(Ui.label(this, "How should leads be shared?"), Ui.matchWrap(12, this));
                body.addView(Ui.chips(this, opts("sharing"), false, sharing, () -> render()));
                String help = helpOf("sharing", first(sharing));
                if (!help.isEmpty()) body.addView(Ui.small(this, help), Ui.matchWrap(4, this));
                body.addView(Ui.label(this, "Your lists"), Ui.matchWrap(12, this));
                body.addView(Ui.chips(this, opts("calling"), false, calling, () -> render()));
                String callingHelp = helpOf("calling", first(calling));
                if (!callingHelp.isEmpty()) body.addView(Ui.small(this, callingHelp), Ui.matchWrap(4, this));
                break;
            }
            default: { // summary
                // The summary is drawn twice: once with a spinner when next enters it, and again
                // when the preview arrives.
                if (preview == null) { body.addView(new ProgressBar(this)); break; }
                JSONArray lines = preview.optJSONArray("lines");
                for (int i = 0; lines != null && i < lines.length(); i++) {
                    JSONObject l = lines.optJSONObject(i);
                    LinearLayout c = Ui.card(this, body);
                    // On a rerun, a count of new items is appended when adds is above 0. For
                    // example, adds 3 gives "  · +3 new".
                    c.addView(Ui.heading(this, l.optString("title") + ("rerun".equals(mode) && l.optInt("adds") > 0 ? "  · +" + l.optInt("adds") + " new" : "")));
                    c.addView(Ui.small(this, join(l.optJSONArray("items"), " · ")), Ui.matchWrap(4, this));
                }
                CheckBox r1 = new CheckBox(this); r1.setText("Calls must be recorded (needed for AI reviews)"); r1.setChecked(recording);
                r1.setOnCheckedChangeListener((x, on) -> recording = on);
                CheckBox r2 = new CheckBox(this); r2.setText("Confirm payments before a sale counts"); r2.setChecked(confirmSales);
                r2.setOnCheckedChangeListener((x, on) -> confirmSales = on);
                body.addView(r1); body.addView(r2);
                if ("rerun".equals(mode))
                    body.addView(Ui.small(this, "Re-running only adds what is missing. Nothing you already have is removed."), Ui.matchWrap(6, this));
                break;
            }
        }

        LinearLayout nav = Ui.row(this);
        // Collects before stepping back, so typed text survives the round trip.
        if (step > 0) nav.addView(Ui.secondary(this, "Back", v -> { collect(); step--; render(); }),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        else nav.addView(Ui.secondary(this, "rerun".equals(mode) ? "Cancel" : "Sign out", v -> {
            // On a new company, the first-step button signs out while keeping settings and returns
            // to login. On a rerun it just closes.
            if ("new".equals(mode)) {
                // Reset only the session, keep the settings.
                PrefsManager.getInstance(this).signOutKeepSettings();
                // The flags clear the back stack, so Back cannot return into the wizard.
                startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
            finish(); }),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View sp = new View(this); nav.addView(sp, new LinearLayout.LayoutParams(Ui.dp(this, 10), 1));
        // On the last step the primary button applies instead of advancing, and its label changes
        // to match.
        boolean last = step >= n - 1;
        String txt = last ? ("new".equals(mode) ? "Create my company" : "Apply changes") : "Next";
        nav.addView(Ui.primary(this, txt, v -> next(n)),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(nav, Ui.matchWrap(18, this));
        // root's tag holds the current body so collect can find this step's fields.
        root.setTag(body);
    }

    /**
     * Returns the "help" text of the option whose key equals k in the named array, or "" when
     * there is no match or no help.
     */
    private String helpOf(String key, String k) {
        JSONArray a = questions.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++)
            if (a.optJSONObject(i).optString("key").equals(k)) return nz(a.optJSONObject(i).optString("help", ""));
        return "";
    }

    private static String join(JSONArray a) { return join(a, ", "); }
    /**
     * Joins array items as strings with sep; a null array gives "".
     */
    private static String join(JSONArray a, String sep) {
        if (a == null) return ""; StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length(); i++) { if (i > 0) sb.append(sep); sb.append(a.optString(i)); }
        return sb.toString();
    }

    /**
     * Only steps 0 and 1 have text fields; every other choice is stored by chip or checkbox
     * callbacks as it changes.
     */
    private void collect() {
        Object body = root.getTag(); if (!(body instanceof LinearLayout)) return;
        Object tag = ((LinearLayout) body).getTag();
        if (step == 0 && tag instanceof EditText[]) {
            EditText[] e = (EditText[]) tag;
            name = e[0].getText().toString().trim(); city = e[1].getText().toString().trim(); phone = e[2].getText().toString().trim();
        }
        if (step == 1 && tag instanceof EditText) industryOther = ((EditText) tag).getText().toString().trim();
    }

    /**
     * Builds the payload shared by preview and apply. Single-choice sets become their first key,
     * or "" when empty.
     */
    private JSONObject answers() {
        JSONObject a = new JSONObject();
        try {
            a.put("company", new JSONObject().put("name", name).put("city", city).put("phone", phone));
            a.put("industry", first(industry));
            a.put("industry_other", industryOther);
            a.put("targets", new JSONArray(targets));
            a.put("targets_custom", new JSONArray(custom));
            a.put("sources", new JSONArray(sources));
            a.put("team_size", first(size));
            a.put("has_team_leaders", leaders);
            a.put("sharing", first(sharing));
            a.put("calling", first(calling));
            a.put("recording_required", recording);
            // Maps the boolean back to the stored form, so true gives "manual" and false gives
            // "off".
            a.put("sales_confirmation", confirmSales ? "manual" : "off");
        } catch (Exception ignored) {}
        return a;
    }

    /**
     * Validates before moving on. For example, the name "A" has length 1 and is rejected on step
     * 0.
     */
    private void next(int n) {
        collect(); err.setText("");
        if (step == 0 && name.length() < 2) { err.setText("Give your company a name"); return; }
        if (step == 1 && industry.isEmpty()) { err.setText("Choose what you sell"); return; }
        // With n = 6, leaving step 4 enters the summary. The step advances and shows the spinner
        // before the request is sent. On error the step is reverted and re-rendered first, and
        // only then is the message set on the new err.
        if (step == n - 2) {              // summary is next: preview, then step up
            step++; preview = null; render();
            JSONObject body = new JSONObject();
            try { body.put("answers", answers()); } catch (Exception ignored) {}
            ApiClient.getInstance(this).post("/setup/preview", body, new ApiClient.ApiCallback() {
                @Override public void onSuccess(JSONObject r) { preview = r.optJSONObject("data"); render(); }
                @Override public void onError(String e) { step--; render(); err.setText(e); }
            });
            return;
        }
        // Intermediate steps simply advance; no server call is made until the summary.
        if (step < n - 1) { step++; render(); return; }
        // Reached only from the summary step, where step is at least n - 1.
        apply();
    }

    /**
     * Posts the final answers. "Building…" shows in err until the reply arrives; on failure the
     * message replaces it and the user stays on the summary and can press the button again.
     */
    private void apply() {
        JSONObject body = new JSONObject();
        try { body.put("answers", answers()); } catch (Exception ignored) {}
        err.setText("Building…");
        ApiClient.getInstance(this).post("/setup/apply", body, new ApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject r) {
                if ("new".equals(mode)) {
                    // Drop the session only and sign in again with the credentials
                    // typed on the first screen.
                    PrefsManager.getInstance(SetupActivity.this).setToken(null);
                    Intent i = new Intent(SetupActivity.this, LoginActivity.class);
                    i.putExtra("auto_email", getIntent().getStringExtra("email"));
                    i.putExtra("auto_password", getIntent().getStringExtra("password"));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                } else {
                    Ui.toast(SetupActivity.this, "Setup updated");
                    // Asks V25State to refresh with no callback before the activity closes.
                    V25State.refresh(SetupActivity.this, null);
                }
                finish();
            }
            @Override public void onError(String e) { err.setText(e); }
        });
    }
}
