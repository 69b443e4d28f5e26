/*
 * Drives the call monitor through the fake call log and checks two places a finished call can wait
 * when no outcome is entered at once: the stored pending-outcomes list, and the gate's queue of
 * popups held while the keyguard is locked. Each test seeds call-log rows, asks the monitor for a
 * scan, and then idles the main looper so the scan's work, its notification or its launch has run
 * before anything is asserted. The first test goes on to walk the list activity, the form it opens
 * and the save that empties the list. The second unlocks and sends USER_PRESENT to release the
 * held popup.
 */
package com.evroria.crm.postcall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;

import com.evroria.crm.PendingOutcomesActivity;
import com.evroria.crm.PostCallActivity;
import com.evroria.crm.R;
import com.evroria.crm.services.GlobalCallMonitorService;
import com.evroria.crm.testing.StandIn;
import com.evroria.crm.utils.PendingOutcomes;
import com.evroria.crm.utils.PostCallGate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Calls left without an outcome: the pending list, reopening the form from it, and popups held until unlock. */
@RunWith(RobolectricTestRunner.class)
public class PendingCallsTest extends PostCallBase {

    private final Application app = (Application) StandIn.app();

    @Test
    public void aCallLeftWithoutAnOutcomeIsListedReopenedAndLeavesOnceSaved() throws Exception {
        // A caller rang in while the dialer's own call was on: the monitor leaves that call pending.
        long t = System.currentTimeMillis() - 120_000;
        // Row 101 is the call the session scan below names by number and id; row 102 is a separate
        // incoming row dated 70 s later.
        FakeCallLog.rows.add(new Object[]{"101", "9876500001", CallLog.Calls.OUTGOING_TYPE, 60, t});
        FakeCallLog.rows.add(new Object[]{"102", "9876500003", CallLog.Calls.INCOMING_TYPE, 30, t + 70_000});
        GlobalCallMonitorService.setCrmCallActive(app, false);
        // The window opens 1 s before row 101 and closes 110 s after it, so both rows fall inside.
        // The assertions then expect exactly one pending call, the incoming row the list shows.
        GlobalCallMonitorService.requestCrmSessionScan(t - 1_000, t + 110_000, "9876500001", "101", "101");
        // Idling runs whatever the scan posted to the main thread, so the count and the
        // notification below can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, PendingOutcomes.count(app));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification title carries the pending count, here one.
        assertTrue(shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> "1 call needs an outcome".equals(String.valueOf(shadowOf(n).getContentTitle()))));

        // setup() takes the list through create, start and resume, so it is built from what
        // PendingOutcomes holds at this point.
        ActivityController<PendingOutcomesActivity> list = Robolectric.buildActivity(PendingOutcomesActivity.class).setup();
        View root = list.get().getWindow().getDecorView();
        assertFalse(texts(root, "1 call without an outcome").isEmpty());
        assertFalse(texts(root, "Incoming call · ").isEmpty());
        ((View) texts(root, "9876500003").get(0).getParent()).performClick();
        Intent page = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(PostCallActivity.class.getName(), page.getComponent().getClassName());

        PostCallActivity a = open(page).get();
        assertEquals("Sunita Joshi", text(a, R.id.tv_lead_name));   // bound by the lookup
        pick(a, "Wrong number / Spam");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the test still expects the form to finish and the pending entry
        // to be gone.
        shadowOf(cm).setActiveNetworkInfo(null);
        view(a, R.id.btn_submit).performClick();
        // A short idle lets the submit's posted work run before finishing and the count are
        // checked.
        idleFor(50);
        assertTrue(a.isFinishing());
        assertEquals(0, PendingOutcomes.count(app));

        // Pausing and resuming the list is what the test relies on to show the emptied store, here
        // as the empty-state text.
        list.pause().resume();
        assertFalse(texts(list.get().getWindow().getDecorView(), "Nothing waiting. Every call has its outcome.").isEmpty());
    }

    @Test
    public void aPopupWaitsForTheUnlockAndOpensThen() throws Exception {
        // Zeroing the gate's last-launch time keeps an earlier launch in this process from
        // counting against this one.
        setStatic(PostCallGate.class, "lastLaunchAt", 0L);
        KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // With the keyguard locked, the popup is expected to be held rather than started.
        shadowOf(km).setKeyguardLocked(true);
        long at = System.currentTimeMillis() - 60_000;
        FakeCallLog.rows.add(new Object[]{"111", "9876500002", CallLog.Calls.INCOMING_TYPE, 50, at});
        GlobalCallMonitorService.setCrmCallActive(app, false);
        // The window spans 1 s either side of the row's date, so this row is the one found.
        GlobalCallMonitorService.requestSessionScan(at - 1_000, at + 1_000);
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing was started: the popup sits in the gate's queue instead, as the pending count of
        // one shows.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, PostCallGate.pendingCount());

        shadowOf(km).setKeyguardLocked(false);
        // USER_PRESENT is the broadcast the system sends once the user unlocks; the gate is
        // expected to open its held popup when it arrives.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // This advances the looper clock by a second, so work posted with a delay up to then also
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(PostCallActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(0, PostCallGate.pendingCount());
        PostCallActivity a = open(popup).get();
        assertEquals("Arjun Patil", text(a, R.id.tv_lead_name));
        // The row's 50 s duration shows as minutes and seconds, 00:50.
        assertEquals("00:50", text(a, R.id.tv_duration));
    }
}
