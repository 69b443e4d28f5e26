package com.evroria.crm.postcall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.EditText;

import com.evroria.crm.PostCallActivity;
import com.evroria.crm.R;
import com.evroria.crm.capture.CallLogSync;
import com.evroria.crm.capture.CaptureMode;
import com.evroria.crm.capture.QueueItem;
import com.evroria.crm.capture.UploadQueue;
import com.evroria.crm.data.LocalDB;
import com.evroria.crm.data.PrefsManager;
import com.evroria.crm.services.CallTrackingService;
import com.evroria.crm.services.SyncService;
import com.evroria.crm.testing.StandIn;
import com.evroria.crm.utils.CallGuardUi;
import com.evroria.crm.utils.CallStatusRules;
import com.evroria.crm.utils.HandledCalls;
import com.evroria.crm.utils.RecordingQueue;
import com.evroria.stub.Server;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;

/** Saving the outcome (sent, refused, queued), and what the form does after saving. */
@RunWith(RobolectricTestRunner.class)
public class PostCallSaveTest extends PostCallBase {

    private static final String READ_ONLY = "Error: This company has no active licence, so the CRM is view only. Changes can't be saved.";

    private final Application app = (Application) StandIn.app();

    private android.net.NetworkInfo network;

    private void offline(boolean off) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null) network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(off ? null : network);
    }

    /** The server address now leads nowhere: requests fail in transport. */
    private String unreachable() throws Exception {
        String url = PrefsManager.getInstance(app).getServerUrl();
        int port;
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        PrefsManager.getInstance(app).setServerUrl("http://127.0.0.1:" + port);
        return url;
    }

    private static SharedPreferences dialerState(Context c) {
        return c.getSharedPreferences("dialer_state_prefs", Context.MODE_PRIVATE);
    }

    private static String popupKey(Intent it) {
        return CallStatusRules.popupKey(it.getStringExtra("phone_number"), CallStatusRules.bestStart(0,
                it.getLongExtra("call_start", 0), it.getLongExtra("call_end", 0), it.getIntExtra("duration", 0)));
    }

    @Test
    public void outcomeReachesTheCallLogWholeAndTheRefusalUnlocksTheForm() throws Exception {
        Intent it = trackerIntent("L1", "Neha Kulkarni", "9876500001", 95, true, "cid-s1");
        PostCallActivity a = open(it).get();
        pick(a, "Follow-up");
        view(a, R.id.chip_fu_3d).performClick();
        ((EditText) view(a, R.id.et_followup_notes)).setText("after the salary date");
        ((EditText) view(a, R.id.et_notes)).setText("wants a corner flat");

        JSONObject b = submitTo(a, R.id.btn_submit, "/mobile/call/log");
        assertEquals("L1", b.getString("lead_id"));
        assertEquals("Neha Kulkarni", b.getString("lead_name"));
        assertTrue(b.isNull("process_id"));
        assertEquals("default_follow_up", b.getString("outcome"));
        assertTrue(b.isNull("disposition_id"));
        assertEquals("outbound", b.getString("direction"));
        assertEquals(95, b.getInt("duration"));
        assertEquals("connected", b.getString("call_status"));
        assertEquals(CallStatusRules.isoLocal(it.getLongExtra("call_start", 0)), b.getString("called_at"));
        assertEquals(CallStatusRules.isoLocal(it.getLongExtra("call_end", 0)), b.getString("call_ended_at"));
        assertEquals("cid-s1", b.getString("client_call_id"));
        assertEquals("wants a corner flat | Disposition: Follow-up", b.getString("notes"));
        assertTrue(b.getString("followup_at").contains("T"));
        assertEquals("after the salary date", b.getString("followup_note"));
        assertEquals("9876500001", b.getString("phone_number"));
        assertEquals(it.getStringExtra("call_type"), b.getString("call_type"));
        assertEquals(0, b.getInt("is_personal"));
        assertEquals("ds-1", b.getString("session_id"));

        // The view-only company refuses it: shown as an error, nothing queued, the form open again.
        assertEquals(403, s.last("POST", "/mobile/call/log").status);
        assertEquals(READ_ONLY, toast());
        assertFalse(a.isFinishing());
        assertTrue(view(a, R.id.btn_submit).isEnabled());
        assertEquals(0, LocalDB.getInstance(app).getPendingCallCount());
        assertFalse(HandledCalls.isHandled(app, popupKey(it)));
    }

    @Test
    public void transportFailureQueuesTheOutcomeAndTheSyncSendsItLater() throws Exception {
        Intent it = pendingPage("cid-s2", "9876500003", "L3", "Sunita Joshi", 64, "outgoing");
        PostCallActivity a = open(it).get();
        pick(a, "Wrong number");
        String server = unreachable();
        a.findViewById(R.id.btn_submit).performClick();
        StandIn.waitFor(a::isFinishing);

        assertEquals("Call logged!", toast());
        assertEquals(1, LocalDB.getInstance(app).getPendingCallCount());
        assertTrue(HandledCalls.isHandled(app, popupKey(it)));
        android.app.job.JobScheduler js = (android.app.job.JobScheduler) a.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertFalse(js.getAllPendingJobs().isEmpty());   // the sync job

        PrefsManager.getInstance(app).setServerUrl(server);
        java.lang.reflect.Method work = SyncService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(Robolectric.buildService(SyncService.class).create().get(), new Intent());
        Server.Logged sent = s.last("POST", "/mobile/call/log");
        JSONObject body = new JSONObject(sent.body);
        assertEquals("cid-s2", body.getString("client_call_id"));
        assertEquals("default_wrong_number", body.getString("outcome"));
        assertEquals(403, sent.status);
        assertEquals(1, LocalDB.getInstance(app).getPendingCallCount());   // refused once: still queued

        // The saved call's popup, shown again by the tracker, closes at once.
        close(a);
        idleFor(20);   // the read-only notice of the sync
        Intent again = new Intent(it).putExtra("from_pending_list", false);
        PostCallActivity b = Robolectric.buildActivity(PostCallActivity.class, again).setup().get();
        assertTrue(b.isFinishing());
        assertEquals("This call is already saved", toast());
    }

    @Test
    public void liveCaptureSendsByRecordKeyAndQueuesWithTheRecording() throws Exception {
        File rec = new File(app.getFilesDir(), "rec-1.m4a");
        try (FileOutputStream o = new FileOutputStream(rec)) { o.write(new byte[]{1, 2, 3, 4}); }
        long callAt = System.currentTimeMillis() - 45_000;
        java.lang.reflect.Method add = RecordingQueue.class.getDeclaredMethod("add", Context.class, File.class, long.class, long.class);
        add.setAccessible(true);
        add.invoke(null, app, rec, callAt - 5_000, callAt - 5_000 + 40_000);   // as CallRecorder leaves it
        Intent it = monitorPopup("71", "9876500002", CallLog.Calls.INCOMING_TYPE, 35);
        CaptureMode.forceLive = true;
        PostCallActivity a = open(it).get();
        String key = "sim:" + CallLogSync.deviceIdFor(app) + ":71";

        pick(a, "Wrong number");
        JSONObject b = submitTo(a, R.id.btn_submit, "/mobile/calls/" + key + "/outcome");
        assertEquals("71", b.getString("calllog_row_id"));
        assertEquals(READ_ONLY, toast());
        assertTrue(view(a, R.id.btn_submit).isEnabled());

        // Offline: queued by record key, and the recording is tagged with the key and sent.
        offline(true);
        a.findViewById(R.id.btn_submit).performClick();
        StandIn.waitFor(() -> a.isFinishing() && s.last("POST", "/mobile/calls/" + key + "/recording") != null);
        QueueItem q = CallLogSync.store(app).item(QueueItem.OUTCOME, key);
        assertEquals("default_wrong_number", new JSONObject(q.payload).getString("outcome"));
        assertEquals(403, s.last("POST", "/mobile/calls/" + key + "/recording").status);
        offline(false);
        UploadQueue.drainNow(app);
        assertEquals(2, s.requests().stream().filter(r -> r.path.equals("/mobile/calls/" + key + "/outcome")).count());
        assertEquals(0, CallLogSync.store(app).queueSize());   // refused for good
    }

    @Test
    public void liveCallWithoutARecordIsFiledAsAnAttempt() throws Exception {
        CaptureMode.forceLive = true;
        PostCallActivity a = open(trackerIntent("L1", "Neha Kulkarni", "9876500001", 0, false, "cid-s4")).get();
        pick(a, "NPC");
        JSONObject b = submitTo(a, R.id.btn_save_stop, "/mobile/calls/no-call-outcome");
        assertEquals(1, b.getInt("placed"));
        assertTrue(b.getLong("attempted_at") > 0);
        assertEquals(CallLogSync.deviceIdFor(app), b.getString("device_id"));
        assertEquals("ds-1", b.getString("dialer_session_id"));
        assertEquals("not_answered", b.getString("call_status"));
        assertEquals(READ_ONLY, toast());
    }

    @Test
    public void saveAndStopEndsTheSession() throws Exception {
        PostCallActivity a = open(trackerIntent("L1", "Neha Kulkarni", "9876500001", 95, true, "cid-s5")).get();
        dialerState(app).edit().putBoolean("pending_next_lead", true).putBoolean("call_ended_pending", true).apply();
        pick(a, "Wrong number");
        offline(true);
        view(a, R.id.btn_save_stop).performClick();
        idleFor(50);
        assertEquals("Saved! Session stopped.", toast());
        assertTrue(a.isFinishing());
        assertFalse(dialerState(app).getBoolean("pending_next_lead", true));
        assertFalse(dialerState(app).getBoolean("call_ended_pending", true));
        assertEquals(1, LocalDB.getInstance(app).getPendingCallCount());
    }

    @Test
    public void nextCallCountdownPausesResumesAndCallsTheNextLead() throws Exception {
        PostCallActivity a = open(trackerIntent("L1", "Neha Kulkarni", "9876500001", 95, true, "cid-s6")).get();
        pick(a, "Wrong number");
        offline(true);
        view(a, R.id.btn_submit).performClick();
        idleFor(50);
        assertEquals("Saved! Next call in 5s...", toast());
        assertEquals(View.VISIBLE, view(a, R.id.countdown_banner).getVisibility());
        assertTrue(dialerState(app).getBoolean("pending_next_lead", false));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        String left = text(a, R.id.tv_countdown);
        assertTrue(left, left.matches("Next call in [34]s"));
        view(a, R.id.btn_countdown_pause).performClick();
        assertEquals("Resume", text(a, R.id.btn_countdown_pause));
        assertEquals("Paused · " + left.substring(13) + " left", text(a, R.id.tv_countdown));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(a.isFinishing());
        assertTrue(nextLeadBroadcasts() == 0);

        view(a, R.id.btn_countdown_pause).performClick();
        assertEquals("Pause", text(a, R.id.btn_countdown_pause));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(a.isFinishing());
        assertEquals(1, nextLeadBroadcasts());
    }

    private long nextLeadBroadcasts() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> PostCallActivity.ACTION_NEXT_LEAD.equals(i.getAction())
                        && app.getPackageName().equals(i.getPackage())).count();
    }

    @Test
    public void callNowSkipsTheCountdown() throws Exception {
        ActivityController<PostCallActivity> c = open(trackerIntent("L1", "Neha Kulkarni", "9876500001", 95, true, "cid-s7"));
        PostCallActivity a = c.get();
        pick(a, "Wrong number");
        offline(true);
        view(a, R.id.btn_submit).performClick();
        idleFor(50);
        view(a, R.id.btn_countdown_now).performClick();
        assertTrue(a.isFinishing());
        assertEquals(1, nextLeadBroadcasts());
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, nextLeadBroadcasts());   // the stopped timer sends no second one
    }

    @Test
    public void backIsHeldUntilAnOutcomeIsSaved() throws Exception {
        PostCallActivity a = open(trackerIntent("L1", "Neha Kulkarni", "9876500001", 95, true, "cid-s8")).get();
        a.onBackPressed();
        assertEquals("Please select a call outcome before closing", toast());
        assertFalse(a.isFinishing());
        pick(a, "Follow-up");
        a.onBackPressed();
        assertEquals("Please tap Submit to log the call", toast());
        assertFalse(a.isFinishing());
        view(a, R.id.btn_submit).performClick();
        assertEquals("Pick when to call next (tap a quick chip or choose a date and time)", toast());
        a.onBackPressed();
        assertFalse(a.isFinishing());
        // Saved, with the next-call countdown running: back calls the next lead now.
        view(a, R.id.chip_fu_1h).performClick();
        offline(true);
        view(a, R.id.btn_submit).performClick();
        idleFor(50);
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(1, nextLeadBroadcasts());
    }

    @Test
    public void callBackNowSavesThenDialsThroughTheCallGuard() throws Exception {
        PostCallActivity a = open(monitorPopup("81", "9876500002", CallLog.Calls.MISSED_TYPE, 0)).get();
        assertEquals("Arjun Patil", text(a, R.id.tv_lead_name));
        pick(a, "Call back now");
        assertEquals("Save & call back", text(a, R.id.btn_submit));
        assertEquals(View.GONE, view(a, R.id.btn_save_stop).getVisibility());
        assertTrue(shows(a, "Saving this missed call dials 9876500002 straight away"));

        offline(true);
        view(a, R.id.btn_submit).performClick();
        idleFor(50);
        assertTrue(CallGuardUi.wasChecked("PostCall.callBackNow"));
        assertEquals("Saved — calling back…", toast());
        assertTrue(a.isFinishing());
        Intent tracking = shadowOf(app).getNextStartedService();
        assertEquals(CallTrackingService.class.getName(), tracking.getComponent().getClassName());
        assertEquals("L2", tracking.getStringExtra("lead_id"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9876500002", dial.getData().toString());
    }

    @Test
    public void theSameCallReBroadcastKeepsTheTypedNameAndTheCallBack() throws Exception {
        Intent it = monitorPopup("82", "9812000007", CallLog.Calls.MISSED_TYPE, 0);
        ActivityController<PostCallActivity> c = open(it);
        PostCallActivity a = c.get();
        ((EditText) view(a, R.id.et_lead_name)).setText("Farah Khan");
        pick(a, "Call back now");
        c.newIntent(it);   // the same call again: the agent's work stays

        assertEquals("Farah Khan", text(a, R.id.et_lead_name));
        assertEquals("Save & call back", text(a, R.id.btn_submit));
    }

    @Test
    public void zeroTalkTimeHealsFromTheCallLog() throws Exception {
        Intent it = trackerIntent("L1", "Neha Kulkarni", "9876500001", 0, false, "cid-s10");
        PostCallActivity a = open(it).get();
        assertEquals("Not connected", text(a, R.id.tv_status_badge));
        assertEquals(Arrays.asList("Busy", "NPC", "Switched Off", "Not Reachable", "Invalid number"), cards(a));

        FakeCallLog.rows.add(new Object[]{"91", "+919876500001", CallLog.Calls.OUTGOING_TYPE, 42,
                it.getLongExtra("call_start", 0) + 2_000});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("00:42", text(a, R.id.tv_duration));
        assertEquals("Connected", text(a, R.id.tv_status_badge));
        assertEquals("Follow-up", cards(a).get(0));

        pick(a, "Wrong number");
        JSONObject b = submitTo(a, R.id.btn_submit, "/mobile/call/log");
        assertEquals(42, b.getInt("duration"));
        assertEquals("connected", b.getString("call_status"));
    }

    @Test
    public void aSecondCallWhileTheFormIsOpenWaitsInANotification() throws Exception {
        ActivityController<PostCallActivity> c = open(trackerIntent("L1", "Neha Kulkarni", "9876500001", 95, true, "cid-s11"));
        PostCallActivity a = c.get();
        pick(a, "Wrong number");
        Intent second = trackerIntent("L2", "Arjun Patil", "9876500002", 30, true, "cid-s11b");
        c.newIntent(second);

        assertEquals("Another call was saved — add its outcome from the notification", toast());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().stream()
                .filter(x -> "Call saved — add the outcome".equals(String.valueOf(shadowOf(x).getContentTitle())))
                .findFirst().orElse(null);
        assertNotNull(n);
        assertEquals("9876500002 · tap when you are free", String.valueOf(shadowOf(n).getContentText()));
        assertEquals("Neha Kulkarni", text(a, R.id.tv_lead_name));
        assertTrue(view(a, R.id.btn_submit).isEnabled());   // the pick is kept

        JSONObject b = submitTo(a, R.id.btn_submit, "/mobile/call/log");
        assertEquals("L1", b.getString("lead_id"));
        assertEquals("cid-s11", b.getString("client_call_id"));
    }
}
