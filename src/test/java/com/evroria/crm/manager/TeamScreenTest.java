/*
 * Exercises the team screen for managers and admins against a StandIn server. It covers the live
 * presence list and its ordering, the daily report opened from the Dashboard card, week and month
 * reports with period stepping, awards, and coaching mode. Each test signs in on its own, either
 * directly or through reportMode, which sets the static TeamFragment.PRESET_MODE before opening
 * the fragment; tearDown clears it again so the next test starts without it. For the writes tested
 * here, the tests check both the body that was sent and the read-only toast shown after the
 * refusal.
 */
package com.evroria.crm.manager;

import static com.evroria.crm.manager.Screens.body;
import static com.evroria.crm.manager.Screens.find;
import static com.evroria.crm.manager.Screens.press;
import static com.evroria.crm.manager.Screens.request;
import static com.evroria.crm.manager.Screens.screen;
import static com.evroria.crm.manager.Screens.tap;
import static com.evroria.crm.manager.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.evroria.crm.MainActivity;
import com.evroria.crm.R;
import com.evroria.crm.fragments.TeamFragment;
import com.evroria.crm.testing.StandIn;
import com.evroria.stub.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** Team (TeamFragment): the live view, the daily report, week / month reports, awards, coaching. */
@RunWith(RobolectricTestRunner.class)
public class TeamScreenTest {

    /**
     * Assigned inside each test or helper; tearDown checks for null because a test can fail before
     * it starts the server.
     */
    private StandIn s;

    @After public void tearDown() {
        TeamFragment.PRESET_MODE = null;
        if (s != null) s.stop();
    }

    /** The manager's team in report mode, opened as the Dashboard's report card opens it. */
    private View reportMode() {
        s = StandIn.start().signIn(StandIn.MANAGER, StandIn.MANAGER_PASSWORD);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Set before the fragment is opened, so the screen comes up in report mode.
        TeamFragment.PRESET_MODE = "report";
        a.openSubScreen(new TeamFragment(), "Team");
        // "#" matches the first rank-numbered row, so the wait ends once the report has rows.
        return screen(a, "#");
    }

    /** Week or month report of the last finished month, its Employee of the Month card shown. */
    private View lastMonth() {
        View root = reportMode();
        tap(root, "Month");
        assertTrue(StandIn.waitFor(() -> find(root, "Team score") != null));
        // If the month shown is the current one, marked "(live)", the test steps back one period
        // to reach a finished month, which shows the award card.
        if (((TextView) root.findViewById(R.id.mgr_subtitle)).getText().toString().endsWith("(live)")) {
            tap(root, "‹");
        }
        assertTrue(StandIn.waitFor(() -> find(root, "🥇 ") != null));
        return root;
    }

    private static String summary(View root) {
        return ((TextView) root.findViewById(R.id.mgr_summary)).getText().toString();
    }

    @Test public void liveView_sortsByStatus_filtersByTeam_andOpensAnAgentsCalls() throws Exception {
        s = StandIn.start().signIn(StandIn.ADMIN, StandIn.ADMIN_PASSWORD);
        MainActivity a = Screens.startOnMore();
        a.findViewById(R.id.menu_team_live).performClick();
        View root = screen(a, "Priya Shah");

        // Seeded presence: Priya on a call, Ravi on a break, Mohan not signed in.
        List<String> t = texts(root);
        // The rows follow status order: on a call, then on a break, then not signed in.
        assertTrue(t.indexOf("Priya Shah") < t.indexOf("Ravi Kumar"));
        assertTrue(t.indexOf("Ravi Kumar") < t.indexOf("Mohan Das"));
        // The status label is the next visible text after the agent's name.
        assertTrue(t.get(t.indexOf("Priya Shah") + 1).equals("On call"));
        JSONObject totals = s.call("GET", "/mobile/team/overview", null).getJSONObject("data").getJSONObject("totals");
        // The summary's counts are checked against the totals the server itself reports for the
        // overview.
        assertTrue(summary(root), summary(root).startsWith("2 of 3 online · " + totals.getInt("calls") + " calls · "
                + totals.getInt("connected") + " connected"));
        assertTrue(find(root, "Idle 25m · Last call") != null);          // coaching line
        assertTrue(find(root, "0/1 talk calls recorded") != null);       // recording health

        // Choosing a team chip hides the agent who is outside that team.
        tap(root, "Pune West · 2/2");
        assertNull(find(root, "Mohan Das"));
        assertTrue(find(root, "Sunrise Homes · 2 agents") != null);

        tap(root, "Priya Shah");
        // Opening an agent requests team-scoped call logs for today, filtered to that agent's id.
        assertTrue(request(s, "GET", "/mobile/call-logs", "scope=team").query.contains("filter=today"));
        assertTrue(request(s, "GET", "/mobile/call-logs", "agent_id=u4") != null);
    }

    @Test public void statusOrder_putsStatusBeforeCalls_andMoreCallsFirstWithinAStatus() throws Exception {
        s = StandIn.start().signIn(StandIn.MANAGER, StandIn.MANAGER_PASSWORD);
        // Both agents on a call: Ravi (4 calls today) before Priya (2).
        @SuppressWarnings("unchecked")
        Map<String, JSONObject> presence = (Map<String, JSONObject>) s.server.store().runtime
                .computeIfAbsent("presence", k -> new java.util.concurrent.ConcurrentHashMap<String, JSONObject>());
        s.server.store().runtime.put("presence_seeded", true);
        presence.put("u3", new JSONObject().put("status", "on_call").put("at", System.currentTimeMillis()));
        presence.put("u4", new JSONObject().put("status", "on_call").put("at", System.currentTimeMillis()));
        MainActivity a = Screens.startOnMore();
        a.findViewById(R.id.menu_team_live).performClick();
        View root = screen(a, "Priya Shah");
        List<String> t = texts(root);
        // Both agents share a status, so the one with more calls today sorts first.
        assertTrue(t.indexOf("Ravi Kumar") < t.indexOf("Priya Shah"));

        // Priya on a call, Ravi idle: status wins over calls; stale heartbeats are offline, sorted after idle.
        presence.put("u3", new JSONObject().put("status", "available").put("at", System.currentTimeMillis()));
        // ↻ reloads the list, picking up the changed presence.
        tap(root, "↻");
        assertTrue(StandIn.waitFor(() -> texts(root).contains("Idle")));
        t = texts(root);
        assertTrue(t.indexOf("Priya Shah") < t.indexOf("Ravi Kumar"));
        // The heartbeat here is 600,000 ms, ten minutes old, so the agent shows Offline even
        // though the stored status is on_call.
        presence.put("u4", new JSONObject().put("status", "on_call").put("at", System.currentTimeMillis() - 600_000L));
        tap(root, "↻");
        assertTrue(StandIn.waitFor(() -> texts(root).contains("Offline")));
        t = texts(root);
        assertTrue(t.indexOf("Ravi Kumar") < t.indexOf("Priya Shah"));
        // Only one of the two agents still counts as online.
        assertTrue(summary(root).startsWith("1 of 2 online"));
    }

    @Test public void dailyReport_fromTheDashboard_stepsDays_sendsANote_andOpensCalls() throws Exception {
        s = StandIn.start().signIn(StandIn.MANAGER, StandIn.MANAGER_PASSWORD);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View card = a.findViewById(R.id.report_card);
        // The Dashboard report card stays hidden until it has loaded.
        assertTrue(StandIn.waitFor(() -> card.getVisibility() == View.VISIBLE));
        card.performClick();
        View root = screen(a, "#");
        // The first daily-report query is "date=" followed by the day, so substring(5) leaves the
        // ISO day.
        String day = request(s, "GET", "/coach/daily-report", "date=").query.substring(5);
        assertTrue(find(root, "#1  ") != null && find(root, "#2  ") != null);
        assertTrue(summary(root).contains(" connected ("));

        String dayBefore = java.time.LocalDate.parse(day).minusDays(1).toString();
        // Clearing the log means the next request seen is the one caused by stepping back.
        s.server.clearRequests();
        tap(root, "‹");
        assertEquals("date=" + dayBefore, request(s, "GET", "/coach/daily-report", null).query);

        tap(root, "Send note");
        Screens.type(0, "Call the hot leads first");
        press(DialogInterface.BUTTON_POSITIVE);
        JSONObject note = body(s, "POST", "/coach/daily-report/note");
        assertEquals(dayBefore, note.getString("day"));
        assertEquals("Call the hot leads first", note.getString("note"));
        // The note is addressed to one of the two agent ids.
        assertTrue(note.getString("user_id").matches("u[34]"));
        // The same logged note request was answered with 403, and the screen shows
        // Store.READ_ONLY_MESSAGE as a toast.
        assertEquals(403, request(s, "POST", "/coach/daily-report/note", null).status);
        assertTrue(StandIn.waitFor(() -> Store.READ_ONLY_MESSAGE.equals(ShadowToast.getTextOfLatestToast())));

        tap(root, "Calls");
        // Calls opens the chosen agent's call logs over a week.
        assertTrue(request(s, "GET", "/mobile/call-logs", "agent_id=" + note.getString("user_id")).query.contains("filter=week"));
    }

    @Test public void weekAndMonthReports_showGradesAndPillars_andStepPeriods() {
        View root = reportMode();
        tap(root, "Week");
        String q = request(s, "GET", "/performance/report", "period=week").query;
        assertTrue(StandIn.waitFor(() -> find(root, "Results ") != null));
        assertTrue(find(root, "Team score ") != null);
        assertTrue(texts(root).stream().anyMatch(x -> x.matches("[ABCD] · \\d+(\\.\\d+)?")));
        assertTrue(find(root, "Results ").getText().toString().matches("Results \\d+ · Effort \\d+ · Quality \\d+ · Discipline \\d+"));

        s.server.clearRequests();
        tap(root, "‹");
        String back = request(s, "GET", "/performance/report", "period=week").query;
        // The queries are compared as strings; with the ISO date in the same position, the earlier
        // week sorts lower.
        assertTrue(back.compareTo(q) < 0);                            // a week earlier
        s.server.clearRequests();
        tap(root, "Month");
        assertTrue(request(s, "GET", "/performance/report", "period=month") != null);
    }

    @Test public void employeeOfTheMonth_andSpotAward_reachTheStandIn_andTheRefusalShows() throws Exception {
        View root = lastMonth();
        // Confirm asks again in a dialog before the award is posted.
        tap(root, "Confirm");
        press(DialogInterface.BUTTON_POSITIVE);
        JSONObject eom = body(s, "POST", "/performance/award");
        assertEquals("employee_of_month", eom.getString("code"));
        assertTrue(eom.getString("user_id").matches("u[34]"));
        // The period key is year and month, for the finished month being shown.
        assertTrue(eom.getString("period_key").matches("\\d{4}-\\d{2}"));
        assertTrue(StandIn.waitFor(() -> Store.READ_ONLY_MESSAGE.equals(ShadowToast.getTextOfLatestToast())));

        s.server.clearRequests();
        tap(root, "Spot award");
        // The first field takes the amount and the second the note; the amount is sent as a
        // number.
        Screens.type(0, "500");
        Screens.type(1, "Best follow-up discipline");
        press(DialogInterface.BUTTON_POSITIVE);
        JSONObject spot = body(s, "POST", "/performance/award");
        assertEquals("spot", spot.getString("code"));
        assertEquals(500.0, spot.getDouble("amount"), 0);
        assertEquals("Best follow-up discipline", spot.getString("note"));
    }

    @Test public void coachingMode_putsTheChosenMode() throws Exception {
        View root = reportMode();
        tap(root, "Week");
        assertTrue(StandIn.waitFor(() -> find(root, "Coaching mode") != null));
        tap(root, "Coaching mode");
        // Item 1 of the mode list sends the learn mode.
        Screens.pick(1);
        JSONObject b = body(s, "PUT", "/performance/coaching");
        assertEquals("learn", b.getString("mode"));
        assertTrue(b.getString("user_id").matches("u[34]"));
        assertTrue(StandIn.waitFor(() -> Store.READ_ONLY_MESSAGE.equals(ShadowToast.getTextOfLatestToast())));
    }
}
