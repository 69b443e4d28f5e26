/*
 * Tests the capture-mode switch: when it may be applied, and what each direction does to the
 * stored records. Records and queue items live in a MemoryCaptureStore, built from
 * LineSessionEngineTest's helpers.
 */
package com.evroria.crm.capture;

import org.junit.Test;

import static com.evroria.crm.capture.LineSessionEngineTest.env;
import static com.evroria.crm.capture.LineSessionEngineTest.rec;
import static org.junit.Assert.*;

/** Safe-moment rules of the capture-mode switch and what each direction does to the store. */
public class CaptureSwitchTest {
    /**
     * Ten days in milliseconds, so that NOW minus a day still stays well above zero.
     */
    static final long NOW = 10 * 86_400_000L;
    static final String A = LineSessionEngineTest.A;

    static VoipRecord voip(String id, String state) {
        return new VoipRecord(id, "d1", "com.whatsapp", "outgoing", true, true, A, null,
                NOW - 1000, NOW, 1, "high", false, "a11y", state, false);
    }

    @Test
    public void switchWaitsForAnIdleLineAndTheGraceMinute() {
        // The first three rows fail because the first, third or fourth flag is set. With 100_000
        // in the fifth argument, 159_999 is refused and 160_000 allowed, so 60_000 ms must have
        // passed. The last row passes at 1 ms when the second flag is false, even with the first
        // flag set.
        assertFalse(CaptureSwitch.canApply(true, true, false, false, 0, NOW));
        assertFalse(CaptureSwitch.canApply(false, true, true, false, 0, NOW));
        assertFalse(CaptureSwitch.canApply(false, true, false, true, 0, NOW));
        assertFalse(CaptureSwitch.canApply(false, true, false, false, 100_000, 159_999));
        assertTrue(CaptureSwitch.canApply(false, true, false, false, 100_000, 160_000));
        assertTrue(CaptureSwitch.canApply(true, false, false, false, 0, 1));
    }

    @Test
    public void switchOnReplaysRecentShadowRecordsOnly() {
        MemoryCaptureStore st = new MemoryCaptureStore();
        st.insertRecord(rec("9", A, "blocked", 0, NOW, "shadow"));        // logged by the old path
        st.insertRecord(rec("2", A, "blocked", 0, NOW, "shadow"));
        // Record 3 is one ms older than a day and is skipped, while 4 is exactly one day old and
        // is queued. The day limit therefore includes its edge.
        st.insertRecord(rec("3", A, "outgoing", 5, NOW - 86_400_001L, "shadow"));
        st.insertRecord(rec("4", A, "outgoing", 5, NOW - 86_400_000L, "shadow"));
        st.insertRecord(rec("5", A, "incoming", 5, NOW - 10, "sent"));
        st.insertVoip(voip("w1", "shadow"));
        st.insertVoip(voip("w2", "sent"));

        // The return value counts the records queued, here only record 4.
        assertEquals(1, CaptureSwitch.onSwitchOn(st, env(NOW)));
        assertEquals("old_path", st.record("d1", "9").state);
        assertEquals("skipped", st.record("d1", "2").state);
        assertEquals("skipped", st.record("d1", "3").state);
        assertEquals("queued", st.record("d1", "4").state);
        // Records not in the shadow state are left as they were.
        assertEquals("sent", st.record("d1", "5").state);
        assertEquals(1, st.queueSize());
        assertNotNull(st.item(QueueItem.FACTS, "sim:d1:4"));
        // A shadow VoIP record is marked old_path but not queued, and a sent one is untouched.
        assertEquals("old_path", st.voip("w1").state);
        assertEquals("sent", st.voip("w2").state);
    }

    @Test
    public void switchOffQueuesHeldRecords() {
        MemoryCaptureStore st = new MemoryCaptureStore();
        st.insertRecord(rec("1", A, "outgoing", 5, NOW, "held"));
        st.insertRecord(rec("2", A, "outgoing", 5, NOW, "shadow"));
        // Only the held record is queued, and the shadow one stays shadow.
        assertEquals(1, CaptureSwitch.onSwitchOff(st, env(NOW)));
        assertEquals("queued", st.record("d1", "1").state);
        assertEquals("shadow", st.record("d1", "2").state);
        // Its next attempt time is NOW, so the queued item is due at once.
        assertEquals(NOW, st.item(QueueItem.FACTS, "sim:d1:1").nextAt);
    }
}
