package com.evroria.crm.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.evroria.crm.PostCallActivity;
import com.evroria.crm.capture.CallLogSync;
import com.evroria.crm.capture.CaptureMode;
import com.evroria.crm.capture.LineSessionService;
import com.evroria.crm.coach.CoachEngine;
import com.evroria.crm.data.LocalDB;
import com.evroria.crm.data.PrefsManager;
import com.evroria.crm.utils.CallAutoLog;
import com.evroria.crm.utils.CallRecorder;
import com.evroria.crm.utils.CallSessionRules;
import com.evroria.crm.utils.CallTextRules;
import com.evroria.crm.utils.ContactNameResolver;
import com.evroria.crm.utils.FgsType;
import com.evroria.crm.utils.PendingOutcomes;
import com.evroria.crm.utils.PipelineStore;
import com.evroria.crm.utils.PostCallGate;
import com.evroria.crm.utils.PresenceReporter;
import com.evroria.crm.utils.RecordingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Global call monitor - a foreground service that watches every call on the phone while the
 * agent is signed in.
 *
 * Calls the CRM dialer places belong to CallTrackingService: it flags them here
 * (setCrmCallActive / setCrmCallHandledTime) and hands their sessions back when it is done
 * (requestSessionScan / requestCrmSessionScan). Any other call (incoming, or placed from the
 * phone's own dialer) is looked up in the system CallLog once the line is idle:
 *   - the session's main call gets its post-call page (card plus popup); an unknown number
 *     carries the caller ID found on the phone in the extra enrich_info;
 *   - the session's other calls go on the pending-outcome list, with one reminder card (2002);
 *   - the work coach counts each call, and a lead that keeps not answering is saved as
 *     pending_decision for MainActivity's "Customer needs a decision" dialog.
 * With call recording on, calls that are not the dialer's are recorded too.
 */
public class GlobalCallMonitorService extends Service {

    private static final String TAG = "GlobalCallMonitor";
    static final String PREFS = "global_call_monitor_prefs";
    static final String KEY_PENDING_DECISION = "pending_decision";
    private static final String KEY_HANDLED_ROWS = "handled_rows";
    private static final String CHANNEL_ID = "call_monitor";
    /** The post-call channel CallTrackingService also posts on. */
    private static final String CHANNEL_ID_POST_CALL = "post_call_alert";
    static final int NOTIFICATION_ID = 2001;
    /** The reminder for calls waiting for an outcome; PostCallActivity cancels it. */
    static final int POST_CALL_NOTIFICATION_ID = 2002;
    /** Time the OS takes to write the CallLog row of a call that just ended. */
    private static final long SETTLE_MS = 2500;
    private static final int MAX_HANDLED_ROWS = 200;

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static volatile Context appCtx;
    private static volatile boolean crmCallActive = false;
    private static volatile String crmPhone = "";
    private static volatile long crmHandledAt = 0;

    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneListener;
    private TelephonyCallback telephonyCallback;
    private boolean lineUp = false;
    private long lineStartMs = 0;
    private boolean recorderOn = false;

    // ---------------------------------------------------------------- static API

    /** Starts the monitor, or re-promotes the running one with the current recording setting. */
    public static void startIfLoggedIn(Context ctx) {
        if (!PrefsManager.getInstance(ctx).isLoggedIn()) return;
        remember(ctx);
        ContextCompat.startForegroundService(ctx, new Intent(ctx, GlobalCallMonitorService.class));
    }

    /** The CRM dialer's call starts (active) or is over; phone null keeps the number. */
    public static void setCrmCallActive(Context ctx, boolean active, String phone) {
        remember(ctx);
        crmCallActive = active;
        if (phone != null) crmPhone = phone;
        Log.d(TAG, "CRM call " + (active ? "active: " + crmPhone : "over"));
    }

    public static void setCrmCallActive(Context ctx, boolean active) {
        setCrmCallActive(ctx, active, null);
    }

    /** The tracker has handled its call's end; a line going idle now is still that call. */
    public static void setCrmCallHandledTime(Context ctx) {
        remember(ctx);
        crmHandledAt = System.currentTimeMillis();
    }

    /** The tracker's call was not placed: the whole session is the monitor's. */
    public static void requestSessionScan(long startMs, long endMs) {
        post(startMs, endMs, "", null, null);
    }

    /**
     * The tracker's call ended: its dialled row is the tracker's, every other call of the
     * session is the monitor's. The main call is paged here only when it is not the dialled one.
     */
    public static void requestCrmSessionScan(long startMs, long endMs, String phone,
                                             String dialledRowId, String mainRowId) {
        post(startMs, endMs, phone, dialledRowId != null ? dialledRowId : "", mainRowId);
    }

    /** Notification slot of a call's post-call card, the same for every post of that call. */
    public static int notifIdFor(String clientCallId) {
        if (clientCallId == null || clientCallId.isEmpty()) return POST_CALL_NOTIFICATION_ID;
        return 10_000 + (clientCallId.hashCode() & 0x7fffffff) % 1_000_000;
    }

    private static void remember(Context ctx) {
        if (ctx != null) appCtx = ctx.getApplicationContext();
    }

    private static void post(long startMs, long endMs, String dialled, String dialledRowId, String mainRowId) {
        final Context c = appCtx;
        if (c == null) return;
        main.post(() -> {
            try {
                scan(c, startMs, endMs, dialled, dialledRowId, mainRowId);
            } catch (Throwable t) {
                Log.e(TAG, "session scan: " + t.getMessage());
            }
        });
    }

    private static boolean isCrmCall() {
        long ago = crmHandledAt > 0 ? System.currentTimeMillis() - crmHandledAt : -1;
        return CallSessionRules.isCrmCall(crmCallActive, CallTrackingService.isRunning(), ago);
    }

    // ---------------------------------------------------------------- service

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        remember(this);
        // Promoted on every start, so a changed recording setting changes the service types.
        boolean fg = FgsType.startForeground(this, NOTIFICATION_ID, createNotification());
        if (!fg || !PrefsManager.getInstance(this).isLoggedIn()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        registerListener();
        return START_STICKY;
    }

    private void registerListener() {
        if (telephonyManager != null) return;
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                telephonyCallback = new StateCallback();
                telephonyManager.registerTelephonyCallback(getMainExecutor(), telephonyCallback);
            } else {
                phoneListener = new PhoneStateListener() {
                    @Override
                    public void onCallStateChanged(int state, String number) {
                        onCallState(state, number);
                    }
                };
                telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        } catch (Exception e) {
            Log.e(TAG, "No call-state listener: " + e.getMessage());
        }
    }

    @androidx.annotation.RequiresApi(api = Build.VERSION_CODES.S)
    private class StateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        @Override
        public void onCallStateChanged(int state) {
            onCallState(state, null);
        }
    }

    void onCallState(int state, String number) {
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            if (!lineUp) return;
            lineUp = false;
            PresenceReporter.report(this, "available");
            CoachEngine.get(this).signal("call_idle", null);
            if (recorderOn) {
                recorderOn = false;
                LineSessionService.recorderStop(this);
            }
            // The tracker's call: it hands the session back when it has resolved it.
            if (isCrmCall()) return;
            final long start = lineStartMs;
            final long end = System.currentTimeMillis();
            final Context c = getApplicationContext();
            main.postDelayed(() -> scan(c, start, end, "", null, null), SETTLE_MS);
            return;
        }
        if (!lineUp) {
            lineUp = true;
            lineStartMs = System.currentTimeMillis();
            CoachEngine.get(this).signal("call_start", null);
        }
        if (state == TelephonyManager.CALL_STATE_OFFHOOK) PresenceReporter.report(this, "on_call");
        if (state == TelephonyManager.CALL_STATE_OFFHOOK && !recorderOn && !isCrmCall()
                && CallRecorder.isEnabled(this)) {
            recorderOn = true;
            LineSessionService.recorderStart(this, number != null ? number : "");
        }
    }

    private Notification createNotification() {
        return ongoing(this, CHANNEL_ID, "Call monitor", "Call monitor on",
                PrefsManager.getInstance(this).isRecordingEnabled()
                        ? "Every work call is saved and recorded" : "Every work call is saved",
                android.R.drawable.ic_menu_call);
    }

    /** A foreground service's silent, ongoing notification on its own channel; a tap opens the app. */
    static Notification ongoing(Context ctx, String channelId, String channelName, String title,
                                String text, int icon) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm != null) {
                nm.createNotificationChannel(new NotificationChannel(channelId,
                        channelName, NotificationManager.IMPORTANCE_LOW));
            }
        }
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channelId)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(icon)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        Intent open = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (open != null) {
            b.setContentIntent(PendingIntent.getActivity(ctx, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return b.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        try {
            if (telephonyManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (telephonyCallback != null) telephonyManager.unregisterTelephonyCallback(telephonyCallback);
                } else if (phoneListener != null) {
                    telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "unregister: " + e.getMessage());
        }
        if (recorderOn) LineSessionService.recorderStop(this);
        super.onDestroy();
    }

    // ---------------------------------------------------------------- session scan

    /**
     * Deals with every CallLog row of one line session that nobody has dealt with yet.
     * dialledRowId is the tracker's own row (null when the session has none).
     */
    static void scan(Context ctx, long startMs, long endMs, String dialled,
                     String dialledRowId, String mainRowId) {
        if (!PrefsManager.getInstance(ctx).isLoggedIn()) return;
        List<CallSessionRules.Row> rows = new ArrayList<>();
        for (CallSessionRules.Row r : rowsSince(ctx, startMs - 5_000)) {
            if (r.date <= endMs + 5_000) rows.add(r);
        }
        if (rows.isEmpty()) return;
        Set<String> handled = handledRows(ctx);
        Set<String> exclude = new HashSet<>(handled);
        boolean crm = dialledRowId != null;
        if (crm) {
            exclude.add(dialledRowId);
            // The dialled call is paged by the tracker but counted here.
            for (CallSessionRules.Row r : rows) {
                if (r.id.equals(dialledRowId) && !handled.contains(r.id)) countCall(ctx, r);
            }
        }
        int p = CallSessionRules.pickPrimary(rows, exclude, dialled);
        int[] roles = CallSessionRules.classify(rows, p, exclude, endMs);
        List<CallSessionRules.Row> pending = new ArrayList<>();
        if (p >= 0) {
            CallSessionRules.Row primary = rows.get(p);
            countCall(ctx, primary);
            if (!crm || (primary.id.equals(mainRowId) && !primary.id.equals(dialledRowId))) {
                offer(ctx, primary);
            } else {
                pending.add(primary);
            }
        }
        for (int i : CallSessionRules.oldestFirst(rows, roles, CallSessionRules.ROLE_SECONDARY)) {
            countCall(ctx, rows.get(i));
            pending.add(rows.get(i));
        }
        for (CallSessionRules.Row r : pending) {
            JSONObject lead = leadFor(ctx, r.number);
            PendingOutcomes.add(ctx, PendingOutcomes.item(CallSessionRules.idForRow(r.id, r.date),
                    r.id, r.number, str(lead, "id"), str(lead, "name"), r.talk(), r.type,
                    r.date, r.end(), false, null));
        }
        if (!pending.isEmpty()) notifyPending(ctx);
        for (CallSessionRules.Row r : rows) handled.add(r.id);
        saveHandled(ctx, handled);
    }

    /** The session's CallLog rows since sinceMs, oldest first (synced rows in live capture mode). */
    private static List<CallSessionRules.Row> rowsSince(Context ctx, long sinceMs) {
        if (CaptureMode.isLive(ctx)) return CallLogSync.rowsSince(ctx, sinceMs);
        List<CallSessionRules.Row> rows = new ArrayList<>();
        try (Cursor c = ctx.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.TYPE,
                        CallLog.Calls.DURATION, CallLog.Calls.DATE},
                CallLog.Calls.DATE + " > ?", new String[]{String.valueOf(sinceMs)},
                CallLog.Calls.DATE + " ASC")) {
            while (c != null && c.moveToNext()) {
                rows.add(new CallSessionRules.Row(c.getString(0), c.getString(1),
                        CallTextRules.directionForLogType(c.getInt(2)), c.getInt(3), c.getLong(4)));
            }
        } catch (Exception e) {
            Log.w(TAG, "CallLog: " + e.getMessage());
        }
        return rows;
    }

    /** Opens the post-call page of a call, or parks it until the user is back. */
    private static void offer(Context ctx, CallSessionRules.Row r) {
        JSONObject lead = leadFor(ctx, r.number);
        String leadId = str(lead, "id");
        String cid = CallSessionRules.idForRow(r.id, r.date);
        Intent it = new Intent(ctx, PostCallActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.putExtra("phone_number", r.number);
        it.putExtra("lead_id", leadId);
        it.putExtra("lead_name", str(lead, "name"));
        it.putExtra("duration", r.talk());
        it.putExtra("was_connected", r.connected());
        it.putExtra("call_start", r.date);
        it.putExtra("call_end", r.end());
        it.putExtra("client_call_id", cid);
        it.putExtra("calllog_row_id", r.id);
        it.putExtra("call_type", r.type);
        it.putExtra("session_id", "");
        it.putExtra("dial_placed", r.outgoing());
        it.putExtra("notif_id", notifIdFor(cid));
        if (leadId.isEmpty()) {
            ContactNameResolver.ResolvedName n = ContactNameResolver.resolve(ctx, r.number, null);
            if (n != null && n.wasResolved()) it.putExtra("enrich_info", "Caller ID: " + n.name);
        }
        if (r.connected()) {
            RecordingQueue.tagWindow(ctx, r.date - 15_000, r.end(), cid, r.id, r.number,
                    r.outgoing() ? "outgoing" : "incoming");
        }
        if (!CaptureMode.isLive(ctx)) CallAutoLog.fromPopupIntent(ctx, new Intent(it));
        show(ctx, it);
    }

    /**
     * Posts a call's card and opens its post-call page, or parks the page until the user is back
     * (also for the WhatsApp calls CallTrackAssistService sees).
     */
    static void show(Context ctx, Intent it) {
        if (!PostCallGate.isUserPresent(ctx)) {
            postCard(ctx, it, false);
            PostCallGate.defer(ctx, it);
            return;
        }
        postCard(ctx, it, true);
        if (!PostCallActivity.isShowing) {
            try {
                ctx.startActivity(new Intent(it));
            } catch (Exception e) {
                Log.e(TAG, "Direct launch failed (card remains): " + e.getMessage());
            }
        }
    }

    private static void postCard(Context ctx, Intent it, boolean fullScreen) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        ensurePostCallChannel(nm);
        int id = it.getIntExtra("notif_id", POST_CALL_NOTIFICATION_ID);
        PendingIntent pi = PendingIntent.getActivity(ctx, id, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int d = it.getIntExtra("duration", 0);
        String who = it.getStringExtra("lead_name");
        if (who == null || who.isEmpty()) who = it.getStringExtra("phone_number");
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID_POST_CALL)
                .setSmallIcon(android.R.drawable.ic_menu_call)
                .setContentTitle("Call Ended" + (it.getBooleanExtra("was_connected", false)
                        ? " - Connected" : " - No Answer"))
                .setContentText(who + " | " + String.format(Locale.US, "%d:%02d", d / 60, d % 60)
                        + " - Tap to add disposition")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setTimeoutAfter(12 * 60 * 60 * 1000L);
        if (fullScreen) {
            b.setPriority(NotificationCompat.PRIORITY_HIGH).setFullScreenIntent(pi, true);
        }
        nm.notify(id, b.build());
    }

    /** One card for all calls waiting for an outcome; a tap opens the oldest. */
    private static void notifyPending(Context ctx) {
        List<JSONObject> waiting = PendingOutcomes.list(ctx);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        if (waiting.isEmpty() || nm == null) return;
        ensurePostCallChannel(nm);
        JSONObject oldest = waiting.get(waiting.size() - 1);
        PendingIntent pi = PendingIntent.getActivity(ctx, POST_CALL_NOTIFICATION_ID,
                PendingOutcomes.pageIntent(ctx, oldest),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        nm.notify(POST_CALL_NOTIFICATION_ID, new NotificationCompat.Builder(ctx, CHANNEL_ID_POST_CALL)
                .setSmallIcon(android.R.drawable.ic_menu_call)
                .setContentTitle(waiting.size() == 1 ? "1 call needs an outcome"
                        : waiting.size() + " calls need an outcome")
                .setContentText(oldest.optString("phone", "") + " · tap to add the outcome")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build());
    }

    private static void ensurePostCallChannel(NotificationManager nm) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID_POST_CALL,
                "Post-Call Disposition", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Alert to log call disposition after a call ends");
        ch.enableVibration(true);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    /**
     * Counts the call for the work coach, and follows a lead's unanswered attempts: after as
     * many in a row as the dialer's attempt limit, the lead is saved as pending_decision.
     */
    private static void countCall(Context ctx, CallSessionRules.Row r) {
        JSONObject lead = leadFor(ctx, r.number);
        String leadId = str(lead, "id");
        try {
            JSONObject meta = new JSONObject().put("duration", r.talk()).put("direction", r.type);
            if (!leadId.isEmpty()) meta.put("lead_id", leadId);
            CoachEngine.get(ctx).signal("call", meta);
        } catch (Exception ignored) {}
        if (leadId.isEmpty()) return;
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
        String key = "unanswered_" + leadId;
        if (r.connected()) {
            sp.edit().remove(key).apply();
            return;
        }
        if (!r.outgoing()) return;
        int attempts = sp.getInt(key, 0) + 1;
        if (attempts < PrefsManager.getInstance(ctx).getMaxAttempts()) {
            sp.edit().putInt(key, attempts).apply();
            return;
        }
        try {
            JSONObject d = new JSONObject()
                    .put("lead_id", leadId)
                    .put("lead_name", str(lead, "name"))
                    .put("phone", r.number)
                    .put("reason", "No answer on the last " + attempts + " calls");
            sp.edit().remove(key).putString(KEY_PENDING_DECISION, d.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** The cached lead with this number: the pipeline cache first, then the offline lead cache. */
    static JSONObject leadFor(Context ctx, String phone) {
        JSONObject lead = PipelineStore.leadByPhone(ctx, phone);
        return lead != null ? lead : LocalDB.getInstance(ctx).getLeadByPhone(phone);
    }

    private static String str(JSONObject o, String key) {
        String s = o != null ? o.optString(key, "") : "";
        return "null".equals(s) ? "" : s;
    }

    private static Set<String> handledRows(Context ctx) {
        Set<String> out = new LinkedHashSet<>();
        try {
            JSONArray a = new JSONArray(ctx.getSharedPreferences(PREFS, MODE_PRIVATE)
                    .getString(KEY_HANDLED_ROWS, "[]"));
            for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        } catch (Exception ignored) {}
        return out;
    }

    private static void saveHandled(Context ctx, Set<String> ids) {
        List<String> keep = new ArrayList<>(ids);
        keep.remove("");
        if (keep.size() > MAX_HANDLED_ROWS) keep = keep.subList(keep.size() - MAX_HANDLED_ROWS, keep.size());
        ctx.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString(KEY_HANDLED_ROWS, new JSONArray(keep).toString()).apply();
    }
}
