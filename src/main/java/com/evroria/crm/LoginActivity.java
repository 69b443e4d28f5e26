/*
 * Signs the user in. onCreate fills in the last server address, wires sign-in and sign-up, and
 * signs in at once when the setup wizard passes credentials. attemptLogin checks the fields, saves
 * the server address and posts the credentials. On success saveSession writes the token, user,
 * company list and processes to PrefsManager, and MainActivity replaces the whole task.
 * consentText is a static text other screens show for consent.
 */
package com.evroria.crm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evroria.crm.data.ApiClient;
import com.evroria.crm.data.PrefsManager;
import com.evroria.crm.v25.SignupActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sign-in screen: server address, e-mail and password go to POST /mobile/login. On success the
 * session (token, user, company and the company list) is stored and MainActivity opens. It is
 * also the way into the "create a company" flow (SignupActivity).
 */
public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";

    private EditText etServerUrl;
    private EditText etEmail;
    private EditText etPassword;
    private Button btnLogin;
    private ProgressBar progress;
    private TextView tvError;
    private PrefsManager prefsManager;

    /**
     * What the app collects and why. Shown before sign-up and again by MainActivity whenever the
     * stored consent is older than PrefsManager.CONSENT_VERSION.
     */
    public static CharSequence consentText() {
        // A fixed plain-text statement; it is static so it can be used without creating this
        // activity.
        return "Evroria CRM is a work tool. To record your company's client calls it collects:\n\n"
                + "• Call log: the number, time, duration and type of the calls on this phone, so each "
                + "client call reaches the CRM once, with the right talk time. Calls you mark personal "
                + "are saved without details.\n"
                + "• Call recordings, only when you or your company switch recording on. A recording "
                + "leaves the phone only for your company's server and is deleted from the phone once "
                + "the server has it.\n"
                + "• WhatsApp calls: start, end and number, seen through the Evroria Call Track Assist "
                + "service. Message contents are never read.\n"
                + "• Location during working hours, for office check-in and field visits.\n"
                + "• Contacts and caller-ID names, only to show who is calling.\n"
                + "• App activity (idle time, breaks, calls made) for your coach and your manager.\n\n"
                + "Everything goes to your company's CRM server only. Your company decides how long it "
                + "is kept. Signing out stops the collection.";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // All session values are read and written through this shared preferences manager.
        prefsManager = PrefsManager.getInstance(this);
        etServerUrl = findViewById(R.id.server_url_input);
        etEmail = findViewById(R.id.email_input);
        etPassword = findViewById(R.id.password_input);
        btnLogin = findViewById(R.id.login_button);
        progress = findViewById(R.id.login_progress);
        tvError = findViewById(R.id.login_error_text);

        // The last server address is kept across sign-outs, so it is filled in for the next
        // sign-in.
        etServerUrl.setText(prefsManager.getServerUrl());
        btnLogin.setOnClickListener(v -> attemptLogin());
        findViewById(R.id.signup_link).setOnClickListener(v -> {
            // Sign-up talks to the same server, so a typed address is stored first.
            String server = normalizeServerUrl(etServerUrl.getText().toString());
            // Only a non-empty, normalized address is saved; an empty field leaves the stored one
            // unchanged.
            if (!server.isEmpty()) prefsManager.setServerUrl(server);
            startActivity(new Intent(this, SignupActivity.class));
        });

        // The setup wizard hands over the new owner's credentials, which sign in at once.
        String autoEmail = getIntent().getStringExtra("auto_email");
        String autoPassword = getIntent().getStringExtra("auto_password");
        // Both extras must be non-empty; otherwise the screen waits for the user.
        if (autoEmail != null && !autoEmail.isEmpty() && autoPassword != null && !autoPassword.isEmpty()) {
            etEmail.setText(autoEmail);
            etPassword.setText(autoPassword);
            attemptLogin();
        }
    }

    /** Trims the address and adds https:// when no scheme is typed; "" stays "". */
    static String normalizeServerUrl(String raw) {
        String s = raw == null ? "" : raw.trim();
        if (s.isEmpty()) return "";
        if (!s.startsWith("http://") && !s.startsWith("https://")) s = "https://" + s;
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    private void attemptLogin() {
        String server = normalizeServerUrl(etServerUrl.getText().toString());
        String email = etEmail.getText().toString().trim();
        // The password is not trimmed, so surrounding spaces are sent as typed.
        String password = etPassword.getText().toString();
        // The checks stop at the first empty field, so only one message shows at a time.
        if (server.isEmpty()) { showError("Enter the server address"); return; }
        if (email.isEmpty()) { showError("Enter your e-mail"); return; }
        if (password.isEmpty()) { showError("Enter your password"); return; }

        // The address is saved before the post and is kept even when sign-in fails.
        prefsManager.setServerUrl(server);
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            body.put("password", password);
        } catch (Exception ignored) {}

        // Disables the button and shows progress, which blocks a second submit while the request
        // is running.
        setBusy(true);
        ApiClient.getInstance(this).post("/mobile/login", body, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The answer can arrive after the screen has closed; it is ignored then.
                if (isFinishing()) return;
                setBusy(false);
                JSONObject data = response.optJSONObject("data");
                String token = data != null ? data.optString("token", "") : "";
                // Sign-in fails if success is false or no token is returned. A missing message, or
                // one that reads "null", is shown as "Sign-in failed".
                if (!response.optBoolean("success", false) || token.isEmpty()) {
                    String msg = response.optString("message", "");
                    showError(msg.isEmpty() || "null".equals(msg) ? "Sign-in failed" : msg);
                    return;
                }
                // The session is saved before MainActivity starts, so the new screen finds the
                // token.
                saveSession(data, token, email);
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                // Clearing the task removes this screen, so Back from MainActivity does not return
                // to sign-in.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(String error) {
                if (isFinishing()) return;
                setBusy(false);
                // A refused sign-in (401) arrives here with the server's message.
                Log.w(TAG, "Sign-in failed: " + error);
                // An empty or null error is replaced by a generic message.
                showError(error == null || error.isEmpty() ? "Sign-in failed" : error);
            }
        });
    }

    private void saveSession(JSONObject data, String token, String typedEmail) {
        JSONObject user = data.optJSONObject("user");
        // A missing user object becomes empty, so every field takes its default: empty ids and
        // names, the typed e-mail and the "agent" role.
        if (user == null) user = new JSONObject();
        JSONArray companies = data.optJSONArray("companies");
        prefsManager.setToken(token);
        // The issue time is the moment of saving on this device, not a time sent by the server.
        prefsManager.setTokenIssuedAt(System.currentTimeMillis());
        prefsManager.setUserId(user.optString("id", ""));
        prefsManager.setUserName(user.optString("name", ""));
        prefsManager.setUserEmail(user.optString("email", typedEmail));
        prefsManager.setUserRole(user.optString("role", "agent"));
        prefsManager.setCompanyId(user.optString("company_id", ""));
        prefsManager.setCompanyName(user.optString("company_name", ""));
        // A missing company list is stored as "[]", so readers always get a JSON array string.
        prefsManager.setCompanies(companies != null ? companies.toString() : "[]");
        // The dialer reads the processes from here; a sign-in answer without them keeps the old ones.
        JSONArray processes = data.optJSONArray("processes");
        if (processes != null) prefsManager.setProcesses(processes.toString());
        // Set last, after every session value has been written.
        prefsManager.setIsLoggedIn(true);
    }

    private void setBusy(boolean busy) {
        btnLogin.setEnabled(!busy);
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        // Starting a request hides the old error; ending one leaves any new message shown.
        if (busy) tvError.setVisibility(View.GONE);
    }

    private void showError(String message) {
        // The message stays visible until the next request starts.
        tvError.setText(message);
        tvError.setVisibility(View.VISIBLE);
    }
}
