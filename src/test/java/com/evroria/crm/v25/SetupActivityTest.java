/*
 * Drives SetupActivity, a six-step company setup wizard, under Robolectric in two modes. In rerun
 * mode it is opened from More and filled from saved answers; in new mode it is opened directly
 * with empty fields. Each Next checks the current step before moving on, and Back keeps what was
 * typed. The last step shows a preview from POST /setup/preview, and Apply posts all answers to
 * /setup/apply; checked reads a Chip's state by its label.
 */
package com.evroria.crm.v25;

import static com.evroria.crm.v25.V25Views.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.evroria.crm.LoginActivity;
import com.evroria.crm.MainActivity;
import com.evroria.crm.R;
import com.evroria.crm.data.PrefsManager;
import com.evroria.crm.testing.StandIn;
import com.evroria.stub.Server;
import com.evroria.stub.Store;
import com.google.android.material.chip.Chip;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    private StandIn standIn;

    @After public void tearDown() { standIn.stop(); }

    /**
     * Casts the view found by its text to Chip, so the label must belong to a Chip.
     */
    private boolean checked(SetupActivity s, String chip) {
        return ((Chip) find(s.getWindow().getDecorView(), chip)).isChecked();
    }

    @Test public void rerunWalksTheSavedAnswersPreviewsAndTheApplyIsRefused() throws Exception {
        standIn = StandIn.start().signIn(StandIn.ADMIN, StandIn.ADMIN_PASSWORD);
        MainActivity main = main(R.id.nav_more);
        assertTrue(shows(main, "Re-run setup"));
        tap(main, "Re-run setup");
        Intent i = started(SetupActivity.class);
        assertEquals("rerun", i.getStringExtra("mode"));
        SetupActivity s = open(SetupActivity.class, i);

        assertTrue(shows(s, "Step 1 of 6\nAbout you\nYour company name shows on invites and messages.\n"));
        // In rerun mode the fields start filled from the saved answers.
        assertEquals("Sunrise Homes", field(s, "Company name").getText().toString());
        assertEquals("Pune", field(s, "City").getText().toString());
        // Even a non-blank name such as " S " is refused, and the wizard stays on step 1 with the
        // name prompt.
        field(s, "Company name").setText(" S ");
        tap(s, "Next");
        assertTrue(texts(s).contains("Step 1 of 6"));
        assertTrue(texts(s).contains("Give your company a name"));
        field(s, "Company name").setText("Sunrise Homes Pvt");
        tap(s, "Next");
        // Step 2 lists the fields the chosen industry will add, and the saved industry chip is
        // already checked.
        assertTrue(texts(s).contains("We will add: Budget, Location, Property type"));
        assertTrue(checked(s, "Real estate"));
        tap(s, "Next");
        assertTrue(checked(s, "Home buyers"));
        // Adds a second target to the saved one; the preview request later sends both.
        tap(s, "Investors");
        tap(s, "Next");
        // Lead-source chips come back exactly as saved, with one checked and one not.
        assertTrue(checked(s, "Walk-ins") && !checked(s, "Facebook / Google ads"));
        tap(s, "Next");
        assertTrue(texts(s).contains("New leads go to each caller in turn."));
        tap(s, "Next");

        // Step 6 is the preview built from the server's reply to /setup/preview.
        assertTrue(shows(s, "Step 6 of 6") && shows(s, "Lead details"));
        String shown = texts(s);
        assertTrue(shown, shown.contains("Lead details\nBudget · Location · Property type · Customer type\n"));
        // "+1 new" counts the target added during this run.
        assertTrue(shown, shown.contains("Customer types  · +1 new\nHome buyers · Investors\n"));
        assertTrue(shown, shown.contains("Team\n2-10 · Team leaders · In turns · Fresh leads first\n"));
        assertTrue(shown, shown.contains("Re-running only adds what is missing."));
        // The preview request already carries the edited targets as snake_case keys.
        assertEquals("[\"home_buyers\",\"investors\"]",
                new JSONObject(standIn.last("POST", "/setup/preview").body).getJSONObject("answers").getJSONArray("targets").toString());

        // The refused apply shows the read-only message inside the wizard.
        tap(s, "Apply changes");
        assertTrue(shows(s, Store.READ_ONLY_MESSAGE));
        Server.Logged apply = standIn.last("POST", "/setup/apply");
        assertEquals(403, apply.status);
        JSONObject a = new JSONObject(apply.body).getJSONObject("answers");
        // The name goes trimmed of nothing extra, just as edited, with the industry key; answers
        // never touched on any step are still sent with their values.
        assertEquals("Sunrise Homes Pvt", a.getJSONObject("company").getString("name"));
        assertEquals("real_estate", a.getString("industry"));
        assertEquals("manual", a.getString("sales_confirmation"));
        assertFalse(a.getBoolean("recording_required"));
        assertFalse("the wizard stays open to try again", s.isFinishing());
    }

    @Test public void newCompanyChecksEachStepKeepsAnswersOnBackAndSignsOut() {
        // A new owner lands here from sign-up (mode "new"), signed in.
        standIn = StandIn.start().signIn(StandIn.ADMIN, StandIn.ADMIN_PASSWORD);
        SetupActivity s = open(SetupActivity.class, new Intent(StandIn.app(), SetupActivity.class).putExtra("mode", "new"));
        assertTrue(shows(s, "Step 1 of 6"));
        // New mode fetches the questions when it opens and leaves the company name empty.
        assertNotNull(standIn.last("GET", "/setup/questions"));
        assertEquals("", field(s, "Company name").getText().toString());
        tap(s, "Next");
        assertTrue(texts(s).contains("Give your company a name"));
        field(s, "Company name").setText("Asha Solar");
        // The first Next leaves step 1; the second stays on step 2 because no industry is chosen
        // yet.
        tap(s, "Next");
        tap(s, "Next");
        assertTrue(texts(s).contains("Step 2 of 6"));
        assertTrue(texts(s).contains("Choose what you sell"));
        // "Something else" adds only a Requirement field and needs a typed description before Next
        // passes.
        tap(s, "Something else");
        assertTrue(texts(s).contains("We will add: Requirement"));
        field(s, "What do you sell? e.g. Solar panels").setText("Solar panels");
        tap(s, "Next");
        assertTrue(texts(s).contains("Step 3 of 6\nWho do you sell to?"));
        // Targets start unchecked in new mode.
        assertFalse(checked(s, "Businesses"));
        // Two Backs return through step 2 to step 1, and both typed values are still in place.
        tap(s, "Back");
        assertEquals("Solar panels", field(s, "What do you sell? e.g. Solar panels").getText().toString());
        tap(s, "Back");
        assertEquals("Asha Solar", field(s, "Company name").getText().toString());

        tap(s, "Sign out");
        Intent login = started(LoginActivity.class);
        // Signing out starts the login screen with CLEAR_TASK, ends the session and finishes the
        // wizard, so Back cannot return to it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertFalse(PrefsManager.getInstance(StandIn.app()).isLoggedIn());
        assertTrue(s.isFinishing());
    }
}
