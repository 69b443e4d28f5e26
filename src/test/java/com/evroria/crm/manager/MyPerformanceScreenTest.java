/*
 * Drives the manager's performance screen through Robolectric against a StandIn server. Each test
 * signs in as the manager, opens the screen from the More tab, and checks the rendered texts,
 * dialogs and outgoing intents against the seeded data. The setup step waits for both the screen's
 * month text and the month leaderboard request, so every test begins after the first load has
 * reached the server. All lookups go through the Screens helpers, which read only visible
 * TextViews in layout order.
 */
package com.evroria.crm.manager;

import static com.evroria.crm.manager.Screens.find;
import static com.evroria.crm.manager.Screens.press;
import static com.evroria.crm.manager.Screens.request;
import static com.evroria.crm.manager.Screens.tap;
import static com.evroria.crm.manager.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evroria.crm.MainActivity;
import com.evroria.crm.R;
import com.evroria.crm.testing.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** My performance (MyPerformanceFragment), opened from More by the manager. */
@RunWith(RobolectricTestRunner.class)
public class MyPerformanceScreenTest {

    /**
     * Started and signed in fresh before every test and stopped in tearDown, so no server state
     * carries from one test to the next.
     */
    private StandIn s;
    private MainActivity a;
    private View root;

    @Before public void open() {
        s = StandIn.start().signIn(StandIn.MANAGER, StandIn.MANAGER_PASSWORD);
        a = Screens.startOnMore();
        a.findViewById(R.id.menu_performance).performClick();
        // Waits until some visible text in the fragment container begins with the label, then
        // returns that container as the root for every later lookup.
        root = Screens.screen(a, "This month");
        // Blocks until the month leaderboard request is logged, so the assertions run only after
        // the screen has started loading its data.
        request(s, "GET", "/performance/leaderboard", "period=month");
    }

    @After public void tearDown() { s.stop(); }

    @Test public void me_showsWeekAndMonthCards_withGradeAndPillars() {
        assertTrue(find(root, "This week") != null);
        assertEquals("Coaching mode: Grow — one nudge a day and a weekly focus",
                ((TextView) root.findViewById(R.id.mgr_summary)).getText().toString());
        List<String> t = texts(root);
        // Exactly two cards, week and month, each show a grade letter from A to D and a score, for
        // example "B · 72.5".
        assertEquals(2, t.stream().filter(x -> x.matches("[ABCD] · \\d+(\\.\\d+)?")).count());
        assertEquals(2, t.stream().filter(x -> x.matches("How: Results \\d+ · Effort \\d+ · Quality \\d+ · Discipline \\d+ → score .*")).count());
        assertTrue(t.contains("rank of 3"));
        assertTrue(t.contains("⭐ Spot award"));                      // this week's badge
    }

    @Test public void badgesAndRewards_openACertificate_andShareIt() {
        tap(root, "Badges & rewards");
        assertTrue(find(root, "Spot award") != null);
        // find falls back to a prefix match, so "Week " hits the first badge row that starts with
        // it; only the reason at its end is fixed.
        assertTrue(find(root, "Week ").getText().toString().endsWith(" · Coached two new joiners"));
        assertTrue(find(root, "spot · ₹500") != null && find(root, "Approved · payout pending") != null);

        tap(root, "Certificate");
        // Tapping Certificate fetches the certificate for award B3 before the dialog appears,
        // which is why the title is polled rather than read at once.
        request(s, "GET", "/performance/certificate/B3", null);
        assertTrue(StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Certificate".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        String body = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(body, body.contains("Sunrise Homes") && body.contains("Awarded to Mohan Das") && body.contains("Verification C1-"));

        // The positive button shares the certificate. Earlier started activities are skipped until
        // the chooser turns up, and the SEND is read from its wrapped EXTRA_INTENT.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("🏆 Mohan Das — Spot award ("));
    }

    @Test public void team_showsTheLeaderboard() {
        tap(root, "Team");
        assertEquals("Team leaderboard — this month", ((TextView) root.findViewById(R.id.mgr_summary)).getText().toString());
        List<String> t = texts(root);
        // Exactly one row carries the gold medal, and exactly one row, the signed-in manager's
        // own, is marked "(you)".
        assertEquals(1, t.stream().filter(x -> x.startsWith("🥇  ")).count());
        assertEquals(1, t.stream().filter(x -> x.endsWith("Mohan Das  (you)")).count());
        assertTrue(t.stream().anyMatch(x -> x.matches("\\d+ calls · \\d+ conv")));
    }
}
