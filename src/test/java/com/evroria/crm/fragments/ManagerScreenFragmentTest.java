/*
 * Drives the agent's performance screen through a full load, a manual refresh and a back press,
 * and checks each step against the StandIn server's request log. The first fetch must happen
 * exactly once on opening, and the refresh button must cause exactly one more. The session is
 * stopped in finally whatever the outcome.
 */
package com.evroria.crm.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evroria.crm.MainActivity;
import com.evroria.crm.R;
import com.evroria.crm.testing.StandIn;
import com.evroria.stub.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManagerScreenFragmentTest {

    /**
     * Counts logged requests whose path equals the given path exactly, so a different path never
     * adds to the count.
     */
    private static int count(StandIn s, String path) {
        int n = 0;
        for (Server.Logged l : s.requests()) if (l.path.equals(path)) n++;
        return n;
    }

    @Test public void screenLoadsRefreshesAndGoesBack() {
        StandIn s = StandIn.start().signIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            MyPerformanceFragment f = new MyPerformanceFragment();
            main.openSubScreen(f, "My performance");
            // Waits until the fragment is no longer loading and its chips row has children, which
            // shows the response has been rendered.
            assertTrue(StandIn.waitFor(() -> f.getView() != null && !f.loading && f.chips.getChildCount() > 0));
            View v = f.getView();
            assertEquals("My performance", ((TextView) v.findViewById(R.id.mgr_title)).getText().toString());
            assertEquals("Sunrise Homes", ((TextView) v.findViewById(R.id.mgr_subtitle)).getText().toString());
            assertTrue(((LinearLayout) v.findViewById(R.id.mgr_list)).getChildCount() > 0);
            // Opening the screen must fetch /performance/me once and only once.
            assertEquals(1, count(s, "/performance/me"));

            v.findViewById(R.id.mgr_refresh).performClick();
            // The refresh has to add exactly one request and finish loading, so a second automatic
            // fetch would make this wait fail.
            assertTrue(StandIn.waitFor(() -> count(s, "/performance/me") == 2 && !f.loading));

            v.findViewById(R.id.mgr_back).performClick();
            // Back must close the sub-screen, not just hide the fragment.
            assertFalse(main.isSubScreenOpen());
        } finally {
            s.stop();
        }
    }
}
