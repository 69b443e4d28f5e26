/*
 * Tracks one line through idle, active, and active with an end pending, and turns each event into
 * an action code for the caller. onLineActive opens a session or cancels a pending end.
 * onEndSignal opens the confirmation window. onConfirm, called when the window may have run out,
 * returns STOP only when the window has passed and no SIM call is up. recorderCheck runs while the
 * line is up and asks for at most one recorder restart per RESTART_GAP_MS. Every method is
 * synchronized on the instance, so events from different threads see one consistent state.
 */
package com.evroria.crm.utils;

/**
 * One phone line's session, from the moment it carries a call to the
 * confirmed end, with the recorder kept up in between. An end signal is
 * never trusted at once: it opens a short window and the end is confirmed
 * only when no call came back within it.
 *
 * All times are SystemClock.elapsedRealtime(). Codes 1, 2 and 5 are the
 * actions capture/LineSessionEngine.recorderAction takes (start, restart,
 * stop); 3 and 4 tell the caller that the line is still up or that the end
 * waits for confirmation.
 */
public final class LineSession {

    public static final int NONE = 0;
    public static final int START = 1;
    public static final int RESTART = 2;
    public static final int STILL_ACTIVE = 3;
    public static final int END_PENDING = 4;
    public static final int STOP = 5;

    /** How long a line must stay quiet after an end signal. */
    static final long CONFIRM_WINDOW_MS = 2_000L;
    /** At most one recorder (re)start in this span. */
    static final long RESTART_GAP_MS = 5_000L;

    /**
     * endSignalAt means something only while endPending is true. recorderStartedAt is the time of
     * the last START or RESTART and is the base of the restart gap.
     */
    private boolean active;
    private boolean endPending;
    private long endSignalAt;
    private long recorderStartedAt;
    private int falseEnds;

    /**
     * Returns to idle and also clears falseEnds. A STOP from onConfirm leaves falseEnds as it was.
     */
    public synchronized void reset() {
        active = false;
        endPending = false;
        endSignalAt = 0;
        recorderStartedAt = 0;
        falseEnds = 0;
    }

    public synchronized boolean isActive() { return active; }

    public synchronized boolean endPending() { return endPending; }

    /** Number of end signals that turned out false in this session. */
    public synchronized int falseEnds() { return falseEnds; }

    /**
     * The line carries a call. START when this opens a new session; a line
     * that comes back while its end is pending cancels that end.
     */
    public synchronized int onLineActive(long now) {
        if (!active) {
            active = true;
            endPending = false;
            recorderStartedAt = now;
            return START;
        }
        if (endPending) {
            endPending = false;
            // A line that comes back inside the window adds exactly one false end per cancelled
            // end.
            falseEnds++;
        }
        return NONE;
    }

    /** RESTART when the recorder stopped while the line is up and recording is on. */
    public synchronized int recorderCheck(long now, boolean recorderRecording, boolean lineUp,
                                          boolean recordingEnabled) {
        if (!active || endPending || !lineUp || !recordingEnabled || recorderRecording) return NONE;
        // Example: a START at 10_000 and a silent recorder at 13_000 give NONE, since 3_000 <
        // 5_000. At 15_000 the gap is 5_000, so RESTART is returned and the base moves to 15_000.
        if (now - recorderStartedAt < RESTART_GAP_MS) return NONE;
        recorderStartedAt = now;
        return RESTART;
    }

    /**
     * Something signalled the end. STILL_ACTIVE when a call is still up on a
     * SIM; else END_PENDING, and each later signal restarts the window.
     */
    public synchronized int onEndSignal(long now, boolean anySimCallActive) {
        if (!active) return NONE;
        if (anySimCallActive) {
            endPending = false;
            falseEnds++;
            return STILL_ACTIVE;
        }
        endPending = true;
        // A repeated signal moves endSignalAt forward, so the window always counts from the latest
        // signal.
        endSignalAt = now;
        return END_PENDING;
    }

    /**
     * The window ran out: END_PENDING when it has not yet, STILL_ACTIVE when
     * the line came back, STOP when the end is confirmed and the session closes.
     */
    public synchronized int onConfirm(long now, boolean anySimCallActive) {
        if (!active) return NONE;
        // The pending end was already cancelled, so the caller only hears that the line is still
        // up.
        if (!endPending) return STILL_ACTIVE;
        if (anySimCallActive) {
            endPending = false;
            falseEnds++;
            return STILL_ACTIVE;
        }
        // Example: an end signal at 20_000 and a confirm at 21_500 give END_PENDING. A confirm at
        // 22_000 has waited the full 2_000, so the session stops.
        if (now - endSignalAt < CONFIRM_WINDOW_MS) return END_PENDING;
        active = false;
        endPending = false;
        return STOP;
    }
}
