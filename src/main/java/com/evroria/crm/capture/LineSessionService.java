package com.evroria.crm.capture;

import android.content.Context;
import android.util.Log;

import com.evroria.crm.services.CallTrackingService;
import com.evroria.crm.utils.CallRecorder;
import com.evroria.crm.utils.CallState;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Static facade of the line-session side of capture: the one recorder per line session, the
 * dialer intents, the popup bookkeeping and the safe-moment capture-mode switch.
 */
public final class LineSessionService {
    private static final String TAG = "LineSessionService";

    /** True from the line opening (recorder start) until its end (recorder stop). */
    static volatile boolean lineActive = false;

    /** Record keys whose popup was shown; LineSessionEngine does not prompt them again. */
    private static final Set<String> PROMPTED = Collections.synchronizedSet(new HashSet<>());

    private LineSessionService() {}

    /** Apply the capture mode the server wants, if this is a safe moment to switch. */
    public static synchronized void maybeApplyMode(Context ctx) {
        if (ctx == null) return;
        Context app = ctx.getApplicationContext();
        boolean applied = CaptureMode.isLive(app);
        boolean wanted = CaptureMode.wanted(app);
        if (!CaptureSwitch.canApply(applied, wanted, lineActive, CallTrackingService.isRunning(),
                CaptureMode.lastSessionEnd(app), System.currentTimeMillis())) {
            return;
        }
        CaptureStore st = CallLogSync.store(app);
        CallLogSyncCore.Env env = CallLogSync.env(app);
        int n = wanted ? CaptureSwitch.onSwitchOn(st, env) : CaptureSwitch.onSwitchOff(st, env);
        CaptureMode.setApplied(app, wanted);
        Log.i(TAG, "capture mode applied, " + n + " records queued");
        if (n > 0) UploadQueue.kick(app);
    }

    /** The line carries a call: start the recorder (a new part after a mid-call stop). */
    public static void recorderStart(Context ctx, String phone) {
        boolean opening = !lineActive;
        lineActive = true;
        try {
            // A restart mid-call adds a part to the same recording, so only an opening counts.
            if (CallRecorder.start(ctx, phone) && opening) {
                CaptureSummary.RecordingCount.inc(ctx, System.currentTimeMillis());
            }
        } catch (Throwable t) {
            Log.w(TAG, "recorder start: " + t.getMessage());
        }
    }

    /** The line session ended: stop the recorder. Returns the recording, or null. */
    public static File recorderStop(Context ctx) {
        // In live mode the recorder stays on while any line is still off-hook.
        if (!LineSessionEngine.mayStopRecorder(CaptureMode.isLive(ctx),
                CallState.isSimCallActive(ctx))) {
            return null;
        }
        lineActive = false;
        CaptureMode.noteSessionEnd(ctx, System.currentTimeMillis());
        try {
            return CallRecorder.stop(ctx);
        } catch (Throwable t) {
            Log.w(TAG, "recorder stop: " + t.getMessage());
            return null;
        }
    }

    /** Remember the CRM dial about to run, so the call-log row can be tagged with its lead. */
    public static void noteDialerIntent(Context ctx, String phone, String leadId, String sessionId,
                                        String processId) {
        CallLogSync.store(ctx).addIntent(new DialerIntent(0, phone, leadId, sessionId, processId,
                System.currentTimeMillis(), null));
    }

    /** The popup for this record key has been shown. */
    public static void markPrompted(String recordKey) {
        if (recordKey != null) PROMPTED.add(recordKey);
    }

    static Set<String> promptedKeys() {
        synchronized (PROMPTED) {
            return new HashSet<>(PROMPTED);
        }
    }
}
