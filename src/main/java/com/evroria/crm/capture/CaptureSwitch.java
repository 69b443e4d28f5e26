package com.evroria.crm.capture;

/**
 * Pure safe-moment rules for capture-mode switches. Kept free of Android so
 * unit tests can reach it.
 */
public final class CaptureSwitch {
    /** A switch waits this long after the last call session ended. */
    public static final long IDLE_AFTER_SESSION_MS = 60_000L;

    private CaptureSwitch() {}

    /** May the applied mode move to `wanted` right now? Either direction
     *  waits for a call-free line plus the grace window. */
    public static boolean canApply(boolean applied, boolean wanted, boolean lineSessionActive,
                                   boolean dialerTrackerRunning, long lastSessionEndMs, long now) {
        // Nothing to do when the applied mode already matches.
        if (applied == wanted) return false;
        if (lineSessionActive || dialerTrackerRunning) return false;
        // A value of 0 or less means no session end is known, so there is no wait. For example, an
        // end at 100_000 blocks until now reaches 160_000.
        if (lastSessionEndMs > 0 && now - lastSessionEndMs < IDLE_AFTER_SESSION_MS) return false;
        return true;
    }

    /**
     * shadow -> live: shadow records already logged through the old path are
     * marked as such. Recent ones are replayed into the facts queue; blocked
     * ones and those older than a day are marked skipped. Shadow VoIP legs are
     * marked old_path. Returns how many records were replayed.
     */
    public static int onSwitchOn(CaptureStore st, CallLogSyncCore.Env env) {
        long now = env.now();
        int replayed = 0;
        for (CallRecord r : st.recordsInState("shadow")) {
            // The old-path check comes first, so an already logged row becomes old_path even when
            // it is blocked or older than a day.
            if (env.oldPathLogged(r.rowId)) {
                st.updateRecord(r.withState("old_path"));
                continue;
            }
            // The cutoff is 86_400_000 ms, which is 24 hours before env.now().
            if (r.blocked() || r.date < now - 86_400_000L) {
                st.updateRecord(r.withState("skipped"));
                continue;
            }
            CallLogSyncCore.enqueueFacts(st, env, r);
            replayed++;
        }
        // Every VoIP leg is scanned, but only those in state "shadow" change.
        for (VoipRecord v : st.voipBetween(0, Long.MAX_VALUE)) {
            if ("shadow".equals(v.state)) {
                st.updateVoip(v.withState("old_path"));
            }
        }
        return replayed;
    }

    /**
     * live -> shadow: records still held back are queued through the live
     * environment before the writer flips. Returns how many were queued.
     */
    public static int onSwitchOff(CaptureStore st, CallLogSyncCore.Env liveEnv) {
        int converted = 0;
        for (CallRecord r : st.recordsInState("held")) {
            // This method does not change the record state itself. Queueing goes through the live
            // environment passed in.
            CallLogSyncCore.enqueueFacts(st, liveEnv, r);
            converted++;
        }
        return converted;
    }
}
