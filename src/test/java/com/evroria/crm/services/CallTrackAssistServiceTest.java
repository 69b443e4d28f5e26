package com.evroria.crm.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallTrackAssistServiceTest {

    private static AccessibilityEvent window(String pkg, String cls) {
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        e.setClassName(cls);
        return e;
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
    public void enabledOnlyWhenListedInAccessibilitySettings() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(CallTrackAssistService.isServiceEnabled(app));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other.app/com.other.app.Svc:" + app.getPackageName() + "/" + CallTrackAssistService.class.getName());
        assertTrue(CallTrackAssistService.isServiceEnabled(app));
    }
}
