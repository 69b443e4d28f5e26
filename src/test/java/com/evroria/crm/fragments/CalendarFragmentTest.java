/*
 * Signs in to the StandIn server as the agent, opens the calendar as a sub-screen of MainActivity,
 * and waits for its loading bar to go. It then checks the chosen day's follow-up list and header
 * count, and checks that stepping the month forward and back restores the same label. The session
 * is stopped in finally, so a failed assertion still shuts the server down.
 */
package com.evroria.crm.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evroria.crm.MainActivity;
import com.evroria.crm.R;
import com.evroria.crm.testing.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarFragmentTest {

    @Test public void monthGridAndTheChosenDaysFollowUps() {
        StandIn s = StandIn.start().signIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            CalendarFragment f = new CalendarFragment();
            main.openSubScreen(f, "Calendar");
            // The calendar loads asynchronously, so the test polls until the view exists and the
            // loading bar is GONE before reading any list.
            assertTrue(StandIn.waitFor(() -> f.getView() != null
                    && f.getView().findViewById(R.id.loading_bar).getVisibility() == View.GONE));
            View v = f.getView();
            // Today is chosen at start; the agent has one follow-up due today (Arjun Patil, 15:00).
            LinearLayout day = v.findViewById(R.id.followup_list);
            assertEquals(1, day.getChildCount());
            // The header ends with " · " and the day's follow-up count, which is 1 here to match
            // the single list row.
            assertTrue(((TextView) v.findViewById(R.id.tv_selected_date)).getText().toString().endsWith(" · 1"));

            TextView month = v.findViewById(R.id.tv_month_year);
            String shown = month.getText().toString();
            v.findViewById(R.id.btn_next_month).performClick();
            // Only inequality is checked after Next, so the exact label of the next month is never
            // asserted; the round trip through Prev must give back the original text.
            assertNotEquals(shown, month.getText().toString());
            v.findViewById(R.id.btn_prev_month).performClick();
            assertEquals(shown, month.getText().toString());
        } finally {
            s.stop();
        }
    }
}
