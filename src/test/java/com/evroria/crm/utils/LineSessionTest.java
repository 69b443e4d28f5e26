/*
 * Checks LineSession, a state machine driven by timestamps. onLineActive opens the session once.
 * onEndSignal starts a 2 s quiet window, and onConfirm ends the session only after that window.
 * recorderCheck asks for at most one recorder restart per gap. The return codes seen here are 1
 * for opened, 4 for end pending, 5 for ended, 3 for a false end, 2 for restart and 0 for nothing
 * to do.
 */
package com.evroria.crm.utils;

import org.junit.Test;

import static org.junit.Assert.*;

/** The line session: one recorder start per line, restarts, and end signals that need confirming. */
public class LineSessionTest {

    @Test public void lineOpensOnceAndEndsOnlyAfterTheQuietWindow() {
        LineSession s = new LineSession();
        assertEquals(1, s.onLineActive(1_000));
        // A second line-active while the session is already open returns 0, so the recorder is
        // started only once.
        assertEquals(0, s.onLineActive(2_000));
        assertEquals(4, s.onEndSignal(10_000, false));
        assertTrue(s.endPending());
        // A later signal restarts the window.
        assertEquals(4, s.onEndSignal(11_000, false));
        // The last signal was at 11_000, so 12_999 is still inside the window and only 13_000 or
        // later confirms the end.
        assertEquals(4, s.onConfirm(12_999, false));
        assertEquals(5, s.onConfirm(13_000, false));
        assertFalse(s.isActive());
        assertFalse(s.endPending());
        assertEquals(0, s.falseEnds());
        // The next call opens a new session.
        assertEquals(1, s.onLineActive(20_000));
    }

    @Test public void endSignalsWhileACallIsUpAreFalseEnds() {
        LineSession s = new LineSession();
        s.onLineActive(0);
        // An end signal with the flag true is counted as a false end and leaves nothing pending.
        assertEquals(3, s.onEndSignal(1_000, true));
        assertEquals(1, s.falseEnds());
        assertFalse(s.endPending());
        // The line comes back during the window.
        assertEquals(4, s.onEndSignal(2_000, false));
        // Confirming with the flag true turns the pending end into another false end, and the
        // session stays open.
        assertEquals(3, s.onConfirm(5_000, true));
        assertEquals(2, s.falseEnds());
        assertTrue(s.isActive());
        // Back on the line while an end is pending: the end is dropped.
        s.onEndSignal(6_000, false);
        // The line coming back while an end is pending drops that end and counts it as a false
        // end. The confirm that follows then finds nothing to end.
        assertEquals(0, s.onLineActive(6_500));
        assertFalse(s.endPending());
        assertEquals(3, s.falseEnds());
        assertEquals(3, s.onConfirm(9_000, false));
        assertTrue(s.isActive());
    }

    @Test public void recorderRestartsOnlyWhenItStoppedOnAnOpenLine() {
        LineSession s = new LineSession();
        // The arguments after the time are whether the recorder is running, whether the line is up
        // and whether recording is on, as the trailing notes show. A restart is asked for only
        // when all the conditions hold and enough time has passed.
        assertEquals(0, s.recorderCheck(10_000, false, true, true));          // no session yet
        s.onLineActive(0);
        assertEquals(0, s.recorderCheck(1_000, false, true, true));           // just started
        assertEquals(0, s.recorderCheck(10_000, true, true, true));           // still recording
        assertEquals(0, s.recorderCheck(10_000, false, true, false));         // recording off
        assertEquals(0, s.recorderCheck(10_000, false, false, true));         // line down
        assertEquals(2, s.recorderCheck(10_000, false, true, true));
        // After the restart at 10_000, another at 12_000 is refused, while 15_000 is allowed
        // again.
        assertEquals(0, s.recorderCheck(12_000, false, true, true));          // one restart per gap
        assertEquals(2, s.recorderCheck(15_000, false, true, true));
        s.onEndSignal(16_000, false);
        // Once an end is pending, no restart is asked for however long the gap.
        assertEquals(0, s.recorderCheck(30_000, false, true, true));          // end pending
    }

    @Test public void withoutASessionSignalsDoNothingAndResetClearsAll() {
        LineSession s = new LineSession();
        // Signals before any session return 0 and change nothing.
        assertEquals(0, s.onEndSignal(0, false));
        assertEquals(0, s.onConfirm(5_000, false));
        s.onLineActive(0);
        s.onEndSignal(1_000, true);
        s.onEndSignal(2_000, false);
        // reset clears the open session, the pending end and the false-end count, so the next
        // line-active returns 1 again.
        s.reset();
        assertFalse(s.isActive());
        assertFalse(s.endPending());
        assertEquals(0, s.falseEnds());
        assertEquals(1, s.onLineActive(3_000));
    }
}
