/*
 * Runs the work coach end to end under Robolectric. The pieces are CoachEngine's ticks on a clock
 * the test controls, CoachNotifier's notifications, uploads to /mobile/coach/events, and the Coach
 * screen inside MainActivity. boot signs in, starts the activity and waits until the engine has
 * loaded its rules. tick moves the coach clock t and idles the main thread a minute, so the engine
 * runs once. The limits in the assertions are the rules shown by the rules card test: a 15-min
 * idle reminder, a 60-min warning, a 45-min break allowance and a 30-min outside reminder.
 * tearDown restores the clock, the default zone and stops the server, all of them shared global
 * state.
 */
package com.evroria.crm.coach;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evroria.crm.MainActivity;
import com.evroria.crm.R;
import com.evroria.crm.fragments.CoachFragment;
import com.evroria.crm.home.Home;
import com.evroria.crm.services.LocationTrackingService;
import com.evroria.crm.testing.StandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.LongSupplier;

/** The work coach: the engine's tick, its server round trips and the Coach screen. */
@RunWith(RobolectricTestRunner.class)
public class CoachJobsTest {

    private static final long MIN = 60_000L;
    private final Application app = (Application) StandIn.app();
    /**
     * A one-element array, so the clock lambda installed in boot reads whatever tick has advanced
     * it to.
     */
    private final long[] t = {0};
    /**
     * Holds the zone returned by Home.india(); tearDown sets it back as the default when a test
     * changed it.
     */
    private TimeZone tz;
    private LongSupplier realClock;
    private StandIn s;
    private MainActivity a;

    /**
     * The engine's clock is static, so the real one is saved here and restored after each test.
     */
    @Before public void setUp() { realClock = CoachEngine.clock; }

    @After public void tearDown() {
        CoachEngine.clock = realClock;
        if (tz != null) TimeZone.setDefault(tz);
        if (s != null) s.stop();
    }

    /** Signed in as Ravi; the coach clock at 11:00 on a Monday when at is true. */
    private CoachEngine boot(boolean monday11) {
        // Only with monday11 is the clock replaced; otherwise the engine keeps the real clock, and
        // those tests assert nothing time-dependent.
        if (monday11) {
            Calendar c = Calendar.getInstance();
            // Calendar uses the default zone, so this is 11:00 local time within work hours.
            c.set(2024, Calendar.MAY, 6, 11, 0, 0);
            t[0] = c.getTimeInMillis();
            CoachEngine.clock = () -> t[0];
        }
        s = Home.signedIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        // Granted before the activity starts, so CoachNotifier's notifications reach the shadow
        // NotificationManager that notification() searches.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        a = Home.start().get();
        // The first tick asks the server for the rules; the wait below fails boot at once if they
        // never load.
        Home.idle(1_500);   // first tick: asks for the rules
        CoachEngine e = CoachEngine.peek();
        assertTrue(StandIn.waitFor(() -> e.snapshot().optBoolean("config_loaded")));
        return e;
    }

    /** One engine tick, after moving the coach clock on. */
    private void tick(long plusMs) {
        // The clock moves before the idle, so the tick the idle triggers sees the new time.
        t[0] += plusMs;
        Home.idle(MIN);
        // An always-true condition, used only so the work the tick started can run before the test
        // looks.
        StandIn.waitFor(() -> true);
    }

    private Notification notification(String title) {
        List<Notification> l = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Matches the exact title and returns null when none is showing, which is how the tests
        // prove a notification was cancelled.
        for (Notification n : l) if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        return null;
    }

    private boolean uploaded(String type) {
        for (com.evroria.stub.Server.Logged l : s.requests()) {
            // Only successful posts whose body holds the event type count, so a refused or failed
            // upload does not.
            if (l.path.equals("/mobile/coach/events") && l.status == 200 && l.body.contains("\"type\":\"" + type + "\"")) return true;
        }
        return false;
    }

    /** True once an upload with this event type was taken; a flush that met one in flight waits for the next tick. */
    private boolean flushed(String type) {
        // Up to three rounds: poll for 2 s, then idle a minute so the engine gets another tick to
        // retry a flush that was held back.
        for (int i = 0; i < 3; i++) {
            for (long end = System.currentTimeMillis() + 2_000; System.currentTimeMillis() < end; ) {
                if (uploaded(type)) return true;
                StandIn.waitFor(() -> true);
            }
            Home.idle(MIN);
        }
        return uploaded(type);
    }

    private View openCoachScreen() {
        // The Coach screen is reached through the More tab's menu entry and opens as the
        // sub_screen fragment.
        a.switchToTab(R.id.nav_more);
        StandIn.waitFor(() -> true);
        Home.frag(a, "frag_more").getView().findViewById(R.id.menu_coach).performClick();
        StandIn.waitFor(() -> true);
        return a.getSupportFragmentManager().findFragmentByTag("sub_screen").getView();
    }

    @Test public void tickNudgesAfterIdleMinutesThenWarnsAndATouchEndsIt() {
        CoachEngine e = boot(true);
        // Idle is timed from the tick at 11:00.
        tick(0);                       // work hours begin: idle is timed from here
        // 16 minutes passes the 15-minute idle reminder, so exactly one nudge fires.
        tick(16 * MIN);
        JSONObject snap = e.snapshot();
        assertEquals("idle", snap.optString("state"));
        assertEquals(1, snap.optInt("nudges"));
        assertNotNull(notification("Evroria Coach: time to dial"));
        // 16 + 45 = 61 minutes passes the 60-minute warning.
        tick(45 * MIN);
        assertEquals(1, e.snapshot().optInt("warnings"));
        Notification w = notification("Evroria Coach: idle warning");
        assertEquals(CoachNotifier.CHANNEL_WARNING, w.getChannelId());
        assertTrue(flushed("warning") && uploaded("idle_start") && uploaded("nudge"));

        // Any touch on the activity counts as work: it ends the idle stretch at 61 minutes and
        // cancels the warning.
        a.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals("working", e.snapshot().optString("state"));
        assertNull(notification("Evroria Coach: idle warning"));
        assertEquals(61, e.snapshot().optInt("idle_minutes"));
    }

    @Test public void aBreakFromTheNudgeEndsOnTimeAndWorkHoursEndQuietsTheCoach() {
        CoachEngine e = boot(true);
        tick(0);
        tick(16 * MIN);
        Notification nudge = notification("Evroria Coach: time to dial");
        // The nudge's second action is the break; broadcasting its saved intent stands for tapping
        // it.
        app.sendBroadcast(shadowOf(nudge.actions[1].actionIntent).getSavedIntent());   // "Take a 10-min break"
        StandIn.waitFor(() -> true);
        assertTrue(e.isOnBreak());
        assertEquals("on_break", e.snapshot().optString("state"));
        assertNull(notification("Evroria Coach: time to dial"));
        // 11 minutes outlasts the 10-minute break, so the break ends by timeout at 10 minutes.
        tick(11 * MIN);
        assertFalse(e.isOnBreak());
        assertEquals(10, e.snapshot().optInt("break_minutes"));
        assertNotNull(notification("Evroria Coach: your break is over"));
        assertTrue(flushed("break_end"));
        for (com.evroria.stub.Server.Logged l : s.requests()) {
            // Every body carrying break_end must say the break ended by timeout.
            if (l.path.equals("/mobile/coach/events") && l.body.contains("break_end")) assertTrue(l.body.contains("\"ended_by\":\"timeout\""));
        }

        // 11:00 + 16 + 11 + 480 minutes is 19:27, past the 18:30 end of work hours.
        tick(8 * 60 * MIN);            // 19:27, after work hours
        assertEquals("off_hours", e.snapshot().optString("state"));
        assertFalse(e.snapshot().optBoolean("in_work_hours"));
    }

    @Test public void theNudgesBreakKeepsItsLengthAfterABreakOverNotice() {
        CoachEngine e = boot(true);
        tick(0);
        tick(16 * MIN);
        Notification nudge = notification("Evroria Coach: time to dial");
        // A later notice offers 5 more minutes; tapping the older nudge must still start a
        // 10-minute break, not the later offer.
        new CoachNotifier(app).showBreakOver(15, false);   // a later notice offers "5 more min"
        app.sendBroadcast(shadowOf(nudge.actions[1].actionIntent).getSavedIntent());   // "Take a 10-min break"
        StandIn.waitFor(() -> true);
        assertTrue(e.isOnBreak());
        assertEquals(10, e.snapshot().optInt("break_left_minutes"));
    }

    @Test public void locationFixesOutsideTheOfficeStartAnOutsideStretch() throws Exception {
        // Granted before the engine runs, so it can start LocationTrackingService, which the loop
        // below looks for among the started services.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CoachEngine e = boot(true);
        tick(0);
        Intent svc;
        // Skips other started services until the location service's intent turns up.
        do { svc = shadowOf(app).getNextStartedService(); }
        while (svc != null && !LocationTrackingService.class.getName().equals(svc.getComponent().getClassName()));
        assertNotNull(svc);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Robolectric only records startService calls, so the test creates and starts the service
        // itself with the captured intent.
        Robolectric.buildService(LocationTrackingService.class, svc).create().startCommand(0, 1);
        // A first fix outside the office area moves the engine to the outside state.
        shadowOf(lm).simulateLocation(fix(18.6050, 73.7389));   // about 1.5 km north of the office
        assertTrue(StandIn.waitFor(() -> "outside".equals(e.snapshot().optString("state"))));
        assertEquals(Boolean.FALSE, e.snapshot().opt("inside_office"));
        assertTrue(flushed("outside_start"));
        // Each round moves the coach clock 10 minutes and sends a fresh fix, 30 minutes in all.
        for (int i = 1; i <= 3; i++) {       // a fix every 10 minutes keeps the decision fresh
            tick(10 * MIN);
            Home.idle(5 * MIN);              // the service asks for a fix at most every 5 minutes
            shadowOf(lm).simulateLocation(fix(18.6050 + i * 0.001, 73.7389));
            StandIn.waitFor(() -> true);
        }
        // The clock is now 31 minutes past the first outside fix, beyond the 30-minute outside
        // reminder.
        tick(MIN);
        assertNotNull(notification("Evroria Coach: back to your desk"));
        Home.idle(5 * MIN);
        // A fix back inside the office, with the clock not moved, closes the stretch at 31 minutes
        // and cancels the reminder.
        shadowOf(lm).simulateLocation(fix(18.5912, 73.7389));
        assertTrue(StandIn.waitFor(() -> Boolean.TRUE.equals(e.snapshot().opt("inside_office"))));
        assertEquals(31, e.snapshot().optInt("outside_minutes"));
        assertNull(notification("Evroria Coach: back to your desk"));
        assertTrue(flushed("outside_end"));
    }

    private Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(20);
        // The fix time follows the coach clock, while the elapsed-realtime stamp comes from
        // SystemClock so the fix counts as current.
        l.setTime(t[0]);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    @Test public void eventsUploadWithTheStateAndLeaveTheQueue() throws Exception {
        // The real clock is kept; this test checks only the upload's content.
        CoachEngine e = boot(false);
        e.signal("crm_action", new JSONObject().put("what", "followup_done").put("lead_id", "L2"));
        // flushNow may meet an upload already in flight, so flushed keeps retrying on later ticks.
        e.flushNow();
        assertTrue(flushed("crm_action"));
        JSONObject body = new JSONObject(s.last("POST", "/mobile/coach/events").body);
        JSONArray events = body.getJSONArray("events");
        // The signalled event is the last one in the batch.
        JSONObject ev = events.getJSONObject(events.length() - 1);
        assertEquals("L2", ev.getString("lead_id"));
        assertEquals("followup_done", ev.getJSONObject("meta").getString("what"));
        // The time is sent as date and time with no zone, to the second.
        assertTrue(ev.getString("at").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(body.getJSONObject("state").getBoolean("config_loaded"));
        // Once uploaded, the events leave CoachStore's local queue.
        assertTrue(StandIn.waitFor(() -> new CoachStore(app).peekEvents(200).length() == 0));
    }

    @Test public void coachScreenShowsStatusAndTakesAndEndsABreak() {
        CoachEngine e = boot(true);
        tick(0);
        View v = openCoachScreen();
        TextView chip = v.findViewById(R.id.coach_state_chip);
        // The chip must show exactly what CoachFragment.chipSpec builds from the same snapshot.
        assertEquals(CoachFragment.chipSpec(e.snapshot()).text, chip.getText().toString());
        // The count is read straight from the server, so the screen is checked against the same
        // data.
        int calls = s.call("GET", "/mobile/coach/today", null).optJSONObject("data").optJSONObject("today").optInt("calls");
        TextView stat = v.findViewById(R.id.coach_stat_calls);
        assertTrue(stat.getText().toString(), StandIn.waitFor(() -> String.valueOf(calls).equals(stat.getText().toString())));
        assertEquals("of 45", ((TextView) v.findViewById(R.id.coach_stat_break_cap)).getText().toString());

        v.findViewById(R.id.coach_btn_break).performClick();
        // The break sheet is found by its title, which shows 0 of the 45-minute allowance used.
        Dialog sheet = Home.dialog("Break allowance: 0 of 45 min used today");
        ((com.google.android.material.chip.Chip) sheet.findViewById(R.id.sb_reason_lunch)).setChecked(true);
        ((com.google.android.material.chip.Chip) sheet.findViewById(R.id.sb_min_30)).setChecked(true);
        // Starting the break swaps the break button for the end-break button and changes the chip
        // text.
        sheet.findViewById(R.id.sb_start).performClick();
        assertEquals("Break started · Lunch · 30 min", ShadowToast.getTextOfLatestToast());
        assertTrue(e.isOnBreak());
        assertEquals("On break · Lunch · 30 min left", ((TextView) v.findViewById(R.id.coach_break_reason)).getText().toString());
        assertEquals(View.VISIBLE, v.findViewById(R.id.coach_btn_end_break).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.coach_btn_break).getVisibility());
        assertEquals("On break · 30 min left", chip.getText().toString());

        // Ending the break brings the break button back.
        v.findViewById(R.id.coach_btn_end_break).performClick();
        assertFalse(e.isOnBreak());
        assertEquals("Break ended. Back to work.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, v.findViewById(R.id.coach_btn_break).getVisibility());
    }

    @Test public void suggestionsComeFromTheServerAndTheirActionsOpenTheTab() {
        boot(false);
        // The server's suggestion list decides how many rows the screen must show.
        JSONArray sug = s.call("GET", "/mobile/coach/today", null).optJSONObject("data").optJSONArray("suggestions");
        View v = openCoachScreen();
        LinearLayout rows = v.findViewById(R.id.coach_suggestions_rows);
        assertTrue(StandIn.waitFor(() -> rows.getChildCount() == sug.length()));
        assertEquals(sug.length() + " to do", ((TextView) v.findViewById(R.id.coach_suggestions_count)).getText().toString());
        View first = rows.getChildAt(0);
        assertEquals(sug.optJSONObject(0).optString("title"), ((TextView) first.findViewById(R.id.cs_title)).getText().toString());
        assertEquals(String.valueOf(sug.optJSONObject(0).optInt("count")), ((TextView) first.findViewById(R.id.cs_count)).getText().toString());
        TextView action = first.findViewById(R.id.cs_action);
        assertEquals(CoachFragment.actionLabel(sug.optJSONObject(0).optString("action")), action.getText().toString());
        // Tapping a suggestion's action closes the sub-screen and switches to the tab
        // CoachFragment.actionNavId gives for that action.
        action.performClick();
        StandIn.waitFor(() -> true);
        assertFalse(a.isSubScreenOpen());
        assertEquals(CoachFragment.actionNavId(sug.optJSONObject(0).optString("action")),
                Home.tab(a));
    }

    @Test public void timelineListsTodaysEventsWithWhatEachCrmActionWas() throws Exception {
        // The timeline asks for today by the phone's date, so the phone is put on IST to match the
        // server's days.
        tz = Home.india();   // the timeline asks for the phone's date; the stand-in's days are IST
        CoachEngine e = boot(false);
        View v = openCoachScreen();
        LinearLayout rows = v.findViewById(R.id.coach_timeline_rows);
        assertTrue(StandIn.waitFor(() -> rows.getChildCount() > 0));
        String all = Home.text(rows);
        // Each row reads as a title, then a detail line naming the lead and what was done.
        assertTrue(all, all.contains("CRM update\nArjun Patil · disposition"));
        assertTrue(all, all.contains("Break started\nTea · 15 min planned"));
        assertTrue(all, all.contains("Break ended\nTea · 15 min"));
        assertTrue(all.startsWith("11:45"));   // newest first

        // A new CRM action for lead L3 must show up after a refresh, with its action name.
        e.signal("crm_action", new JSONObject().put("what", "followup_done").put("lead_id", "L3"));
        e.flushNow();
        assertTrue(flushed("crm_action"));
        v.findViewById(R.id.coach_refresh).performClick();
        assertTrue(StandIn.waitFor(() -> Home.text(rows).contains("Sunita Joshi · followup_done")));
    }

    @Test public void rulesCardShowsTheCompanyRules() {
        boot(false);
        View v = openCoachScreen();
        // The rules text is built from the server's config in a fixed order of items.
        assertEquals("Work hours 09:30–18:30 · Lunch 13:30–14:15 · Idle reminder after 15 min · Warning after 60 min"
                        + " · Break allowance 45 min · Outside reminder after 30 min · Message target 20/day",
                ((TextView) v.findViewById(R.id.coach_rules_text)).getText().toString());
        assertEquals("Work days: Mon, Tue, Wed, Thu, Fri, Sat", ((TextView) v.findViewById(R.id.coach_rules_days)).getText().toString());
        assertEquals("Office area: set · 200 m around the office", ((TextView) v.findViewById(R.id.coach_rules_office)).getText().toString());
    }
}
