/*
 * Tests the auto-dialer session end to end through MainActivity and the StandIn server. A button
 * starts a session: the app posts /mobile/dialer/start, checks each lead with /mobile/can-call,
 * starts CallTrackingService and fires ACTION_CALL. It then follows the phone state and call log
 * to PostCallActivity. Each test builds its own rig and tearDown stops it. Looper time moves with
 * DialerRig.idle, while server results are awaited with StandIn.waitFor because the server answers
 * on real threads.
 */
package com.evroria.crm.dialer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CallLog;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.evroria.crm.PostCallActivity;
import com.evroria.crm.R;
import com.evroria.crm.data.PrefsManager;
import com.evroria.crm.services.CallTrackingService;
import com.evroria.crm.testing.StandIn;
import com.evroria.stub.Server;
import com.evroria.stub.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The auto-dialer tab: sessions from the app's start against the stand-in, the phone through Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public class DialerSessionTest {

    private DialerRig rig;

    @After public void tearDown() { rig.stop(); }

    /**
     * Assigns the field as well so tearDown can stop this rig.
     */
    private DialerRig agent() { return rig = new DialerRig(StandIn.AGENT, StandIn.AGENT_PASSWORD); }

    /** Opens the Dialer tab, presses Start and waits for the first dial. */
    private DialerRig dialling(int button) {
        agent().openDialer().click(button);
        // "Dialing…" appears only once the first lead has passed the guard.
        assertTrue(StandIn.waitFor(() -> rig.text(R.id.call_status_text).equals("Dialing…")));
        return rig;
    }

    /** A colleague's calls to this lead today, in the company's records. */
    private void calledToday(String leadId, String phone, int times) throws Exception {
        // Calls are dated one minute after the day start, one minute apart, as another user's
        // unanswered zero-length calls, formatted with Store.ist.
        long at = Store.dayStart(System.currentTimeMillis(), 0) + 60_000;
        for (int i = 0; i < times; i++) {
            rig.s.server.store().list("calls").put(new JSONObject().put("id", "CT" + i).put("lead_id", leadId)
                    .put("user_id", "u4").put("phone_number", phone).put("direction", "outbound")
                    .put("called_at", Store.ist(at + i * 60_000L)).put("duration", 0).put("call_status", "not_answered"));
        }
    }

    @Test
    public void freshSessionDialsEachLeadThroughTheTrackerAndMovesOnAfterTheForm() throws Exception {
        dialling(R.id.btn_start_session);
        JSONObject start = DialerRig.body(rig.s.last("POST", "/mobile/dialer/start"));
        assertEquals("p1", start.getString("process_id"));
        assertEquals("fresh", start.getString("mode"));
        Server.Logged check = rig.s.last("GET", "/mobile/can-call");
        // Unlike the dial pad's check, the dialer's query carries the lead id, dialer=1 and the
        // device clock.
        assertTrue(check.query.startsWith("phone=9876500001&lead_id=L1&dialer=1&device_now_ms="));
        assertEquals("Neha Kulkarni", rig.text(R.id.lead_name));
        assertEquals("1 of 2", rig.text(R.id.queue_position));
        assertEquals("ON CALL", rig.text(R.id.tv_session_badge));

        ServiceController<CallTrackingService> tracker = rig.tracker();
        Intent trackerStart = tracker.getIntent();
        assertEquals("L1", trackerStart.getStringExtra("lead_id"));
        assertEquals("p1", trackerStart.getStringExtra("process_id"));
        // The can-call request and the tracker share one session id, which ties the guard check to
        // the tracked dial.
        assertTrue(check.query.endsWith("&session_id=" + trackerStart.getStringExtra("session_id")));
        // The ACTION_CALL intent only appears after a further 300 ms of looper time.
        DialerRig.idle(300);
        assertEquals("tel:9876500001", rig.nextActivity(Intent.ACTION_CALL).getData().toString());

        // Forty-two seconds of talk show as "00:00:42", and both counters become 1 once another
        // two seconds pass.
        rig.call("9876500001", 42);
        DialerRig.idle(2000);
        assertEquals("1", rig.text(R.id.stat_calls_made));
        assertEquals("1", rig.text(R.id.stat_connected));
        assertEquals("00:00:42", rig.text(R.id.total_talk_time));
        Intent form = rig.nextActivity(PostCallActivity.class.getName());
        assertEquals("L1", form.getStringExtra("lead_id"));
        assertEquals(42, form.getIntExtra("duration", 0));
        // The tracker built by rig.tracker() is destroyed here so it does not outlive its call.
        tracker.destroy();

        // The form's "save & next" broadcast.
        rig.app.sendBroadcast(new Intent("com.evroria.crm.ACTION_NEXT_LEAD").setPackage(rig.app.getPackageName()));
        // After the broadcast, the next lead is checked by a second can-call request and becomes
        // "2 of 2".
        DialerRig.idle(600);
        rig.await("GET", "/mobile/can-call", 2);
        assertTrue(StandIn.waitFor(() -> rig.text(R.id.lead_name).equals("Deepak Nair")));
        assertEquals("2 of 2", rig.text(R.id.queue_position));
    }

    @Test
    public void recallAndAListHandedOverByMainActivityLoadTheirOwnQueues() throws Exception {
        dialling(R.id.btn_recall_session);
        assertEquals("recall", DialerRig.body(rig.s.last("POST", "/mobile/dialer/start")).getString("mode"));
        // The agent's open leads of the process that were called before: Arjun and Sunita.
        assertEquals("1 of 2", rig.text(R.id.queue_position));
        // The order of the two recall leads is not fixed, so the current lead and the name before
        // " · " in up-next are compared as a sorted set.
        assertEquals("[Arjun Patil, Sunita Joshi]", new java.util.TreeSet<>(Arrays.asList(
                rig.text(R.id.lead_name), rig.text(R.id.tv_up_next).split(" · ")[0])).toString());
        assertEquals("FOLLOW-UP DUE", rig.text(R.id.lead_status));
        rig.click(R.id.btn_stop_session);
        assertTrue(rig.shown(R.id.btn_start_session));

        // MainActivity hands over two lead ids with a label; the toast and "1 of 1" show that the
        // queue holds one lead.
        rig.activity.startRecallSession(Arrays.asList("L2", "L4"), "Missed yesterday");
        DialerRig.idle(250);
        // The second start request carries mode "list" and the ids in the order given.
        JSONObject list = DialerRig.body(rig.await("POST", "/mobile/dialer/start", 2));
        assertEquals("list", list.getString("mode"));
        assertEquals("[\"L2\",\"L4\"]", list.getJSONArray("lead_ids").toString());
        assertTrue(StandIn.waitFor(() -> rig.text(R.id.call_status_text).equals("Dialing…")));
        assertTrue(ShadowToast.showedToast("Re-call list: 1 leads · Missed yesterday"));
        assertEquals("Arjun Patil", rig.text(R.id.lead_name));
        assertEquals("1 of 1", rig.text(R.id.queue_position));
    }

    @Test
    public void startAsksForPermissionsThenTheSimThenTheProcess() throws Exception {
        // Signs in as a different agent so that the process picker offers a choice after the SIM
        // picker.
        rig = new DialerRig("priya@sunrise.test", "agent123");
        // With CALL_PHONE denied, Start only asks for the permission and posts nothing to the
        // server.
        shadowOf(rig.app).denyPermissions(Manifest.permission.CALL_PHONE);
        rig.openDialer().click(R.id.btn_start_session);
        assertTrue(Arrays.asList(shadowOf(rig.activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.CALL_PHONE));
        assertEquals(0, rig.count("POST", "/mobile/dialer/start"));

        shadowOf(rig.app).grantPermissions(Manifest.permission.CALL_PHONE);
        SubscriptionManager sm = rig.app.getSystemService(SubscriptionManager.class);
        shadowOf(sm).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setDisplayName("Airtel").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setDisplayName("Jio").buildSubscriptionInfo());
        TelecomManager telecom = rig.app.getSystemService(TelecomManager.class);
        // The handle id "2" matches subscription 2, so picking the second SIM puts this handle on
        // the call intent as EXTRA_PHONE_ACCOUNT_HANDLE.
        PhoneAccountHandle sim2 = new PhoneAccountHandle(new ComponentName("com.android.phone", "Telephony"), "2");
        telecom.registerPhoneAccount(PhoneAccount.builder(sim2, "Jio")
                .setCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION | PhoneAccount.CAPABILITY_CALL_PROVIDER).build());
        shadowOf(telecom).enablePhoneAccount(sim2, true);
        rig.click(R.id.btn_start_session);
        DialerRig.pick("SIM 2: Jio");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DialerRig.idle(0);
        DialerRig.pick("Plot sales");
        // The picked process is saved in PrefsManager and sent as process_id.
        assertEquals("p2", PrefsManager.getInstance(rig.app).getProcessId());
        assertEquals("p2", DialerRig.body(rig.await("POST", "/mobile/dialer/start", 1)).getString("process_id"));
        assertTrue(StandIn.waitFor(() -> rig.text(R.id.lead_name).equals("Farah Khan")));
        DialerRig.idle(300);
        Intent call = rig.nextActivity(Intent.ACTION_CALL);
        assertEquals(sim2, call.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
    }

    @Test
    public void leadsCalledTodayOnThisPhoneOrOnABlockedListAreSkipped() throws Exception {
        agent();
        long now = System.currentTimeMillis();
        // Two outgoing calls to the first lead's number earlier today, written in two formats, so
        // the dialer skips that lead without dialling.
        DialerRig.Phone.calls.add(new Object[]{"7", "+91 98765 00001", CallLog.Calls.OUTGOING_TYPE, 0, now - 60_000});
        DialerRig.Phone.calls.add(new Object[]{"8", "9876500001", CallLog.Calls.OUTGOING_TYPE, 0, now - 30_000});
        // The second lead goes on the DND list, so the server refuses it with the toast awaited
        // below.
        rig.s.server.store().find("leads", "L8").put("number_list", new JSONObject().put("list", "dnd"));
        rig.openDialer().click(R.id.btn_start_session);
        rig.await("GET", "/mobile/can-call", 1);
        StandIn.waitFor(() -> ShadowToast.showedToast("Deepak Nair: This number is on the national Do-Not-Disturb list — it can't be called."));
        assertTrue(ShadowToast.showedToast("Skipped 9876500001 — already called today"));
        // The latest guard query is for the DND lead's number, after the first lead was skipped.
        assertTrue(rig.s.last("GET", "/mobile/can-call").query.startsWith("phone=9876500008&"));
        // A further second of looper time lets the empty queue end the session, leaving no call
        // started.
        DialerRig.idle(1000);
        assertTrue(ShadowToast.showedToast("All leads in queue have been dialed"));
        assertTrue(rig.shown(R.id.empty_state));
        assertNull(rig.nextActivity(Intent.ACTION_CALL));
    }

    @Test
    public void skipWaitsTheCallDelayThenTheServerCanRefuseTheNextLead() throws Exception {
        dialling(R.id.btn_start_session);
        // Skipping counts as a call made and starts the five-second delay shown in the status.
        rig.click(R.id.btn_skip_lead);
        assertEquals("1", rig.text(R.id.stat_calls_made));
        assertEquals("Next call in 5s…", rig.text(R.id.call_status_text));
        // Two calls today to the next lead, logged before the delay ends, make the server refuse
        // it.
        calledToday("L8", "9876500008", 2);
        // At 4900 ms no new check has gone out; the extra 100 ms reaches the full 5000 ms, and
        // only then is the next lead checked.
        DialerRig.idle(4900);
        assertEquals(1, rig.count("GET", "/mobile/can-call"));
        DialerRig.idle(100);
        rig.await("GET", "/mobile/can-call", 2);
        assertTrue(StandIn.waitFor(() -> rig.shown(R.id.session_recap_card)));
        assertTrue(ShadowToast.showedToast("Skipped 9876500008 — already called today"));
        // With one call made and none connected, the recap shows "1" and "0%".
        assertEquals("1", rig.text(R.id.recap_calls));
        assertEquals("0%", rig.text(R.id.recap_rate));
    }

    @Test
    public void pauseHoldsTheQueueAndResumeGoesPastTheDialledLead() throws Exception {
        dialling(R.id.btn_start_session);
        ServiceController<CallTrackingService> tracker = rig.tracker();
        // Pausing during the active call leaves the status at "Paused" once the call ends, instead
        // of moving to the next lead.
        rig.click(R.id.btn_pause_resume);
        assertEquals("PAUSED", rig.text(R.id.tv_session_badge));
        assertEquals("Resume", rig.text(R.id.btn_pause_resume));

        rig.call("9876500001", 0);
        assertEquals("Paused", rig.text(R.id.call_status_text));
        tracker.destroy();

        // While another call holds the line, Resume is refused with a toast.
        shadowOf(rig.tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "9000000000");
        rig.click(R.id.btn_pause_resume);
        assertTrue(ShadowToast.showedToast("Finish the current call first"));
        shadowOf(rig.tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "9000000000");
        // Resume goes on to the second lead instead of redialling the first. The zero-second call
        // leaves connected at 0.
        rig.click(R.id.btn_pause_resume);
        rig.await("GET", "/mobile/can-call", 2);
        assertTrue(StandIn.waitFor(() -> rig.text(R.id.lead_name).equals("Deepak Nair")));
        assertEquals("1", rig.text(R.id.stat_calls_made));
        assertEquals("0", rig.text(R.id.stat_connected));
        rig.click(R.id.btn_stop_session);
        assertTrue(rig.shown(R.id.session_recap_card));
        assertEquals("1", rig.text(R.id.recap_calls));
    }

    @Test
    public void aDialThatNeverWentOutPausesOnTheLeadAndResumeRetriesIt() throws Exception {
        dialling(R.id.btn_start_session);
        ServiceController<CallTrackingService> tracker = rig.tracker();
        DialerRig.idle(300);
        // Another call takes the line instead: an incoming call is answered.
        long at = System.currentTimeMillis();
        // An incoming call is answered and ends before the dial is placed, and its call-log row is
        // INCOMING.
        shadowOf(rig.tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "9123400000");
        shadowOf(rig.tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "9123400000");
        DialerRig.Phone.calls.add(new Object[]{"51", "9123400000", CallLog.Calls.INCOMING_TYPE, 30, at});
        shadowOf(rig.tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "9123400000");
        // After eight seconds the dialer decides its own dial never went out; it pauses on the
        // lead and counts no call.
        DialerRig.idle(8000);
        assertEquals("Call didn't go through · tap Resume to retry", rig.text(R.id.call_status_text));
        assertEquals("0", rig.text(R.id.stat_calls_made));
        tracker.destroy();

        // Resume checks the same first lead again.
        rig.click(R.id.btn_pause_resume);
        rig.await("GET", "/mobile/can-call", 2);
        assertTrue(rig.s.last("GET", "/mobile/can-call").query.startsWith("phone=9876500001&"));
    }

    @Test
    public void aCallLeftInCallingIsRecoveredFromTheTrackersFlags() {
        dialling(R.id.btn_start_session);
        // The tracker's result, written where the dialer reads it, while its broadcast was lost.
        rig.app.getSharedPreferences("dialer_state_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("call_ended_pending", true).putInt("last_call_duration", 37)
                .putBoolean("last_call_connected", true).putString("last_call_cid", "cl-88-1700000000000").apply();
        rig.controller.pause().resume();
        Intent form = rig.nextActivity(PostCallActivity.class.getName());
        assertEquals(37, form.getIntExtra("duration", 0));
        assertEquals("cl-88-1700000000000", form.getStringExtra("client_call_id"));
        // The row id comes from the client call id's segment between "cl-" and the next dash:
        // "cl-88-…" gives "88".
        assertEquals("88", form.getStringExtra("calllog_row_id"));
        assertEquals("1", rig.text(R.id.stat_connected));
        assertEquals("00:00:37", rig.text(R.id.total_talk_time));
    }

    @Test
    public void aCallTheTrackerNeverReportedIsResolvedFromItsCallLogRow() throws Exception {
        dialling(R.id.btn_start_session);
        DialerRig.idle(300);
        long at = System.currentTimeMillis();
        DialerRig.Phone.calls.add(new Object[]{"61", "9876500001", CallLog.Calls.OUTGOING_TYPE, 25, at});
        // Five minutes in CALLING with no call on the line start the recovery; it reads the
        // call log once the tracker has had 14 s (wall clock) to report.
        DialerRig.idle(5 * 60_000);
        // Gives up after 20 s of real time. Each pass advances the looper two seconds and sleeps
        // 200 ms.
        long end = System.currentTimeMillis() + 20_000;
        Intent form = null;
        while (form == null && System.currentTimeMillis() < end) {
            DialerRig.idle(2000);
            Thread.sleep(200);
            form = rig.nextActivity(PostCallActivity.class.getName());
        }
        assertNotNull(form);
        assertEquals(25, form.getIntExtra("duration", 0));
        assertTrue(form.getBooleanExtra("was_connected", false));
        // The client call id is "cl-" plus the call-log row id, then the row's date: row "61"
        // gives "cl-61-" followed by at.
        assertEquals("cl-61-" + at, form.getStringExtra("client_call_id"));
        assertEquals("Wrapping up", rig.text(R.id.call_status_text));
    }

    @Test
    public void aFailedStartShowsTheErrorAndRetryStartsAgain() throws Exception {
        agent().openDialer();
        // The port is kept so a new server can answer at the address the app already uses.
        // Stopping the server makes Start fail with the error state while the Start button stays
        // visible.
        int port = rig.s.server.port();
        rig.s.server.stop();
        rig.click(R.id.btn_start_session);
        assertTrue(StandIn.waitFor(() -> rig.shown(R.id.error_state)));
        assertTrue(rig.text(R.id.error_message).startsWith("Dialer start failed: "));
        assertTrue(rig.shown(R.id.btn_start_session));

        // The new server shares the old store, so the retried session sees the same data. Its
        // request log starts empty, so entry 0 is the retried start.
        Server again = new Server(port, rig.s.server.store()).start();
        try {
            rig.click(R.id.btn_retry);
            assertTrue(StandIn.waitFor(() -> rig.text(R.id.call_status_text).equals("Dialing…")));
            assertEquals("p1", new JSONObject(again.requests().get(0).body).getString("process_id"));
            assertFalse(rig.shown(R.id.error_state));
        } finally {
            // This server was created outside the rig, so it is stopped here.
            again.stop();
        }
    }
}
