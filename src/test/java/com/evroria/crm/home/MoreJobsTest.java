/*
 * Robolectric tests of the More tab against the StandIn server. They cover the profile summary,
 * shortcut grid, role tools that follow the synced panel, manager-only rows, the recording and
 * caller-ID switches, lead upload, theme, sync and sign-out. open signs in and calls more, which
 * builds a new MainActivity, switches to More and stores the activity in a and the tab's root view
 * in v. The helpers text, tap and row all read through those two fields, so more has to run again
 * after anything that changes what the tab should show. Refused writes (403) are checked through
 * the request sent and the failure toast.
 */
package com.evroria.crm.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.evroria.crm.LoginActivity;
import com.evroria.crm.MainActivity;
import com.evroria.crm.R;
import com.evroria.crm.data.PrefsManager;
import com.evroria.crm.fragments.ApprovalsFragment;
import com.evroria.crm.fragments.CalendarFragment;
import com.evroria.crm.fragments.CallLogsFragment;
import com.evroria.crm.fragments.CoachFragment;
import com.evroria.crm.fragments.MyPerformanceFragment;
import com.evroria.crm.fragments.TeamFragment;
import com.evroria.crm.testing.StandIn;
import com.evroria.crm.utils.DateUtils;
import com.evroria.crm.utils.RecordingQueue;
import com.evroria.crm.utils.ThemeManager;
import com.evroria.crm.v25.PanelActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The More tab, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {

    /**
     * A new signed-in StandIn per test. It is null until open or Home.signedIn runs, which stop()
     * allows for.
     */
    private StandIn s;
    /**
     * a and v are replaced on every call to more, and earlier activities are left running.
     */
    private MainActivity a;
    private View v;
    /**
     * Cast to Application so shadowOf returns the application shadow used for permission grants
     * and started activities.
     */
    private final Application app = (Application) StandIn.app();

    @After public void stop() { if (s != null) s.stop(); }

    private void open(String email, String password) {
        s = Home.signedIn(email, password);
        more();
    }

    private void more() {
        // Each call builds another activity instead of reusing a. waitFor lets the tab switch
        // commit before the fragment's view is read.
        a = Home.start().get();
        a.switchToTab(R.id.nav_more);
        StandIn.waitFor(() -> true);
        v = Home.frag(a, "frag_more").getView();
    }

    /**
     * Reads from v, so the value comes from the activity built by the latest more().
     */
    private String text(int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    /** Taps a view and returns the sub-screen it opened (then closes it), or null. */
    private Fragment tap(View view) {
        view.performClick();
        StandIn.waitFor(() -> true);
        // Only a sub-screen tagged sub_screen counts. A tap that switches tab or starts another
        // activity gives null.
        Fragment f = a.isSubScreenOpen() ? a.getSupportFragmentManager().findFragmentByTag("sub_screen") : null;
        // The sub-screen is closed again so that the next tap starts from the More tab.
        if (f != null) { a.closeSubScreen(); StandIn.waitFor(() -> true); }
        return f;
    }

    /** The clickable row of a role-tools entry, found by its title. */
    private View row(String title) { return (View) Home.withText(v.findViewWithTag("v25_tools"), title).getParent().getParent(); }

    @Test public void profileSummaryShowsWhoIsSignedIn() {
        open(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        assertEquals("Ravi Kumar", text(R.id.tv_user_name));
        assertEquals(StandIn.AGENT, text(R.id.tv_user_email));
        assertEquals("Sales executive", text(R.id.tv_user_role));
        assertEquals("SUNRISE HOMES", text(R.id.tv_user_company));
        assertEquals(s.server.url(), text(R.id.tv_server_url));
        // The same 2.11.0 that the heartbeat reports, with a v in front.
        assertEquals("v2.11.0", text(R.id.tv_app_version));
        // The initials are the first letters of the two words in the user's name.
        assertEquals("RK", text(R.id.tv_profile_initials));
    }

    @Test public void shortcutGridOpensEachScreen() {
        open(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        assertTrue(tap(v.findViewById(R.id.menu_call_logs)) instanceof CallLogsFragment);
        assertTrue(tap(v.findViewById(R.id.menu_calendar)) instanceof CalendarFragment);
        assertTrue(tap(v.findViewById(R.id.menu_coach)) instanceof CoachFragment);
        assertTrue(tap(v.findViewById(R.id.menu_performance)) instanceof MyPerformanceFragment);
        // Call tracking leaves the app for the system accessibility settings, so it is checked
        // through the next started activity.
        tap(v.findViewById(R.id.menu_call_tracking));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Follow-ups and analytics switch tabs instead of opening sub-screens. switchToTab brings
        // More back to the front between the two taps.
        tap(v.findViewById(R.id.menu_followups));
        assertEquals(R.id.nav_followups, Home.tab(a));
        a.switchToTab(R.id.nav_more);
        tap(v.findViewById(R.id.menu_analytics));
        assertEquals(R.id.nav_dashboard, Home.tab(a));
    }

    /** The panel is known once a sync stored it: the next start of the app shows its tools. */
    private void synced(String panel) {
        // The first activity triggers the sync. Once v25_panel holds the expected name, a second
        // activity is built, and that one reads the stored panel.
        more();
        assertTrue(StandIn.waitFor(() -> panel.equals(PrefsManager.getInstance(app).getString("v25_panel", ""))));
        more();
    }

    @Test public void roleToolsFollowThePanel() throws Exception {
        open(StandIn.ADMIN, StandIn.ADMIN_PASSWORD);
        // The admin's owner tool set: every title must appear somewhere in the collected text of
        // the tools block.
        String tools = Home.text(v.findViewWithTag("v25_tools"));
        for (String t : new String[]{"RUN YOUR COMPANY", "People", "Plan & billing", "Marketplace", "Re-run setup", "All settings (web)"}) {
            assertTrue(t, tools.contains(t));
        }
        // The People row starts PanelActivity with screen=team instead of opening a sub-screen.
        row("People").performClick();
        Intent people = shadowOf(app).getNextStartedActivity();
        assertEquals(PanelActivity.class.getName(), people.getComponent().getClassName());
        assertEquals("team", people.getStringExtra("screen"));

        // Signing in again on the same StandIn switches accounts. synced then makes the manager's
        // team_leader panel take effect.
        s.signIn(StandIn.MANAGER, StandIn.MANAGER_PASSWORD);
        synced("team_leader");
        row("Team targets").performClick();
        assertEquals("targets", shadowOf(app).getNextStartedActivity().getStringExtra("screen"));

        // Changing user u4's panel on the server and signing in as that user brings up the
        // accounts panel. Its payments row opens the approvals sub-screen.
        s.server.store().user("u4").put("panel", "accounts");
        s.signIn("priya@sunrise.test", "agent123");
        synced("accounts");
        assertTrue(tap(row("Payments to confirm")) instanceof ApprovalsFragment);
    }

    @Test public void managerRowOpensTeamToolsAndHidesFromAgents() throws Exception {
        open(StandIn.ADMIN, StandIn.ADMIN_PASSWORD);
        assertEquals(View.VISIBLE, v.findViewById(R.id.manager_actions_row).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.menu_upload_leads).getVisibility());
        assertTrue(tap(v.findViewById(R.id.menu_team_live)) instanceof TeamFragment);
        assertTrue(tap(v.findViewById(R.id.menu_approvals)) instanceof ApprovalsFragment);
        // Switching company shows a dialog, which is dismissed so later dialog lookups don't find
        // it.
        tap(v.findViewById(R.id.menu_switch_company));
        assertNotNull(Home.dialog("Switch company"));
        Home.dialog("Switch company").dismiss();

        // The SIMs are set up after start, so the chooser reads them when the row is tapped. Item
        // 1 is slot 1.
        Home.dualSim();
        tap(v.findViewById(R.id.menu_preferred_sim));
        assertEquals("SIM 2: Airtel", ((android.app.AlertDialog) Home.dialog("Choose calling SIM")).getListView().getAdapter().getItem(1));
        Home.dialog("Choose calling SIM").dismiss();

        // My customers switches to the Leads tab instead of opening a sub-screen.
        tap(v.findViewById(R.id.menu_my_customers));
        assertEquals(R.id.nav_leads, Home.tab(a));

        // A fresh More tab for the agent hides both manager-only entries.
        s.signIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        more();
        assertEquals(View.GONE, v.findViewById(R.id.manager_actions_row).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.menu_upload_leads).getVisibility());
    }

    @Test public void recordingSwitchSavesTheChoiceAndUploadsWaitingRecordingsOnTap() throws Exception {
        open(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        // RECORD_AUDIO is granted so the switch can turn on without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SwitchCompat sw = v.findViewById(R.id.switch_recording);
        assertEquals("Off — calls are not recorded", text(R.id.tv_recording_status));
        sw.performClick();
        assertTrue(PrefsManager.getInstance(app).isRecordingEnabled());
        assertEquals("On — every work call is recorded and uploaded to the CRM", text(R.id.tv_recording_status));

        // A three-byte file attached to call C7 puts exactly one recording in the upload queue.
        File rec = new File(app.getFilesDir(), "rec_9876500002.m4a");
        java.nio.file.Files.write(rec.toPath(), new byte[]{1, 2, 3});
        RecordingQueue.attachCall(app, rec, "C7", "9876500002");
        // Turning the switch off and on again refreshes the status text, so it now counts the
        // queued file.
        sw.performClick();
        sw.performClick();
        assertTrue(text(R.id.tv_recording_status).endsWith(" · 1 waiting to upload · tap to upload now"));
        // Tapping the status line starts the upload, which posts to C7's recording path.
        v.findViewById(R.id.tv_recording_status).performClick();
        assertEquals("Uploading 1 recording(s)…", ShadowToast.getTextOfLatestToast());
        assertTrue(StandIn.waitFor(() -> s.last("POST", "/mobile/calls/C7/recording") != null));

        // When recording is required, a rebuilt tab shows the switch checked and disabled, so it
        // can't be turned off.
        PrefsManager.getInstance(app).setRecordingRequired(true);
        more();
        sw = v.findViewById(R.id.switch_recording);
        assertTrue(sw.isChecked());
        assertFalse(sw.isEnabled());
    }

    @Test public void callerIdSwitchSavesTheChoiceAndAsksForOverlay() {
        open(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        SwitchCompat sw = v.findViewById(R.id.switch_caller_id);
        // Caller ID starts on and is stored as 1 in caller_id_overlay.
        assertTrue(sw.isChecked());
        sw.performClick();
        // Each getInt default is the opposite of the expected value, so a missing key would fail
        // the check.
        assertEquals(0, PrefsManager.getInstance(app).getInt("caller_id_overlay", 1));
        sw.performClick();
        assertEquals(1, PrefsManager.getInstance(app).getInt("caller_id_overlay", 0));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Allow \"Display over other apps\""));
        // Turning caller ID on starts the overlay-permission settings screen from the activity,
        // with a toast explaining why.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test public void uploadLeadsPreviewsAndSendsThePastedLines() throws Exception {
        open(StandIn.ADMIN, StandIn.ADMIN_PASSWORD);
        v.findViewById(R.id.menu_upload_leads).performClick();
        AlertDialog d = (AlertDialog) Home.dialog("Upload Leads");
        View root = d.getWindow().getDecorView();
        // Three pasted lines: a name with a phone, a quoted name containing a comma plus a phone
        // and an email, and a line with no phone.
        Home.find(root, EditText.class).setText("Asha Patil, 9876500101\n\"Rao, Kiran\", 9876500102, kiran@mail.example\nno phone here");
        ((RadioButton) Home.withText(root, "Equal Distribution (split equally among agents)")).performClick();
        // The preview counts all three lines, although only two are sent.
        assertNotNull(Home.withText(root, "3 leads will be assigned via equal distribution among your active agents"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for both the request and the failure toast, because the server refuses this upload
        // with 403.
        assertTrue(StandIn.waitFor(() -> s.last("POST", "/mobile/leads/upload") != null
                && ShadowToast.getTextOfLatestToast().startsWith("Upload failed: ")));
        JSONObject body = new JSONObject(s.last("POST", "/mobile/leads/upload").body);
        assertFalse(body.getBoolean("to_pool"));
        assertEquals("equal", body.getString("distribution_method"));
        JSONArray leads = body.getJSONArray("leads");
        // Only the lines with a phone are sent. The quoted name keeps its comma, the email goes in
        // its own field, and each lead is tagged "Mobile Upload".
        assertEquals(2, leads.length());
        assertEquals("Rao, Kiran", leads.getJSONObject(1).getString("name"));
        assertEquals("kiran@mail.example", leads.getJSONObject(1).getString("email"));
        assertEquals("Mobile Upload", leads.getJSONObject(0).getString("source"));
        assertEquals(403, s.last("POST", "/mobile/leads/upload").status);
    }

    @Test public void savedThemeAppliesAtStartAndTheCardToggles() {
        s = Home.signedIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        // The saved light mode must be applied during start, before the More tab reads it.
        app.getSharedPreferences("theme_prefs", Context.MODE_PRIVATE).edit()
                .putInt("theme_mode", ThemeManager.MODE_LIGHT).commit();
        more();
        // getDefaultNightMode is process-wide, so this checks what start applied, not just the
        // card's label.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals("Light Mode", text(R.id.tv_theme_label));
        // One tap switches light to dark and applies the change at once.
        v.findViewById(R.id.theme_toggle_card).performClick();
        assertTrue(ThemeManager.isDarkMode(app));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test public void syncStoresListsAndPanelState() throws Exception {
        open(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        PrefsManager p = PrefsManager.getInstance(app);
        // Zeroing the timestamp means the > 0 check below shows the sync wrote a new one.
        p.setLastSyncTimestamp(0);
        v.findViewById(R.id.menu_sync).performClick();
        assertEquals("Syncing...", ShadowToast.getTextOfLatestToast());
        assertTrue(StandIn.waitFor(() -> "Sync successful".equals(ShadowToast.getTextOfLatestToast())));
        // The server's own sync answer is fetched directly, so its list lengths can be compared
        // with what the app stored.
        JSONObject d = s.call("GET", "/mobile/sync", null).getJSONObject("data");
        assertEquals(d.getJSONArray("dispositions").length(), new JSONArray(p.getDispositions()).length());
        assertEquals(d.getJSONArray("processes").length(), new JSONArray(p.getProcesses()).length());
        // The licence state from the sync answer is stored as JSON under v25_licence.
        assertEquals("read_only", new JSONObject(p.getString("v25_licence", "{}")).getString("state"));
        assertTrue(p.getLastSyncTimestamp() > 0);
        // The last-sync label is the stored timestamp passed through the same formatter.
        assertEquals(DateUtils.formatLastSyncTime(p.getLastSyncTimestamp()), text(R.id.tv_last_sync));
    }

    @Test public void signOutEndsTheSessionAndTheNextUserGetsTheirOwnRole() {
        s = Home.signedIn(StandIn.ADMIN, StandIn.ADMIN_PASSWORD);
        // synced makes the admin panel active, so the role reads Owner and the role tools are
        // shown.
        synced("admin");
        assertEquals("Owner", text(R.id.tv_user_role));
        // The token is saved here so the test can later check that the server no longer knows it.
        String token = PrefsManager.getInstance(app).getToken();
        v.findViewById(R.id.btn_logout).performClick();
        AlertDialog d = (AlertDialog) Home.dialog("Are you sure you want to logout?");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The logout request is asynchronous, so the test waits for MainActivity to finish.
        assertTrue(StandIn.waitFor(a::isFinishing));
        assertEquals("{}", s.last("POST", "/mobile/logout").body);
        Intent login = shadowOf(app).getNextStartedActivity();
        // Other activities may have been started earlier, so the queue is drained until the
        // LoginActivity intent turns up.
        while (login != null && !LoginActivity.class.getName().equals(login.getComponent().getClassName())) {
            login = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(login);
        assertFalse(PrefsManager.getInstance(app).isLoggedIn());
        assertNull(s.server.store().userForToken(token));

        // The login intent is started as a real activity and used to sign in as the agent. Its
        // finishing marks a successful sign-in.
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) next.findViewById(R.id.email_input)).setText(StandIn.AGENT);
        ((EditText) next.findViewById(R.id.password_input)).setText(StandIn.AGENT_PASSWORD);
        next.findViewById(R.id.login_button).performClick();
        assertTrue(StandIn.waitFor(next::isFinishing));
        // A new More tab shows the agent's role and no role tools, so nothing of the admin session
        // carries over.
        more();
        assertEquals("Sales executive", text(R.id.tv_user_role));
        assertNull(v.findViewWithTag("v25_tools"));
    }

    @Test public void signOutEndsTheSessionEvenWhenThePhoneTurnsBeforeTheServerAnswers() {
        s = Home.signedIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        ActivityController<MainActivity> c = Home.start();
        c.get().switchToTab(R.id.nav_more);
        StandIn.waitFor(() -> true);
        Home.frag(c.get(), "frag_more").getView().findViewById(R.id.btn_logout).performClick();
        AlertDialog d = (AlertDialog) Home.dialog("Are you sure you want to logout?");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only "Yes" and the dismiss run: the request is out, its answer waits on the main looper.
        while (d.isShowing()) shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        // The activity is recreated while the logout answer is still queued, so that answer is
        // handled after the old activity is gone.
        c.recreate();
        assertTrue(StandIn.waitFor(() -> !PrefsManager.getInstance(app).isLoggedIn()));
        assertEquals("{}", s.last("POST", "/mobile/logout").body);
        // No ApiClient log entry carries a throwable, so handling the late answer raised nothing.
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("ApiClient").stream().noneMatch(l -> l.throwable != null));
        boolean login = false;
        // Drains every started activity. One must be LoginActivity with exactly NEW_TASK and
        // CLEAR_TASK set, so the sign-in screen replaces the whole task.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            login |= new android.content.ComponentName(app, LoginActivity.class).equals(i.getComponent())
                    && i.getFlags() == (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        assertTrue(login);
    }
}
