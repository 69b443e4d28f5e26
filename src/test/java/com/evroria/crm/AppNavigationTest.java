/*
 * Signs in as the agent against StandIn, starts MainActivity through Home, then switches to each
 * bottom tab in turn. After each switch it checks which fragment is visible in the fragment
 * container.
 */
package com.evroria.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.evroria.crm.fragments.DashboardFragment;
import com.evroria.crm.fragments.DialerFragment;
import com.evroria.crm.fragments.FollowUpsFragment;
import com.evroria.crm.fragments.LeadsFragment;
import com.evroria.crm.fragments.MoreFragment;
import com.evroria.crm.home.Home;
import com.evroria.crm.testing.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: a signed-in user lands on the dashboard and moves between the five tabs. */
@RunWith(RobolectricTestRunner.class)
public class AppNavigationTest {

    /**
     * Held in a field so that stop runs after every test, including a failed one, and only if
     * start got far enough to set it.
     */
    private StandIn s;

    @After public void stop() { if (s != null) s.stop(); }

    /**
     * Runs pending transactions first, so that a switch just committed is already applied. Returns
     * the first added, non-hidden fragment in fragment_container, or null if there is none.
     */
    private static Fragment shown(MainActivity a) {
        a.getSupportFragmentManager().executePendingTransactions();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden() && f.getId() == R.id.fragment_container) return f;
        }
        return null;
    }

    @Test public void theFiveTabsEachShowTheirScreen() {
        s = Home.signedIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        MainActivity a = Home.start().get();
        assertTrue(shown(a) instanceof DashboardFragment);

        // tabs and screens are paired by index. Ending on the dashboard tab also checks that the
        // app can return to the screen it started on.
        int[] tabs = {R.id.nav_leads, R.id.nav_dialer, R.id.nav_followups, R.id.nav_more, R.id.nav_dashboard};
        Class<?>[] screens = {LeadsFragment.class, DialerFragment.class, FollowUpsFragment.class,
                MoreFragment.class, DashboardFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            a.switchToTab(tabs[i]);
            // Lets the tab switch run before the visible fragment is read.
            Home.idle(500);
            assertEquals(screens[i], shown(a).getClass());
        }
    }
}
