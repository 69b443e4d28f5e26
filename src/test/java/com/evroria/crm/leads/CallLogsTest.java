/*
 * Tests the call logs screen reached from the More tab: list order, the totals line, filter chips,
 * paging, the manager's team scope, row taps and inline recording playback. fixture() starts with
 * the usual agent so it can seed, adds user u9, then signs in as the chosen account and seeds two
 * leads and three calls for u9. The calls are one today not answered, one yesterday at 10:00
 * connected for 200 s, and one missed two days ago with no lead. openCallLogs() opens the screen
 * and waits for the first-page request with scope=mine.
 */
package com.evroria.crm.leads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evroria.crm.LeadDetailActivity;
import com.evroria.crm.R;
import com.evroria.crm.fragments.CallLogsFragment;
import com.evroria.crm.testing.StandIn;
import com.evroria.crm.utils.RecordingPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

/** Nina's calls: Rita Sen today (not answered), Om Prakash yesterday (connected, 200 s), an unknown number two days ago. */
@RunWith(RobolectricTestRunner.class)
public class CallLogsTest extends AppTest {

    private View root;
    private RecyclerView list;

    private void fixture(String email, String password) throws Exception {
        // The server is started under the agent account so addNina() can seed users; s.signIn then
        // switches to the account the test asks for.
        standIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        addNina();
        s.signIn(email, password);
        addLead("N1", "Om Prakash", "9876500021", "u9", "");
        addLead("N2", "Rita Sen", "9876500022", "u9", "");
        long now = System.currentTimeMillis();
        addCall("CN1", "N1", "u9", "9876500021", today() - 86_400_000L + 10 * 3_600_000L, 200, "connected");
        // Two hours back, clamped to the start of today so the call stays within today even just
        // after midnight; either way it is the newest of the three.
        addCall("CN2", "N2", "u9", "9876500022", Math.max(today(), now - 7_200_000L), 0, "not_answered");
        addCall("CN3", null, "u9", "9123456780", today() - 2 * 86_400_000L + 15 * 3_600_000L, 0, "missed");
    }

    /** More → Call logs, as the signed-in user. */
    private void openCallLogs() {
        open();
        // mark() comes after the More tab is shown, so the await below matches only the request
        // caused by the menu click.
        View more = tab(R.id.nav_more, "frag_more").getView();
        mark();
        more.findViewById(R.id.menu_call_logs).performClick();
        CallLogsFragment f = (CallLogsFragment) subScreen();
        root = f.getView();
        list = root.findViewById(R.id.call_logs_list);
        // startsWith allows further parameters after scope=mine.
        await("GET", "/mobile/call-logs", q -> q.startsWith("filter=all&page=1&per_page=30&scope=mine"));
    }

    private List<String> names() { return texts(list, R.id.lead_name); }

    private String total() { return ((TextView) root.findViewById(R.id.tv_total_count)).getText().toString(); }

    private void tapAndLoad(View v, String query) {
        mark();
        v.performClick();
        await("GET", "/mobile/call-logs", q -> q.contains(query));
    }

    @Test
    public void theListShowsMyCallsNewestFirstWithTotals() throws Exception {
        fixture(NINA, NINA_PASSWORD);
        openCallLogs();
        assertEquals(Arrays.asList("Rita Sen", "Om Prakash", "9123456780"), names());
        // The connected call's 200 s (3 min 20 s) shows as 3 min of talk time.
        assertEquals("3 calls · 3 min talk time", total());
        // addCall gives the zero-second calls disposition d4 and the connected call d1; they show
        // as these labels.
        assertEquals(Arrays.asList("No answer", "Interested", "No answer"), texts(list, R.id.call_disposition));
    }

    @Test
    public void aUtcCallTimeShowsInLocalTime() throws Exception {
        fixture(NINA, NINA_PASSWORD);
        JSONObject om = store().find("calls", "CN1");
        // Keeps the stored date (the first ten characters) and sets the time to 04:30 UTC, which
        // is 10:00 at IST's +05:30, so the row must convert from UTC to the phone's zone.
        om.put("called_at", om.getString("called_at").substring(0, 10) + "T04:30:00.000Z");
        openCallLogs();
        assertEquals("9876500021 · Yesterday 10:00", texts(list, R.id.call_meta).get(1));
    }

    @Test
    public void scrollingLoadsTheNextPageUntilTheStandInHasNoMore() throws Exception {
        fixture(NINA, NINA_PASSWORD);
        // 33 one-minute calls, from three days back onward, make 36 in all and sort after the
        // fixture's three calls.
        for (int i = 0; i < 33; i++) addCall("CX" + i, "N1", "u9", "9876500021", today() - (3 + i) * 86_400_000L, 60, "connected");
        openCallLogs();
        assertEquals(30, list.getAdapter().getItemCount());
        // The count 36 is the overall total, while the talk time matches the 30 loaded rows: 200 s
        // plus 27 × 60 s is 1820 s, shown as 30 min.
        assertEquals("36 calls · 30 min talk time", total());
        mark();
        // A 1500-pixel viewport makes the list shorter than its content, so scrolling past the end
        // asks for the next page.
        laidOut(list, 1500).scrollBy(0, 100_000);
        await("GET", "/mobile/call-logs", q -> q.contains("page=2&per_page=30"));
        assertEquals(36, list.getAdapter().getItemCount());
        laidOut(list, 1500).scrollBy(0, 100_000);
        // Page 2 brought the last 6 calls, so a further scroll must not request page 3.
        assertTrue(requests("/mobile/call-logs", q -> q.contains("&page=3&")).isEmpty());
    }

    @Test
    public void theFourFilterChipsNarrowTheList() throws Exception {
        fixture(NINA, NINA_PASSWORD);
        openCallLogs();
        tapAndLoad(root.findViewById(R.id.chip_today_logs), "filter=today");
        assertEquals(Arrays.asList("Rita Sen"), names());
        tapAndLoad(root.findViewById(R.id.chip_connected_logs), "filter=connected");
        assertEquals(Arrays.asList("Om Prakash"), names());
        // Only the 200 s connected call remains, so "call" is singular and the talk time is 3 min.
        assertEquals("1 call · 3 min talk time", total());
        tapAndLoad(root.findViewById(R.id.chip_not_connected_logs), "filter=not_connected");
        // not_connected covers both the not-answered and the missed call, newest first.
        assertEquals(Arrays.asList("Rita Sen", "9123456780"), names());
        tapAndLoad(root.findViewById(R.id.chip_all), "filter=all");
        assertEquals(3, names().size());
    }

    /**
     * Depth-first search for the first view whose text equals the given text exactly; unlike
     * shows(), it needs no visibility and no substring match.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aManagerSwitchesToTheTeamAndPicksAMember() throws Exception {
        fixture(StandIn.MANAGER, StandIn.MANAGER_PASSWORD);
        openCallLogs();
        // The scope switch is visible for the manager account.
        assertEquals(View.VISIBLE, root.findViewById(R.id.segment_scope).getVisibility());
        tapAndLoad(root.findViewById(R.id.seg_team), "scope=team");
        // Team scope also loads the team, which fills the member chips.
        await("GET", "/mobile/team", q -> true);
        ViewGroup chips = root.findViewById(R.id.team_chip_container);
        // The Everyone chip comes first, ahead of the per-member chips.
        assertEquals("Everyone", ((TextView) chips.getChildAt(0)).getText().toString());
        assertNotNull(withText(chips, "Ravi Kumar"));
        // A member chip reloads the list with agent_id added to team scope.
        tapAndLoad(withText(chips, "Nina Roy"), "scope=team&agent_id=u9");
        assertEquals(Arrays.asList("Rita Sen", "Om Prakash", "9123456780"), names());
        assertEquals(Arrays.asList("by Nina Roy", "by Nina Roy", "by Nina Roy"), texts(list, R.id.agent_line));
    }

    @Test
    public void theTeamScreenOpensAnAgentsCallsOfToday() throws Exception {
        // Admin account: the team screen's agent card opens that agent's calls with the today
        // filter already chosen.
        fixture(StandIn.ADMIN, StandIn.ADMIN_PASSWORD);
        open();
        View more = tab(R.id.nav_more, "frag_more").getView();
        more.findViewById(R.id.menu_team_live).performClick();
        View team = subScreen().getView();
        await("GET", "/mobile/team/overview", q -> true);
        // The name text itself need not be clickable, so the loop below climbs parents until it
        // reaches the view that holds the click listener.
        View card = withText(team, "Nina Roy");
        while (!card.hasOnClickListeners()) card = (View) card.getParent();
        // Marked just before the tap, so the await matches only the load the card opens.
        mark();
        card.performClick();
        await("GET", "/mobile/call-logs", q -> q.startsWith("filter=today&page=1&per_page=30&scope=team&agent_id=u9"));
        list = subScreen().getView().findViewById(R.id.call_logs_list);
        assertEquals(Arrays.asList("Rita Sen"), names());
        // The today chip is checked to match the filter the screen opened with.
        assertTrue(((android.widget.Checkable) subScreen().getView().findViewById(R.id.chip_today_logs)).isChecked());
    }

    @Test
    public void refreshReloadsTheFirstPage() throws Exception {
        fixture(NINA, NINA_PASSWORD);
        openCallLogs();
        // Added after the first load and placed within today, so only a reload can show it.
        addCall("CN4", "N1", "u9", "9876500021", Math.max(today(), System.currentTimeMillis() - 3_600_000L), 30, "connected");
        tapAndLoad(root.findViewById(R.id.btn_refresh), "filter=all&page=1");
        assertEquals(4, names().size());
    }

    @Test
    public void aRowOpensItsLeadOrTheUnknownNumber() throws Exception {
        fixture(NINA, NINA_PASSWORD);
        openCallLogs();
        // Row 1 is the connected call on lead N1, so the intent carries its lead_id.
        row(list, 1).performClick();
        assertEquals("N1", startedScreen(LeadDetailActivity.class).getStringExtra("lead_id"));
        // Row 2 has no lead, so the intent carries the number as unknown_phone and has no lead_id.
        row(list, 2).performClick();
        android.content.Intent unknown = startedScreen(LeadDetailActivity.class);
        assertEquals("9123456780", unknown.getStringExtra("unknown_phone"));
        assertFalse(unknown.hasExtra("lead_id"));
    }

    @Test
    public void aRecordingPlaysInlineAndPauses() throws Exception {
        fixture(NINA, NINA_PASSWORD);
        store().find("calls", "CN1").put("has_recording", true);
        openCallLogs();
        // The recording URL the app is expected to use under the server's base URL. Registering
        // media info for it lets ShadowMediaPlayer prepare it with a 90 000 ms duration.
        String url = s.server.url() + "/recordings/CN1.m4a";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(90_000, 0));
        View om = row(list, 1);
        // Row 0 has no recording, so its play button is gone.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.btn_play).getVisibility());
        om.findViewById(R.id.btn_play).performClick();
        idle();
        // Looked up again after playback starts, in case the row was rebound.
        om = row(list, 1);
        assertTrue(RecordingPlayer.getInstance().isPlaying("CN1"));
        assertEquals(View.VISIBLE, om.findViewById(R.id.playback_row).getVisibility());
        // The 90 000 ms duration shows as 1:30.
        assertTrue(((TextView) om.findViewById(R.id.playback_time)).getText().toString().endsWith(" / 1:30"));
        assertEquals("Pause recording", om.findViewById(R.id.btn_play).getContentDescription());
        om.findViewById(R.id.btn_play).performClick();
        idle();
        assertFalse(RecordingPlayer.getInstance().isPlaying("CN1"));
        assertEquals("Play recording", row(list, 1).findViewById(R.id.btn_play).getContentDescription());
    }
}
