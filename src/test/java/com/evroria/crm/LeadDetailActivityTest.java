/*
 * Opens LeadDetailActivity with StandIn signed in as an agent and checks what it shows. It covers
 * a lead opened by id and a phone number that matches a lead. It also covers an unknown number,
 * whose save attempt is sent and then refused. Expected counts and values are read back from
 * StandIn's own responses rather than being hard-coded where possible.
 */
package com.evroria.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evroria.crm.testing.StandIn;
import com.evroria.crm.v25.V25State;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LeadDetailActivityTest {

    private StandIn s;

    /**
     * Every test starts with StandIn running and the agent already signed in.
     */
    @Before public void setUp() { s = StandIn.start().signIn(StandIn.AGENT, StandIn.AGENT_PASSWORD); }

    @After public void tearDown() { s.stop(); }

    /**
     * Builds the activity through setup, so it is created, started and resumed with the single
     * extra before the test looks at it.
     */
    private LeadDetailActivity open(String extra, String value) {
        Intent i = new Intent(StandIn.app(), LeadDetailActivity.class).putExtra(extra, value);
        return Robolectric.buildActivity(LeadDetailActivity.class, i).setup().get();
    }

    private static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    @Test public void showsTheLeadItsFieldsAndTimeline() {
        // The company-defined fields come with the sync the app runs at start.
        V25State.store(StandIn.app(), s.call("GET", "/mobile/sync", null).optJSONObject("data"));
        LeadDetailActivity a = open("lead_id", "L2");
        View content = a.findViewById(R.id.content_scroll);
        // The scroll content turning visible is the signal that the lead has loaded.
        assertTrue(StandIn.waitFor(() -> content.getVisibility() == View.VISIBLE));

        assertEquals("Arjun Patil", text(a.getWindow().getDecorView(), R.id.lead_name));
        // Every call, follow-up and note of the lead, plus "Lead added" and day headers.
        org.json.JSONObject d = s.call("GET", "/mobile/leads/L2", null).optJSONObject("data");
        // n counts the lead's calls, follow-ups and notes as the server returns them, so the
        // expected count follows the data.
        int n = d.optJSONArray("calls").length() + d.optJSONArray("followups").length()
                + d.optJSONArray("notes").length();
        assertTrue(n >= 3);
        assertEquals(n + " entries", text(a.getWindow().getDecorView(), R.id.tv_timeline_count));
        RecyclerView rv = a.findViewById(R.id.recycler_timeline);
        // The adapter must hold more than n + 1 rows: the n entries, "Lead added" and at least one
        // day header. With n = 3 that means at least 5 rows.
        assertTrue(rv.getAdapter().getItemCount() > n + 1);
        LinearLayout fields = a.findViewById(R.id.custom_fields_container);
        // The sync data stored above defines two fields. The first row's second child holds its
        // value.
        assertEquals(2, fields.getChildCount());
        assertEquals("120", ((TextView) ((LinearLayout) fields.getChildAt(0)).getChildAt(1)).getText().toString());
    }

    @Test public void aKnownNumberOpensItsLead() {
        // The number is given with a +91 prefix and still resolves to Sunita Joshi, so the create
        // box stays hidden.
        LeadDetailActivity a = open("unknown_phone", "+919876500003");
        assertTrue(StandIn.waitFor(() -> "Sunita Joshi".equals(text(a.getWindow().getDecorView(), R.id.lead_name))));
        assertEquals(View.GONE, a.findViewById(R.id.create_box).getVisibility());
    }

    @Test public void anUnknownNumberOffersToSaveIt() {
        // No lead matches this number, so the form for saving it as a new lead appears.
        LeadDetailActivity a = open("unknown_phone", "9123456789");
        View box = a.findViewById(R.id.create_box);
        assertTrue(StandIn.waitFor(() -> box.getVisibility() == View.VISIBLE));

        ((EditText) a.findViewById(R.id.input_create_name)).setText("New Caller");
        // The click sends the upload. The test then waits for the toast before inspecting the
        // recorded request.
        a.findViewById(R.id.btn_create_save).performClick();
        // The stand-in's company is view-only, so the upload is refused and the refusal shown.
        assertTrue(StandIn.waitFor(() -> ShadowToast.getLatestToast() != null));
        // s.last returns the most recent request recorded for that method and path. Its body must
        // carry the typed number.
        assertNotNull(s.last("POST", "/mobile/leads/upload"));
        assertTrue(s.last("POST", "/mobile/leads/upload").body.contains("9123456789"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not save"));
    }
}
