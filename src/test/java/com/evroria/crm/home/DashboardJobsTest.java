/*
 * Tests the Dashboard tab card by card. Each test signs in through Home, starts MainActivity and
 * takes the dashboard fragment's view into v. It then compares the screen with figures fetched
 * directly from the StandIn server via data(), so expected values follow the server's data rather
 * than fixed numbers. Loads finish asynchronously, so most checks poll with StandIn.waitFor.
 * Request counts come from the server log, matched by the text prefix of each entry, for example
 * "GET /mobile/dashboard". After each test, stop() restores the default time zone and stops the
 * server.
 */
package com.evroria.crm.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evroria.crm.MainActivity;
import com.evroria.crm.R;
import com.evroria.crm.data.PrefsManager;
import com.evroria.crm.fragments.TeamFragment;
import com.evroria.crm.testing.StandIn;
import com.evroria.crm.utils.PendingOutcomes;
import com.evroria.crm.utils.TalkSplit;
import com.evroria.crm.utils.TrackingSetup;
import com.evroria.crm.v25.PanelActivity;
import com.evroria.crm.v25.SetupActivity;
import com.evroria.crm.views.TargetRingView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.TimeZone;

/** The Dashboard tab, against the stand-in's counts. */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {

    private StandIn s;
    private MainActivity a;
    private View v;
    /**
     * Set only by tests that change the default time zone; stop() puts it back so later tests see
     * the usual zone.
     */
    private TimeZone tz;
    private final Application app = (Application) StandIn.app();

    /**
     * Both fields are null-checked because a test can fail before assigning them.
     */
    @After public void stop() { if (tz != null) TimeZone.setDefault(tz); if (s != null) s.stop(); }

    private void open(String email, String password) {
        s = Home.signedIn(email, password);
        a = Home.start().get();
        v = Home.frag(a, "frag_dashboard").getView();
    }

    /**
     * Unwraps the "data" object of a GET to the server; optJSONObject gives null when the response
     * has no such key.
     */
    private JSONObject data(String path) { return s.call("GET", path, null).optJSONObject("data"); }
    private String text(int id) { return ((TextView) v.findViewById(id)).getText().toString(); }
    /**
     * Matching by prefix ignores the query string, so "GET /mobile/talktime" counts both the today
     * and 7days requests.
     */
    private int count(String request) {
        int n = 0;
        for (Object r : s.requests()) if (r.toString().startsWith(request)) n++;
        return n;
    }

    /**
     * The ring's centre is today_calls "/" daily_call_target; for example 12 calls against a
     * target of 40 reads "12/40".
     */
    @Test public void heroShowsGreetingSyncRingStreakAndRank() {
        open(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        JSONObject d = data("/mobile/dashboard?period=today");
        TargetRingView ring = v.findViewById(R.id.target_ring);
        String centre = d.optInt("today_calls") + "/" + d.optInt("daily_call_target");
        assertTrue(StandIn.waitFor(() -> centre.equals(ring.getCenterText())));
        assertTrue(text(R.id.dashboard_greeting).endsWith(", Ravi"));
        assertEquals("Synced just now", text(R.id.tv_last_sync));
        assertEquals("calls today", text(R.id.tv_ring_caption));
        assertEquals("🔥 " + d.optInt("streak_days") + "-day streak", text(R.id.pill_streak));
        assertEquals("#" + d.optInt("rank") + " of " + d.optInt("team_size") + " today", text(R.id.pill_rank));
    }

    @Test public void companyChipOpensThePickerOnlyForSeveralCompanies() throws Exception {
        s = Home.signedIn(StandIn.ADMIN, StandIn.ADMIN_PASSWORD);
        // Empties the stored company list so the dashboard has to fetch /mobile/companies again.
        PrefsManager.getInstance(app).setCompanies("[]");   // a session from before the list was kept
        java.lang.reflect.Field last = com.evroria.crm.utils.CompanySwitcher.class.getDeclaredField("lastFetchAt");
        last.setAccessible(true);
        last.setLong(null, 0);                               // the fetch throttle is static: no earlier test's fetch
        a = Home.start().get();
        TextView chip = Home.frag(a, "frag_dashboard").getView().findViewById(R.id.tv_company_chip);
        // The chip gains the two spaces and ▾ only after the fetched list shows the admin belongs
        // to more than one company.
        assertTrue(StandIn.waitFor(() -> "Sunrise Homes  ▾".equals(chip.getText().toString())));
        assertNotNull(s.last("GET", "/mobile/companies"));
        chip.performClick();
        android.widget.ListView list = ((androidx.appcompat.app.AlertDialog) Home.dialog("Switch company")).getListView();
        // Item 1 of the picker is the second company, Sunrise Rentals, which the next click
        // chooses.
        assertEquals("Sunrise Rentals", list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);
        // The choice is saved at once in PrefsManager as company id c2.
        assertEquals("c2", PrefsManager.getInstance(app).getCompanyId());
        assertEquals("Switched to Sunrise Rentals", ShadowToast.getTextOfLatestToast());
        a = Home.start().get();   // the app starts again on Sunrise Rentals: its leads, not Sunrise Homes'
        ((com.google.android.material.bottomnavigation.BottomNavigationView) a.findViewById(R.id.bottom_nav))
                .setSelectedItemId(R.id.nav_leads);
        View leads = Home.frag(a, "frag_leads").getView();
        assertTrue(StandIn.waitFor(() -> Home.text(leads).contains("\nImran Shaikh\n")
                && Home.text(leads).contains("\n2 leads · all called\n")));

        // The agent belongs to one company, so the chip has no arrow and a tap only shows a toast.
        s.signIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        a = Home.start().get();
        TextView one = Home.frag(a, "frag_dashboard").getView().findViewById(R.id.tv_company_chip);
        assertEquals("Sunrise Homes", one.getText().toString());
        one.performClick();
        assertEquals("You belong to one company", ShadowToast.getTextOfLatestToast());
    }

    @Test public void needsYouNowShowsOnlyWhatIsDueAndOpensItsTab() {
        open(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        JSONObject d = data("/mobile/dashboard?period=today");
        assertTrue(StandIn.waitFor(() -> "Synced just now".equals(text(R.id.tv_last_sync))));
        assertEquals("Needs you now", text(R.id.tv_needs_title));
        // Each row holds a card view, its count TextView and the count the server reports for it.
        int[][] cards = {{R.id.needs_overdue, R.id.tv_needs_overdue, d.optInt("overdue_followups")},
                {R.id.needs_due_soon, R.id.tv_needs_due_soon, d.optInt("due_soon_followups")},
                {R.id.needs_not_called, R.id.tv_needs_not_called, d.optInt("leads_not_called")},
                {R.id.needs_pending, R.id.tv_needs_pending, d.optInt("pending_followups")}};
        for (int[] c : cards) {
            assertEquals(String.valueOf(c[2]), text(c[1]));
            // A card shows only when its count is above zero, and a zero count leaves it GONE.
            assertEquals(c[2] > 0 ? View.VISIBLE : View.GONE, v.findViewById(c[0]).getVisibility());
        }
        // The not-called card switches the bottom navigation to the dialer tab.
        v.findViewById(R.id.needs_not_called).performClick();
        StandIn.waitFor(() -> true);
        assertEquals(R.id.nav_dialer, Home.tab(a));
    }

    @Test public void periodChipsReloadTheStatsStripAndTalkTime() {
        open(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        JSONObject d = data("/mobile/dashboard?period=7days"), t = data("/mobile/talktime?period=7days");
        // Lets the initial dashboard loads settle before the chip is clicked; the result of this
        // wait is not asserted.
        StandIn.waitFor(() -> count("GET /mobile/dashboard") == 2);
        v.findViewById(R.id.chip_7days).performClick();
        assertTrue(StandIn.waitFor(() -> String.valueOf(d.optInt("total_calls")).equals(text(R.id.stat_overall_calls))
                && TalkSplit.line(t.optInt("sim_talktime"), t.optInt("wa_talktime"), t.optString("wa_confidence"))
                        .equals(text(R.id.stat_talk_split))));
        // Missed calls are left out of the connection rate: with 20 total, 4 missed and 8
        // connected, it is 8*100/16, which shows "50%".
        int dialled = d.optInt("total_calls") - d.optInt("missed_calls");
        assertEquals(Math.round(d.optInt("connected_calls") * 100f / dialled) + "%", text(R.id.stat_connection_rate));
        assertEquals(String.valueOf(d.optInt("connected_calls")), text(R.id.stat_connected_value));
        assertEquals(String.valueOf(t.optInt("personal_calls")), text(R.id.stat_personal_calls));
        assertNotNull(s.last("GET", "/mobile/talktime"));
        assertEquals("period=7days", s.last("GET", "/mobile/talktime").query);
        // A snapshot, so the next wait can tell that the Yesterday chip caused a new talk-time
        // request.
        int talks = count("GET /mobile/talktime");
        v.findViewById(R.id.chip_yesterday).performClick();
        // Yesterday sends period=yesterday to the dashboard, but the talk-time request that
        // follows asks for today.
        assertTrue(StandIn.waitFor(() -> "period=yesterday".equals(s.last("GET", "/mobile/dashboard").query)
                && count("GET /mobile/talktime") > talks));
        assertEquals("period=today", s.last("GET", "/mobile/talktime").query);   // no "yesterday" talk time
    }

    @Test public void leaderboardShowsTheTeamForTheChosenPeriod() {
        open(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        View card = v.findViewById(R.id.leaderboard_card);
        android.widget.LinearLayout rows = v.findViewById(R.id.leaderboard_rows);
        assertTrue(StandIn.waitFor(() -> card.getVisibility() == View.VISIBLE));
        JSONArray week = data("/mobile/leaderboard?period=week").optJSONArray("board");
        // The title changes as soon as the segment is tapped; the rows arrive with the later
        // leaderboard response.
        v.findViewById(R.id.seg_lb_week).performClick();
        assertEquals("Team this week", text(R.id.tv_leaderboard_title));
        // At most 8 rows are drawn, so a 12-entry board shows 8 and a 5-entry board shows 5.
        assertTrue(StandIn.waitFor(() -> rows.getChildCount() == Math.min(8, week.length())
                && String.valueOf(week.optJSONObject(0).optInt("calls")).equals(((TextView) rows.getChildAt(0).findViewById(R.id.lb_calls)).getText().toString())));
        assertEquals("period=week", s.last("GET", "/mobile/leaderboard").query);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            JSONObject r = week.optJSONObject(i);
            assertEquals(r.optString("name"), ((TextView) row.findViewById(R.id.lb_name)).getText().toString());
            assertEquals(String.valueOf(r.optInt("calls")), ((TextView) row.findViewById(R.id.lb_calls)).getText().toString());
            // The "you" pill shows only on the row whose entry has is_me true.
            assertEquals(r.optBoolean("is_me") ? View.VISIBLE : View.GONE, row.findViewById(R.id.lb_you_pill).getVisibility());
        }
    }

    @Test public void coPilotCardShowsTheTopSuggestionAndTakesABreak() {
        open(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        JSONObject top = data("/mobile/coach/today").optJSONArray("suggestions").optJSONObject(0);
        Home.idle(1_500);   // the engine's first tick loads the coach rules
        View card = v.findViewById(R.id.coach_card);
        assertTrue(StandIn.waitFor(() -> card.getVisibility() == View.VISIBLE
                && top.optString("title").equals(text(R.id.coach_card_title))));
        TextView breakBtn = v.findViewById(R.id.coach_card_break);
        assertEquals("Take a break", breakBtn.getText().toString());
        breakBtn.performClick();
        // The break sheet is found by its dialog title; its start button begins the break.
        Dialog sheet = Home.dialog("Break allowance");
        sheet.findViewById(R.id.sb_start).performClick();
        // The button label flips at once, while the break_start event is posted asynchronously and
        // is therefore polled for.
        assertEquals("End break", breakBtn.getText().toString());
        assertTrue(StandIn.waitFor(() -> s.last("POST", "/mobile/coach/events") != null
                && s.last("POST", "/mobile/coach/events").body.contains("break_start")));
        // A second tap ends the break directly, with no sheet, and shows a toast.
        breakBtn.performClick();
        assertEquals("Take a break", breakBtn.getText().toString());
        assertEquals("Break ended. Back to work.", ShadowToast.getTextOfLatestToast());
        v.findViewById(R.id.coach_card_action).performClick();
        StandIn.waitFor(() -> true);
        // A top suggestion whose action is "followups" opens the follow-ups tab; any other action
        // opens the dialer.
        assertEquals("followups".equals(top.optString("action")) ? R.id.nav_followups : R.id.nav_dialer,
                Home.tab(a));
    }

    @Test public void callTrackingBannerCountsMissingStepsAndOpensTheFirst() {
        open(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        List<String> missing = TrackingSetup.missing(app);
        assertFalse(missing.isEmpty());
        // The word agrees with the count: 1 reads " step left", and 3 reads "3 steps left".
        assertEquals("Set up call tracking · " + missing.size() + (missing.size() == 1 ? " step left" : " steps left"),
                text(R.id.call_track_status));
        v.findViewById(R.id.btn_setup_tracking).performClick();
        // The button toasts the label of the first missing step and starts an activity for it.
        assertEquals(TrackingSetup.label(missing.get(0)), ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void myReportCardAndForManagersTheTeamReport() throws Exception {
        tz = Home.india();   // "Today's" is the phone's date against the report's day
        open(StandIn.MANAGER, StandIn.MANAGER_PASSWORD);
        JSONObject d = data("/coach/my-report"), me = d.optJSONObject("me");
        View card = v.findViewById(R.id.report_card);
        assertTrue(StandIn.waitFor(() -> card.getVisibility() == View.VISIBLE));
        assertEquals("Today's report", text(R.id.report_card_title));
        String rating = me.optString("rating");
        // Only the first letter of the rating is capitalised; for example "steady" shows as
        // "Steady".
        assertEquals(rating.substring(0, 1).toUpperCase() + rating.substring(1), text(R.id.report_card_rating));
        assertEquals("📝 Sit in on Priya's calls after lunch", text(R.id.report_card_note));
        // The headline is checked at both ends, so the text between connected and the rank is left
        // free.
        assertTrue(text(R.id.report_card_headline).startsWith(me.optInt("calls") + " calls · " + me.optInt("connected")
                + " connected"));
        assertTrue(text(R.id.report_card_headline).endsWith("rank " + me.optInt("rank") + " of " + d.optInt("team_size")));
        card.performClick();
        StandIn.waitFor(() -> true);
        // Tapping the card opens the team screen as the sub-screen, and that screen then requests
        // the daily report.
        assertTrue(a.isSubScreenOpen());
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("sub_screen") instanceof TeamFragment);
        assertTrue(StandIn.waitFor(() -> s.last("GET", "/coach/daily-report") != null));
    }

    @Test public void licenceAndSetupBannersSitUnderTheHero() throws Exception {
        s = Home.signedIn(StandIn.ADMIN, StandIn.ADMIN_PASSWORD);
        // Marking setup as not done on the server's company makes the setup banner appear in the
        // strip.
        s.server.store().company().put("setup_done", false);
        a = Home.start().get();
        v = Home.frag(a, "frag_dashboard").getView();
        View strip = v.findViewWithTag("v25_strip");
        assertTrue(StandIn.waitFor(() -> Home.text(strip).contains("Finish your setup")));
        assertTrue(Home.text(strip).contains("No active licence: the CRM is view only."));
        Home.withText(strip, "No active licence: the CRM is view only.").performClick();
        // Each getNextStartedActivity call takes the next started intent, so the two taps are
        // checked in order.
        Intent plan = shadowOf(app).getNextStartedActivity();
        assertEquals(PanelActivity.class.getName(), plan.getComponent().getClassName());
        assertEquals("plan", plan.getStringExtra("screen"));
        Home.withText(strip, "Finish your setup — 2 minutes. Tell us what you sell and who you sell to; we add the right"
                + " lead details, stages and messages. Tap to start.").performClick();
        Intent setup = shadowOf(app).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        assertEquals("rerun", setup.getStringExtra("mode"));
    }

    @Test public void workQueueCardListsCallsThatNeedAnOutcome() {
        s = Home.signedIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        long now = System.currentTimeMillis();
        // The pending outcome is stored before the app starts, so the dashboard already finds it
        // when it is built; its two timestamps are two minutes and 45 seconds before now.
        PendingOutcomes.add(app, PendingOutcomes.item("c-1", "41", "9876500001", "L1", "Neha Kulkarni", 75,
                "outgoing", now - 120_000, now - 45_000, false, null));
        a = Home.start().get();
        View card = Home.frag(a, "frag_dashboard").getView().findViewWithTag("yk_work_queue_card");
        assertNotNull(card);
        // One item makes the card use the singular form "call needs".
        assertTrue(Home.text(card).contains("1 call needs an outcome"));
        assertTrue(Home.text(card).contains("Neha Kulkarni"));
    }

    @Test public void pullToRefreshReloadsCountsLeaderboardAndCoach() throws Exception {
        open(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        SwipeRefreshLayout swipe = v.findViewById(R.id.dashboard_refresh);
        // Waits for the start-up refresh and the coach's first suggestions, so none of those
        // requests land after the log is cleared.
        assertTrue(StandIn.waitFor(() -> !swipe.isRefreshing()
                && com.evroria.crm.coach.CoachEngine.peek().lastSuggestions() != null));
        // The refresh listener is read from SwipeRefreshLayout's mListener field and called
        // directly, just as a swipe would call it.
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        // Clearing the log before the refresh means every count below measures only this refresh.
        s.server.clearRequests();
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        // The spinner turns on as soon as the refresh starts, and it must turn off only after the
        // loads finish.
        assertTrue(swipe.isRefreshing());
        assertTrue(StandIn.waitFor(() -> !swipe.isRefreshing() && count("GET /mobile/leaderboard") == 1
                && count("GET /mobile/coach/today") == 1));
        // Each endpoint is fetched exactly once per pull, so a duplicated load would fail these
        // counts.
        assertEquals(1, count("GET /mobile/dashboard"));
        assertEquals(1, count("GET /mobile/talktime"));
        assertEquals(1, count("GET /coach/my-report"));
    }
}
