package com.evroria.crm.v25;

import static com.evroria.crm.v25.V25Views.*;
import static org.junit.Assert.*;

import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;

import com.evroria.crm.LoginActivity;
import com.evroria.crm.R;
import com.evroria.crm.data.PrefsManager;
import com.evroria.crm.testing.StandIn;
import com.evroria.stub.Server;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {

    private StandIn standIn;

    @After public void tearDown() { standIn.stop(); }

    /** The sign-in screen's "create a company" link, as someone with no account uses it. */
    private SignupActivity fromLogin() {
        standIn = StandIn.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.signup_link).performClick();
        SignupActivity s = open(SignupActivity.class, started(SignupActivity.class));
        assertTrue(shows(s, "Create your company"));
        return s;
    }

    private String error(SignupActivity s, String button) {
        tap(s, button);
        return texts(s);
    }

    @Test public void formChecksEachFieldThenRegistrationIsRefused() throws Exception {
        SignupActivity s = fromLogin();
        assertNotNull(standIn.last("GET", "/licence/prices"));
        String shown = texts(s);
        // No beta running, and an invite code is required.
        assertTrue(shown, shown.contains("Create your company\nYour own login is always free.\n"));
        assertTrue(shown, shown.contains("INVITE CODE\n") && shown.contains("No invite code? Request access"));

        assertTrue(error(s, "Create account").contains("Enter your invite code"));
        field(s, "Invite code (YK-XXXX-XXXX)").setText(" yk-1234-abcd ");
        field(s, "Your name").setText("Meera Iyer");
        field(s, "E-mail").setText("meera.example.test");
        assertTrue(error(s, "Create account").contains("Your name and a valid e-mail please"));
        field(s, "E-mail").setText("meera@example.test");
        field(s, "Password (8+ characters)").setText("short");
        // Both password boxes hide what is typed, and stay on one line.
        for (String box : new String[]{"Password (8+ characters)", "Repeat password"}) {
            assertTrue(box, field(s, box).getTransformationMethod() instanceof PasswordTransformationMethod);
            assertEquals(box, 1, field(s, box).getMaxLines());
        }
        assertTrue(error(s, "Create account").contains("Use at least 8 characters for the password"));
        field(s, "Password (8+ characters)").setText("meera-pass-1");
        field(s, "Repeat password").setText("meera-pass-2");
        assertTrue(error(s, "Create account").contains("Passwords do not match"));
        field(s, "Repeat password").setText("meera-pass-1");
        assertTrue(error(s, "Create account").contains("Please read and agree to the disclosure"));
        assertNull(standIn.last("POST", "/auth/register"));

        ((CheckBox) find(s.getWindow().getDecorView(), "I agree to how Evroria handles call data (tap to read)")).setChecked(true);
        tap(s, "Create account");
        assertTrue(shows(s, "This invite code is not valid."));
        Server.Logged reg = standIn.last("POST", "/auth/register");
        assertEquals(403, reg.status);
        JSONObject body = new JSONObject(reg.body);
        assertEquals("YK-1234-ABCD", body.getString("invite_code"));
        assertEquals("meera@example.test", body.getString("email"));
        assertEquals("meera-pass-1", body.getString("password"));
        // Refused: no sign-in follows and no session is made.
        assertNull(standIn.last("POST", "/auth/admin-login"));
        assertTrue(PrefsManager.getInstance(s).getToken() == null || PrefsManager.getInstance(s).getToken().isEmpty());
        assertFalse(s.isFinishing());
    }

    @Test public void disclosureShowsAndAnAccessRequestIsRefused() throws Exception {
        SignupActivity s = fromLogin();
        tap(s, "Read the disclosure");
        assertTrue(texts(dialog("Before you start")).contains(LoginActivity.consentText().toString()));
        dialog("Before you start").dismiss();

        tap(s, "No invite code? Request access");
        assertTrue(texts(s).contains("Request beta access"));
        field(s, "Your name").setText("Meera Iyer");
        field(s, "E-mail").setText("meera@example.test");
        field(s, "Mobile").setText("9811111111");
        field(s, "Company").setText("Iyer Realty");
        field(s, "How many callers?").setText(" 6 ");
        tap(s, "Send request");
        assertTrue(shows(s, "Access requests are closed"));
        Server.Logged req = standIn.last("POST", "/licence/request-access");
        assertEquals(403, req.status);
        JSONObject body = new JSONObject(req.body);
        assertEquals("Iyer Realty", body.getString("company"));
        assertEquals("6", body.getString("team_size"));
        assertEquals("9811111111", body.getString("phone"));

        tap(s, "I have an invite code");
        assertTrue(texts(s).contains("Create your company"));
    }
}
