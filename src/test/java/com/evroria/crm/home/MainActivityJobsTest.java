/*
 * Robolectric tests of the jobs MainActivity runs by itself: the consent gate, the heartbeat cycle
 * and what its answer changes, the forced-update dialog, the pending customer decision, server
 * migrations, what's-new, start-up prompts, the back key and notification intents. Each test signs
 * in through Home.signedIn, which marks every one-time step done, then removes only the marker it
 * tests before Home.start builds the activity. The StandIn server logs every request, and the
 * tests count or inspect them with s.requests() and s.last. Several writes are refused with 403
 * for the signed-in account, and the tests check how the app handles that refusal.
 */
package com.evroria.crm.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.evroria.crm.MainActivity;
import com.evroria.crm.R;
import com.evroria.crm.data.PrefsManager;
import com.evroria.crm.fragments.CoachFragment;
import com.evroria.crm.testing.StandIn;
import com.evroria.crm.utils.CallKeys;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** MainActivity's own jobs: gates, heartbeat, dialogs, prompts, back key and coach extras. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {

    /**
     * Assigned by each test. It can still be null if a test fails before signing in, which stop()
     * allows for.
     */
    private StandIn s;
    /**
     * Cast to Application so shadowOf returns the Robolectric application shadow used for
     * permission grants.
     */
    private final Application app = (Application) StandIn.app();

    /**
     * Runs after every test, whether it passed or failed, so the server never outlives its test.
     */
    @After public void stop() { if (s != null) s.stop(); }

    /**
     * Counts over everything logged since the server started or since its log was last cleared.
     * Each entry is matched by its text form, which begins with the method and path.
     */
    private int heartbeats() {
        int n = 0;
        for (Object r : s.requests()) if (r.toString().startsWith("POST /mobile/heartbeat")) n++;
        return n;
    }

    /**
     * Lists only what the NotificationManager holds right now, so cancelled notifications are left
     * out.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test public void consentGateHoldsTheAppUntilTheUserAgrees() {
        s = Home.signedIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        PrefsManager p = PrefsManager.getInstance(app);
        p.setInt("consent_version", 1);   // consent to an older text
        ActivityController<MainActivity> c = Home.start();
        Home.settle();
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("What's new in what the app collects", shadowOf(d).getTitle().toString());
        // Checked after settle, so a late heartbeat would have been caught: none goes out while
        // the gate is open.
        assertEquals(0, heartbeats());
        // The click queues work on the main looper. idle runs that work before consent is read,
        // and the first heartbeat then arrives asynchronously, which is why the test waits for
        // exactly one.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(p.hasConsent());
        assertTrue(StandIn.waitFor(() -> heartbeats() == 1));
    }

    @Test public void heartbeatGoesOutEveryMinuteInTheForegroundAndItsAnswerIsApplied() throws Exception {
        s = Home.signedIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        // The server's company record now requires recording. The app stores this policy from the
        // heartbeat answer, as isRecordingRequired checks below.
        s.server.store().company().getJSONObject("recording_policy").put("recording_required", true);
        // POST_NOTIFICATIONS lets the award and tip notifications be posted, and READ_CALL_LOG
        // lets the start-up call-log sync read the device log.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_CALL_LOG);
        // Empties the capture store left by earlier tests. Then CallLog.AUTHORITY is served by the
        // test's DeviceCallLog provider, so the sync reads from that provider.
        com.evroria.crm.capture.SqliteCaptureStore.resetForTests();
        Robolectric.setupContentProvider(com.evroria.crm.capture.CallLogSyncTest.DeviceCallLog.class, android.provider.CallLog.AUTHORITY);
        ActivityController<MainActivity> c = Home.start();
        BottomNavigationView nav = c.get().findViewById(R.id.bottom_nav);
        // The badge is set asynchronously after start, so it is polled instead of read at once.
        assertTrue(StandIn.waitFor(() -> nav.getBadge(R.id.nav_followups) != null && nav.getBadge(R.id.nav_followups).isVisible()));
        BadgeDrawable badge = nav.getBadge(R.id.nav_followups);
        assertEquals(2, badge.getNumber());   // F1 today + F2 overdue, both Ravi's
        // s.last returns the newest logged request with that method and path, and its body is the
        // JSON the app sent.
        JSONObject body = new JSONObject(s.last("POST", "/mobile/heartbeat").body);
        assertEquals("available", body.getString("status"));
        assertEquals("2.11.0", body.getString("app_version"));
        assertTrue(body.getJSONObject("coach").has("state"));
        assertTrue(body.getJSONObject("recording").length() > 0);
        // These three checks show the heartbeat answer was applied: the required flag is stored,
        // recording is turned on, and a CallKeys offset is saved.
        assertTrue(PrefsManager.getInstance(app).isRecordingRequired());
        assertTrue(PrefsManager.getInstance(app).isRecordingEnabled());
        assertNotNull(CallKeys.offset(app));
        StringBuilder titles = new StringBuilder();
        for (Notification n : notifications()) titles.append(n.extras.getString(Notification.EXTRA_TITLE)).append('|');
        assertTrue(titles.toString(), titles.toString().contains("Spot award") && titles.toString().contains("Coach tip"));

        // Exactly one heartbeat at this point shows that start sends one immediately and the
        // minute timer has not fired yet.
        assertEquals(1, heartbeats());
        // The app-open call-log sync runs on its own thread; the summary waits for its watermark.
        assertTrue(StandIn.waitFor(() -> com.evroria.crm.capture.CallLogSync.store(app).getLong("sync_wm", -1) >= 0));
        // Moving the looper clock forward 60 s fires the foreground timer once. The call-log
        // watermark is awaited first so that this second heartbeat can carry the phone summary.
        Home.idle(60_000);
        assertTrue(StandIn.waitFor(() -> heartbeats() == 2));
        JSONObject summary = null;   // the phone's daily summary, once the call log was read
        // Every logged heartbeat is scanned and the last one that has phone_summary is kept. The
        // test only needs one heartbeat to carry it.
        for (com.evroria.stub.Server.Logged l : s.requests()) {
            JSONObject b = l.path.equals("/mobile/heartbeat") ? new JSONObject(l.body) : null;
            if (b != null && b.has("phone_summary")) summary = b.getJSONArray("phone_summary").getJSONObject(0);
        }
        assertTrue(summary.has("device_id") && summary.getJSONObject("sim").has("out_n"));
        // Once the activity is paused the timer must be stopped: two more minutes of looper time
        // plus half a second of real time still leave the count at two.
        c.pause();
        Home.idle(120_000);
        Home.settle();
        assertEquals(2, heartbeats());
    }

    @Test public void anOutdatedAppVersionShowsTheUpdateDialog() throws Exception {
        s = Home.signedIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        // A minimum version above the app's 2.11.0 makes the server answer the heartbeat with 426.
        // The app turns that answer into an update dialog that names the required version.
        s.server.store().company().put("min_app_version", "3.0.0");
        Home.start();
        assertTrue(StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(426, s.last("POST", "/mobile/heartbeat").status);
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Please update the app", d.getTitle().toString());
        assertTrue(d.getMessage().toString().contains("3.0.0"));
    }

    @Test public void pendingCustomerDecisionIsAskedOnceAndSent() throws Exception {
        s = Home.signedIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        // A pending decision saved as JSON in the call monitor's preferences is what makes
        // MainActivity ask on start.
        app.getSharedPreferences("global_call_monitor_prefs", 0).edit().putString("pending_decision",
                "{\"lead_id\":\"L3\",\"lead_name\":\"Sunita Joshi\",\"phone\":\"9876500003\",\"reason\":\"5 calls, no answer\"}").commit();
        Home.start();
        Dialog d = Home.dialog("Customer needs a decision");
        assertNotNull(d);
        assertTrue(Home.text(d.getWindow().getDecorView()).contains("Sunita Joshi (9876500003) — 5 calls, no answer"));
        android.widget.ListView choices = ((androidx.appcompat.app.AlertDialog) d).getListView();
        assertTrue(choices.isShown());
        // The list has four choices. Index 2 is the dead-client action, and clicking it sends
        // "dead" for lead L3.
        assertEquals(4, choices.getAdapter().getCount());
        assertEquals("⚰ Mark as DEAD client", choices.getAdapter().getItem(2));
        shadowOf(choices).performItemClick(2);
        // The test waits for both the request and the "Failed: " toast, because the server refuses
        // the decision for this account.
        assertTrue(StandIn.waitFor(() -> s.last("POST", "/mobile/customers/decision") != null
                && ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Failed: ")));
        JSONObject body = new JSONObject(s.last("POST", "/mobile/customers/decision").body);
        assertEquals("L3", body.getString("lead_id"));
        assertEquals("dead", body.getString("action"));
        assertEquals(403, s.last("POST", "/mobile/customers/decision").status);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("view only"));
        // The entry is cleared to an empty string even though the server refused the decision, so
        // the question is asked only once. The "x" default proves the key still exists and was
        // overwritten, not removed.
        assertEquals("", app.getSharedPreferences("global_call_monitor_prefs", 0).getString("pending_decision", "x"));
    }

    @Test public void serverMigrationsAreAskedUntilTheyHaveSucceeded() {
        s = Home.signedIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        // Removing both markers brings back the two migration calls that signedIn had marked done.
        app.getSharedPreferences("app_state", 0).edit().remove("db_migration_v2_done").remove("db_migration_v3_location_done").commit();
        ActivityController<MainActivity> c = Home.start();
        assertTrue(StandIn.waitFor(() -> s.last("POST", "/mobile/db/migrate") != null && s.last("POST", "/mobile/db/migrate-location") != null));
        // Both migration calls send an empty JSON object as the body.
        assertEquals("{}", s.last("POST", "/mobile/db/migrate").body);
        assertEquals("{}", s.last("POST", "/mobile/db/migrate-location").body);
        Home.settle();
        // Refused (read-only licence): not marked done, so the next resume asks again.
        assertFalse(app.getSharedPreferences("app_state", 0).getBoolean("db_migration_v2_done", false));
        // The log is cleared before pause and resume, so a new migrate request can only come from
        // the resume.
        s.server.clearRequests();
        c.pause().resume();
        assertTrue(StandIn.waitFor(() -> s.last("POST", "/mobile/db/migrate") != null));
    }

    @Test public void whatsNewShowsOnceAfterAnUpdate() {
        s = Home.signedIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        // 32 is below the stored 33, so the app sees an update since the last launch.
        app.getSharedPreferences("yk_whats_new", 0).edit().putInt("seen_version_code", 32).commit();
        Home.start();
        assertNotNull(Home.dialog("What's new in 2.11.0"));
        // The current code is stored as soon as the dialog is shown, before anyone dismisses it.
        assertEquals(33, app.getSharedPreferences("yk_whats_new", 0).getInt("seen_version_code", 0));
        Home.dialog("What's new in 2.11.0").dismiss();
        // A second activity with 33 stored shows nothing. The first dialog was dismissed, so
        // dialog() skips it through isShowing.
        Home.start();
        assertNull(Home.dialog("What's new in 2.11.0"));
    }

    @Test public void startPromptsForPermissionsAccessibilityOverlayAndRecording() {
        s = Home.signedIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        // Removing the three session markers lets the accessibility, overlay and recording prompts
        // run again.
        app.getSharedPreferences("app_state", 0).edit().remove("accessibility_prompted_this_session")
                .remove("overlay_prompted_this_session").remove("recording_guide_shown").commit();
        // With CALL_PHONE granted, two active SIMs and no saved choice, the app asks which SIM to
        // call from.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        Home.dualSim();
        MainActivity a = Home.start().get();
        assertNotNull(Home.dialog("Choose calling SIM"));   // dual SIM, none chosen yet
        // getLastRequestedPermission returns the activity's most recent requestPermissions call.
        List<String> asked = java.util.Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.READ_CALL_LOG) && asked.contains(Manifest.permission.RECORD_AUDIO));
        assertNotNull(Home.dialog("Enable Call Track Assist"));
        // The overlay prompt appears only after 2 s of looper time, and the recording guide 2 s
        // after that, so each idle step brings up the next dialog in turn.
        assertNull(Home.dialog("Allow Display Over Other Apps"));
        Home.idle(2_000);
        assertNotNull(Home.dialog("Allow Display Over Other Apps"));
        Home.idle(2_000);
        assertNotNull(Home.dialog("Enable Call Recording"));
        // The permission-result handler is called directly with a denial, and the denial toast is
        // expected in response.
        a.onRequestPermissionsResult(1000, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Some permissions were denied. Call features may not work properly.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void backClosesSubScreensThenReturnsToTheDashboardThenAsksTwiceToExit() {
        s = Home.signedIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        MainActivity a = Home.start().get();
        BottomNavigationView nav = a.findViewById(R.id.bottom_nav);
        // Starting from the Leads tab with a sub-screen open, four back presses each do one thing:
        // close the sub-screen and show the bar again, return to the dashboard, show the exit
        // toast, and finish.
        a.switchToTab(R.id.nav_leads);
        a.openSubScreen(new CoachFragment(), "Coach");
        // waitFor with a condition that is already true gives queued fragment transactions a
        // chance to commit before any views are read.
        StandIn.waitFor(() -> true);
        assertEquals(View.GONE, nav.getVisibility());
        a.onBackPressed();
        StandIn.waitFor(() -> true);
        assertFalse(a.isSubScreenOpen());
        assertEquals(View.VISIBLE, nav.getVisibility());
        assertTrue(Home.frag(a, "frag_leads").isVisible());
        a.onBackPressed();
        StandIn.waitFor(() -> true);
        assertEquals(R.id.nav_dashboard, nav.getSelectedItemId());
        assertTrue(Home.frag(a, "frag_dashboard").isVisible());
        a.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test public void subScreensOpenWhenThePhoneTurnsStayOpenAndBackClosesThem() {
        s = Home.signedIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        ActivityController<MainActivity> c = Home.start();
        c.get().switchToTab(R.id.nav_leads);
        c.get().openSubScreen(new CoachFragment(), "Coach");
        // Opening a second sub-screen stacks it on the first. The asserts below show it gets the
        // tag sub_screen_1, while the first keeps sub_screen.
        c.get().openSubScreen(new com.evroria.crm.fragments.CallLogsFragment(), "Call Logs");
        StandIn.waitFor(() -> true);
        // recreate destroys the activity and rebuilds it from saved state, as a rotation does.
        // Both sub-screens and the hidden bar must survive it.
        MainActivity a = c.recreate().get();
        StandIn.waitFor(() -> true);
        BottomNavigationView nav = a.findViewById(R.id.bottom_nav);
        assertTrue(a.isSubScreenOpen());
        assertEquals(View.GONE, nav.getVisibility());
        assertFalse(Home.frag(a, "frag_leads").isVisible());
        assertTrue(Home.frag(a, "sub_screen_1").isVisible());
        a.onBackPressed();
        StandIn.waitFor(() -> true);
        // Back removes only the top sub-screen, so the first is visible again and the bar stays
        // hidden.
        assertTrue(Home.frag(a, "sub_screen").isVisible());
        assertEquals(View.GONE, nav.getVisibility());
        a.onBackPressed();
        StandIn.waitFor(() -> true);
        assertFalse(a.isSubScreenOpen());
        assertEquals(View.VISIBLE, nav.getVisibility());
        assertTrue(Home.frag(a, "frag_leads").isVisible());
    }

    @Test public void aCoachNotificationOpensTheTabItNames() throws Exception {
        s = Home.signedIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> c = Home.start();
        // Notifications come from the start-up heartbeat. The first one's content intent is used
        // as the tap.
        assertTrue(StandIn.waitFor(() -> !notifications().isEmpty()));
        // getSavedIntent reads the Intent wrapped in the PendingIntent without sending it.
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        // A sub-screen is open when the intent arrives, which shows that newIntent closes it
        // before switching tab.
        c.get().openSubScreen(new CoachFragment(), "Coach");
        c.newIntent(tap);
        StandIn.waitFor(() -> true);
        assertEquals(R.id.nav_dialer, Home.tab(c.get()));
        assertFalse(c.get().isSubScreenOpen());
        assertTrue(Home.frag(c.get(), "frag_dialer").isVisible());

        // A fresh activity built with the same intent covers the cold-start path, where the tab
        // comes from the launch intent.
        MainActivity cold = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        StandIn.waitFor(() -> true);
        assertEquals(R.id.nav_dialer, Home.tab(cold));
    }
}
