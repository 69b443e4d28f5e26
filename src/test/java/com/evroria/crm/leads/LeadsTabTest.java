/*
 * Robolectric tests for the Leads tab: paging, the pool and claims, search, bucket and priority
 * chips, sorting, refresh, empty and error states, and the call, WhatsApp, swipe and schedule
 * actions on rows. Each test goes through openLeads, which starts a StandIn only if none exists
 * yet, so a test can seed extra leads before opening and still reuse the same server. The fields
 * leads, root and list are filled there, and every helper reads them afterwards. Most checks set
 * mark() before an action and then await the list request it triggers, so the rows are read only
 * after the new page has arrived.
 */
package com.evroria.crm.leads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evroria.crm.LeadDetailActivity;
import com.evroria.crm.R;
import com.evroria.crm.data.LocalDB;
import com.evroria.crm.fragments.LeadsFragment;
import com.evroria.crm.services.CallTrackingService;
import com.evroria.crm.testing.StandIn;
import com.evroria.crm.utils.CallGuardUi;
import com.evroria.stub.Server;
import com.evroria.stub.Store;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LeadsTabTest extends AppTest {

    /**
     * The Leads fragment, its root view and its RecyclerView, all set by openLeads; helpers that
     * use them fail with a NullPointerException if it has not run.
     */
    private LeadsFragment leads;
    private View root;
    private RecyclerView list;

    private void openLeads(String email, String password) {
        // Reuses an existing StandIn when a test has already started one to seed data or sign in
        // another user, which is why openLeads(null, null) is valid there.
        if (s == null) standIn(email, password);
        open();
        leads = tab(R.id.nav_leads, "frag_leads");
        root = leads.getView();
        list = root.findViewById(R.id.leads_list);
        // Blocks until the first page (perPage=20) has been requested, so callers see rows from
        // the initial load.
        await("GET", "/mobile/leads", q -> q.contains("perPage=20"));
    }

    private void openAsAgent() { openLeads(StandIn.AGENT, StandIn.AGENT_PASSWORD); }

    private String text(int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    /**
     * Names as shown in the rows, in adapter order; header items have no tv_name and are left out.
     */
    private List<String> names() { return texts(list, R.id.tv_name); }

    /** Taps a view of the row, then waits for the list request that follows. */
    private void tapAndLoad(View v, String expect) {
        mark();
        v.performClick();
        // An expect value starting with "pool" switches to the pool endpoint and is stripped from
        // the query check, so "pool" alone matches any pool request with perPage=20; any other
        // value must appear in the leads query.
        await("GET", expect.startsWith("pool") ? "/mobile/pool-leads" : "/mobile/leads",
                q -> q.contains("perPage=20") && q.contains(expect.replace("pool", "")));
    }

    private static List<String> of(String... names) { return Arrays.asList(names); }

    @Test
    public void myLeadsShowTheAgentsLeadsWithTotals() {
        // The default list shows the agent's three leads newest first, under an "All leads"
        // header, with the not-called lead badged.
        openAsAgent();
        assertEquals(of("Neha Kulkarni", "Arjun Patil", "Sunita Joshi"), names());
        assertEquals("All leads", texts(list, R.id.tv_lead_header_title).get(0));
        assertEquals("Not called", texts(list, R.id.tv_call_count).get(0));
        // The subtitle's not-called count is checked only after this second, perPage=10 request
        // for that bucket has been made.
        await("GET", "/mobile/leads", q -> q.contains("bucket=not_called") && q.contains("perPage=10"));
        assertEquals("3 leads · 1 not called yet", text(R.id.leads_subtitle));
    }

    @Test
    public void infiniteScrollLoadsTheNextPageAndStopsAtTheLast() throws Exception {
        standIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        for (int i = 0; i < 22; i++) addLead("X" + i, "Extra " + i, "90000000" + (10 + i), "u3", "");
        openAsAgent();
        assertEquals(21, list.getAdapter().getItemCount());
        mark();
        // Scrolling far past the end of the laid-out list reaches its last row, which is what asks
        // for the next page.
        laidOut(list, 1500).scrollBy(0, 100_000);
        await("GET", "/mobile/leads", q -> q.startsWith("page=2&perPage=20"));
        assertEquals(26, list.getAdapter().getItemCount());
        assertEquals("25", texts(list, R.id.tv_lead_header_count).get(0));
        laidOut(list, 1500).scrollBy(0, 100_000);
        laidOut(list, 1500).scrollBy(0, 100_000);
        assertTrue(requests("/mobile/leads", q -> q.startsWith("page=3")).isEmpty());
    }

    /**
     * The pool lists unassigned leads; claiming the first one posts its id, and the server's 403
     * refusal is shown on screen.
     */
    @Test
    public void thePoolListsUnassignedLeadsAndAClaimReachesTheStandIn() throws Exception {
        openAsAgent();
        tapAndLoad(root.findViewById(R.id.seg_pool), "pool");
        assertEquals(of("Deepak Nair", "Farah Khan"), names());
        assertEquals("2 leads waiting to be claimed", text(R.id.leads_subtitle));
        // Row 1 is the first pool lead, since row 0 is the header; the claim only posts after the
        // confirmation dialog's positive button.
        row(list, 1).findViewById(R.id.btn_claim).performClick();
        ((AlertDialog) dialogWith("Claim \"Deepak Nair\"")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Server.Logged claim = await("POST", "/mobile/pool-leads/claim", q -> true);
        assertEquals("L8", new JSONObject(claim.body).getString("lead_id"));
        assertEquals(403, claim.status);
        assertTrue(screenShows("Claim failed: " + Store.READ_ONLY_MESSAGE));
    }

    @Test
    public void searchNarrowsTheListAfterTyping() {
        openAsAgent();
        mark();
        ((EditText) root.findViewById(R.id.search_input)).setText("patil");
        // Typing alone sends nothing; moving the main looper clock forward lets the delayed search
        // run, and only then is the search=patil request made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        await("GET", "/mobile/leads", q -> q.contains("search=patil"));
        assertEquals(of("Arjun Patil"), names());
        assertEquals("Search results", texts(list, R.id.tv_lead_header_title).get(0));
    }

    /**
     * Two extra leads are seeded through raw JSON fragments (one contacted with one call, one
     * converted with four) so that every bucket has something to match.
     */
    @Test
    public void bucketChipsNarrowTheFeed() throws Exception {
        standIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        addLead("LA", "Anil Rao", "9876500010", "u3", "\"status\":\"contacted\",\"call_count\":1");
        addLead("LC", "Chitra Das", "9876500012", "u3", "\"status\":\"converted\",\"call_count\":4");
        openAsAgent();
        tapAndLoad(root.findViewById(R.id.chip_not_called), "bucket=not_called");
        assertEquals(of("Neha Kulkarni"), names());
        tapAndLoad(root.findViewById(R.id.chip_active), "bucket=active");
        assertEquals(of("Anil Rao"), names());
        tapAndLoad(root.findViewById(R.id.chip_followup), "bucket=followup");
        assertEquals(of("Arjun Patil", "Sunita Joshi"), names());
        assertEquals("Follow-up due", texts(list, R.id.tv_lead_header_title).get(0));
        tapAndLoad(root.findViewById(R.id.chip_closed), "bucket=closed");
        assertEquals(of("Chitra Das"), names());
        // The All chip goes back to the plain first-page query, showing all five leads.
        tapAndLoad(root.findViewById(R.id.chip_all), "page=1&perPage=20&sort=newest");
        assertEquals(5, names().size());
    }

    /**
     * Tapping the active priority chip a second time clears it, so the query returns to the
     * unfiltered default and all three leads come back.
     */
    @Test
    public void priorityChipsFilterAndATapOnTheActiveOneClearsIt() {
        openAsAgent();
        tapAndLoad(root.findViewById(R.id.chip_hot), "priority=hot");
        assertEquals(of("Neha Kulkarni", "Sunita Joshi"), names());
        tapAndLoad(root.findViewById(R.id.chip_hot), "page=1&perPage=20&sort=newest");
        assertEquals(3, names().size());
    }

    @Test
    public void theSixSortsReorderTheList() {
        openAsAgent();
        String[][] expected = {
                {"Name", "Arjun Patil", "Neha Kulkarni", "Sunita Joshi"},
                {"Oldest", "Sunita Joshi", "Arjun Patil", "Neha Kulkarni"},
                {"Last called", "Arjun Patil", "Sunita Joshi", "Neha Kulkarni"},
                {"Most called", "Sunita Joshi", "Arjun Patil", "Neha Kulkarni"},
                {"Priority", "Neha Kulkarni", "Sunita Joshi", "Arjun Patil"},
                {"Newest", "Neha Kulkarni", "Arjun Patil", "Sunita Joshi"}};
        String[] keys = {"name", "oldest", "last_called", "most_called", "priority", "newest"};
        // For each sort, the popup is opened, the item is found by title, and its listener is
        // called directly; then the request ending in that sort key is awaited and the row order
        // compared, with the title as the failure message.
        for (int i = 0; i < keys.length; i++) {
            root.findViewById(R.id.btn_sort).performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            android.view.MenuItem item = null;
            for (int j = 0; j < popup.getMenu().size(); j++) {
                if (popup.getMenu().getItem(j).getTitle().toString().equals(expected[i][0])) item = popup.getMenu().getItem(j);
            }
            mark();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
            final String key = keys[i];
            await("GET", "/mobile/leads", q -> q.endsWith("sort=" + key));
            assertEquals(expected[i][0], Arrays.asList(expected[i]).subList(1, 4), names());
        }
        // Newest is picked last, and afterwards the button shows plain "Sort" again instead of a
        // sort name.
        assertEquals("Sort", ((TextView) root.findViewById(R.id.btn_sort)).getText().toString());
    }

    @Test
    public void pullToRefreshReloadsTheListAndCounts() throws Exception {
        openAsAgent();
        // The record is changed on the server after the first load, so only a real reload can show
        // the new name.
        store().find("leads", "L1").put("name", "Neha K. Kulkarni");
        mark();
        SwipeRefreshLayout swipe = root.findViewById(R.id.swipe_refresh);
        // SwipeRefreshLayout has no public getter for its refresh listener, so it is read through
        // reflection and called as a pull gesture would call it.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        await("GET", "/mobile/leads", q -> q.contains("perPage=20"));
        // A refresh reloads both the page and the not-called count that feeds the subtitle.
        await("GET", "/mobile/leads", q -> q.contains("bucket=not_called"));
        assertEquals("Neha K. Kulkarni", names().get(0));
    }

    @Test
    public void showingTheTabAgainRefreshesSilentlyOnlyWhenTheListIsStale() throws Exception {
        openAsAgent();
        tab(R.id.nav_followups, "frag_followups");
        mark();
        tab(R.id.nav_leads, "frag_leads");
        // Coming straight back to the tab with a recent load sends no list request at all.
        assertTrue("fresh list is kept", requests("/mobile/leads", q -> q.contains("perPage=20")).isEmpty());
        tab(R.id.nav_followups, "frag_followups");
        Field at = LeadsFragment.class.getDeclaredField("lastSuccessAt");
        at.setAccessible(true);
        // Moving the last successful load 20 seconds into the past makes the list count as stale,
        // so the next return to the tab must reload it.
        at.setLong(leads, System.currentTimeMillis() - 20_000L);
        tab(R.id.nav_leads, "frag_leads");
        await("GET", "/mobile/leads", q -> q.contains("perPage=20"));
    }

    @Test
    public void theEmptyStateActionClearsFiltersOrOpensThePool() throws Exception {
        standIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        addNina();
        openAsAgent();
        // None of the agent's three leads is closed, so this bucket is empty and the empty state
        // offers to clear filters.
        tapAndLoad(root.findViewById(R.id.chip_closed), "bucket=closed");
        assertEquals(View.VISIBLE, root.findViewById(R.id.empty_state).getVisibility());
        assertEquals("Nothing matches these filters", text(R.id.empty_title));
        assertEquals("Clear filters", text(R.id.btn_empty_action));
        tapAndLoad(root.findViewById(R.id.btn_empty_action), "page=1&perPage=20&sort=newest");
        assertEquals(3, names().size());

        // The activity is torn down before the second user signs in, so openLeads starts a fresh
        // screen for that user with no leads of their own.
        ctl.pause().stop().destroy();
        s.signIn(NINA, NINA_PASSWORD);
        openLeads(null, null);
        assertEquals("No leads assigned yet", text(R.id.empty_title));
        // With nothing assigned, the empty-state action opens the pool and loads it.
        tapAndLoad(root.findViewById(R.id.btn_empty_action), "pool");
        assertEquals(of("Deepak Nair", "Farah Khan"), names());
    }

    @Test
    public void aFailedRefreshKeepsTheListButAFailedNewQueryShowsTheErrorState() throws Exception {
        openAsAgent();
        // Stopping the server makes every later request fail.
        s.stop();
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(root.findViewById(R.id.swipe_refresh))).onRefresh();
        assertTrue(StandIn.waitFor(() -> screenShows("Network error")));
        // A failed refresh keeps the three rows already shown and only reports the network error.
        assertEquals(3, names().size());
        // A new filter has no earlier rows to fall back on, so its failure switches to the error
        // state with the action button hidden.
        root.findViewById(R.id.chip_hot).performClick();
        assertTrue(StandIn.waitFor(() -> "Could not load leads".equals(text(R.id.empty_title))));
        assertEquals(View.VISIBLE, root.findViewById(R.id.empty_state).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.btn_empty_action).getVisibility());
    }

    @Test
    public void aTapOnARowOpensTheLead() {
        openAsAgent();
        row(list, 2).performClick();
        Intent i = startedScreen(LeadDetailActivity.class);
        assertEquals("L2", i.getStringExtra("lead_id"));
    }

    /**
     * A row's call button goes through the call guard, starts call tracking with the lead's number
     * and id, and dials that number.
     */
    @Test
    public void callingALeadPassesTheGuardStartsTrackingAndDialsOnTheSim() throws Exception {
        openAsAgent();
        grantCallPermissions();
        startedService(CallTrackingService.class);
        row(list, 1).findViewById(R.id.btn_call).performClick();
        idle();
        // wasChecked confirms the guard was asked under the "Leads.call" key before anything was
        // dialled.
        assertTrue(CallGuardUi.wasChecked("Leads.call"));
        Intent tracking = startedService(CallTrackingService.class);
        assertEquals("9876500001", tracking.getStringExtra("phone_number"));
        assertEquals("L1", tracking.getStringExtra("lead_id"));
        Intent dial = started(i -> Intent.ACTION_CALL.equals(i.getAction()));
        assertEquals("tel:9876500001", dial.getData().toString());
    }

    @Test
    public void aDoNotCallLeadIsNotDialled() throws Exception {
        standIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        // The number_list fragment puts this lead on the do-not-call list, so the row shows a DNC
        // badge.
        addLead("LD", "Dinesh Gupta", "9876500011", "u3", "\"number_list\":{\"list\":\"dnc\"}");
        openAsAgent();
        grantCallPermissions();
        startedService(CallTrackingService.class);
        assertEquals("DNC", texts(list, R.id.tv_dnc_badge).get(0));
        row(list, 4).findViewById(R.id.btn_call).performClick();
        idle();
        assertEquals("This customer asked not to be called. Use WhatsApp instead.", ShadowToast.getTextOfLatestToast());
        // Both null results show that neither tracking nor the dial intent started after the
        // refusal toast.
        assertNull(startedService(CallTrackingService.class));
        assertNull(started(i -> Intent.ACTION_CALL.equals(i.getAction())));
    }

    @Test
    public void whatsAppOpensTheChatAndOffersToLogItOnReturn() throws Exception {
        openAsAgent();
        row(list, 1).findViewById(R.id.btn_whatsapp).performClick();
        Intent chat = started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals("https://wa.me/919876500001", chat.getData().toString());
        // Pausing and resuming the activity stands for leaving to the chat and coming back, which
        // is when the offer to log the chat appears.
        ctl.pause().stop().restart().start().resume();
        // This offer is a framework AlertDialog, unlike the androidx dialogs elsewhere, so it must
        // be cast to that type.
        android.app.AlertDialog offer = (android.app.AlertDialog) dialogWith("Followed up on WhatsApp?");
        offer.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Server.Logged logged = await("POST", "/leads/L1/whatsapp", q -> true);
        // The positive answer logs the chat with an empty note; the server refuses it and the
        // toast carries the read-only message.
        assertEquals("", new JSONObject(logged.body).getString("note"));
        assertEquals("Could not log: " + Store.READ_ONLY_MESSAGE, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLongPressMenuOffersRowActions() {
        openAsAgent();
        row(list, 1).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The long-press menu has Call at index 0 and Schedule follow-up at index 2; index 3 opens
        // the lead.
        assertEquals("Call", popup.getMenu().getItem(0).getTitle().toString());
        assertEquals("Schedule follow-up", popup.getMenu().getItem(2).getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(3));
        assertEquals("L1", startedScreen(LeadDetailActivity.class).getStringExtra("lead_id"));

        tapAndLoad(root.findViewById(R.id.seg_pool), "pool");
        row(list, 1).performLongClick();
        // On the pool list, the same long press offers claiming first.
        assertEquals("Claim lead", ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getTitle().toString());
    }

    /**
     * ItemTouchHelper attaches itself to the RecyclerView as an item decoration, so the
     * decorations are scanned for it and its private callback is read through reflection; the test
     * fails if no swipe helper was attached.
     */
    private ItemTouchHelper.Callback swipeCallback() throws Exception {
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
                f.setAccessible(true);
                return (ItemTouchHelper.Callback) f.get(list.getItemDecorationAt(i));
            }
        }
        throw new AssertionError("no swipe helper");
    }

    @Test
    public void swipingRightCallsAndLeftSchedules() throws Exception {
        openAsAgent();
        grantCallPermissions();
        ItemTouchHelper.Callback swipe = swipeCallback();
        // Swipe directions sit in the second byte of the movement flags, so shifting by 8 and
        // masking with 0xFF isolates them; the header row at index 0 must allow no swipe.
        assertEquals(0, swipe.getMovementFlags(list, list.getChildViewHolder(row(list, 0))) >> 8 & 0xFF);
        // A right swipe on row 2 calls that lead, which starts tracking for L2.
        swipe.onSwiped(list.getChildViewHolder(row(list, 2)), ItemTouchHelper.RIGHT);
        idle();
        assertEquals("L2", startedService(CallTrackingService.class).getStringExtra("lead_id"));
        // A left swipe on row 3 opens the scheduling dialog for that lead instead of calling.
        swipe.onSwiped(list.getChildViewHolder(row(list, 3)), ItemTouchHelper.LEFT);
        assertNotNull(dialogWith("Follow-up with Sunita Joshi"));
    }

    @Test
    public void quickSchedulingSendsTheFollowUpToTheStandIn() throws Exception {
        openAsAgent();
        row(list, 1).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(2));
        AlertDialog pick = (AlertDialog) dialogWith("Follow-up with Neha Kulkarni");
        // List position 1 in the picker means tomorrow at 11:00, sent with a fixed +05:30 offset
        // as the expected string below shows.
        pick.getListView().performItemClick(null, 1, 1);
        Server.Logged create = await("POST", "/mobile/followup/create", q -> true);
        JSONObject body = new JSONObject(create.body);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // The date is formatted with Locale.US so the digits and pattern always match the ISO form
        // in the request body.
        String day = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(tomorrow.getTime());
        assertEquals("L1", body.getString("lead_id"));
        assertEquals(day + "T11:00:00+05:30", body.getString("scheduled_at"));
        assertEquals("call", body.getString("type"));
        assertEquals("Scheduled from leads list", body.getString("note"));
        // The server refuses the follow-up with 403, and the screen reports it with a "Could not
        // schedule: " prefix.
        assertEquals(403, create.status);
        assertTrue(screenShows("Could not schedule: " + Store.READ_ONLY_MESSAGE));
    }

    @Test
    public void theCustomersShortcutFromMoreShowsConvertedLeads() throws Exception {
        standIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        addLead("LC", "Chitra Das", "9876500012", "u3", "\"status\":\"converted\",\"call_count\":4");
        openAsAgent();
        View more = tab(R.id.nav_more, "frag_more").getView();
        mark();
        more.findViewById(R.id.menu_my_customers).performClick();
        // The More shortcut opens the Leads tab with a converted-status, closed-bucket query, so
        // only the converted lead seeded above is listed.
        await("GET", "/mobile/leads", q -> q.contains("status=converted&bucket=closed"));
        assertTrue(leads.isVisible());
        assertEquals(of("Chitra Das"), names());
        assertEquals("Customers", texts(list, R.id.tv_lead_header_title).get(0));
    }

    @Test
    public void loadedLeadsAreCachedOnThePhone() {
        openAsAgent();
        LocalDB db = LocalDB.getInstance(StandIn.app());
        // Caching can finish after the list is shown, so the test waits until the lead can be
        // found by phone in LocalDB.
        assertTrue(StandIn.waitFor(() -> db.getLeadByPhone("9876500002") != null));
        assertEquals("Arjun Patil", db.getLeadByPhone("9876500002").optString("name"));
    }
}
