package com.evroria.crm.services;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import java.util.Locale;

/**
 * Evroria Call Track Assist - an accessibility service that watches which window is in front
 * and reports whether the phone's in-call screen is showing.
 *
 * Each change is broadcast package-locally as {@link #ACTION_STATE_CHANGED} with the boolean
 * extra {@code call_active}; CallTrackingService listens for it and also asks
 * {@link #isCallActive(Context)} to confirm a live call.
 */
public class CallTrackAssistService extends AccessibilityService {

    public static final String ACTION_STATE_CHANGED = "com.evroria.crm.CALL_TRACK_STATE_CHANGED";
    public static final String EXTRA_CALL_ACTIVE = "call_active";

    private static final String TAG = "CallTrackAssist";

    /** The running service, or null while it is off. */
    private static volatile CallTrackAssistService sInstance;
    /** Whether the in-call screen was the last window seen in front. */
    private static volatile boolean sCallActive = false;

    /** True when the user has turned this service on in the accessibility settings. */
    public static boolean isServiceEnabled(Context ctx) {
        String enabled = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(enabled)) return false;
        ComponentName me = new ComponentName(ctx, CallTrackAssistService.class);
        for (String s : enabled.split(":")) {
            if (me.equals(ComponentName.unflattenFromString(s.trim()))) return true;
        }
        return false;
    }

    /** Opens the system accessibility settings, where the user turns the service on. */
    public static void openAccessibilitySettings(Context ctx) {
        Intent i = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    /** True while the service runs and the in-call screen is showing. */
    public static boolean isCallActive(Context ctx) {
        return sInstance != null && sCallActive;
    }

    /** The in-call screens of the common dialers: an "incallui" package or an InCall activity. */
    static boolean isInCallWindow(String pkg, String cls) {
        String p = pkg == null ? "" : pkg.toLowerCase(Locale.US);
        String c = cls == null ? "" : cls.toLowerCase(Locale.US);
        return p.contains("incallui") || c.contains("incall");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        String pkg = event.getPackageName() != null ? event.getPackageName().toString() : "";
        // The app's own windows and the status bar shade open over a call without ending it.
        if (pkg.isEmpty() || pkg.equals(getPackageName()) || pkg.equals("com.android.systemui")) return;
        String cls = event.getClassName() != null ? event.getClassName().toString() : "";
        setCallActive(isInCallWindow(pkg, cls));
    }

    @Override
    public void onInterrupt() {}

    @Override
    public void onDestroy() {
        setCallActive(false);
        sInstance = null;
        super.onDestroy();
    }

    /** Records the state and broadcasts it only when it changes. */
    private void setCallActive(boolean active) {
        if (active == sCallActive) return;
        sCallActive = active;
        Log.d(TAG, "In-call screen " + (active ? "shown" : "gone"));
        Intent i = new Intent(ACTION_STATE_CHANGED);
        i.setPackage(getPackageName());
        i.putExtra(EXTRA_CALL_ACTIVE, active);
        sendBroadcast(i);
    }
}
