/*
 * Builds the company sign-up screen in code, loading the signup and beta settings from
 * /licence/prices before drawing anything, so the invite-code field and subtitle match the server.
 * A valid form is posted to /auth/register, then the same e-mail and password go to
 * /auth/admin-login; the token is stored and the setup screen opens. renderForm and renderRequest
 * both replace every view under root and swap the err label, so callbacks always write to
 * whichever screen is showing.
 */
package com.evroria.crm.v25;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.evroria.crm.LoginActivity;
import com.evroria.crm.R;
import com.evroria.crm.data.ApiClient;
import com.evroria.crm.data.PrefsManager;

import org.json.JSONObject;

/**
 * Native "Create company" flow. Submits to /auth/register, then signs in as
 * the new owner and opens the setup wizard.
 */
public class SignupActivity extends AppCompatActivity {

    private LinearLayout root;
    private TextView err;
    private boolean inviteRequired = true;
    private String betaLine = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every screen is built inside this one column; renderForm and renderRequest clear it and
        // fill it again instead of starting new activities.
        root = Ui.column(this, 20);
        setContentView(Ui.scroll(this, root));
        ApiClient.getInstance(this).get("/licence/prices", new ApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject r) {
                JSONObject d = r.optJSONObject("data");
                if (d != null) {
                    JSONObject su = d.optJSONObject("signup");
                    // A missing signup block or a missing flag counts as required, e.g.
                    // {"signup":{}} gives true and only {"invite_required":false} gives false.
                    inviteRequired = su == null || su.optBoolean("invite_required", true);
                    JSONObject beta = d.optJSONObject("beta");
                    if (beta != null && beta.optBoolean("active")) {
                        // When the beta block has no user_cap, the line shows 50.
                        betaLine = "Evroria beta · free during the beta · up to "
                                + beta.optInt("user_cap", 50) + " users";
                    }
                }
                renderForm();
            }
            // On a failed lookup the form still appears, with the invite code required and the
            // default subtitle.
            @Override public void onError(String e) { renderForm(); }
        });
    }

    private void renderForm() {
        root.removeAllViews();
        root.addView(Ui.title(this, "Create your company"), Ui.matchWrap(8, this));
        root.addView(Ui.sub(this, betaLine.isEmpty() ? "Your own login is always free." : betaLine),
                Ui.matchWrap(4, this));
        // err is replaced on each render, so later messages go to the label on the current screen.
        err = Ui.text(this, "", 13, R.color.danger);
        root.addView(err, Ui.matchWrap(8, this));

        // This field is always created, but it is only added to the layout when invites are
        // required; otherwise it stays empty and register sends an empty invite code.
        EditText code = Ui.input(this, "Invite code (YK-XXXX-XXXX)", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        if (inviteRequired) {
            root.addView(Ui.label(this, "Invite code"), Ui.matchWrap(10, this));
            root.addView(code);
        }
        EditText name = Ui.input(this, "Your name",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        EditText email = Ui.input(this, "E-mail", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText pw = Ui.input(this, "Password (8+ characters)", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText pw2 = Ui.input(this, "Repeat password", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        root.addView(Ui.label(this, "Your name"), Ui.matchWrap(10, this));
        root.addView(name);
        root.addView(Ui.label(this, "E-mail"), Ui.matchWrap(10, this));
        root.addView(email);
        root.addView(Ui.label(this, "Password"), Ui.matchWrap(10, this));
        root.addView(pw);
        root.addView(pw2);

        CheckBox agree = new CheckBox(this);
        agree.setText("I agree to how Evroria handles call data (tap to read)");
        // A long press opens the disclosure, while a plain tap only toggles the box.
        agree.setOnLongClickListener(v -> { showDisclosure(); return true; });
        TextView read = Ui.small(this, "Read the disclosure");
        read.setTextColor(Ui.color(this, R.color.primary));
        read.setOnClickListener(v -> showDisclosure());
        root.addView(agree, Ui.matchWrap(10, this));
        root.addView(read);

        root.addView(Ui.primary(this, "Create account", v -> {
            err.setText("");
            // Upper-casing here means an invite code typed in lower case is still sent in
            // capitals.
            String c = code.getText().toString().trim().toUpperCase();
            String n = name.getText().toString().trim();
            String e = email.getText().toString().trim();
            String p1 = pw.getText().toString();
            String p2 = pw2.getText().toString();
            // The checks run in order and only the first failure is shown; for example, a
            // one-letter name with mismatched passwords shows only the name/e-mail message.
            if (inviteRequired && c.isEmpty()) { err.setText("Enter your invite code"); return; }
            // After trimming, the name needs at least 2 characters, and the e-mail only needs to
            // contain an "@".
            if (n.length() < 2 || !e.contains("@")) { err.setText("Your name and a valid e-mail please"); return; }
            // Passwords are not trimmed, so leading or trailing spaces count toward the 8
            // characters and must match in both fields.
            if (p1.length() < 8) { err.setText("Use at least 8 characters for the password"); return; }
            if (!p1.equals(p2)) { err.setText("Passwords do not match"); return; }
            if (!agree.isChecked()) { err.setText("Please read and agree to the disclosure"); return; }
            register(c, n, e, p1);
        }), Ui.matchWrap(16, this));

        if (inviteRequired) {
            root.addView(Ui.secondary(this, "No invite code? Request access", v -> renderRequest()),
                    Ui.matchWrap(8, this));
        }
        // Closing this activity returns to whichever screen opened it.
        root.addView(Ui.secondary(this, "I already have an account", v -> finish()), Ui.matchWrap(8, this));
    }

    private void showDisclosure() {
        new AlertDialog.Builder(this)
                .setTitle("Before you start")
                .setMessage(LoginActivity.consentText())
                .setPositiveButton("OK", null)
                .show();
    }

    private void register(String code, String name, String email, String password) {
        // The error label also serves as the progress line while the requests run.
        err.setText("Creating your account…");
        PrefsManager prefs = PrefsManager.getInstance(this);
        // Registration is an unauthenticated call — clear any existing identity first.
        prefs.setToken(null);
        prefs.setCompanyId(null);
        // put returns the same object, so the four fields are chained; the invite code is sent
        // even when it is empty.
        JSONObject body = new JSONObject();
        try {
            body.put("name", name).put("email", email).put("password", password).put("invite_code", code);
        } catch (Exception ignored) {}
        ApiClient api = ApiClient.getInstance(this);
        api.post("/auth/register", body, new ApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject r) {
                // Sign in as the new owner, then finish in the setup wizard.
                JSONObject lb = new JSONObject();
                try { lb.put("email", email).put("password", password); } catch (Exception ignored) {}
                // Nothing from the register response is read; success only leads to a login with
                // the same credentials.
                api.post("/auth/admin-login", lb, new ApiClient.ApiCallback() {
                    @Override public void onSuccess(JSONObject r2) {
                        JSONObject d = r2.optJSONObject("data");
                        // A missing data block or token gives null, which is handled as a failed
                        // sign-in below.
                        String token = d != null ? d.optString("token", null) : null;
                        // The account already exists here, so the user stays on this screen and is
                        // told to sign in by hand.
                        if (token == null) { err.setText("Account created. Please sign in."); return; }
                        prefs.setToken(token);
                        // Consent is saved here because the form would not submit without the
                        // agreement box checked.
                        prefs.setConsentGiven();
                        Intent i = new Intent(SignupActivity.this, SetupActivity.class);
                        i.putExtra("mode", "new");
                        i.putExtra("email", email);
                        i.putExtra("password", password);
                        startActivity(i);
                        // Finishing removes sign-up from the back stack, so Back in setup does not
                        // come back to this form.
                        finish();
                    }
                    // Registration worked but login failed; the server error is added in brackets.
                    @Override public void onError(String e) { err.setText("Account created. Please sign in. (" + e + ")"); }
                });
            }
            @Override public void onError(String e) { err.setText(e); }
        });
    }

    private void renderRequest() {
        root.removeAllViews();
        root.addView(Ui.title(this, "Request beta access"), Ui.matchWrap(8, this));
        root.addView(Ui.sub(this, "Tell us a little about your team. We send invite codes by e-mail."),
                Ui.matchWrap(4, this));
        err = Ui.text(this, "", 13, R.color.danger);
        root.addView(err, Ui.matchWrap(8, this));
        // Each pair is a JSON key and its label; the index matters, since index 1 gets an e-mail
        // keyboard and index 2 a phone keyboard below.
        String[][] f = {{"name", "Your name"}, {"email", "E-mail"}, {"phone", "Mobile"},
                {"company", "Company"}, {"team_size", "How many callers?"}};
        EditText[] in = new EditText[f.length];
        for (int i = 0; i < f.length; i++) {
            root.addView(Ui.label(this, f[i][1]), Ui.matchWrap(10, this));
            in[i] = Ui.input(this, f[i][1], i == 1
                    ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    : i == 2 ? InputType.TYPE_CLASS_PHONE : 0);
            root.addView(in[i]);
        }
        root.addView(Ui.primary(this, "Send request", v -> {
            JSONObject body = new JSONObject();
            try {
                // Every field is sent trimmed, with no checks on the device, even when it is
                // empty.
                for (int i = 0; i < f.length; i++) body.put(f[i][0], in[i].getText().toString().trim());
            } catch (Exception ignored) {}
            ApiClient.getInstance(this).post("/licence/request-access", body, new ApiClient.ApiCallback() {
                @Override public void onSuccess(JSONObject r) {
                    JSONObject d = r.optJSONObject("data");
                    new AlertDialog.Builder(SignupActivity.this)
                            .setMessage(d != null ? d.optString("message", "Thank you!") : "Thank you!")
                            .setPositiveButton("OK", (x, w) -> finish()).show();
                }
                @Override public void onError(String e) { err.setText(e); }
            });
        }), Ui.matchWrap(16, this));
        root.addView(Ui.secondary(this, "I have an invite code", v -> renderForm()), Ui.matchWrap(8, this));
    }
}
