/*
 * Drives CallTrackingService through an outbound call to a lead, with the phone simulated by
 * Robolectric shadows: call state on TelephonyManager, a call-log provider over
 * DialerRig.Phone.calls, and the MediaRecorder. Started with the lead's extras in setUp, the
 * service records while off hook and waits a confirmation window after idle. It then matches the
 * call-log row and broadcasts CALL_ENDED_ACTION, stores the end for the dialer, and queues the
 * recording and an auto-log. Last, it shows a card and then the post-call form. Other tests cover
 * an unanswered call with a recorder failure and a blip, a call seen only through
 * CallTrackAssistService, and a locked phone.
 */
package com.evroria.crm.dialer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;

import com.evroria.crm.PostCallActivity;
import com.evroria.crm.data.PrefsManager;
import com.evroria.crm.services.CallTrackAssistService;
import com.evroria.crm.services.CallTrackingService;
import com.evroria.crm.services.GlobalCallMonitorService;
import com.evroria.crm.testing.StandIn;
import com.evroria.crm.utils.CallRecorder;
import com.evroria.crm.utils.PostCallGate;
import com.evroria.crm.utils.RecordingQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** CallTrackingService following one outbound CRM call, the phone driven through Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public class CallTrackingTest {

    private static final String PHONE = "9876500001";

    private StandIn s;
    private Application app;
    private TelephonyManager tm;
    private ServiceController<CallTrackingService> tracker;

    @Before
    public void setUp() {
        DialerRig.freshProcess();
        s = StandIn.start().signIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        app = (Application) StandIn.app();
        // The grants let the service read call state and the call log and record audio. Recording
        // is also switched on in prefs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.RECORD_AUDIO);
        PrefsManager.getInstance(app).setRecordingEnabled(true);
        DialerRig.Phone.calls.clear();
        // Registers DialerRig's provider under the real call-log authority, so the service's
        // queries see the rows that row() adds.
        Robolectric.buildContentProvider(DialerRig.Phone.CallLogProvider.class).create(CallLog.AUTHORITY);
        tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Started as the dialer starts it for its current lead.
        tracker = Robolectric.buildService(CallTrackingService.class, new Intent(app, CallTrackingService.class)
                .putExtra("phone_number", PHONE).putExtra("lead_id", "L1").putExtra("lead_name", "Neha Kulkarni")
                .putExtra("process_id", "p1").putExtra("session_id", "ds-u3-1")).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        tracker.destroy();
        s.stop();
    }

    /**
     * Keeps only the end-of-call broadcasts, so counts ignore any other broadcast the app sends.
     */
    private List<Intent> ended() {
        List<Intent> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (CallTrackingService.CALL_ENDED_ACTION.equals(i.getAction())) out.add(i);
        }
        return out;
    }

    private void state(int state) {
        shadowOf(tm).setCallState(state, PHONE);
    }

    /** The call-log row the phone writes when the call is over. */
    private long row(String id, int type, int seconds) {
        // The returned start time becomes part of the call's client id, cl-<row id>-<time>.
        long at = System.currentTimeMillis();
        DialerRig.Phone.calls.add(new Object[]{id, PHONE, type, seconds, at});
        return at;
    }

    @Test
    public void aConnectedCallIsResolvedFromTheCallLogBroadcastAndOffered() throws Exception {
        CallTrackingService svc = tracker.get();
        assertEquals(1001, shadowOf(svc).getLastForegroundNotificationId());
        assertEquals("Monitoring call to Neha Kulkarni",
                shadowOf(shadowOf(svc).getLastForegroundNotification()).getContentText());

        state(TelephonyManager.CALL_STATE_OFFHOOK);
        DialerRig.idle(1000);
        assertTrue(CallRecorder.isRecording());
        // What the microphone wrote into the part being recorded.
        try (FileOutputStream out = new FileOutputStream(shadowOf(recorder()).getOutputPath())) {
            // Writes 512 bytes into the file the recorder is writing, so the recording has content
            // when the call ends.
            out.write(new byte[512]);
        }
        long at = row("71", CallLog.Calls.OUTGOING_TYPE, 42);
        state(TelephonyManager.CALL_STATE_IDLE);
        // Two seconds after idle no end has been broadcast. 600 ms more is enough, so the window
        // closes between 2 and 2.6 s.
        DialerRig.idle(2000);
        assertTrue(ended().isEmpty());   // the end waits for its confirmation window
        DialerRig.idle(600);

        assertFalse(CallRecorder.isRecording());
        assertEquals(1, ended().size());
        Intent e = ended().get(0);
        // The client id joins the row id and the row's start time, so it matches the value row()
        // returned.
        String cid = "cl-71-" + at;
        assertEquals(cid, e.getStringExtra("client_call_id"));
        assertEquals(42, e.getIntExtra("duration", 0));
        assertTrue(e.getBooleanExtra("was_connected", false));
        assertTrue(e.getBooleanExtra("dial_placed", false));
        assertEquals("71", e.getStringExtra("calllog_row_id"));
        assertTrue(e.getStringExtra("recording_path").endsWith("_" + PHONE + ".m4a"));
        // The dialer's prefs hold a pending end flag and the id of the last call.
        SharedPreferences dialer = app.getSharedPreferences("dialer_state_prefs", Context.MODE_PRIVATE);
        assertTrue(dialer.getBoolean("call_ended_pending", false));
        assertEquals(cid, dialer.getString("last_call_cid", ""));
        assertEquals(1, RecordingQueue.pendingCount(app));   // the recording carries the call's id
        // The auto-log entry is keyed by the client id, and its body marks the call as connected
        // and outbound.
        JSONObject autoLog = new JSONObject(app.getSharedPreferences("call_auto_log", Context.MODE_PRIVATE)
                .getString("pending", "{}")).getJSONObject(cid).getJSONObject("body");
        assertEquals("connected", autoLog.getString("call_status"));
        assertEquals("outbound", autoLog.getString("call_type"));

        DialerRig.idle(500);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Each call's card has its own id from notifIdFor(cid). With the phone unlocked it carries
        // a full-screen intent, and 600 ms later the form opens.
        Notification card = shadowOf(nm).getNotification(GlobalCallMonitorService.notifIdFor(cid));
        assertEquals("Call Ended - Connected", shadowOf(card).getContentTitle());
        assertNotNull(card.fullScreenIntent);
        DialerRig.idle(600);
        Intent form = shadowOf(app).getNextStartedActivity();
        assertEquals(PostCallActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("L1", form.getStringExtra("lead_id"));
        assertEquals(cid, form.getStringExtra("client_call_id"));
        // The dialer's vocabulary, so the form takes it as the dialer's call.
        assertEquals("outbound", form.getStringExtra("call_type"));
        assertTrue(form.getBooleanExtra("from_dialer", false));
    }

    @Test
    public void anUnansweredCallEndsOnceThroughABlipWhileTheRecorderIsKeptUp() throws Exception {
        state(TelephonyManager.CALL_STATE_OFFHOOK);
        // Six seconds off hook before the recorder fails rules out an early end being the cause.
        DialerRig.idle(6000);
        // The recorder dies mid-call; the line is still up, so a new part is started.
        MediaRecorder mr = recorder();
        // Fires the error listener the app set on the recorder, which stops recording. Within a
        // second a new part starts, because the line is still off hook.
        shadowOf(mr).getErrorListener().onError(mr, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        assertFalse(CallRecorder.isRecording());
        DialerRig.idle(1000);
        assertTrue(CallRecorder.isRecording());

        // A blip: idle for a moment, then the line is back.
        state(TelephonyManager.CALL_STATE_IDLE);
        // One second idle followed by off hook again must not end the call: no broadcast is sent
        // and recording carries on.
        DialerRig.idle(1000);
        state(TelephonyManager.CALL_STATE_OFFHOOK);
        DialerRig.idle(5000);
        assertTrue(ended().isEmpty());
        assertTrue(CallRecorder.isRecording());

        row("72", CallLog.Calls.OUTGOING_TYPE, 0);
        // With an earlier form still showing, this call gets only its card and no second form.
        PostCallActivity.isShowing = true;   // the form of an earlier call is still open
        state(TelephonyManager.CALL_STATE_IDLE);
        DialerRig.idle(6000);
        assertEquals(1, ended().size());
        // A 0-second row gives a call that is not connected, with duration 0, and the card reads
        // No Answer.
        assertFalse(ended().get(0).getBooleanExtra("was_connected", true));
        assertEquals(0, ended().get(0).getIntExtra("duration", -1));
        DialerRig.idle(1200);
        Notification card = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(GlobalCallMonitorService.notifIdFor(ended().get(0).getStringExtra("client_call_id")));
        assertEquals("Call Ended - No Answer", shadowOf(card).getContentTitle());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theInCallScreenAloneMarksTheCallAndItsEnd() {
        // Telephony stays idle (the call is on a line it doesn't report); Call Track Assist sees the screen.
        ServiceController<CallTrackAssistService> assist = Robolectric.buildService(CallTrackAssistService.class).create();
        // Telephony never leaves idle here. The InCallActivity window marks the call, and the
        // launcher window later marks its end.
        assist.get().onAccessibilityEvent(window("com.android.incallui", "com.android.incallui.InCallActivity"));
        DialerRig.idle(5000);
        assertTrue(ended().isEmpty());
        long at = row("74", CallLog.Calls.OUTGOING_TYPE, 20);
        assist.get().onAccessibilityEvent(window("com.android.launcher3", "com.android.launcher3.Launcher"));
        DialerRig.idle(3000);
        assertEquals(1, ended().size());
        assertEquals("cl-74-" + at, ended().get(0).getStringExtra("client_call_id"));
        assertTrue(ended().get(0).getBooleanExtra("dial_placed", false));
        assist.destroy();
    }

    /**
     * Builds the window-change event that the screen switch to this package and class produces.
     */
    private static AccessibilityEvent window(String pkg, String cls) {
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        e.setClassName(cls);
        return e;
    }

    /** The running MediaRecorder, the device's side of the recording. */
    private static MediaRecorder recorder() throws Exception {
        // Reads CallRecorder's private static recorder so the test can reach its shadow's output
        // path and error listener.
        java.lang.reflect.Field f = CallRecorder.class.getDeclaredField("recorder");
        f.setAccessible(true);
        return (MediaRecorder) f.get(null);
    }

    @Test
    public void whileThePhoneIsLockedTheFormWaitsBehindAQuietCard() {
        // With the keyguard locked, the card has no full-screen intent and PostCallGate holds the
        // form. The gate's count is measured against its value before the call.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        int waiting = PostCallGate.pendingCount();
        state(TelephonyManager.CALL_STATE_OFFHOOK);
        DialerRig.idle(1000);
        long at = row("73", CallLog.Calls.OUTGOING_TYPE, 15);
        state(TelephonyManager.CALL_STATE_IDLE);
        DialerRig.idle(4000);

        Notification card = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(GlobalCallMonitorService.notifIdFor("cl-73-" + at));
        assertNotNull(card);
        assertNull(card.fullScreenIntent);
        assertEquals(waiting + 1, PostCallGate.pendingCount());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
