/*
 * Robolectric tests for the manager's approvals screen, signed in as admin: the six tab chips and
 * their counts, and every decision on payments, transfers, AI suggestions, lead review, idle
 * customers and overdue follow-ups. Each test starts from the same screen set up in open() and
 * drives it through the Screens helpers by visible text and dialog buttons. Every decision goes
 * through decided, which clears the request log and toasts, runs the UI steps, returns the JSON
 * body posted to the given path, and waits for the read-only refusal toast. Assertions then check
 * the action, ids and parameters each choice sends.
 */
package com.evroria.crm.manager;

import static com.evroria.crm.manager.Screens.body;
import static com.evroria.crm.manager.Screens.find;
import static com.evroria.crm.manager.Screens.pick;
import static com.evroria.crm.manager.Screens.press;
import static com.evroria.crm.manager.Screens.tap;
import static com.evroria.crm.manager.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evroria.crm.LeadDetailActivity;
import com.evroria.crm.MainActivity;
import com.evroria.crm.R;
import com.evroria.crm.testing.StandIn;
import com.evroria.stub.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Approvals (ApprovalsFragment): the six tabs and every decision; the read-only stand-in refuses each. */
@RunWith(RobolectricTestRunner.class)
public class ApprovalsScreenTest {

    /**
     * The StandIn for this test, the main activity, and the root of the approvals screen; all
     * three are set in open() before every test, and s is stopped after it.
     */
    private StandIn s;
    private MainActivity a;
    private View root;

    @Before public void open() {
        s = StandIn.start().signIn(StandIn.ADMIN, StandIn.ADMIN_PASSWORD);
        a = Screens.startOnMore();
        a.findViewById(R.id.menu_approvals).performClick();
        // root is found through Screens.screen from text that the approvals list shows once it has
        // loaded.
        root = Screens.screen(a, "Farah Khan");
    }

    @After public void tearDown() { s.stop(); }

    /** Runs a decision and returns the body the stand-in got; the refusal shows as a toast. */
    private JSONObject decided(String path, Runnable action) throws Exception {
        // Both the request log and the last toast are cleared first, so the body read and the
        // toast awaited belong to this decision and not an earlier one.
        s.server.clearRequests();
        ShadowToast.reset();
        action.run();
        JSONObject b = body(s, "POST", path);
        // Every write is refused, so a toast with the read-only message marks that the screen got
        // the server's answer; the wait fails if it never appears.
        assertTrue(StandIn.waitFor(() -> Store.READ_ONLY_MESSAGE.equals(ShadowToast.getTextOfLatestToast())));
        return b;
    }

    /**
     * Joins the action and the JSON array of ids, so an accept of two suggestions reads accept
     * followed by both ids.
     */
    private static String ai(JSONObject b) throws Exception { return b.getString("action") + " " + b.getJSONArray("ids"); }

    private String summary() { return ((TextView) root.findViewById(R.id.mgr_summary)).getText().toString(); }

    @Test public void sixTabs_showTheirCounts() throws Exception {
        // The overdue count is taken straight from the server's approvals data, so the chip label
        // is checked against whatever the store currently holds.
        int overdue = s.call("GET", "/mobile/approvals", null).getJSONObject("data").getJSONArray("overdue_followups").length();
        for (String chip : new String[]{"Payments · 1", "Transfers · 1", "AI · 2", "Review · 2", "Idle customers · 1",
                "Overdue follow-ups · " + overdue}) {
            assertTrue(chip, find(root.findViewById(R.id.mgr_chips), chip) != null);
        }
        // The screen opens on Review, so the summary and the listed lead come from that tab, and a
        // lead outside review must not be shown.
        assertTrue(summary(), summary().startsWith("2 leads reached 3 no-conversation cycles"));
        assertTrue(find(root, "Vikram Singh") != null && find(root, "Neha Kulkarni") == null);
        tap(root, "Idle customers");
        assertTrue(find(root, "Kavita Rao") != null);
        assertTrue(summary().startsWith("1 customer had no conversation for 30+ days"));
    }

    @Test public void payments_confirmAndNotReceived() throws Exception {
        tap(root, "Payments");
        // The amount shown is matched on its currency-prefixed start and grouped end, while the
        // body below carries the plain string "150000".
        assertTrue(find(root, "₹1") != null && find(root, "₹1").getText().toString().endsWith("50,000"));
        JSONObject ok = decided("/payments/P1/confirm", () -> {
            tap(root, "Confirm received");
            // The second input field holds the payment reference; the rejection below uses the
            // first field for the reason.
            type(1, "UTR 4411");
            press(DialogInterface.BUTTON_POSITIVE);
        });
        assertEquals("150000", ok.getString("amount"));
        assertEquals("UTR 4411", ok.getString("reference"));
        JSONObject no = decided("/payments/P1/reject", () -> {
            tap(root, "Not received");
            type(0, "Cheque bounced");
            press(DialogInterface.BUTTON_POSITIVE);
        });
        assertEquals("Cheque bounced", no.getString("reason"));
    }

    @Test public void transfers_approveAndDecline() throws Exception {
        tap(root, "Transfers");
        assertTrue(find(root, "Ravi Kumar  →  Priya Shah") != null);
        // Approving a transfer needs no input, so the posted body is an empty JSON object.
        assertEquals(0, decided("/transfers/TR1/approve", () -> tap(root, "Approve")).length());
        JSONObject no = decided("/transfers/TR1/decline", () -> {
            tap(root, "Decline");
            type(0, "Keep it with Ravi");
            press(DialogInterface.BUTTON_POSITIVE);
        });
        assertEquals("Keep it with Ravi", no.getString("note"));
    }

    @Test public void aiSuggestions_acceptRejectUndo_andAcceptAll() throws Exception {
        tap(root, "AI · 2");
        assertTrue(find(root, "WARM 62%") != null);
        assertTrue(find(root, "Status contacted → follow_up · Follow-up ") != null);
        // Accept all sends both pending suggestion ids in one request; the single Accept and
        // Reject act on the first card, and Undo targets AI3.
        assertEquals("accept [\"AI1\",\"AI2\"]", ai(decided("/mobile/approvals/ai", () -> tap(root, "Accept all 2"))));
        assertEquals("accept [\"AI1\"]", ai(decided("/mobile/approvals/ai", () -> tap(root, "Accept"))));
        assertEquals("reject [\"AI1\"]", ai(decided("/mobile/approvals/ai", () -> tap(root, "Reject"))));
        assertEquals("undo [\"AI3\"]", ai(decided("/mobile/approvals/ai", () -> tap(root, "Undo"))));
    }

    @Test public void leadReviewAndIdleCustomers_selectAll_release_reassign_markDead() throws Exception {
        View bar = root.findViewById(R.id.mgr_action_bar);
        // The action bar stays hidden until something is selected.
        assertEquals(View.GONE, bar.getVisibility());
        tap(root, "Select all 2");
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("2 selected", ((TextView) root.findViewById(R.id.mgr_action_count)).getText().toString());
        assertTrue(find(root, "Clear selection") != null);

        JSONObject release = decided("/leads/review/action", () -> {
            root.findViewById(R.id.mgr_action_primary).performClick();
            // Release asks for confirmation and then posts both selected ids with no assigned_to
            // field.
            press(DialogInterface.BUTTON_POSITIVE);
        });
        assertEquals("release", release.getString("action"));
        assertEquals("[\"L7\",\"L4\"]", release.getJSONArray("lead_ids").toString());
        assertTrue(!release.has("assigned_to"));
        JSONObject reassign = decided("/leads/review/action", () -> {
            root.findViewById(R.id.mgr_action_secondary).performClick();
            pick(0);
            pick(2);                                   // agents: Mohan, Ravi, Priya
        });
        assertEquals("reassign", reassign.getString("action"));
        assertEquals("u4", reassign.getString("assigned_to"));
        // On the review tab the secondary menu's option 1 marks the leads dead after a
        // confirmation, again for both ids.
        JSONObject dead = decided("/leads/review/action", () -> {
            root.findViewById(R.id.mgr_action_secondary).performClick();
            pick(1);
            press(DialogInterface.BUTTON_POSITIVE);
        });
        assertEquals("dead", dead.getString("action"));
        assertEquals(2, dead.getJSONArray("lead_ids").length());

        tap(root, "Idle customers");
        // Switching to Idle customers drops the previous selection, so the bar hides again until a
        // box is ticked.
        assertEquals(View.GONE, bar.getVisibility());
        Screens.all(root.findViewById(R.id.mgr_list), CheckBox.class).get(0).performClick();
        assertEquals("1 selected", ((TextView) root.findViewById(R.id.mgr_action_count)).getText().toString());
        JSONObject idle = decided("/leads/review/action", () -> {
            root.findViewById(R.id.mgr_action_primary).performClick();
            // Here the primary button reassigns; picking option 1 sends the one ticked lead to
            // user u3.
            pick(1);
        });
        assertEquals("reassign", idle.getString("action"));
        assertEquals("[\"L9\"]", idle.getJSONArray("lead_ids").toString());
        assertEquals("u3", idle.getString("assigned_to"));
    }

    @Test public void overdueFollowups_reassignRescheduleClose() throws Exception {
        tap(root, "Overdue follow-ups");
        assertTrue(find(root, "Vikram Singh") != null);
        tap(root, "Select all");
        JSONObject reassign = decided("/mobile/approvals/followups", () -> {
            root.findViewById(R.id.mgr_action_primary).performClick();
            // For overdue follow-ups the primary button reassigns; option 1 sends the ids to u3
            // under the to_user_id key.
            pick(1);
        });
        assertEquals("reassign", reassign.getString("action"));
        assertTrue(reassign.getJSONArray("followup_ids").toString().contains("\"F4\""));
        assertEquals("u3", reassign.getString("to_user_id"));
        JSONObject later = decided("/mobile/approvals/followups", () -> {
            root.findViewById(R.id.mgr_action_secondary).performClick();
            pick(0);
        });
        assertEquals("reschedule", later.getString("action"));
        // Reschedule sends a whole-minute local time with seconds 00 and a +05:30 offset, and the
        // assertion message shows the actual value if the pattern fails.
        assertTrue(later.getString("scheduled_at"), later.getString("scheduled_at").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:00\\+05:30"));
        JSONObject close = decided("/mobile/approvals/followups", () -> {
            root.findViewById(R.id.mgr_action_secondary).performClick();
            pick(2);
            // Closing asks for confirmation before it posts.
            press(DialogInterface.BUTTON_POSITIVE);
        });
        assertEquals("close", close.getString("action"));
    }

    @Test public void open_startsTheLeadsDetail() {
        // The first Open button on the Review tab starts the lead detail screen for L7, the first
        // lead in review.
        tap(root, "Open");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(LeadDetailActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("L7", i.getStringExtra("lead_id"));
    }
}
