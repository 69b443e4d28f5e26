/*
 * Drives PanelActivity screens end to end under Robolectric: it signs in through StandIn, reaches
 * each screen from MainActivity, then reads the shown text and the requests logged. The signed-in
 * company has no active licence, so every write a screen makes comes back 403. Each test checks
 * both the body that was sent and how the screen reports the refusal. fromMore opens a panel from
 * the More tab, reached waits for a request and returns its log entry, and standIn is set by each
 * test and stopped in tearDown.
 */
package com.evroria.crm.v25;

import static com.evroria.crm.v25.V25Views.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.evroria.crm.MainActivity;
import com.evroria.crm.R;
import com.evroria.crm.testing.StandIn;
import com.evroria.stub.Server;
import com.evroria.stub.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PanelActivityTest {

    private StandIn standIn;

    /**
     * Every test must assign standIn, since tearDown calls stop on it unconditionally.
     */
    @After public void tearDown() { standIn.stop(); }

    /** Opens a panel the way an admin (or team leader) does: More, then the row. */
    private PanelActivity fromMore(String email, String password, String row) {
        // Signs in, opens the More tab and asserts the row is shown so a missing row fails
        // clearly, then opens the PanelActivity intent that the tap started.
        standIn = StandIn.start().signIn(email, password);
        MainActivity main = main(R.id.nav_more);
        assertTrue(shows(main, row));
        tap(main, row);
        return open(PanelActivity.class, started(PanelActivity.class));
    }

    private Server.Logged reached(String method, String path) {
        // Requests are sent asynchronously, so this polls until one with this method and path is
        // logged; the assertion message names the request if it never arrives.
        assertTrue(method + " " + path, StandIn.waitFor(() -> standIn.last(method, path) != null));
        return standIn.last(method, path);
    }

    @Test public void dashboardBannerOpensThePlanShowingTheRefusedLicence() {
        standIn = StandIn.start().signIn(StandIn.ADMIN, StandIn.ADMIN_PASSWORD);
        MainActivity main = main(R.id.nav_dashboard);
        assertTrue(shows(main, "No active licence: the CRM is view only."));
        tap(main, "No active licence: the CRM is view only.");
        Intent i = started(PanelActivity.class);
        // The banner tap starts PanelActivity with the screen extra set to plan.
        assertEquals("plan", i.getStringExtra("screen"));

        PanelActivity plan = open(PanelActivity.class, i);
        assertTrue(shows(plan, "Your own login is always free."));
        String shown = texts(plan);
        // Each expected block is a run of consecutive shown lines, so these checks pin the order
        // of rows as well as their text.
        assertTrue(shown, shown.contains("No active licence: the CRM is view only.\nPLAN\nNo plan · view-only\nNo end date\n"));
        // With no plan the limit is 0 while four people exist, and the screen shows those numbers
        // as they are.
        assertTrue(shown, shown.contains("USERS\n4 of 0 · 0 free\n"));
        assertTrue(shown, shown.contains("AI CALL REVIEWS THIS MONTH\n0 of 0\n"));
        assertTrue(shown, shown.contains("Per month for the whole team · + 18% GST · you are always free\n"
                + "Free · just you · ₹0 forever\nStarter · up to 5 + you\n₹1,499 / month · ₹14,990 / year\n"));
        assertTrue(shown, shown.contains("To renew or change plan, contact Evroria."));
        // "Manage people" leads on to the people screen.
        tap(plan, "Manage people");
        // The button starts another PanelActivity, this time with screen set to team.
        assertEquals("team", started(PanelActivity.class).getStringExtra("screen"));
    }

    @Test public void marketplaceListsAddOnsAndTheTrialIsRefused() throws Exception {
        PanelActivity m = fromMore(StandIn.ADMIN, StandIn.ADMIN_PASSWORD, "Marketplace");
        assertTrue(shows(m, "WhatsApp Business API"));
        String shown = texts(m);
        assertTrue(shown, shown.contains("AI call reviews\nFree during beta\nEvery recorded call summarised and scored.\n"
                + "You need: Call recording\nOpen it on the web panel: AI call reviews\n"));
        assertTrue(shown, shown.contains("WhatsApp Business API\nAvailable\nSend templates from the company number.\n"
                + "₹999 per company / month\nTry free for 7 days\n"));
        assertTrue(shown, shown.contains("Cloud IVR\nComing soon\n"));

        tap(m, "Try free for 7 days");
        // The toggle request carries on=true and is answered 403.
        Server.Logged toggle = reached("POST", "/addons/whatsapp_api/toggle");
        assertEquals(403, toggle.status);
        assertTrue(new JSONObject(toggle.body).getBoolean("on"));
        // The refusal shows up as a toast with Store.READ_ONLY_MESSAGE, and the trial button is
        // still shown afterwards.
        assertTrue(StandIn.waitFor(() -> Store.READ_ONLY_MESSAGE.equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(texts(m).contains("Try free for 7 days"));
    }

    @Test public void peopleSwitchIsPutBackInviteOpensWhatsAppAndAddingIsRefused() throws Exception {
        PanelActivity p = fromMore(StandIn.ADMIN, StandIn.ADMIN_PASSWORD, "People");
        assertTrue(shows(p, "4 of 0 places used · your own login is free"));
        String shown = texts(p);
        assertTrue(shown, shown.contains("Ravi Kumar\nSales executive · agent@sunrise.test · 9800000003\n"));
        assertTrue(shown, shown.contains("Mohan Das\nTeam leader / manager · manager@sunrise.test"));
        // Your own row has no switch and no invite; Karan is switched off.
        LinearLayout myRow = (LinearLayout) find(p.getWindow().getDecorView(), "Asha Rao").getParent().getParent();
        assertEquals(1, myRow.getChildCount());
        // A row is found by going two parents up from a name's text view; child 1 of that row is
        // the active switch.
        SwitchCompat karan = (SwitchCompat) ((ViewGroup) find(p.getWindow().getDecorView(), "Karan Mehta").getParent().getParent()).getChildAt(1);
        assertFalse(karan.isChecked());

        LinearLayout raviRow = (LinearLayout) find(p.getWindow().getDecorView(), "Ravi Kumar").getParent().getParent();
        SwitchCompat ravi = (SwitchCompat) raviRow.getChildAt(1);
        assertTrue(ravi.isChecked());
        // Switching off sends PUT /users/u3 with status inactive; after the 403 the switch is set
        // back to checked and the read-only toast appears.
        ravi.performClick();
        Server.Logged put = reached("PUT", "/users/u3");
        assertEquals(403, put.status);
        assertEquals("inactive", new JSONObject(put.body).getString("status"));
        assertTrue("switch put back", StandIn.waitFor(ravi::isChecked));
        assertEquals(Store.READ_ONLY_MESSAGE, ShadowToast.getTextOfLatestToast());

        ((ViewGroup) raviRow.getParent()).getChildAt(1).performClick();   // "Send WhatsApp invite"
        // The invite link is fetched for user u3, then a WhatsApp view intent opens with the
        // person's number prefixed 91 and a greeting that names them.
        assertEquals("user_id=u3", reached("GET", "/onboarding/invite-link").query);
        Intent wa = started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertTrue(wa.getDataString(), wa.getDataString().startsWith("https://wa.me/919800000003?text=Hi%20Ravi%20Kumar"));

        tap(p, "+ Add a person");
        AlertDialog add = dialog("Add a person");
        field(add.getWindow().getDecorView(), "Name").setText("Neha Joshi");
        field(add.getWindow().getDecorView(), "Mobile (for the WhatsApp invite)").setText("9800000009");
        field(add.getWindow().getDecorView(), "E-mail (their sign-in)").setText("neha@sunrise.test");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog posts the typed name and e-mail with role agent and a generated password
        // longer than 8 characters.
        Server.Logged post = reached("POST", "/users");
        assertEquals(403, post.status);
        JSONObject body = new JSONObject(post.body);
        assertEquals("Neha Joshi", body.getString("name"));
        assertEquals("neha@sunrise.test", body.getString("email"));
        assertEquals("agent", body.getString("role"));
        assertTrue(body.getString("password").length() > 8);
        // A refused add is reported in a "Could not add" dialog rather than a toast.
        assertTrue(texts(dialog("Could not add")).contains(Store.READ_ONLY_MESSAGE));
    }

    @Test public void teamLeaderSetsATargetAndTheSaveIsRefused() throws Exception {
        // A team leader reaches "Team targets" from More, and only people who are switched on get
        // a row.
        PanelActivity t = fromMore(StandIn.MANAGER, StandIn.MANAGER_PASSWORD, "Team targets");
        assertTrue(shows(t, "Ravi Kumar"));
        String shown = texts(t);
        assertTrue(shown, shown.contains("Daily calls each person should make. They see it on their home screen."));
        assertTrue(shown, shown.contains("Priya Shah\n"));
        assertFalse("switched-off people are left out", shown.contains("Karan Mehta"));
        // Each row holds the name, then an EditText with the current daily target at child 1, then
        // the save button at child 2.
        LinearLayout row = (LinearLayout) find(t.getWindow().getDecorView(), "Ravi Kumar").getParent().getParent();
        EditText target = (EditText) row.getChildAt(1);
        assertEquals("60", target.getText().toString());
        target.setText("75");
        row.getChildAt(2).performClick();
        // Saving posts the row's user_id and the typed target parsed as an integer.
        Server.Logged post = reached("POST", "/mobile/team/target");
        assertEquals(403, post.status);
        JSONObject body = new JSONObject(post.body);
        assertEquals("u3", body.getString("user_id"));
        assertEquals(75, body.getInt("daily_call_target"));
        assertTrue(StandIn.waitFor(() -> Store.READ_ONLY_MESSAGE.equals(ShadowToast.getTextOfLatestToast())));
    }
}
