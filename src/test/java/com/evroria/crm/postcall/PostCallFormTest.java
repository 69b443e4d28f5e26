/*
 * Opens the post-call form from each of its three sources and checks what its header shows, which
 * outcome cards it offers and where the caller's name comes from. Several tests first run the same
 * sync the Dashboard runs, so the refreshed lead's pipeline decides the cards. Name checks cover
 * binding by server lookup, the phone's contacts, the offer to rename a lead from contacts, and a
 * name typed and saved on the phone.
 */
package com.evroria.crm.postcall;

import static org.junit.Assert.*;

import android.provider.CallLog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evroria.crm.PostCallActivity;
import com.evroria.crm.R;
import com.evroria.crm.testing.StandIn;
import com.evroria.crm.utils.ContactNameResolver;
import com.evroria.crm.v25.V25State;
import com.evroria.stub.Server;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The post-call form: the ended call, the lead it belongs to, its outcome cards, and the caller's name. */
@RunWith(RobolectricTestRunner.class)
public class PostCallFormTest extends PostCallBase {

    /** Pipelines come with /mobile/sync, as the Dashboard's refresh stores them. */
    private void syncPipelines() {
        // A one-element array lets the callback set the flag from inside the lambda; waitFor then
        // polls until it has run.
        boolean[] done = {false};
        V25State.refresh(StandIn.app(), () -> done[0] = true);
        StandIn.waitFor(() -> done[0]);
    }

    @Test
    public void trackerPopupShowsTheCallAndTheLeadsPipelineCards() throws Exception {
        syncPipelines();
        PostCallActivity a = open(trackerIntent("L1", "Neha Kulkarni", "9876500001", 95, true, "cid-f1")).get();

        assertEquals("Neha Kulkarni", text(a, R.id.tv_lead_name));
        assertEquals("9876500001", text(a, R.id.tv_phone_number));
        // The 95 s call shows as 01:35.
        assertEquals("01:35", text(a, R.id.tv_duration));
        assertEquals("Connected", text(a, R.id.tv_status_badge));
        assertEquals("Outgoing call", text(a, R.id.tv_call_type));
        assertEquals("Call ended", text(a, R.id.tv_hero_overline));
        assertEquals("Submit & Next Call", text(a, R.id.btn_submit));
        assertEquals(View.VISIBLE, view(a, R.id.btn_save_stop).getVisibility());
        assertEquals(View.GONE, view(a, R.id.lead_name_container).getVisibility());
        // Submit stays disabled until an outcome card is picked.
        assertFalse(view(a, R.id.btn_submit).isEnabled());
        // The refreshed lead (pipeline pl1, stage "new") swaps the built-in cards for the pipeline's:
        // "Site visit booked" and "Booked" are offered only from later stages; "Not interested" (lost
        // with reason) stands for the built-in "Not interested now".
        assertNotNull(s.last("GET", "/mobile/leads/L1"));
        assertEquals(Arrays.asList("Interested", "Not interested", "Wrong number", "Don't call me"), cards(a));
        // Picking Interested pre-ticks the follow-up box and shows the stage the lead will move
        // to.
        pick(a, "Interested");
        assertTrue(((CheckBox) view(a, R.id.cb_schedule_followup)).isChecked());
        assertTrue(shows(a, "Moves the lead to In talks."));
    }

    @Test
    public void callerFromANumberIsBoundToTheirLeadByLookup() throws Exception {
        syncPipelines();
        // The number is given with a country code and spaces; the lookup query below shows it
        // reduced to its last ten digits.
        PostCallActivity a = open(monitorPopup("51", "+91 98765 00002", CallLog.Calls.INCOMING_TYPE, 40)).get();

        assertEquals("phone=9876500002", s.last("GET", "/mobile/lookup").query);
        assertEquals("Arjun Patil", text(a, R.id.tv_lead_name));
        assertEquals("Lead · Interested", text(a, R.id.tv_name_source));
        assertEquals("Incoming call", text(a, R.id.tv_hero_overline));
        assertEquals("Answered", text(a, R.id.tv_status_badge));
        // A number bound to a lead needs no new-lead name field.
        assertEquals(View.GONE, view(a, R.id.lead_name_container).getVisibility());
        // Bound and refreshed: the pipeline's answered-call cards at stage "talking", no Personal card.
        assertNotNull(s.last("GET", "/mobile/leads/L2"));
        assertEquals(Arrays.asList("Interested", "Not interested", "Wrong number", "Don't call me"), cards(a));
    }

    @Test
    public void doNotCallLeadCallingInShowsTheBannerAndWhoseLeadItIs() throws Exception {
        // Signing in as the manager before opening means the name source also names the lead's
        // owner.
        s.signIn(StandIn.MANAGER, StandIn.MANAGER_PASSWORD);
        PostCallActivity a = open(monitorPopup("52", "9876500006", CallLog.Calls.INCOMING_TYPE, 25)).get();

        assertEquals("Rahul Verma", text(a, R.id.tv_lead_name));
        assertEquals("Lead · Not interested · Priya Shah's lead", text(a, R.id.tv_name_source));
        // The do-not-call banner is found by its tag inside the cards' container.
        View banner = view(a, R.id.disposition_container).findViewWithTag("dnc_banner");
        assertNotNull(banner);
        assertTrue(find(a, "Asked not to be called on ").getText().toString().endsWith(" — they called us"));
    }

    @Test
    public void unknownCallerIsNamedFromContactsAndCanBeSavedAsANewLead() throws Exception {
        // The contacts fake is keyed by the bare number, as the lookup URI's last segment carries
        // it.
        FakeContacts.names.put("9812345678", "Kavya Rao");
        // An empty lead id and name make this an unknown caller.
        PostCallActivity a = open(pendingPage("cid-f4", "9812345678", "", "", 30, "outgoing")).get();
        // The contacts name makes no server request, so open()'s settling does not cover it and
        // the test waits for the name itself.
        StandIn.waitFor(() -> "Kavya Rao".equals(text(a, R.id.tv_lead_name)));

        assertEquals("from Contacts", text(a, R.id.tv_name_source));
        assertEquals(View.VISIBLE, view(a, R.id.btn_edit_name).getVisibility());
        assertTrue(s.last("GET", "/mobile/lookup").query.contains("phone=9812345678"));
        // Not a lead: the new-lead name field shows, and a Personal card is offered.
        assertEquals(View.VISIBLE, view(a, R.id.lead_name_container).getVisibility());
        assertTrue(cards(a).contains("Personal"));
        pick(a, "Personal");
        assertEquals(View.GONE, view(a, R.id.lead_name_container).getVisibility());
        // The typed name is still sent as lead_name, and with no lead id, after Personal is
        // swapped for another card.
        pick(a, "Wrong number");
        ((EditText) view(a, R.id.et_lead_name)).setText("Kavya Rao (Wakad)");

        JSONObject body = submitTo(a, R.id.btn_submit, "/mobile/call/log");
        // isNull holds whether lead_id is absent or sent as JSON null.
        assertTrue(body.isNull("lead_id"));
        assertEquals("Kavya Rao (Wakad)", body.getString("lead_name"));
    }

    @Test
    public void aDifferentContactNameIsOfferedAndTheChoiceUpdatesTheLead() throws Exception {
        FakeContacts.names.put("9876500001", "Neha K. Joshi");
        PostCallActivity a = open(trackerIntent("L1", "Neha Kulkarni", "9876500001", 95, true, "cid-f5")).get();
        StandIn.waitFor(() -> shows(a, "Update name to"));

        CheckBox update = (CheckBox) find(a, "Update name to");
        assertEquals("Update name to \"Neha K. Joshi\" (was \"Neha Kulkarni\")", update.getText().toString());
        // The update box starts ticked.
        assertTrue(update.isChecked());
        assertEquals("New name found: Neha K. Joshi", text(a, R.id.tv_name_source));
        pick(a, "Wrong number");
        submitTo(a, R.id.btn_submit, "/mobile/call/log");

        Server.Logged put = s.last("PUT", "/leads/L1");
        assertEquals("Neha K. Joshi", new JSONObject(put.body).getString("name"));
        assertEquals(403, put.status);   // view-only company: refused, logged only
        // The choice is stored on the phone even though the server refused the update.
        assertTrue(ContactNameResolver.hasUserSavedName(a, "9876500001"));

        // The decision is remembered: the next call of this lead does not ask again.
        close(a);
        PostCallActivity b = open(trackerIntent("L1", "Neha Kulkarni", "9876500001", 20, true, "cid-f5b")).get();
        // An extra idle gives any contacts check time to finish before the prompt is checked for
        // absence.
        idleFor(300);
        assertFalse(shows(b, "Update name to"));
    }

    @Test
    public void theNameCanBeEditedAndSavedOnThePhone() throws Exception {
        // A missed call of 0 s from a number with no lead.
        PostCallActivity a = open(pendingPage("cid-f6", "9812340000", "", "", 0, "missed")).get();
        StandIn.waitFor(() -> view(a, R.id.btn_edit_name).getVisibility() == View.VISIBLE);
        assertEquals("Unknown caller · not in your leads", text(a, R.id.tv_phone_number));

        view(a, R.id.btn_edit_name).performClick();
        assertEquals(View.VISIBLE, view(a, R.id.name_edit_container).getVisibility());
        assertEquals("", text(a, R.id.et_edit_name));
        view(a, R.id.btn_save_name).performClick();
        // An empty name is refused with a toast and nothing is saved.
        assertEquals("Please enter a name", toast());

        ((EditText) view(a, R.id.et_edit_name)).setText("Imran Shaikh");
        view(a, R.id.btn_save_name).performClick();
        assertEquals("Name saved", toast());
        assertEquals("Imran Shaikh", text(a, R.id.tv_lead_name));
        assertEquals("Saved", text(a, R.id.tv_name_source));
        assertEquals("9812340000", text(a, R.id.tv_phone_number));
        assertEquals(View.GONE, view(a, R.id.name_edit_container).getVisibility());
        // The saved name is now what the resolver returns for the number.
        assertEquals("Imran Shaikh", ContactNameResolver.resolve(a, "9812340000", null).name);
    }
}
