/*
 * Robolectric tests that drive GlobalCallMonitorService with simulated telephony call states and a
 * fake call-log provider, then check what the service pages, notifies, reports and stores. setUp
 * signs in against the in-JVM StandIn back end, clears the CoachEngine singleton, empties and
 * registers FakeCallLog, and remembers one lead for PHONE. Call-log rows with that number then
 * resolve to lead L-9. Each test asks the service to start through startIfLoggedIn and builds it
 * from the recorded intent with a ServiceController. The paused main looper is advanced with idle
 * so that work the service posts with a delay gets to run.
 */
package com.evroria.crm.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.evroria.crm.PostCallActivity;
import com.evroria.crm.coach.CoachEngine;
import com.evroria.crm.postcall.PostCallBase.FakeCallLog;
import com.evroria.crm.testing.StandIn;
import com.evroria.crm.utils.LeadPlaybook;
import com.evroria.crm.utils.PipelineStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GlobalCallMonitorServiceTest {

    /**
     * The lead's number. Call-log rows that carry it after a "+91 " prefix still resolve to lead
     * L-9, as the first test shows.
     */
    private static final String PHONE = "9876500001";

    private StandIn s;
    private Application app;

    @Before
    public void setUp() throws Exception {
        s = StandIn.start().signIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        app = (Application) StandIn.app();
        // CoachEngine keeps a static instance. Nulling it makes CoachEngine.get build an engine
        // for this test, so the in_call and calls_today assertions read only this test's state.
        java.lang.reflect.Field f = CoachEngine.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // rows is static and shared by every test, so it is emptied before each one.
        FakeCallLog.rows.clear();
        // Registers FakeCallLog under CallLog.AUTHORITY, so the service's call-log queries read
        // FakeCallLog.rows.
        Robolectric.buildContentProvider(FakeCallLog.class).create(CallLog.AUTHORITY);
        // Without this lead the call could not be matched, and the lead_id and decision-message
        // assertions would fail.
        PipelineStore.rememberLead(app, new JSONObject()
                .put("id", "L-9").put("name", "Asha Rao").put("mobile_number", PHONE));
    }

    @After
    public void tearDown() {
        s.stop();
    }

    /**
     * Moves the paused main looper's clock forward and runs every task that falls due, including
     * delayed scans the service posts.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void goesForegroundAndPagesACallTheAppDidNotPlace() {
        // This only records a start request. Robolectric does not create the service, so the test
        // builds it from the recorded intent.
        GlobalCallMonitorService.startIfLoggedIn(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GlobalCallMonitorService.class.getName(), started.getComponent().getClassName());
        ServiceController<GlobalCallMonitorService> c =
                Robolectric.buildService(GlobalCallMonitorService.class, started).create().startCommand(0, 1);
        // After onStartCommand the service must be in the foreground under NOTIFICATION_ID.
        assertEquals(GlobalCallMonitorService.NOTIFICATION_ID, shadowOf(c.get()).getLastForegroundNotificationId());

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Taken before the call and used as the row's date, so it reappears inside the expected
        // client_call_id.
        long at = System.currentTimeMillis();
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, PHONE);
        idle(1);
        // One second after RINGING, the coach already reports a call in progress.
        assertTrue(CoachEngine.get(app).snapshot().optBoolean("in_call"));
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, PHONE);
        // The row is added before IDLE so the scan that follows the end of the call finds it: row
        // id 41, the number with a prefix, incoming type, 40 seconds, date at.
        FakeCallLog.rows.add(new Object[]{"41", "+91 " + PHONE, CallLog.Calls.INCOMING_TYPE, 40, at});
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, PHONE);
        // Three seconds lets the post-call scan run and open the page.
        idle(3);

        Intent page = shadowOf(app).getNextStartedActivity();
        assertNotNull(page);
        assertEquals(PostCallActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("L-9", page.getStringExtra("lead_id"));
        // The Calls.INCOMING_TYPE row is reported as the lowercase text "incoming".
        assertEquals("incoming", page.getStringExtra("call_type"));
        assertEquals(40, page.getIntExtra("duration", 0));
        String cid = page.getStringExtra("client_call_id");
        // Built as "cl-" plus the row id plus the row date. For example, row 41 dated at gives
        // "cl-41-" + at.
        assertEquals("cl-41-" + at, cid);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is derived from client_call_id through notifIdFor, so each call gets
        // its own notification.
        assertNotNull(shadowOf(nm).getNotification(GlobalCallMonitorService.notifIdFor(cid)));
        assertEquals(1, CoachEngine.get(app).snapshot().optInt("calls_today"));

        // The same session scanned again offers nothing new.
        GlobalCallMonitorService.requestSessionScan(at - 1000, at + 1000);
        // The window at-1000 to at+1000 ms still contains row 41, so the row is found again and
        // must not be paged twice.
        idle(1);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Tears down the service this test created.
        c.destroy();
    }

    @Test
    public void theAgentIsReportedOnCallWhileTheLineIsUpAndAvailableAfter() throws Exception {
        // Clears PresenceReporter's static lastStatus, so the statuses this test expects are not
        // compared against one left by another test.
        java.lang.reflect.Field last = com.evroria.crm.utils.PresenceReporter.class.getDeclaredField("lastStatus");
        last.setAccessible(true);
        last.set(null, null);
        GlobalCallMonitorService.startIfLoggedIn(app);
        ServiceController<GlobalCallMonitorService> c = Robolectric.buildService(GlobalCallMonitorService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, PHONE);
        // OFFHOOK must lead to a heartbeat POST. waitFor pumps the looper until one is logged.
        assertTrue(StandIn.waitFor(() -> s.last("POST", "/mobile/heartbeat") != null));
        JSONObject beat = new JSONObject(s.last("POST", "/mobile/heartbeat").body);
        assertEquals("on_call", beat.getString("status"));
        assertEquals("service", beat.getString("source"));
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, PHONE);
        // Polled rather than read once, because the heartbeat that follows IDLE arrives later.
        assertTrue(StandIn.waitFor(() -> s.last("POST", "/mobile/heartbeat").body.contains("\"available\"")));
        c.destroy();
    }

    @Test
    public void trackerCallsAreNotPagedAndALeadThatKeepsNotAnsweringNeedsADecision() throws Exception {
        // Marks a CRM-placed call as active for PHONE, so the calls scanned below count as tracker
        // calls and none opens PostCallActivity.
        GlobalCallMonitorService.setCrmCallActive(app, true, PHONE);
        // Sixty seconds back, so the three rows land in the past at t+10 s, t+20 s and t+30 s.
        long t = System.currentTimeMillis() - 60_000;
        for (int i = 1; i <= 3; i++) {
            String row = String.valueOf(100 + i);
            long at = t + i * 10_000L;
            // Rows 101, 102 and 103 are all outgoing with 0 seconds, meaning none was answered.
            FakeCallLog.rows.add(new Object[]{row, PHONE, CallLog.Calls.OUTGOING_TYPE, 0, at});
            GlobalCallMonitorService.requestCrmSessionScan(at - 1000, at + 1000, PHONE, row, row);
            idle(1);
            String raw = app.getSharedPreferences(GlobalCallMonitorService.PREFS, Context.MODE_PRIVATE)
                    .getString(GlobalCallMonitorService.KEY_PENDING_DECISION, "");
            // No pending decision after the first and second unanswered call. The third one stores
            // it.
            assertEquals(i == 3, !raw.isEmpty());
            if (i == 3) {
                JSONObject d = new JSONObject(raw);
                assertEquals("L-9", d.getString("lead_id"));
                // The message opens with the lead's name followed by the number in parentheses.
                assertTrue(LeadPlaybook.decisionMessage(d).startsWith("Asha Rao (" + PHONE + ")"));
            }
        }
        // None of the three tracker calls opened the post-call page.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Switches the CRM-call flag off again at the end.
        GlobalCallMonitorService.setCrmCallActive(app, false);
    }
}
