/*
 * Drives LoginActivity against StandIn: a good sign-in and a wrong password. It also covers an
 * empty password caught on the device and credentials passed as intent extras. After success it
 * checks what PrefsManager stored and that MainActivity, built from the started intent, does not
 * send the user back to sign-in.
 */
package com.evroria.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evroria.crm.data.PrefsManager;
import com.evroria.crm.testing.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private StandIn s;

    /**
     * StandIn runs but nobody is signed in, since these tests do the signing in themselves.
     */
    @Before public void setUp() { s = StandIn.start(); }

    @After public void tearDown() { s.stop(); }

    /**
     * Fills both fields and clicks without waiting, so callers wait for the result themselves.
     */
    private LoginActivity typed(String email, String password) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.email_input)).setText(email);
        ((EditText) a.findViewById(R.id.password_input)).setText(password);
        a.findViewById(R.id.login_button).performClick();
        return a;
    }

    @Test public void signInStoresTheSessionAndLandsOnMain() {
        LoginActivity a = typed(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        // The activity finishing is the sign that sign-in succeeded.
        assertTrue(StandIn.waitFor(a::isFinishing));

        PrefsManager p = PrefsManager.getInstance(a);
        assertTrue(p.isLoggedIn());
        assertNotNull(p.getToken());
        // An issue time is recorded with the token, and any positive value passes.
        assertTrue(p.getTokenIssuedAt() > 0);
        assertEquals("u3", p.getUserId());
        assertEquals("agent", p.getUserRole());
        assertEquals("c1", p.getCompanyId());
        assertEquals(1, p.getCompanyCount());
        assertTrue(p.getProcesses().contains("\"id\""));   // the dialer's processes come with the sign-in

        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Signed in, MainActivity stays instead of sending the user back to sign-in.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertFalse(main.isFinishing());
        // Drains every intent MainActivity started and fails on any that targets LoginActivity.
        // Intents without a component are allowed.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertFalse(i.getComponent() != null && LoginActivity.class.getName().equals(i.getComponent().getClassName()));
        }
    }

    @Test public void wrongPasswordShowsWhyAndStaysSignedOut() {
        LoginActivity a = typed(StandIn.AGENT, "wrong");
        TextView err = a.findViewById(R.id.login_error_text);
        assertTrue(StandIn.waitFor(() -> err.getVisibility() == View.VISIBLE));
        assertEquals("Invalid email or password", err.getText().toString());
        assertFalse(PrefsManager.getInstance(a).isLoggedIn());
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /**
     * The empty password is caught before any request. The error is already visible with no wait,
     * and the 300 ms pause gives a wrongly sent request time to appear in s.last.
     */
    @Test public void emptyFieldSendsNothing() throws Exception {
        LoginActivity a = typed(StandIn.AGENT, "");
        TextView err = a.findViewById(R.id.login_error_text);
        assertEquals(View.VISIBLE, err.getVisibility());
        assertEquals("Enter your password", err.getText().toString());
        Thread.sleep(300);
        assertNull(s.last("POST", "/mobile/login"));
    }

    /**
     * The auto_email and auto_password extras sign in without typing. The stored role of manager
     * confirms the manager account was used.
     */
    @Test public void setupCredentialsSignInAtOnce() {
        Intent i = new Intent(StandIn.app(), LoginActivity.class)
                .putExtra("auto_email", StandIn.MANAGER).putExtra("auto_password", StandIn.MANAGER_PASSWORD);
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, i).setup().get();
        assertTrue(StandIn.waitFor(a::isFinishing));
        assertEquals("manager", PrefsManager.getInstance(a).getUserRole());
    }
}
