/*
 * Tests the follow-ups tab: day sections, filter chips, empty and error states, pull to refresh,
 * and the card actions that open, call, WhatsApp, complete and reschedule. openFollowUps() signs
 * in as user u9 with three leads and, when asked, six follow-ups spread around today, then opens
 * the tab and waits for the today list request. Each chip is checked by the exact query it sends.
 * Writes reach the server, which answers with Store.READ_ONLY_MESSAGE, and the tests check that
 * the app shows that refusal.
 */
package com.evroria.crm.leads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evroria.crm.LeadDetailActivity;
import com.evroria.crm.R;
import com.evroria.crm.fragments.FollowUpsFragment;
import com.evroria.crm.fragments.RecallFragment;
import com.evroria.crm.services.CallTrackingService;
import com.evroria.stub.Server;
import com.evroria.stub.Store;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Nina's follow-ups: one earlier today, one later today, one yesterday, two ahead, one done. */
@RunWith(RobolectricTestRunner.class)
public class FollowUpsTabTest extends AppTest {

    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86_400_000L;
    private View root;
    private RecyclerView list;

    private void openFollowUps(boolean withFollowups) throws Exception {
        standIn(com.evroria.crm.testing.StandIn.AGENT, com.evroria.crm.testing.StandIn.AGENT_PASSWORD);
        addNina();
        s.signIn(NINA, NINA_PASSWORD);
        addLead("N1", "Om Prakash", "9876500021", "u9", "");
        addLead("N2", "Rita Sen", "9876500022", "u9", "");
        addLead("N3", "Sara Ali", "9876500023", "u9", "");
        if (withFollowups) {
            long now = System.currentTimeMillis();
            // FA is one hour ago, clamped to the start of today, so it is earlier today even just
            // after midnight.
            addFollowup("FA", "N1", "u9", Math.max(today(), now - 3_600_000L), "pending");
            // FB is one hour ahead, capped one second before tomorrow, so it stays later today
            // even late in the evening.
            addFollowup("FB", "N2", "u9", Math.min(today() + DAY - 1000, now + 3_600_000L), "pending");
            addFollowup("FC", "N3", "u9", today() - DAY + 11 * 3_600_000L, "pending");
            addFollowup("FD", "N1", "u9", today() + DAY + 10 * 3_600_000L, "pending");
            addFollowup("FE", "N2", "u9", today() + 3 * DAY + 12 * 3_600_000L, "pending");
            // FF is done, so it appears only under the completed chip.
            addFollowup("FF", "N3", "u9", today() - 2 * DAY + 9 * 3_600_000L, "done");
        }
        open();
        FollowUpsFragment f = tab(R.id.nav_followups, "frag_followups");
        root = f.getView();
        list = root.findViewById(R.id.followups_list);
        // Exact equality: the first load is the today list with perPage=50.
        await("GET", "/mobile/followups", q -> q.equals("today=1&perPage=50"));
    }

    private String text(int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    private List<String> headers() { return texts(list, R.id.tv_header_title); }

    private List<String> names() { return texts(list, R.id.tv_lead_name); }

    private void chip(int id, String query) {
        mark();
        root.findViewById(id).performClick();
        // Each chip's load is matched by its exact filter followed by &perPage=50.
        await("GET", "/mobile/followups", q -> q.equals(query + "&perPage=50"));
    }

    private static String dayLabel(long ms) {
        // Builds the dated section header: short weekday, day and short month, uppercased with
        // Locale.US, in the default zone that standIn() set.
        return new SimpleDateFormat("EEE d MMM", Locale.US).format(new Date(ms)).toUpperCase(Locale.US);
    }

    @Test
    public void todayListPutsWhatIsPastFirstAndTheCountsLineSumsUp() throws Exception {
        openFollowUps(true);
        // A separate overdue request with perPage=10 feeds the counts line, so the test waits for
        // it before reading the subtitle.
        await("GET", "/mobile/followups", q -> q.equals("overdue=1&perPage=10"));
        // Today's past item comes under OVERDUE, ahead of the TODAY section.
        assertEquals(Arrays.asList("OVERDUE", "TODAY"), headers());
        assertEquals(Arrays.asList("Om Prakash", "Rita Sen"), names());
        assertEquals("2 due today · 1 overdue", text(R.id.followups_subtitle));
    }

    @Test
    public void theChipsListUpcomingOverdueAndCompletedByDay() throws Exception {
        openFollowUps(true);
        chip(R.id.chip_upcoming, "upcoming=1");
        // The follow-up one day ahead is headed TOMORROW; the one three days ahead gets a dated
        // header.
        assertEquals(Arrays.asList("TOMORROW", dayLabel(today() + 3 * DAY + 12 * 3_600_000L)), headers());
        assertEquals(Arrays.asList("Om Prakash", "Rita Sen"), names());
        chip(R.id.chip_overdue, "overdue=1");
        assertEquals(Arrays.asList("YESTERDAY"), headers());
        assertEquals(Arrays.asList("Sara Ali"), names());
        chip(R.id.chip_completed, "completed_days=30");
        assertEquals(Arrays.asList("Sara Ali"), names());
        // Position 0 holds a header, so the completed card is at 1.
        View done = row(list, 1);
        assertEquals(View.VISIBLE, done.findViewById(R.id.tv_completed_pill).getVisibility());
        // A completed card shows its pill and hides its action buttons.
        assertEquals(View.GONE, done.findViewById(R.id.action_row).getVisibility());
    }

    @Test
    public void emptyListsSayWhatTheFilterMeans() throws Exception {
        openFollowUps(false);
        assertEquals(View.VISIBLE, root.findViewById(R.id.empty_state).getVisibility());
        assertEquals("Nothing due today", text(R.id.empty_message));
        await("GET", "/mobile/followups", q -> q.equals("overdue=1&perPage=10"));
        assertEquals("All clear · nothing due today", text(R.id.followups_subtitle));
        chip(R.id.chip_completed, "completed_days=30");
        assertEquals("No completed follow-ups", text(R.id.empty_message));
        assertEquals(View.GONE, list.getVisibility());
        // With the server stopped, the next load fails. No request gets logged to await, so the
        // test polls for the error text.
        s.stop();
        root.findViewById(R.id.chip_overdue).performClick();
        assertTrue(com.evroria.crm.testing.StandIn.waitFor(() -> "Could not load follow-ups".equals(text(R.id.empty_message))));
        assertEquals("Pull down to retry.", text(R.id.empty_subtitle));
    }

    @Test
    public void pullToRefreshReloadsTheListAndBothCounts() throws Exception {
        openFollowUps(true);
        addFollowup("FG", "N3", "u9", Math.min(today() + DAY - 1000, System.currentTimeMillis() + 7_200_000L), "pending");
        mark();
        // SwipeRefreshLayout keeps its listener in the private field mListener. Reading it by
        // reflection and calling onRefresh runs the refresh path without simulating a pull
        // gesture.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(root.findViewById(R.id.swipe_refresh))).onRefresh();
        // A refresh reloads the list and then both counts: today and overdue, each with
        // perPage=10.
        await("GET", "/mobile/followups", q -> q.equals("today=1&perPage=50"));
        await("GET", "/mobile/followups", q -> q.equals("today=1&perPage=10"));
        await("GET", "/mobile/followups", q -> q.equals("overdue=1&perPage=10"));
        assertEquals(3, names().size());
        // The added FG makes three due today.
        assertEquals("3 due today · 1 overdue", text(R.id.followups_subtitle));
    }

    @Test
    public void aTapOnACardOpensItsLead() throws Exception {
        openFollowUps(true);
        // Rows are OVERDUE header, FA, TODAY header and FB, so position 3 is FB's card on lead N2.
        row(list, 3).performClick();
        assertEquals("N2", startedScreen(LeadDetailActivity.class).getStringExtra("lead_id"));
    }

    @Test
    public void callStartsTrackingAndDials() throws Exception {
        openFollowUps(true);
        grantCallPermissions();
        // Drains services started earlier, so the lookup after the tap sees only the one that the
        // call button starts.
        startedService(CallTrackingService.class);
        row(list, 3).findViewById(R.id.btn_call).performClick();
        idle();
        Intent tracking = startedService(CallTrackingService.class);
        assertEquals("N2", tracking.getStringExtra("lead_id"));
        assertEquals("Rita Sen", tracking.getStringExtra("lead_name"));
        // The dial uses ACTION_CALL with a tel: URI of the lead's number.
        assertEquals("tel:9876500022", started(i -> Intent.ACTION_CALL.equals(i.getAction())).getData().toString());
    }

    @Test
    public void whatsAppOffersToLogTheChatAndCloseTheFollowUp() throws Exception {
        openFollowUps(true);
        row(list, 3).findViewById(R.id.btn_whatsapp).performClick();
        // The lead's number prefixed with 91.
        assertEquals("https://wa.me/919876500022",
                started(i -> Intent.ACTION_VIEW.equals(i.getAction())).getData().toString());
        // Cycling the activity through stop and restart imitates coming back from WhatsApp, which
        // is when the offer dialog shows.
        ctl.pause().stop().restart().start().resume();
        android.app.AlertDialog offer = (android.app.AlertDialog) dialogWith("Mark the current follow-up as done");
        offer.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Server.Logged logged = await("POST", "/leads/N2/whatsapp", q -> true);
        // The log request names the follow-up on the tapped card, FB.
        assertEquals("FB", new JSONObject(logged.body).getString("followup_id"));
        // The server refuses the write, and the app shows the refusal in a toast.
        assertEquals("Could not log: " + Store.READ_ONLY_MESSAGE, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void markDoneReachesTheStandInAndTheRefusalShows() throws Exception {
        openFollowUps(true);
        row(list, 3).findViewById(R.id.btn_done).performClick();
        Server.Logged done = await("POST", "/mobile/followups/complete", q -> true);
        assertEquals("FB", new JSONObject(done.body).getString("followup_id"));
        // The server answers the completion with 403.
        assertEquals(403, done.status);
        assertTrue(screenShows(Store.READ_ONLY_MESSAGE));
        // After the refusal, both of today's cards are still listed.
        assertEquals(2, names().size());
    }

    @Test
    public void rescheduleUsesTheDateAndTimePickers() throws Exception {
        openFollowUps(true);
        row(list, 3).findViewById(R.id.btn_more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Reschedule", popup.getMenu().getItem(0).getTitle().toString());
        // Calls the popup's click listener directly with its first item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        // Two days ahead, in the default zone set by standIn().
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_YEAR, 2);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The time picker appears only after the date is confirmed.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(16, 30);
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        Server.Logged moved = await("POST", "/mobile/followups/reschedule", q -> true);
        JSONObject body = new JSONObject(moved.body);
        assertEquals("FB", body.getString("followup_id"));
        // Sent as local time with a +05:30 offset, matching the IST default zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(when.getTime()) + "T16:30:00+05:30",
                body.getString("scheduled_at"));
        assertTrue(screenShows(Store.READ_ONLY_MESSAGE));
    }

    @Test
    public void theRecallButtonOpensTheRecallList() throws Exception {
        openFollowUps(true);
        mark();
        root.findViewById(R.id.btn_recall_list).performClick();
        assertTrue(subScreen() instanceof RecallFragment);
        // Opening the recall list loads the follow-up history.
        await("GET", "/mobile/followups/history", q -> true);
    }
}
