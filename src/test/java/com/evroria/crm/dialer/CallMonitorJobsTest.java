/*
 * Follows calls made or taken on the phone's own dialer while the app is signed in. The call
 * monitor that MainActivity starts turns a finished line session into a post-call form for one
 * call and pending outcomes for the others. After repeated unanswered calls to one lead,
 * MainActivity asks for a decision and posts it. DialerRig supplies the app, telephony shadows and
 * call-log rows. session() flips the call state and waits for the looper to settle.
 */
package com.evroria.crm.dialer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.evroria.crm.PostCallActivity;
import com.evroria.crm.services.GlobalCallMonitorService;
import com.evroria.crm.testing.StandIn;
import com.evroria.crm.utils.PendingOutcomes;
import com.evroria.crm.utils.PipelineStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Calls the app did not place, from the call monitor MainActivity starts to the decision it leaves MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class CallMonitorJobsTest {

    private DialerRig rig;

    @After public void tearDown() { rig.stop(); }

    /** One line session on the phone's own dialer: off hook, these call-log rows, idle, settled. */
    private void session(Object[]... rows) {
        shadowOf(rig.tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        DialerRig.idle(1000);
        // Rows are added while off hook, before the line goes idle, so they are present when the
        // monitor looks. Each row holds id, number, type, talk seconds and start time, and the 3 s
        // wait lets the monitor finish.
        for (Object[] r : rows) DialerRig.Phone.calls.add(r);
        shadowOf(rig.tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        DialerRig.idle(3000);
    }

    @Test
    public void callsOutsideTheAppGetTheirFormOrPendingOutcomeAndALeadThatNeverAnswersNeedsADecision() throws Exception {
        // A fresh process: no dialer call is live or just handled.
        GlobalCallMonitorService.setCrmCallActive(StandIn.app(), false);
        // crmHandledAt is private static state that lasts across tests in one JVM. It is reset by
        // reflection along with the active flag, so no earlier dialer call can cover this one.
        java.lang.reflect.Field handled = GlobalCallMonitorService.class.getDeclaredField("crmHandledAt");
        handled.setAccessible(true);
        handled.set(null, 0L);
        rig = new DialerRig(StandIn.AGENT, StandIn.AGENT_PASSWORD).openDialer();
        // The Leads tab has cached the agent's leads by now.
        assertTrue(StandIn.waitFor(() -> PipelineStore.leadByPhone(rig.app, "9876500001") != null));
        Intent monitorStart = null;
        // Drains the started-service queue and keeps the last start of GlobalCallMonitorService.
        // It then replays that intent into a ServiceController, so the monitor runs with the
        // extras MainActivity gave it.
        for (Intent i; (i = shadowOf(rig.app).getNextStartedService()) != null; ) {
            if (GlobalCallMonitorService.class.getName().equals(i.getComponent().getClassName())) monitorStart = i;
        }
        ServiceController<GlobalCallMonitorService> monitor =
                Robolectric.buildService(GlobalCallMonitorService.class, monitorStart).create().startCommand(0, 1);

        // A talk with Arjun, with Neha's call taken in between on call waiting.
        long t = System.currentTimeMillis();
        // One session has two rows: the outgoing call to L2's number gets the form, and the
        // incoming call from L1's number waits in PendingOutcomes with a notification counting it.
        session(new Object[]{"81", "9876500002", CallLog.Calls.OUTGOING_TYPE, 60, t},
                new Object[]{"82", "9876500001", CallLog.Calls.INCOMING_TYPE, 20, t + 1000});
        Intent form = rig.nextActivity(PostCallActivity.class.getName());
        assertEquals("L2", form.getStringExtra("lead_id"));
        assertEquals("outgoing", form.getStringExtra("call_type"));
        assertEquals(1, PendingOutcomes.count(rig.app));
        assertEquals("L1", PendingOutcomes.list(rig.app).get(0).optString("lead_id"));
        Notification waiting = shadowOf(rig.app.getSystemService(NotificationManager.class)).getNotification(2002);
        assertEquals("1 call needs an outcome", shadowOf(waiting).getContentTitle());

        // Three calls to Neha from the phone's dialer, none answered.
        for (int i = 0; i < 3; i++) {
            // Row ids 90 to 92 keep each row distinct, and a duration of 0 marks the call as
            // unanswered.
            session(new Object[]{"9" + i, "9876500001", CallLog.Calls.OUTGOING_TYPE, 0, System.currentTimeMillis()});
        }
        // Pausing and resuming MainActivity is when the decision dialog appears here, offering to
        // free the client.
        rig.controller.pause().resume();
        DialerRig.pick("Free the client to the pool");
        JSONObject decision = DialerRig.body(rig.await("POST", "/mobile/customers/decision", 1));
        assertEquals("L1", decision.getString("lead_id"));
        assertEquals("free", decision.getString("action"));
        // The server refuses the decision with 403 in read-only mode, and the failure shows as a
        // toast starting "Failed: ".
        assertEquals(403, rig.s.last("POST", "/mobile/customers/decision").status);
        assertTrue(StandIn.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Failed: ")));
        monitor.destroy();
    }
}
