package com.evroria.crm.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.CallLog;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.evroria.crm.PostCallActivity;
import com.evroria.crm.R;
import com.evroria.crm.capture.CallLogSync;
import com.evroria.crm.capture.CaptureMode;
import com.evroria.crm.capture.VoipRecord;
import com.evroria.crm.postcall.PostCallBase;
import com.evroria.crm.testing.StandIn;
import com.evroria.crm.utils.PendingOutcomes;
import com.evroria.crm.utils.PipelineStore;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallTrackAssistServiceTest extends PostCallBase {

    private static AccessibilityEvent window(String pkg, String cls) {
        return event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, pkg, cls);
    }

    private static AccessibilityEvent event(int type, String pkg, String cls) {
        AccessibilityEvent e = AccessibilityEvent.obtain(type);
        e.setPackageName(pkg);
        e.setClassName(cls);
        return e;
    }

    /** A line of text on the screen in front. */
    private static AccessibilityNodeInfo line(AccessibilityNodeInfo root, String text) {
        AccessibilityNodeInfo n = new AccessibilityNodeInfo();
        n.setText(text);
        shadowOf(root).addChild(n);
        return n;
    }

    private static Intent lastBroadcast(Application app) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    @Test
    public void inCallScreenIsReportedAndBroadcastOnChange() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<CallTrackAssistService> c = Robolectric.buildService(CallTrackAssistService.class).create();
        assertFalse(CallTrackAssistService.isCallActive(app));

        c.get().onAccessibilityEvent(window("com.android.incallui", "com.android.incallui.InCallActivity"));
        assertTrue(CallTrackAssistService.isCallActive(app));
        Intent b = lastBroadcast(app);
        assertEquals(CallTrackAssistService.ACTION_STATE_CHANGED, b.getAction());
        assertEquals(app.getPackageName(), b.getPackage());
        assertTrue(b.getBooleanExtra("call_active", false));

        // The notification shade over the call changes nothing; no second broadcast.
        int count = shadowOf(app).getBroadcastIntents().size();
        c.get().onAccessibilityEvent(window("com.android.systemui", "android.widget.FrameLayout"));
        assertTrue(CallTrackAssistService.isCallActive(app));
        assertEquals(count, shadowOf(app).getBroadcastIntents().size());

        c.get().onAccessibilityEvent(window("com.whatsapp", "com.whatsapp.HomeActivity"));
        assertFalse(CallTrackAssistService.isCallActive(app));
        assertFalse(lastBroadcast(app).getBooleanExtra("call_active", true));
        c.destroy();
    }

    @Test
    public void aWhatsAppCallIsStoredUploadedAndOpensItsForm() throws Exception {
        Application app = (Application) StandIn.app();
        CaptureMode.forceLive = true;
        PipelineStore.rememberLead(app, new JSONObject()
                .put("id", "L-9").put("name", "Asha Rao").put("mobile_number", "9876500009"));
        ServiceController<CallTrackAssistService> c = Robolectric.buildService(CallTrackAssistService.class).create();
        AccessibilityNodeInfo screen = new AccessibilityNodeInfo();
        screen.setPackageName("com.whatsapp");
        line(screen, "End-to-end encrypted");
        line(screen, "+91 98765 00009");
        AccessibilityNodeInfo status = line(screen, "Calling…");
        shadowOf(c.get()).setRootInActiveWindow(screen);

        c.get().onAccessibilityEvent(window("com.whatsapp", "com.whatsapp.voipcalling.VoipActivityV2"));
        assertTrue(CallTrackAssistService.isVoipCallActive());
        assertFalse(CallTrackAssistService.isCallActive(app));   // no SIM in-call screen
        status.setText("0:40");   // answered 40 s ago
        c.get().onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.whatsapp", "android.widget.TextView"));
        // A SIM call missed meanwhile rang during the WhatsApp call.
        FakeCallLog.rows.add(new Object[]{"81", "9876500001", CallLog.Calls.MISSED_TYPE, 0, System.currentTimeMillis()});
        assertTrue(CallLogSync.recordOf(app, "81").duringOtherCall);

        c.get().onAccessibilityEvent(window("com.whatsapp", "com.whatsapp.Conversation"));
        assertFalse(CallTrackAssistService.isVoipCallActive());
        VoipRecord v = CallLogSync.store(app).voipBetween(0, Long.MAX_VALUE).get(0);
        assertEquals("com.whatsapp", v.app);
        assertEquals("+919876500009", v.number);
        assertNull(v.name);
        assertEquals("outgoing", v.direction);
        assertTrue(v.answered);
        assertTrue(v.duration >= 40 && v.duration < 45);
        assertEquals("high", v.confidence);

        // Its facts go up under its wa: key; the read-only stand-in refuses them for good.
        String key = "wa:" + CallLogSync.deviceIdFor(app) + ":" + v.sessionId;
        assertTrue(StandIn.waitFor(() -> "rejected".equals(CallLogSync.store(app).voip(v.sessionId).state)));
        assertTrue(s.requests().stream().anyMatch(r -> r.path.equals("/mobile/calls") && r.status == 403
                && r.body.contains("\"record_key\":\"" + key + "\"")));

        JSONObject pending = PendingOutcomes.list(app).get(0);
        assertEquals(v.sessionId, pending.getString("voip_session_id"));
        assertEquals("L-9", pending.getString("lead_id"));
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(PostCallActivity.class.getName(), page.getComponent().getClassName());
        PostCallActivity a = open(page).get();
        assertEquals("WhatsApp · outgoing", text(a, R.id.tv_call_type));
        assertEquals("Asha Rao", text(a, R.id.tv_lead_name));
        assertTrue(shows(a, "Not a real call? Dismiss"));
        c.destroy();
    }

    @Test
    public void onlyWhatsAppsOwnCallActivityIsACallScreen() {
        for (String[] yes : new String[][]{{"com.whatsapp", "com.whatsapp.voipcalling.VoipActivityV2"},
                {"com.whatsapp.w4b", "com.whatsapp.voipcalling.VoipActivityV2"},
                {"com.whatsapp", "com.whatsapp.voipcalling.VoipActivity"}}) {
            assertTrue(yes[1], CallTrackAssistService.isWhatsAppCallWindow(yes[0], yes[1]));
        }
        for (String[] no : new String[][]{{"com.whatsapp", "com.whatsapp.HomeActivity"},
                {"com.whatsapp", "com.whatsapp.Conversation"},
                {"com.whatsapp", "com.whatsapp.calling.callrating.CallRatingActivityV2"},
                {"com.whatsapp", "com.whatsapp.voipcalling.VoipNotAllowedActivity"},
                {"com.whatsapp.w4b", "com.whatsapp.calling.callhistory.CallLogActivity"},
                {"com.whatsapp", null},
                {"com.other.app", "com.whatsapp.voipcalling.VoipActivityV2"}}) {
            assertFalse(no[0] + "/" + no[1], CallTrackAssistService.isWhatsAppCallWindow(no[0], no[1]));
        }
    }

    @Test
    public void enabledOnlyWhenListedInAccessibilitySettings() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(CallTrackAssistService.isServiceEnabled(app));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other.app/com.other.app.Svc:" + app.getPackageName() + "/" + CallTrackAssistService.class.getName());
        assertTrue(CallTrackAssistService.isServiceEnabled(app));
    }
}
