/*
 * Checks the dashboard card for calls still waiting for an outcome. There is no card while the
 * list is empty. After one pending call is added, clicking the card opens PostCallActivity for
 * that call, and completing the call removes the card again.
 */
package com.evroria.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.evroria.crm.utils.PendingOutcomes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PendingOutcomesActivityTest {

    /** The first view under root that has a click listener of its own. */
    private static View firstClickable(View v) {
        // Searches depth-first with the view itself checked before its children. It returns null
        // when nothing in the tree has a listener.
        if (v.hasOnClickListeners()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = firstClickable(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        }
        return null;
    }

    @Test public void dashboardCardReopensTheCallsOutcomeForm() {
        // The host activity serves both as the context and as the source of the started intent
        // read later.
        PendingOutcomesActivity host = Robolectric.buildActivity(PendingOutcomesActivity.class).setup().get();
        Context ctx = host;
        // With nothing pending, workQueueCard returns no view at all rather than an empty card.
        assertNull(PendingOutcomesActivity.workQueueCard(ctx));

        long end = System.currentTimeMillis();
        // Adds one 65-second outgoing call to lead L2 under the client id cid-1, spanning end -
        // 65_000 to end.
        PendingOutcomes.add(ctx, PendingOutcomes.item("cid-1", "77", "9876500002", "L2", "Arjun Patil",
                65, "outgoing", end - 65_000, end, false, ""));
        View card = PendingOutcomesActivity.workQueueCard(ctx);
        assertNotNull(card);
        assertEquals("yk_work_queue_card", card.getTag());

        // The click must open PostCallActivity for cid-1 and mark that it came from the pending
        // list.
        firstClickable(card).performClick();
        Intent i = shadowOf(host).getNextStartedActivity();
        assertEquals(PostCallActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("cid-1", i.getStringExtra("client_call_id"));
        assertTrue(i.getBooleanExtra("from_pending_list", false));

        // Once the outcome is saved the call leaves the list and the card goes.
        PendingOutcomes.complete(ctx, "cid-1");
        assertNull(PendingOutcomesActivity.workQueueCard(ctx));
    }
}
