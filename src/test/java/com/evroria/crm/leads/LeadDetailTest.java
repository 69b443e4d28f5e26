/*
 * Robolectric tests for the lead detail screen and the follow-up calendar, each driving the real
 * app against the StandIn server and checking both the screen and the requests that reach it.
 * Every test signs in, reaches the detail screen from another list, and then hands the started
 * Intent to openStarted, which builds the activity and stores it in detail. The text helper reads
 * from that stored activity, so it only works after openStarted has run. Server writes come back
 * refused, so the tests check what was sent plus the refusal the user sees.
 */
package com.evroria.crm.leads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.evroria.crm.LeadDetailActivity;
import com.evroria.crm.R;
import com.evroria.crm.services.CallTrackingService;
import com.evroria.crm.testing.StandIn;
import com.evroria.stub.Server;
import com.evroria.stub.Store;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Lead detail opened from the lists, and the follow-up calendar from More. */
@RunWith(RobolectricTestRunner.class)
public class LeadDetailTest extends AppTest {

    /**
     * The screen under test, set by openStarted and read by text(); it is null until a test opens
     * a lead.
     */
    private LeadDetailActivity detail;

    /** Opens the screen the app just started, and waits for its first answer. */
    private LeadDetailActivity openStarted(Intent started) {
        // setup() takes the activity through create, start and resume using the Intent the app
        // itself fired, so extras such as lead_id reach it exactly as they would from the list.
        detail = Robolectric.buildActivity(LeadDetailActivity.class, started).setup().get();
        View content = detail.findViewById(R.id.content_scroll);
        // The scroll content only becomes visible once the lead has loaded, so waiting on it marks
        // the first server answer; the assertion fails if that never happens.
        assertTrue(StandIn.waitFor(() -> content.getVisibility() == View.VISIBLE));
        // Running the main looper afterwards lets views fill from the data that just arrived
        // before any text is read.
        idle();
        return detail;
    }

    /**
     * Reads the text of a TextView on the detail screen; a different view type with that id would
     * throw a ClassCastException.
     */
    private String text(int id) { return ((TextView) detail.findViewById(id)).getText().toString(); }

    /** The agent's Leads tab, then a tap on Arjun Patil's row. */
    private void openArjunFromLeads() {
        standIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        open();
        // Waits for the start-up sync request first, so the list requests awaited below are not
        // confused with the start-up traffic.
        await("GET", "/mobile/sync", q -> true);
        RecyclerView list = tab(R.id.nav_leads, "frag_leads").getView().findViewById(R.id.leads_list);
        // The first page of the Leads tab is asked for with perPage=20; tapping before it arrives
        // would hit an empty list.
        await("GET", "/mobile/leads", q -> q.contains("perPage=20"));
        // Index 0 is the list header, so row 2 is the second lead, whose id is L2 in the call test
        // below.
        row(list, 2).performClick();
        openStarted(startedScreen(LeadDetailActivity.class));
    }

    /**
     * Checks header badges, the next follow-up card, the custom fields and the timeline, all
     * filled from the lead's first load.
     */
    @Test
    public void aLeadShowsItsDetailsFieldsNextFollowUpAndTimeline() {
        openArjunFromLeads();
        assertEquals("Arjun Patil", text(R.id.lead_name));
        assertEquals("Interested", text(R.id.lead_status_badge));
        assertEquals("Warm", text(R.id.lead_priority_badge));
        assertEquals("Assigned to Ravi Kumar", text(R.id.lead_assigned));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.card_next_followup).getVisibility());
        assertEquals("call · Wants price for 3BHK", text(R.id.tv_next_followup_note));
        LinearLayout fields = detail.findViewById(R.id.custom_fields_container);
        // The custom fields container holds one row per field, and each row has the label and the
        // value as its first two TextViews; the field under test is the second child.
        assertEquals("BHK", ((TextView) ((ViewGroup) fields.getChildAt(1)).getChildAt(0)).getText().toString());
        assertEquals("3", ((TextView) ((ViewGroup) fields.getChildAt(1)).getChildAt(1)).getText().toString());
        RecyclerView timeline = detail.findViewById(R.id.recycler_timeline);
        assertTrue(texts(timeline, R.id.tv_note_text).contains("Prefers calls after 5 pm"));
        assertTrue(texts(timeline, R.id.tv_call_notes).contains("Liked the 3BHK plan"));
        // The first timeline activity title is the creation entry, so the timeline keeps the
        // lead's creation as its top activity entry.
        assertEquals("Lead added", texts(timeline, R.id.tv_activity_title).get(0));
    }

    /**
     * Calling from the toolbar must both start call tracking and dial, and the WhatsApp item must
     * open a chat for the same number.
     */
    @Test
    public void theOptionsMenuCallsAndOpensWhatsApp() {
        openArjunFromLeads();
        grantCallPermissions();
        // Called once before the tap to use up any earlier service start, so the later call
        // returns only the start this tap causes.
        startedService(CallTrackingService.class);
        Toolbar bar = detail.findViewById(R.id.app_bar);
        // The toolbar menu has exactly two items, call and WhatsApp.
        assertEquals(2, bar.getMenu().size());
        bar.getMenu().performIdentifierAction(R.id.action_call, 0);
        idle();
        Intent tracking = startedService(CallTrackingService.class);
        assertEquals("L2", tracking.getStringExtra("lead_id"));
        assertEquals("Arjun Patil", tracking.getStringExtra("lead_name"));
        assertEquals("tel:9876500002", started(i -> Intent.ACTION_CALL.equals(i.getAction())).getData().toString());
        bar.getMenu().performIdentifierAction(R.id.action_whatsapp, 0);
        // The chat link uses the same number as the dial, with a two-digit prefix in front, while
        // the tel: URI keeps it bare.
        assertEquals("https://wa.me/919876500002",
                started(i -> Intent.ACTION_VIEW.equals(i.getAction())).getData().toString());
    }

    /**
     * A missed call with no lead opens the detail screen in its create mode; saving posts a
     * one-lead upload, which the server refuses.
     */
    @Test
    public void anUnknownNumberFromTheCallLogsIsSavedAsALead() throws Exception {
        standIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        addNina();
        s.signIn(NINA, NINA_PASSWORD);
        // The log entry is given a null lead id, so tapping it cannot open an existing lead and
        // the screen falls back to "Unknown number".
        addCall("CU", null, "u9", "9123456780", today(), 0, "missed");
        open();
        tab(R.id.nav_more, "frag_more").getView().findViewById(R.id.menu_call_logs).performClick();
        RecyclerView logs = subScreen().getView().findViewById(R.id.call_logs_list);
        await("GET", "/mobile/call-logs", q -> true);
        row(logs, 0).performClick();
        openStarted(startedScreen(LeadDetailActivity.class));
        assertEquals("Unknown number", text(R.id.lead_name));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.create_box).getVisibility());
        ((EditText) detail.findViewById(R.id.input_create_name)).setText("Kiran Shah");
        // mark() is set just before saving so the upload awaited next is the one this click sends.
        mark();
        detail.findViewById(R.id.btn_create_save).performClick();
        Server.Logged upload = await("POST", "/mobile/leads/upload", q -> true);
        JSONObject body = new JSONObject(upload.body);
        JSONObject lead = body.getJSONArray("leads").getJSONObject(0);
        assertEquals("Kiran Shah", lead.getString("name"));
        assertEquals("9123456780", lead.getString("mobile_number"));
        // to_pool is false, so the new lead is meant to stay with the signed-in agent and not go
        // to the pool.
        assertEquals(false, body.getBoolean("to_pool"));
        // The server rejects the write with its read-only message, which the screen shows after
        // the "Could not save: " prefix.
        assertEquals("Could not save: " + Store.READ_ONLY_MESSAGE, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Three follow-ups are seeded for a second agent: one earlier today, one yesterday and one
     * three days ahead; the day list must show only the selected day's entries, and a tap must
     * open that lead.
     */
    @Test
    public void theCalendarListsADaysFollowUpsAndOpensTheLead() throws Exception {
        standIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        addNina();
        s.signIn(NINA, NINA_PASSWORD);
        addLead("N1", "Om Prakash", "9876500021", "u9", "");
        addLead("N2", "Rita Sen", "9876500022", "u9", "");
        // Worked numbers: a day is 86,400,000 ms and an hour 3,600,000 ms, so later is today()
        // plus three days plus twelve hours, which is noon three days on when today() is the start
        // of the day.
        long day = 86_400_000L, later = today() + 3 * day + 12 * 3_600_000L;
        // The later of today() and one hour ago, so the follow-up stays on the current day and is
        // already past, which the list marks Overdue.
        addFollowup("FA", "N1", "u9", Math.max(today(), System.currentTimeMillis() - 3_600_000L), "pending");
        // This one falls at 11:00 on the previous day, so it must not appear in today's list; the
        // count of 1 below proves that.
        addFollowup("FC", "N1", "u9", today() - day + 11 * 3_600_000L, "pending");
        addFollowup("FE", "N2", "u9", later, "pending");
        open();
        tab(R.id.nav_more, "frag_more").getView().findViewById(R.id.menu_calendar).performClick();
        // Opening the calendar fires four follow-up queries, each matched exactly with perPage=200
        // appended, so an extra or reordered parameter fails the wait.
        for (String q : new String[]{"today=1", "upcoming=1", "overdue=1", "completed_days=30"}) {
            await("GET", "/mobile/followups", x -> x.equals(q + "&perPage=200"));
        }
        View cal = subScreen().getView();
        LinearLayout dayList = cal.findViewById(R.id.followup_list);
        // Only today's follow-up is listed, so the single child is the one seeded earlier today.
        assertEquals(1, dayList.getChildCount());
        assertTrue(shows(dayList, "Om Prakash"));
        assertTrue(shows(dayList, "Overdue"));

        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(later);
        String month = new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(target.getTime());
        // The target date can fall in the following month; in that case one tap on next month must
        // bring it into view, and the assertion after the if statement checks this.
        if (!month.equals(((TextView) cal.findViewById(R.id.tv_month_year)).getText().toString())) {
            cal.findViewById(R.id.btn_next_month).performClick();
        }
        assertEquals(month, ((TextView) cal.findViewById(R.id.tv_month_year)).getText().toString());
        // Day cells are found by content description, day number plus ", 1 follow-ups", because
        // the grid exposes no per-day ids.
        cellOf(cal.findViewById(R.id.month_grid), target.get(Calendar.DAY_OF_MONTH) + ", 1 follow-ups").performClick();
        assertEquals(1, dayList.getChildCount());
        assertTrue(shows(dayList, "Rita Sen"));
        // A follow-up still in the future is labelled Due, unlike the past one labelled Overdue.
        assertTrue(shows(dayList, "Due"));
        dayList.getChildAt(0).performClick();
        // The row tap starts the detail screen with the id of the lead that owns the follow-up.
        assertEquals("N2", startedScreen(LeadDetailActivity.class).getStringExtra("lead_id"));
    }

    /**
     * Depth-first search from v for the first view whose content description equals description;
     * it returns null if none matches. A view with no description is compared as the string
     * "null".
     */
    private static View cellOf(View v, String description) {
        if (description.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = cellOf(((ViewGroup) v).getChildAt(i), description);
            if (found != null) return found;
        }
        return null;
    }
}
