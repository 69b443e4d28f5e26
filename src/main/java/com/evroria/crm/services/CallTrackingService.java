package com.evroria.crm.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.evroria.crm.MainActivity;
import com.evroria.crm.PostCallActivity;
import com.evroria.crm.capture.CallLogSync;
import com.evroria.crm.capture.CaptureMode;
import com.evroria.crm.capture.LineSessionService;
import com.evroria.crm.capture.RecordKeys;
import com.evroria.crm.data.PrefsManager;
import com.evroria.crm.utils.CallAutoLog;
import com.evroria.crm.utils.CallRecorder;
import com.evroria.crm.utils.CallSessionRules;
import com.evroria.crm.utils.CallState;
import com.evroria.crm.utils.CallTextRules;
import com.evroria.crm.utils.FgsType;
import com.evroria.crm.utils.LineSession;
import com.evroria.crm.utils.PostCallGate;
import com.evroria.crm.utils.RecordingQueue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Call Tracking Service - monitors the line for the number the CRM dialled.
 *
 * The line counts as active while telephony reports OFFHOOK, a call is active
 * on any SIM, or the accessibility service sees an in-call UI. An end signal
 * is only acted on once a confirmation window passes with the line still quiet.
 *
 * When the call ends, the system CallLog row decides duration and
 * connectivity; the result is broadcast, auto-logged and offered to the user
 * as a post-call disposition popup.
 */
public class CallTrackingService extends Service {

    public static final String CALL_ENDED_ACTION = "com.evroria.crm.CALL_ENDED";

    private static final String TAG = "CallTrackingService";
    private static final String CHANNEL_ID = "call_tracking";
    /** Separate channel for the urgent post-call alert (sound/vibrate/heads-up). */
    private static final String CHANNEL_ID_POST_CALL = "post_call_alert";
    private static final int NOTIFICATION_ID = 1001;
    private static final int POST_CALL_NOTIFICATION_ID = 1002;

    private static final long POLL_INTERVAL_MS = 1000;   // Poll call state every second

    // Minimum duration (seconds) for a call to count as connected.
    private static final int MIN_CONNECTED_DURATION = 1; // Any line activity counts

    /**
     * Static and volatile so other components can read it through isRunning(). It is set true only
     * after a non-null start intent, and false on a null restart and in onDestroy().
     */
    private static volatile boolean sRunning = false;

    private TelephonyManager telephonyManager;
    private PhoneCallListener phoneCallListener;
    private TelephonyCallback telephonyCallback;

    private boolean isPolling = false;

    // Call state tracking
    private boolean isCallActive = false;     // Any call (ringing or offhook)
    private boolean isOffHook = false;        // Call was actually answered (not just ringing)
    /**
     * Guards handleCallEnd() so a burst of end signals produces only one result.
     */
    private final AtomicBoolean callEndHandled = new AtomicBoolean(false);

    private long callStartTime = 0;
    private long offHookTime = 0;             // When the call was actually answered
    private long callEndTime = 0;
    private String currentPhoneNumber = "";
    private String currentLeadId = "";
    private String currentLeadName = "";
    private String currentSessionId = "";
    /**
     * Set only once resolveCallEnd() finds the dialled row, and cleared by resetCallState() for
     * each new call.
     */
    private String callLogRowId = null;       // CallLog _id of this call
    private long callLogRowDate = 0;          // CallLog `date` of this call

    // Line lifecycle: recorder + per-line state. The recorder starts once
    // when the line goes active and stops when the end is confirmed.
    private final LineSession line = new LineSession();
    private Handler mainHandler;
    /**
     * One shared instance, so removeCallbacks() can cancel a pending confirmation from any path.
     */
    private final Runnable confirmEndRunnable = new Runnable() {
        @Override public void run() { confirmEnd(); }
    };
    // When the end signal came: wall clock for the CallLog window, elapsed
    // time for the settle delay so a system clock change can't warp it.
    private long endSignalWallMs = 0;
    /**
     * Read by handleCallEnd() to subtract the time already spent confirming from the CallLog
     * settle wait.
     */
    private long endSignalElapsed = 0;

    private BroadcastReceiver accessibilityReceiver;
    private boolean accessibilityCallActive = false;

    // Polling handler for checking call state
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the chain if stopPolling() ran after this run was posted.
            if (!isPolling) return;
            try {
                int currentState = telephonyManager.getCallState();
                boolean accessibilityReportsActive = CallTrackAssistService.isCallActive(CallTrackingService.this);

                // Is a call up right now: telephony OFFHOOK or active on any SIM?
                boolean lineNow = currentState == TelephonyManager.CALL_STATE_OFFHOOK
                        || isAnyCallActive();

                // Detect offhook that we might have missed (poll fallback)
                if (lineNow && !isOffHook) {
                    Log.d(TAG, "POLL: Detected active call (any SIM)");
                    isCallActive = true;
                    isOffHook = true;
                    if (offHookTime == 0) offHookTime = System.currentTimeMillis();
                }

                // Keep the recorder up while the line carries a call (not while ringing).
                if (lineNow && currentState != TelephonyManager.CALL_STATE_RINGING) {
                    onLineActive();
                    // The code 2 means the recorder stopped while the line is still up. Other
                    // codes need no action here.
                    int rec = line.recorderCheck(SystemClock.elapsedRealtime(),
                            CallRecorder.isRecording(), true,
                            CallRecorder.isEnabled(CallTrackingService.this));
                    if (rec == 2) {
                        Log.w(TAG, "Recorder stopped mid-call — starting a new part");
                        LineSessionService.recorderStart(CallTrackingService.this, currentPhoneNumber);
                    }
                }

                // The line is idle when telephony reads IDLE, no SIM is up,
                // and the accessibility UI agrees. A quiet line is not proof
                // of an end by itself — requestEnd() confirms it first.
                boolean telephonyIdle = (currentState == TelephonyManager.CALL_STATE_IDLE)
                        && !isAnyCallActive();
                // If no signal ever marked the call up, a quiet line requests no end.
                boolean wasActive = isCallActive || isOffHook;

                // The endPending check matters because each requestEnd() that returns 4 removes
                // and reposts the 2100 ms confirmation. Polling every 1000 ms without it could
                // keep pushing the confirmation back for as long as the line stays idle.
                if (telephonyIdle && wasActive && !accessibilityReportsActive
                        && !line.endPending()) {
                    Log.d(TAG, "POLL: line looks idle (telephony IDLE + accessibility inactive) — confirming");
                    requestEnd();
                }

                // Continue polling during an active call
                if (isPolling) {
                    mainHandler.postDelayed(this, POLL_INTERVAL_MS);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error in poll: " + e.getMessage());
                if (isPolling) {
                    mainHandler.postDelayed(this, POLL_INTERVAL_MS);
                }
            }
        }
    };

    public static boolean isRunning() {
        return sRunning;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "CallTrackingService onCreate");

        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Telephony callbacks, the receiver and all delayed work run on the main thread. Most
        // state here is therefore touched from one thread only.
        mainHandler = new Handler(Looper.getMainLooper());

        createNotificationChannels();

        // Register for accessibility service broadcasts
        registerAccessibilityReceiver();
    }

    // Generation counter: lets stale delayed callbacks (auto-stop after a
    // miss, clear-active after a call) no-op once a NEW call has started.
    private int startGen = 0;

    /**
     * Stops the service after 5 s, unless a new start has bumped startGen in the meantime.
     */
    private void stopLater() {
        final int gen = startGen;
        mainHandler.postDelayed(() -> {
            if (gen == startGen) stopSelf();
        }, 5_000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "CallTrackingService onStartCommand");

        // A fresh start invalidates any previous call's lingering timers, so
        // an old stopSelf()/clear-active can't fire mid-new-call.
        startGen++;
        // Clears any earlier poll chain, because startPolling() below posts a new one. Two chains
        // would poll twice a second.
        stopPolling();
        callEndHandled.set(false);

        // A null intent means the system restarted the sticky service with
        // no call to track. Still enter the foreground so the foreground
        // contract is met, then stand down.
        if (intent == null) {
            Log.d(TAG, "Restarted without a call to track — stopping");
            try { FgsType.startForeground(this, NOTIFICATION_ID, createNotification()); } catch (Exception ignored) {}
            sRunning = false;
            stopSelf();
            return START_NOT_STICKY;
        }

        // sRunning is set only for a real call to track.
        sRunning = true;

        // Get call info from intent
        if (intent != null) {
            currentPhoneNumber = intent.getStringExtra("phone_number");
            currentLeadId = intent.getStringExtra("lead_id");
            currentLeadName = intent.getStringExtra("lead_name");
            currentSessionId = intent.getStringExtra("session_id");

            // Nulls are turned into empty strings so the later isEmpty() checks and logging never
            // see null.
            if (currentPhoneNumber == null) currentPhoneNumber = "";
            if (currentLeadId == null) currentLeadId = "";
            if (currentLeadName == null) currentLeadName = "";
            if (currentSessionId == null) currentSessionId = "";

            Log.d(TAG, "Tracking call to: " + currentPhoneNumber + " (Lead: " + currentLeadId + ")");
        }

        // Reset call state
        resetCallState();

        // Mark CRM call active in GlobalCallMonitorService to prevent double-handling
        GlobalCallMonitorService.setCrmCallActive(this, true, currentPhoneNumber);

        // Tell the native line tracking which call was just dialled.
        try {
            // process_id may be missing. Any failure in this step is swallowed so it can't stop
            // the foreground start.
            String pkg = intent != null ? intent.getStringExtra("process_id") : null;
            LineSessionService.noteDialerIntent(this, currentPhoneNumber, currentLeadId, currentSessionId, pkg);
        } catch (Throwable ignored) {}

        // Enter the foreground; without it the service cannot keep tracking
        if (!FgsType.startForeground(this, NOTIFICATION_ID, createNotification())) {
            // START_NOT_STICKY so a failed start is not restarted by the system.
            Log.e(TAG, "Foreground service start completely failed");
            stopSelf();
            return START_NOT_STICKY;
        }

        Log.d(TAG, "Foreground service started successfully");

        // Register phone state listener
        try {
            // TelephonyCallback from API 31, PhoneStateListener below it. Both funnel into
            // handleCallStateChange().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                registerTelephonyCallback();
            } else {
                registerPhoneStateListener();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to register listener: " + e.getMessage());
        }

        // Check initial call state
        try {
            // Catches a call that went offhook before the listener was registered, since no
            // state-change callback is delivered for it.
            checkInitialState();
        } catch (Exception e) {
            Log.e(TAG, "Error checking initial state: " + e.getMessage());
        }

        // Start polling for call state as backup
        try {
            startPolling();
        } catch (Exception e) {
            Log.e(TAG, "Error starting polling: " + e.getMessage());
        }

        // A sticky restart arrives with a null intent, which is handled at the top of this method.
        return START_STICKY;
    }

    /**
     * Register receiver for accessibility service broadcasts, which report
     * whether the in-call UI is showing.
     */
    private void registerAccessibilityReceiver() {
        try {
            accessibilityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) return;

                    boolean callActive = intent.getBooleanExtra("call_active", false);
                    Log.d(TAG, "Accessibility broadcast: call_active=" + callActive +
                          " (was=" + accessibilityCallActive + ")");

                    // Acts only on transitions. A repeated broadcast with the same value does
                    // nothing.
                    if (callActive && !accessibilityCallActive) {
                        accessibilityCallActive = true;
                        // Call UI appeared - assume call is active
                        if (!isOffHook) {
                            isCallActive = true;
                            isOffHook = true;
                            if (offHookTime == 0) offHookTime = System.currentTimeMillis();
                        }
                        // Start the line session from the UI side too.
                        if (isAnyCallActive()) onLineActive();
                    } else if (!callActive && accessibilityCallActive) {
                        accessibilityCallActive = false;
                        // The call UI is gone. A call can still be active on
                        // a SIM — only request the end when none is.
                        if (isAnyCallActive()) {
                            Log.d(TAG, "UI gone but a call is still ACTIVE (any SIM) — continues");
                        } else if (isCallActive || isOffHook) {
                            // The end is requested only if something had marked the call up.
                            requestEnd();
                        }
                    }
                }
            };

            // The action must match the sender's. Below API 33 the receiver is registered without
            // an export flag.
            IntentFilter filter = new IntentFilter("com.evroria.crm.CALL_TRACK_STATE_CHANGED");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(accessibilityReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(accessibilityReceiver, filter);
            }
            Log.d(TAG, "Accessibility receiver registered");
        } catch (Exception e) {
            Log.e(TAG, "Error registering accessibility receiver: " + e.getMessage());
        }
    }

    /**
     * callStartTime set here is the local fallback start and the base of the CallLog window.
     */
    private void resetCallState() {
        isCallActive = false;
        isOffHook = false;
        callEndHandled.set(false);
        line.reset();
        // Drops a confirmation still pending from the previous call.
        mainHandler.removeCallbacks(confirmEndRunnable);
        endSignalWallMs = 0;
        endSignalElapsed = 0;
        callLogRowId = null;
        callLogRowDate = 0;
        accessibilityCallActive = false;
        callStartTime = System.currentTimeMillis();
        offHookTime = 0;
        callEndTime = 0;
    }

    /**
     * Check the current phone state at start.
     */
    private void checkInitialState() {
        try {
            int currentState = telephonyManager.getCallState();
            Log.d(TAG, "Initial phone state: " + stateToString(currentState));

            // RINGING alone never sets isOffHook or offHookTime, so dial_placed stays false unless
            // an offhook is seen later.
            if (currentState == TelephonyManager.CALL_STATE_OFFHOOK) {
                isCallActive = true;
                isOffHook = true;
                offHookTime = System.currentTimeMillis();
                onLineActive();
                Log.d(TAG, "Call already in OFFHOOK state on service start");
            } else if (currentState == TelephonyManager.CALL_STATE_RINGING) {
                isCallActive = true;
                Log.d(TAG, "Call already in RINGING state on service start");
            }

            // Also check accessibility state
            if (CallTrackAssistService.isCallActive(this)) {
                accessibilityCallActive = true;
                if (!isOffHook) {
                    isCallActive = true;
                    isOffHook = true;
                    if (offHookTime == 0) offHookTime = System.currentTimeMillis();
                }
                Log.d(TAG, "Accessibility reports call already active");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking initial state: " + e.getMessage());
        }
    }

    /**
     * Start polling for call state changes.
     * This is a backup in case the listener doesn't fire properly.
     */
    private void startPolling() {
        isPolling = true;
        // The first poll comes 1 s after start. The state at start is covered by
        // checkInitialState().
        mainHandler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
        Log.d(TAG, "State polling started");
    }

    /**
     * Stop polling for call state.
     */
    private void stopPolling() {
        isPolling = false;
        mainHandler.removeCallbacks(pollRunnable);
    }

    private void registerPhoneStateListener() {
        try {
            if (phoneCallListener != null) {
                telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
            }
            phoneCallListener = new PhoneCallListener();
            telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
            Log.d(TAG, "PhoneStateListener registered (API < 31)");
        } catch (Exception e) {
            Log.e(TAG, "Error registering PhoneStateListener: " + e.getMessage());
        }
    }

    private void registerTelephonyCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (telephonyCallback != null) {
                try { telephonyManager.unregisterTelephonyCallback(telephonyCallback); } catch (Exception ignored) {}
            }
            telephonyCallback = new MyTelephonyCallback();
            try {
                // The main executor keeps these callbacks on the same thread as the handler.
                telephonyManager.registerTelephonyCallback(
                    getMainExecutor(),
                    telephonyCallback);
                Log.d(TAG, "TelephonyCallback registered (API >= 31)");
            } catch (Exception e) {
                Log.e(TAG, "Error registering TelephonyCallback: " + e.getMessage());
                try {
                    // If the TelephonyCallback cannot be registered, the old listener is used as a
                    // fallback.
                    registerPhoneStateListener();
                } catch (Exception e2) {
                    Log.e(TAG, "Fallback listener also failed: " + e2.getMessage());
                }
            }
        }
    }

    private class PhoneCallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            handleCallStateChange(state);
        }
    }

    @androidx.annotation.RequiresApi(api = android.os.Build.VERSION_CODES.S)
    private class MyTelephonyCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        @Override
        public void onCallStateChanged(int state) {
            handleCallStateChange(state);
        }
    }

    private void handleCallStateChange(int state) {
        Log.d(TAG, "Call state changed: " + stateToString(state) +
              " (isOffHook=" + isOffHook + ", isCallActive=" + isCallActive + ")");

        // Only OFFHOOK and IDLE change state. RINGING is logged and ignored.
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                // An incoming ring is not the outgoing CRM call.
                Log.d(TAG, "Incoming ring while tracking " + currentPhoneNumber + " — not the CRM call, ignored");
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                isCallActive = true;
                isOffHook = true;
                // offHookTime keeps the first offhook. Later offhooks in the same call don't move
                // it.
                if (offHookTime == 0) {
                    offHookTime = System.currentTimeMillis();
                }
                onLineActive();
                break;

            case TelephonyManager.CALL_STATE_IDLE:
                // IDLE is acted on only if the call was seen up, so an idle state at start does
                // not end tracking.
                if (isCallActive || isOffHook) {
                    requestEnd();
                }
                break;
        }
    }

    /**
     * True when a call is active on any SIM.
     */
    private boolean isAnyCallActive() {
        return CallState.isSimCallActive(this);
    }

    /**
     * The line has become active. The recorder starts once for the whole
     * line session; if the line comes back while an end is pending, the
     * pending confirmation is cancelled.
     */
    private void onLineActive() {
        long now = SystemClock.elapsedRealtime();
        boolean wasActive = line.isActive();
        int rec = line.onLineActive(now);
        // Code 1 means a new line session opened, and only then is the recorder started. A line
        // already active instead cancels any pending confirmation.
        if (rec == 1) {
            LineSessionService.recorderStart(this, currentPhoneNumber);
            Log.d(TAG, "Line session started (recorder on)");
        } else if (wasActive) {
            // The line came back while an end was pending — the pending
            // confirmation is now moot.
            mainHandler.removeCallbacks(confirmEndRunnable);
        }
    }

    /**
     * Something signalled end of call — the accessibility in-call UI
     * disappearing, or telephony reporting IDLE. It never ends an open line
     * session directly: the signal can be a brief glitch while the call is
     * still up, so a pending end is confirmed only after a short window.
     */
    private void requestEnd() {
        long now = SystemClock.elapsedRealtime();
        // With no line session ever opened there is nothing to confirm, so the end is handled at
        // once. The only exception is a call still active on a SIM, in which case the signal is
        // ignored.
        if (!line.isActive()) {
            // No line session was ever opened — nothing to confirm.
            if (isAnyCallActive()) return;
            // Stamped so handleCallEnd() sees almost no time waited and gives the CallLog the full
            // 2500 ms.
            endSignalElapsed = now;
            callEndTime = System.currentTimeMillis();
            isCallActive = false;
            isOffHook = false;
            stopPolling();
            handleCallEnd();
            return;
        }
        // Read this before onEndSignal() changes it, so only the first end signal of a pending
        // window stamps the wall and elapsed times. Later signals restart the window but keep the
        // original end time.
        boolean pendingBefore = line.endPending();
        int res = line.onEndSignal(now, isAnyCallActive());
        // 3: a call is still active, 4: end pending confirmation
        if (res == 3) {
            Log.d(TAG, "End signal ignored — a call is still active on a SIM (false end #" + line.falseEnds() + ")");
            isCallActive = true;
            isOffHook = true;
            if (!isPolling) startPolling();
            return;
        }
        if (res == 4) {
            if (!pendingBefore) {
                // Stamp the moment of the first end signal, for the CallLog window.
                endSignalWallMs = System.currentTimeMillis();
                endSignalElapsed = now;
            }
            if (!isPolling) startPolling();
            mainHandler.removeCallbacks(confirmEndRunnable);
            // This is the 2100 ms confirmation window. Removing the old callback first keeps only
            // one confirmEnd() queued.
            mainHandler.postDelayed(confirmEndRunnable, 2100);
        }
    }

    /** The confirmation window elapsed — decide whether the end is real. */
    private void confirmEnd() {
        // Called only through confirmEndRunnable, after the 2100 ms window.
        int res = line.onConfirm(SystemClock.elapsedRealtime(), isAnyCallActive());
        // 4: window not over yet, 3: line came back, 5: end confirmed
        if (res == 4) {
            // Early-fire safety: wait out whatever is left of the window.
            mainHandler.postDelayed(confirmEndRunnable, 500);
        } else if (res == 3) {
            Log.d(TAG, "End not confirmed — the line came back (false end #" + line.falseEnds() + ")");
            isCallActive = true;
            isOffHook = true;
            if (!isPolling) startPolling();
        } else if (res == 5) {
            // Session length = the real line span, not the confirmation delay.
            callEndTime = endSignalWallMs > 0 ? endSignalWallMs : System.currentTimeMillis();
            isCallActive = false;
            isOffHook = false;
            stopPolling();
            Log.d(TAG, "Line session ended (idle on all SIMs)");
            handleCallEnd();
        }
    }

    /** Re-check interval while waiting for a live call's CallLog row. */
    private static final long LIVE_CALL_RECHECK_MS  = 3_000;
    /** ~45 min cap on waiting for a missing CallLog row (903 × 3 s). */
    private static final int  LIVE_CALL_MAX_ATTEMPTS = 903;

    private void handleCallEnd() {
        // Only the first caller per call gets through. onStartCommand(), a rejected end and a
        // resolve that finds the call still live set it back to false.
        if (!callEndHandled.compareAndSet(false, true)) {
            Log.d(TAG, "handleCallEnd already processed, skipping");
            return;
        }

        // A call is still up on some SIM, so this is not an end. The guard is released and
        // tracking resumes so a later real end can be handled.
        if (isAnyCallActive()) {
            Log.d(TAG, "handleCallEnd rejected — a call is still active (any SIM)");
            callEndHandled.set(false);
            isCallActive = true;
            isOffHook = true;
            onLineActive();
            startPolling();
            return;
        }

        // Single recorder boundary for the whole line.
        File recFile = LineSessionService.recorderStop(this);
        // null means there is no recording for this line.
        if (recFile != null) {
            Log.d(TAG, "Recording saved: " + recFile.getName() + " (" + recFile.length() + " bytes)");
        }

        // Tell GlobalCallMonitorService we handled this call so it doesn't broadcast a duplicate.
        // Set handled time NOW so dedup starts immediately; only clear the
        // "active" flag after 5s.
        GlobalCallMonitorService.setCrmCallHandledTime(this);
        // Capturing the generation means a new call started within 5 s keeps its active flag.
        final int stopGen = startGen;
        mainHandler.postDelayed(() -> {
            if (stopGen == startGen) GlobalCallMonitorService.setCrmCallActive(this, false);
        }, 5000);

        // Capture the per-call state NOW: onStartCommand may reset it for the
        // next call during the settle wait below.
        final long callStartCopy = callStartTime;
        // callStartTime and callEndTime are copied here because resetCallState() from a new start
        // could overwrite them before the delayed resolve runs.
        final long callEndCopy = callEndTime;

        // Give the OS about 2.5s from the end signal to write the CallLog
        // row, minus the time already spent confirming the end.
        long waited = endSignalElapsed > 0
                ? SystemClock.elapsedRealtime() - endSignalElapsed
                : 0;
        // Worked example: when the 2100 ms confirmation window ran, waited is about 2100, so this
        // waits max(300, 400) = 400 ms more. On the no-session path endSignalElapsed was stamped
        // just before, so waited is about 0 and the wait is the full 2500 ms. The 300 ms floor
        // applies once more than 2200 ms have already passed.
        mainHandler.postDelayed(() -> resolveCallEnd(callStartCopy, callEndCopy, 1),
                Math.max(300, 2500 - Math.max(0, waited)));
    }

    /**
     * Resolve duration from the system CallLog, then broadcast and show the
     * popup. Keeps retrying (up to {@link #LIVE_CALL_MAX_ATTEMPTS}) while the
     * dialled call's CallLog row has not been written yet.
     */
    private void resolveCallEnd(long callStartMs, long callEndMs, int attempt) {
        // Find THIS call among the session's CallLog rows.
        // Verdicts: 3 = a call is still live, 1 = no dialled row yet,
        // 2 = the ended call was not the dialled number.
        // A newer call has reset the per-call fields; the call monitor attributes this session.
        if (callStartMs != callStartTime) {
            GlobalCallMonitorService.requestSessionScan(callStartMs, callEndMs);
            return;
        }
        List<CallSessionRules.Row> sessionRows = sessionRowsSince(callStartMs - 5_000);
        // The window starts 5 s before the locally recorded start, so a CallLog row stamped
        // slightly before callStartTime is still included.
        int dialStatus = CallSessionRules.resolveDialled(sessionRows, currentPhoneNumber, isAnyCallActive());
        // Status 1 only counts as a live call from attempt 3 on, and only while the accessibility
        // UI still reports a call. Earlier attempts are treated as the row not being written yet.
        if (dialStatus == 3
                || (dialStatus == 1 && attempt >= 3 && CallTrackAssistService.isCallActive(this))) {
            // A live call is never an end: the call kept running on the line.
            Log.w(TAG, "No CallLog row and a call is active — false call-end, resuming tracking of " + currentPhoneNumber);
            // Clearing the guard lets a later end run handleCallEnd() again for this same call.
            callEndHandled.set(false);
            isCallActive = true;
            isOffHook = true;
            onLineActive();
            GlobalCallMonitorService.setCrmCallActive(this, true);
            if (!isPolling) startPolling();
            return;
        }
        // A different-number verdict is rechecked twice, 2.5 s apart, before the CRM call is
        // reported as not placed.
        if (dialStatus == 2 && attempt < 3) {
            mainHandler.postDelayed(() -> resolveCallEnd(callStartMs, callEndMs, attempt + 1), 2500);
            return;
        }
        // Attempts 1 and 2 retry after 2500 ms. From attempt 3 up to LIVE_CALL_MAX_ATTEMPTS the
        // wait is LIVE_CALL_RECHECK_MS, and callEndMs is replaced with the current time each
        // round, so the end moves forward while the call stays live.
        if (dialStatus == 1) {
            if (attempt < 3) {
                Log.d(TAG, "CallLog row not written yet, retry " + attempt);
                mainHandler.postDelayed(() -> resolveCallEnd(callStartMs, callEndMs, attempt + 1), 2500);
                return;
            }
            // Still no row: the call is most likely still live. Keep waiting
            // instead of giving up, bounded so a call that never logs can't
            // tick forever.
            if (attempt < LIVE_CALL_MAX_ATTEMPTS) {
                // Logs only on attempt 3 and every 20th attempt, about once a minute at 3 s per
                // attempt.
                if (attempt == 3 || attempt % 20 == 0)
                    Log.w(TAG, "No CallLog row for " + currentPhoneNumber + " yet — call probably still live, waiting (attempt " + attempt + ")");
                mainHandler.postDelayed(
                        () -> resolveCallEnd(callStartMs, System.currentTimeMillis(), attempt + 1),
                        LIVE_CALL_RECHECK_MS);
                return;
            }
            // After the cap, a missing row drops through to the not-connected, 0 s result below.
            Log.w(TAG, "Gave up waiting for a CallLog row for " + currentPhoneNumber + " after " + attempt + " attempts");
        }
        if (dialStatus == 2) {
            // The ended call was a different number: report the CRM call as
            // not placed and let the call monitor handle the session.
            Log.w(TAG, "Ended call was not the CRM call to " + currentPhoneNumber + " — handing it to the call monitor");
            try {
                // The not-placed result carries no client_call_id, call_start or recording.
                // Receivers tell it apart by the not_placed extras.
                Intent notMatched = new Intent("com.evroria.crm.CALL_ENDED");
                notMatched.setPackage(getPackageName());
                notMatched.putExtra("duration", 0);
                notMatched.putExtra("was_connected", false);
                notMatched.putExtra("not_placed", true);
                notMatched.putExtra("not_placed_confirmed", true);
                notMatched.putExtra("phone_number", currentPhoneNumber);
                notMatched.putExtra("lead_id", currentLeadId);
                notMatched.putExtra("lead_name", currentLeadName);
                sendBroadcast(notMatched);
            } catch (Exception e) {
                Log.e(TAG, "not-placed broadcast failed: " + e.getMessage());
            }
            // The call monitor gets the local start and end span to attribute the session itself.
            // This service then stops after 5 s.
            GlobalCallMonitorService.requestSessionScan(callStartMs, callEndMs);
            stopLater();
            return;
        }

        // -1 marks that no dialled row was found. A found row sets a value of 0 or more.
        int systemCallLogDuration = -1;
        boolean wasConnected;
        boolean mainElsewhere = false;   // session's main call was another number
        String mainRowId = null;         // the session's main call-log row (for attribution)

        // A negative index means no dialled row. Duration then falls back to 0 and the call to not
        // connected.
        int dIdx = CallSessionRules.dialledRow(sessionRows, currentPhoneNumber);
        if (dIdx >= 0) {
            CallSessionRules.Row dialled = sessionRows.get(dIdx);
            systemCallLogDuration = dialled.talk();
            callLogRowId = dialled.id;
            callLogRowDate = dialled.date;
            // If a different, connected call is the session's main call, the
            // dialled call was only a side segment.
            int pIdx = CallSessionRules.pickPrimary(sessionRows, null, currentPhoneNumber);
            // The dialled call counts as a side segment only when another row is chosen as
            // primary, that row connected, and it is not a twin of the dialled row.
            mainElsewhere = pIdx >= 0 && pIdx != dIdx && sessionRows.get(pIdx).connected()
                    && !CallSessionRules.twins(sessionRows.get(pIdx), dialled);
            mainRowId = mainElsewhere ? sessionRows.get(pIdx).id : dialled.id;
        }

        int duration;
        if (systemCallLogDuration >= 0) {
            duration = systemCallLogDuration;
            // Connected means the dialled row has more than 0 talk seconds, so a 1 s call counts
            // as connected.
            wasConnected = duration > 0;
        } else {
            // No CallLog row for the dialled number.
            duration = 0;
            wasConnected = false;
            Log.w(TAG, "No CallLog row found — logging as not connected, 0s");
        }

        // dialPlaced = did OUR call actually go offhook
        boolean dialPlaced = offHookTime > 0;

        // Prefer the OS `date` (millis) for the start; fall back to the
        // locally-tracked start when no CallLog row was found.
        long cStart = callLogRowDate > 0 ? callLogRowDate : callStartMs;

        Log.d(TAG, "Call ended - Duration: " + duration + "s (OS CallLog), Connected: " + wasConnected
                + (mainElsewhere ? " (main call of the session: another number)" : ""));

        // Stable id for this call, derived from its CallLog row; a random id
        // only when the row wasn't found.
        final String autoCid = (callLogRowId != null && callLogRowDate > 0)
                ? CallSessionRules.idForRow(callLogRowId, callLogRowDate)
                : UUID.randomUUID().toString();

        // In live capture mode the recording is keyed by device id + CallLog row id.
        final boolean captureLive = CaptureMode.isLive(this);
        // The live record key needs both the row id and the row date. Without them no key is
        // attached to the popup or the recording.
        String rKeyLive = null;
        if (captureLive && callLogRowId != null && callLogRowDate > 0) {
            rKeyLive = RecordKeys.sim(CallLogSync.deviceIdFor(this), callLogRowId);
        }
        final String recordKey = rKeyLive;

        // Tag the recordings made during a connected dialled call with this call's id.
        if (!mainElsewhere && wasConnected) {
            try {
                // Recordings from 15 s before the local start up to the end are tagged with this
                // call's id, and only when the dialled call connected and was the session's main
                // call.
                RecordingQueue.tagWindow(this, callStartMs - 15_000, callEndMs, autoCid,
                        callLogRowId, currentPhoneNumber, "outgoing");
            } catch (Throwable ignored) {}
            if (recordKey != null) {
                try {
                    RecordingQueue.tagKey(this, autoCid, recordKey);
                } catch (Throwable ignored) {}
            }
        }

        // Let the call monitor scan this session, knowing which rows belong
        // to the CRM call.
        if (dIdx >= 0) {
            // Only runs when the dialled row exists, since it hands over that row's id.
            GlobalCallMonitorService.requestCrmSessionScan(
                    callStartMs, callEndMs, currentPhoneNumber, callLogRowId, mainRowId);
        }

        // CRITICAL: Set SharedPreferences NOW before broadcasting,
        // so the overlay can show the result popup even if the
        // broadcast delivery is delayed
        try {
            // These keys are written before the broadcast so a reader of the prefs can show the
            // result even if the broadcast arrives late. The key names must match whatever reads
            // them.
            SharedPreferences prefs = getSharedPreferences("dialer_state_prefs", MODE_PRIVATE);
            prefs.edit()
                .putBoolean("call_ended_pending", true)
                .putInt("last_call_duration", duration)
                .putBoolean("last_call_connected", wasConnected)
                .putString("last_call_cid", autoCid)
                .apply();
            Log.d(TAG, "Written call_ended_pending + duration to SharedPreferences");
        } catch (Exception e) {
            Log.e(TAG, "Error writing SharedPreferences: " + e.getMessage());
        }

        // Broadcast call ended with duration
        try {
            // Limited to this package so the result only reaches this app's receivers.
            Intent broadcastIntent = new Intent("com.evroria.crm.CALL_ENDED");
            broadcastIntent.setPackage(getPackageName());
            broadcastIntent.putExtra("duration", duration);
            broadcastIntent.putExtra("was_connected", wasConnected);
            broadcastIntent.putExtra("phone_number", currentPhoneNumber);
            broadcastIntent.putExtra("lead_id", currentLeadId);
            broadcastIntent.putExtra("lead_name", currentLeadName);
            broadcastIntent.putExtra("call_start", cStart);
            broadcastIntent.putExtra("call_end", callEndMs);
            broadcastIntent.putExtra("client_call_id", autoCid);
            broadcastIntent.putExtra("dial_placed", dialPlaced);
            if (callLogRowId != null) {
                broadcastIntent.putExtra("calllog_row_id", callLogRowId);
            }
            if (mainElsewhere) broadcastIntent.putExtra("main_elsewhere", true);
            // The recording file that belongs to this call's time span, if any.
            File rec = CallRecorder.latestFileFor(
                    this, cStart, callEndMs);
            // recording_path is added only when a file matches the call's start and end span.
            if (rec != null) broadcastIntent.putExtra("recording_path", rec.getAbsolutePath());
            sendBroadcast(broadcastIntent);
            Log.d(TAG, "Broadcast sent: com.evroria.crm.CALL_ENDED");
        } catch (Exception e) {
            Log.e(TAG, "Error sending broadcast: " + e.getMessage());
        }

        // Capture lead info before it could be reset
        final String leadIdCopy = currentLeadId;
        // Copies are captured for the delayed lambdas below, since a new onStartCommand() can
        // reset these fields in the meantime.
        final String leadNameCopy = currentLeadName;
        final String phoneNumberCopy = currentPhoneNumber;
        final String sessionIdCopy = currentSessionId;
        final int durationCopy = duration;
        final boolean wasConnectedCopy = wasConnected;
        final long cStartCopy = cStart;
        final long cEndCopy = callEndMs;

        // AUTO-LOG path: build the post-call payload and log it silently.
        // Only outside live capture mode.
        if (!captureLive) {
            // Auto-logging is skipped in live capture mode.
            try {
                Intent auto = createPostCallIntent(leadIdCopy, leadNameCopy, phoneNumberCopy,
                        durationCopy, wasConnectedCopy, cStartCopy, cEndCopy, sessionIdCopy);
                auto.putExtra("client_call_id", autoCid);
                if (systemCallLogDuration >= 0 && callLogRowId != null) {
                    auto.putExtra("calllog_row_id", callLogRowId);
                }
                // Auto-logging runs before the mainElsewhere check, so a side-segment call is
                // still logged even though it gets no popup.
                CallAutoLog.fromPopupIntent(this, auto);
            } catch (Throwable e) {
                Log.w(TAG, "auto-log: " + e.getMessage());
            }
        }

        // The session's main call was another number: no post-call page here.
        if (mainElsewhere) {
            Log.d(TAG, "Main call of the session was another number — no page for " + phoneNumberCopy);
            stopLater();
            return;
        }

        // Now start PostCallActivity only if we have a lead
        if (leadIdCopy != null && !leadIdCopy.isEmpty()) {
            // The popup needs a logged-in user.
            final PrefsManager prefs = PrefsManager.getInstance(this);

            if (prefs.isLoggedIn()) {
                // Small delay to let the broadcast be processed first
                mainHandler.postDelayed(() -> {
                    // Built inside the 500 ms delay, after the CALL_ENDED broadcast has been sent.
                    Intent postCallIntent = createPostCallIntent(
                        leadIdCopy, leadNameCopy, phoneNumberCopy,
                        durationCopy, wasConnectedCopy,
                        cStartCopy, cEndCopy, sessionIdCopy);
                    // Pass the auto-generated client_call_id
                    postCallIntent.putExtra("client_call_id", autoCid);
                    postCallIntent.putExtra("dial_placed", dialPlaced);
                    if (callLogRowId != null) {
                        postCallIntent.putExtra("calllog_row_id", callLogRowId);
                    }
                    if (recordKey != null) {
                        postCallIntent.putExtra("record_key", recordKey);
                        // Marks the record key as already prompted as soon as the popup intent
                        // carries it.
                        LineSessionService.markPrompted(recordKey);
                    }
                    // Stable slot so the CALL_ENDED monitor's notification
                    // and this one replace each other (one card, not two).
                    final int notifId = GlobalCallMonitorService.notifIdFor(autoCid);
                    // showPostCallNotification() reads this id back, so both notifications for one
                    // call land in the same slot.
                    postCallIntent.putExtra("notif_id", notifId);

                    // When the user is not present, the card is posted without a full-screen
                    // intent and the popup is queued for later instead of launched.
                    if (!PostCallGate.isUserPresent(this)) {
                        // Deferred: post a silent notification and queue the popup.
                        showPostCallNotification(postCallIntent, leadNameCopy,
                                phoneNumberCopy, durationCopy, wasConnectedCopy, false);
                        PostCallGate.defer(this, postCallIntent);
                        stopLater();
                        return;
                    }

                    showPostCallNotification(postCallIntent, leadNameCopy,
                            phoneNumberCopy, durationCopy, wasConnectedCopy, true);
                    Log.d(TAG, "Post-call notification shown for lead: " + leadIdCopy);

                    // Also launch the popup directly, unless it is already showing;
                    // the notification stays as a fallback.
                    mainHandler.postDelayed(() -> {
                        try {
                            // Skipped when the popup is already on screen. The notification then
                            // stays as the only entry point.
                            if (PostCallActivity.isShowing) return;
                            // The copy gets its own flags, leaving the intent behind the
                            // notification's PendingIntent unchanged.
                            Intent live = new Intent(postCallIntent);
                            live.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(live);
                            Log.d(TAG, "Direct PostCallActivity launch (screen-on path)");
                        } catch (Exception e) {
                            Log.e(TAG,
                                "Direct launch failed (notification remains): "
                                + e.getMessage());
                        }
                    }, 600);

                    // The stop is scheduled 5 s out, well after the 600 ms direct launch has run.
                    stopLater();
                }, 500);
            } else {
                Log.d(TAG, "User not logged in, stopping service");
                // Nothing is shown without a login, so the service stops immediately instead of
                // via stopLater().
                stopSelf();
            }
        } else {
            Log.d(TAG, "No lead ID, stopping service");
            // Without a lead id there is nothing to attach a disposition to, so no popup is shown
            // and the service stops now.
            stopSelf();
        }
    }

    /**
     * Read every CallLog row since {@code sinceMs} as
     * {@link CallSessionRules.Row}s, the inputs for resolving the session.
     */
    private List<CallSessionRules.Row> sessionRowsSince(long sinceMs) {
        // Live capture mode: read the rows synced from the call log instead.
        if (CaptureMode.isLive(this)) return CallLogSync.rowsSince(this, sinceMs);

        // An empty list is returned on a null cursor, a missing permission or any error, and the
        // resolver then sees no rows.
        List<CallSessionRules.Row> rows = new ArrayList<>();
        try {
            Cursor cursor = getContentResolver().query(
                    CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER,
                            CallLog.Calls.TYPE, CallLog.Calls.DURATION, CallLog.Calls.DATE},
                    CallLog.Calls.DATE + " > ?",
                    new String[]{String.valueOf(sinceMs)},
                    CallLog.Calls.DATE + " ASC");
            if (cursor == null) return rows;
            try {
                while (cursor.moveToNext()) {
                    // Rows are in ascending date order, each holding the row id, number,
                    // direction, duration and date.
                    rows.add(new CallSessionRules.Row(
                            cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls._ID)),
                            cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER)),
                            CallTextRules.directionForLogType(
                                    cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE))),
                            cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls.DURATION)),
                            cursor.getLong(cursor.getColumnIndexOrThrow(CallLog.Calls.DATE))));
                }
            } finally {
                cursor.close();
            }
        } catch (SecurityException se) {
            Log.w(TAG, "No CallLog permission: " + se.getMessage());
        } catch (Exception e) {
            Log.w(TAG, "sessionRows: " + e.getMessage());
        }
        return rows;
    }

    /**
     * Query the Android CallLog for the most recent outgoing call to
     * {@code phoneNumber} logged after {@code sinceMs} (last 10 digits
     * compared). Returns its duration, or -1 if not found or on error.
     * The matched row id is stored in {@link #callLogRowId}.
     */
    private int queryCallLogRowSince(String phoneNumber, long sinceMs) {
        try {
            if (phoneNumber == null || phoneNumber.isEmpty()) return -1;
            String normalized = phoneNumber.replaceAll("[^0-9]", "");
            if (normalized.length() > 10) normalized = normalized.substring(normalized.length() - 10);

            Cursor cursor = getContentResolver().query(
                    CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls.DURATION, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls._ID},
                    CallLog.Calls.DATE + " > ?",
                    new String[]{String.valueOf(sinceMs)},
                    CallLog.Calls.DATE + " DESC");
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String num = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER));
                        int dur = cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls.DURATION));
                        int type = cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE));
                        if (!"outgoing".equals(CallTextRules.directionForLogType(type)) || num == null) continue;
                        String logNumNorm = num.replaceAll("[^0-9]", "");
                        if (logNumNorm.length() > 10) logNumNorm = logNumNorm.substring(logNumNorm.length() - 10);
                        if (logNumNorm.equals(normalized)) {
                            callLogRowId = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls._ID));
                            return Math.max(0, dur);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (SecurityException se) {
            Log.w(TAG, "No CallLog permission: " + se.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "queryCallLogRowSince error: " + e.getMessage());
        }
        return -1;
    }

    /**
     * Query Android's CallLog for the duration of the most recent call
     * to the given phone number within the last 4 hours.
     */
    private int queryAndroidCallLogDuration(String phoneNumber) {
        try {
            if (phoneNumber == null || phoneNumber.isEmpty()) return 0;

            // Normalize: strip everything except digits, compare last 10
            String normalized = phoneNumber.replaceAll("[^0-9]", "");
            if (normalized.length() > 10) {
                // Compare last 10 digits to ignore country code differences
                normalized = normalized.substring(normalized.length() - 10);
            }

            long twoMinutesAgo = System.currentTimeMillis() - (4 * 60 * 60 * 1000L);
            Cursor cursor = getContentResolver().query(
                CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.DURATION, CallLog.Calls.NUMBER},
                CallLog.Calls.DATE + " > ?",
                new String[]{String.valueOf(twoMinutesAgo)},
                CallLog.Calls.DATE + " DESC");

            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String num = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER));
                        int dur = cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls.DURATION));

                        if (num != null) {
                            String logNumNorm = num.replaceAll("[^0-9]", "");
                            if (logNumNorm.length() > 10) {
                                logNumNorm = logNumNorm.substring(logNumNorm.length() - 10);
                            }
                            if (logNumNorm.equals(normalized) && dur > 0) {
                                Log.d(TAG, "Found CallLog duration for " + phoneNumber + ": " + dur + "s");
                                return dur;
                            }
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (SecurityException se) {
            Log.w(TAG, "No permission to read CallLog: " + se.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Error querying CallLog duration: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Create the intent for PostCallActivity
     */
    private Intent createPostCallIntent(String leadId, String leadName, String phoneNumber,
                                        int duration, boolean wasConnected,
                                        long callStart, long callEnd, String sessionId) {
        // NEW_TASK is needed to start an activity from a service. CLEAR_TOP reuses an open popup.
        Intent intent = new Intent(this, PostCallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                       Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("duration", duration);
        intent.putExtra("was_connected", wasConnected);
        intent.putExtra("phone_number", phoneNumber != null ? phoneNumber : "");
        // Placeholder; callers override it with the call's stable id.
        intent.putExtra("client_call_id", UUID.randomUUID().toString());
        intent.putExtra("lead_id", leadId);
        // A missing lead name becomes "Unknown" and a missing phone number or session id becomes
        // an empty string.
        intent.putExtra("lead_name", leadName != null ? leadName : "Unknown");
        intent.putExtra("call_start", callStart);
        intent.putExtra("call_end", callEnd);
        intent.putExtra("session_id", sessionId != null ? sessionId : "");
        intent.putExtra("call_type", "outbound"); // Dialer calls are always outbound, as PostCallActivity names them
        intent.putExtra("from_dialer", true);
        return intent;
    }

    /**
     * Show the post-call notification that opens PostCallActivity. With
     * {@code fullScreen} it carries a full-screen intent; otherwise it is
     * posted at default priority.
     */
    private void showPostCallNotification(Intent postCallIntent, String leadName,
                                          String phoneNumber, int duration,
                                          boolean wasConnected, boolean fullScreen) {
        // The request code comes from call_start so each call gets its own PendingIntent.
        // Otherwise FLAG_UPDATE_CURRENT would overwrite an earlier call's extras. For example, a
        // call_start of 1,700,000,000,000 ms gives 1,700,000,000,000 % 2,147,483,647 =
        // 1,340,435,223.
        try {
            // Create PendingIntent for full-screen intent
            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(
                this,
                (int) (postCallIntent.getLongExtra("call_start", System.currentTimeMillis()) % Integer.MAX_VALUE),
                postCallIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            String title = "Call Ended" + (wasConnected ? " - Connected" : " - No Answer");
            String contentText = (leadName != null && !leadName.isEmpty() ? leadName : phoneNumber)
                + " | " + formatDuration(duration) + " - Tap to add disposition";

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID_POST_CALL)
                .setSmallIcon(android.R.drawable.ic_menu_call)
                .setContentTitle(title)
                .setContentText(contentText)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(true)
                .setContentIntent(fullScreenPendingIntent)
                .setTimeoutAfter(12 * 60 * 60 * 1000L);  // auto-remove after 12h so it can't linger

            // Only the present-user path gets a full-screen intent and HIGH priority. The deferred
            // path drops to DEFAULT.
            if (fullScreen) {
                builder.setFullScreenIntent(fullScreenPendingIntent, true);
            } else {
                // Parked for user presence: no heads-up.
                builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            }

            NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Falls back to POST_CALL_NOTIFICATION_ID when the intent carries no notif_id.
                int notifId = postCallIntent.getIntExtra("notif_id",
                        POST_CALL_NOTIFICATION_ID);
                notificationManager.notify(notifId, builder.build());
                Log.d(TAG, "Post-call full-screen notification shown");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error showing post-call notification: " + e.getMessage());
        }
    }

    /**
     * Format duration
     */
    private String formatDuration(int seconds) {
        // Formats seconds as minutes and padded seconds, for example 125 becomes "2:05" and 0
        // becomes "0:00".
        int mins = seconds / 60;
        int secs = seconds % 60;
        return String.format(Locale.getDefault(), "%d:%02d", mins, secs);
    }

    /**
     * Create notification for foreground service
     */
    private Notification createNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Uses the lead name first, then the number, then the generic text.
        String contentText = "Monitoring call";
        if (currentLeadName != null && !currentLeadName.isEmpty()) {
            contentText = "Monitoring call to " + currentLeadName;
        } else if (currentPhoneNumber != null && !currentPhoneNumber.isEmpty()) {
            contentText = "Monitoring call to " + currentPhoneNumber;
        }

        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Call Tracking Active")
            .setContentText(contentText)
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)  // Silent - no sound/vibration
            .build();
    }

    private void createNotificationChannels() {
        // Creating a channel that already exists does not change it, so calling this on every
        // onCreate() is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager == null) return;

            // Silent foreground-service channel (call-tracking notification)
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Call Tracking",
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Silent notification for active call tracking");
            manager.createNotificationChannel(channel);

            // High-importance post-call alert. Importance is fixed at channel
            // creation, so the post-call card gets its own channel.
            NotificationChannel postCallChannel = new NotificationChannel(
                CHANNEL_ID_POST_CALL,
                "Post-Call Disposition",
                NotificationManager.IMPORTANCE_HIGH
            );
            postCallChannel.setDescription("Alert to log call disposition after a call ends");
            postCallChannel.enableVibration(true);
            // Show the full card on the lock screen.
            postCallChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(postCallChannel);
        }
    }

    private String stateToString(int state) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE: return "IDLE";
            case TelephonyManager.CALL_STATE_OFFHOOK: return "OFFHOOK";
            case TelephonyManager.CALL_STATE_RINGING: return "RINGING";
            default: return "UNKNOWN(" + state + ")";
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started only, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "CallTrackingService onDestroy");
        sRunning = false;
        stopPolling();
        // Pending end confirmations are cancelled so none fires after destroy.
        try { mainHandler.removeCallbacks(confirmEndRunnable); } catch (Throwable ignored) {}

        // Mark CRM call as done
        GlobalCallMonitorService.setCrmCallActive(this, false);

        // Unregister accessibility receiver
        try {
            if (accessibilityReceiver != null) {
                unregisterReceiver(accessibilityReceiver);
                accessibilityReceiver = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error unregistering accessibility receiver: " + e.getMessage());
        }

        // Unregister phone listener
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (telephonyCallback != null) {
                    telephonyManager.unregisterTelephonyCallback(telephonyCallback);
                }
            } else {
                if (phoneCallListener != null) {
                    telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error unregistering listener: " + e.getMessage());
        }

        super.onDestroy();
    }
}
