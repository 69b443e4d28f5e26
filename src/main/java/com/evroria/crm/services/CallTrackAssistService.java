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
import android.view.accessibility.AccessibilityNodeInfo;

import com.evroria.crm.capture.CallLogSync;
import com.evroria.crm.capture.CaptureMode;
import com.evroria.crm.capture.RecordKeys;
import com.evroria.crm.capture.VoipRecord;
import com.evroria.crm.utils.PendingOutcomes;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Evroria Call Track Assist - an accessibility service that watches which window is in front
 * and reports whether the phone's in-call screen is showing.
 *
 * Each change is broadcast package-locally as {@link #ACTION_STATE_CHANGED} with the boolean
 * extra {@code call_active}; CallTrackingService listens for it and also asks
 * {@link #isCallActive(Context)} to confirm a live call.
 *
 * It also follows WhatsApp and WhatsApp Business calls: from the moment a call screen comes to
 * the front until another window takes its place. Only that screen's own texts are read (the
 * caller, "Calling", "Incoming", the call timer), never another window's. When it leaves, the
 * call is kept in the capture store (and queued for upload in live capture), waits for its
 * outcome in PendingOutcomes, and its post-call form opens as a SIM call's does.
 */
public class CallTrackAssistService extends AccessibilityService {

    public static final String ACTION_STATE_CHANGED = "com.evroria.crm.CALL_TRACK_STATE_CHANGED";
    public static final String EXTRA_CALL_ACTIVE = "call_active";

    private static final String TAG = "CallTrackAssist";

    /** The running service, or null while it is off. */
    private static volatile CallTrackAssistService sInstance;
    /** Whether the in-call screen was the last window seen in front. */
    private static volatile boolean sCallActive = false;
    /** The WhatsApp call whose screen is up, or null. */
    private static volatile WaCall sWaCall;

    static final String WHATSAPP = "com.whatsapp", WHATSAPP_BUSINESS = "com.whatsapp.w4b";
    /** Call-screen texts that are status or controls, never the caller's name. */
    private static final Pattern STATUS = Pattern.compile("\\b(call|calling|ringing|incoming|"
            + "whatsapp|encrypted|connecting|reconnecting|hold|swipe|accept|decline|reply|mute|"
            + "speaker|video|camera)\\b");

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

    /** True while a WhatsApp call's screen is up: a SIM row logged now rang during it. */
    public static boolean isVoipCallActive() {
        return sWaCall != null;
    }

    /**
     * A WhatsApp or WhatsApp Business call screen: its VoIP call activity (VoipActivity,
     * VoipActivityV2). Its chats, call list, call info and rating windows are not.
     */
    static boolean isWhatsAppCallWindow(String pkg, String cls) {
        if (!WHATSAPP.equals(pkg) && !WHATSAPP_BUSINESS.equals(pkg) || cls == null) return false;
        return cls.substring(cls.lastIndexOf('.') + 1).startsWith("VoipActivity");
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
        if (event == null) return;
        String pkg = event.getPackageName() != null ? event.getPackageName().toString() : "";
        WaCall wa = sWaCall;
        // The WhatsApp call screen changed (status, timer): read it again.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            if (wa != null && pkg.equals(wa.app)) wa.read(callScreenTexts(wa), System.currentTimeMillis());
            return;
        }
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        // The app's own windows and the status bar shade open over a call without ending it.
        if (pkg.isEmpty() || pkg.equals(getPackageName()) || pkg.equals("com.android.systemui")) return;
        String cls = event.getClassName() != null ? event.getClassName().toString() : "";
        long now = System.currentTimeMillis();
        if (isWhatsAppCallWindow(pkg, cls)) {
            if (wa == null) sWaCall = wa = new WaCall(pkg, now);
            wa.windowId = event.getWindowId();
            wa.read(callScreenTexts(wa), now);
        } else if (wa != null) {
            sWaCall = null;
            handOn(this, wa, now);
        }
        setCallActive(isInCallWindow(pkg, cls));
    }

    /** The texts of the window in front when it is the call's own screen; nothing otherwise. */
    private List<String> callScreenTexts(WaCall wa) {
        List<String> out = new ArrayList<>();
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root != null && wa.app.equals(String.valueOf(root.getPackageName()))
                && root.getWindowId() == wa.windowId) {
            collect(root, out, 0);
        }
        return out;
    }

    private static void collect(AccessibilityNodeInfo n, List<String> out, int depth) {
        if (n == null || depth > 30) return;
        if (n.getText() != null) out.add(n.getText().toString());
        for (int i = 0; i < n.getChildCount(); i++) collect(n.getChild(i), out, depth + 1);
    }

    /**
     * A WhatsApp call has ended: it is kept in the capture store, waits for its outcome, and its
     * post-call form opens (or its card waits) as a SIM call's does.
     */
    static void handOn(Context ctx, WaCall c, long endedAt) {
        try {
            Context app = ctx.getApplicationContext();
            boolean answered = c.answeredAt > 0;
            boolean known = !c.direction.isEmpty();
            String confidence = answered ? "high" : known ? "medium" : "low";
            VoipRecord v = new VoipRecord(RecordKeys.newSession(), CallLogSync.deviceIdFor(app),
                    c.app, known ? c.direction : "outgoing", known, answered, c.number, c.name,
                    c.startedAt, endedAt, answered ? (int) ((endedAt - c.answeredAt) / 1000) : 0,
                    confidence, c.video, "accessibility",
                    CaptureMode.isLive(app) ? "held" : "shadow", false);
            CallLogSync.addVoip(app, v);

            JSONObject lead = GlobalCallMonitorService.leadFor(app, c.number);
            String leadId = lead != null ? lead.optString("id", "") : "";
            String name = lead != null ? lead.optString("name", "") : c.name;
            JSONObject o = PendingOutcomes.item(v.sessionId, null, c.number, leadId, name,
                    v.duration, "voip", v.startedAt, endedAt, false, null);
            o.put("voip_session_id", v.sessionId);
            o.put("voip_direction", c.direction);
            o.put("voip_app", c.app);
            o.put("wa_confidence", confidence);
            PendingOutcomes.add(app, o);

            Intent it = PendingOutcomes.pageIntent(app, o);
            it.removeExtra("from_pending_list");
            it.putExtra("notif_id", GlobalCallMonitorService.notifIdFor(v.sessionId));
            GlobalCallMonitorService.show(app, it);
        } catch (Exception e) {
            Log.e(TAG, "WhatsApp call: " + e.getMessage());
        }
    }

    @Override
    public void onInterrupt() {}

    @Override
    public void onDestroy() {
        setCallActive(false);
        sWaCall = null;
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

    /** What one WhatsApp call's screen has shown so far. */
    static final class WaCall {
        final String app;
        final long startedAt;
        int windowId;
        long answeredAt;
        String direction = "";
        boolean video;
        String number, name;

        WaCall(String app, long startedAt) {
            this.app = app;
            this.startedAt = startedAt;
        }

        /**
         * Reads the call screen's texts: a running timer ("0:42", "1:02:03") means answered that
         * long ago; "Incoming…" an incoming call, "Calling…" or "Ringing…" an outgoing one;
         * "video" a video call; a phone number is the number, and the first other text that is
         * no status or control is the caller's name.
         */
        void read(List<String> texts, long now) {
            for (String t : texts) {
                String s = t.trim(), l = s.toLowerCase(Locale.US);
                if (s.matches("\\d{1,2}(:\\d{2}){1,2}")) {
                    // Answered as long ago as the timer shows.
                    if (answeredAt == 0) {
                        long secs = 0;
                        for (String part : s.split(":")) secs = secs * 60 + Long.parseLong(part);
                        answeredAt = now - secs * 1000;
                    }
                    continue;
                }
                if (direction.isEmpty() && l.startsWith("incoming")) direction = "incoming";
                if (direction.isEmpty() && (l.startsWith("calling") || l.startsWith("ringing"))) {
                    direction = "outgoing";
                }
                if (l.contains("video")) video = true;
                if (s.matches("\\+?[\\d ()-]{7,}")) {
                    if (number == null) number = s.replaceAll("[^\\d+]", "");
                } else if (name == null && l.matches(".*\\p{L}.*") && !STATUS.matcher(l).find()) {
                    name = s;
                }
            }
        }
    }
}
