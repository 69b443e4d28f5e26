/*
 * Exercises LineSessionEngine's pure decisions and checks what apply writes back to a
 * MemoryCaptureStore. The decisions covered are which recorder action fits a line state, how
 * stored call records are matched to dialer intents, and which row becomes the primary and is
 * prompted for an outcome. Fixtures all sit on device d1, so a record's key comes out as
 * sim:d1:<row>. An intent's lead id is lead-<id>, so assertions can tell which intent a record
 * took. The other capture test classes import A, rec and env from here.
 */
package com.evroria.crm.capture;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.evroria.crm.capture.LineSessionEngine.*;
import static org.junit.Assert.*;

/** Recorder decisions and the reconstruction of one line session from stored records. */
public class LineSessionEngineTest {
    /**
     * Two distinct numbers shared by the capture tests; A carries a country code and spaces, B is
     * plain digits.
     */
    static final String A = "+91 98765 43210", B = "9123456789";

    /**
     * Row id and type, duration, time and state vary; every other argument is fixed to zero, null
     * or false, so only these fields steer the engine.
     */
    static CallRecord rec(String row, String num, String type, int sec, long at, String state) {
        return new CallRecord("d1", row, num, type, sec, at, 0, state, null, null, null, null,
                false, false, 0);
    }

    /**
     * A null session models an intent that did not come from a dialer session, which turns
     * promptFromDialer off.
     */
    static DialerIntent intent(long id, String num, String session, long at) {
        return new DialerIntent(id, num, "lead-" + id, session, "p1", at, null);
    }

    @Test
    public void recorderActionsOnlyInLiveModeWithTheWriterOn() {
        // The first flag is the live-mode switch and the last is the writer switch; either one
        // false gives REC_NONE whatever the state.
        assertEquals(REC_NONE, recorderAction(false, 1, false, true));
        assertEquals(REC_NONE, recorderAction(true, 1, false, false));
        assertEquals(REC_START, recorderAction(true, 1, false, true));
        // With the third flag set, the same state 1 that starts the recorder gives no action.
        assertEquals(REC_NONE, recorderAction(true, 1, true, true));
        assertEquals(REC_RESTART, recorderAction(true, 2, false, true));
        assertEquals(REC_STOP, recorderAction(true, 5, true, true));
        assertEquals(REC_NONE, recorderAction(true, 3, false, true));
        // mayStopRecorder refuses whenever its first flag is set, with the second flag the same in
        // both calls.
        assertTrue(mayStopRecorder(false, true));
        assertFalse(mayStopRecorder(true, true));
    }

    @Test
    public void eachRecordTakesTheNearestUnusedIntentInDateOrder() {
        // The records are given out of date order; sorted, row 1 at 96 000 comes first, so tagged
        // index 0 is row 1.
        List<CallRecord> recs = Arrays.asList(
                rec("2", A, "outgoing", 30, 100_000, "held"),
                rec("1", A, "outgoing", 0, 96_000, "held"));
        // intent 8 is in range of both rows (5 s before row 1 is the inclusive edge)
        List<DialerIntent> its = Arrays.asList(intent(7, A, "s7", 95_000), intent(8, A, null, 101_000));
        // Trace: row 1 is matched first and takes intent 7, 1 s away, over intent 8, 5 s away; row
        // 2 then takes the still unused intent 8, 1 s away.
        Decision d = decide(recs, its, 200_000, null, null);
        assertEquals("lead-7", d.tagged.get(0).leadId);
        assertEquals("lead-8", d.tagged.get(1).leadId);
        // usedIntentIds and usedIntentKeys are parallel lists in the records' date order.
        assertEquals(Arrays.asList(7L, 8L), d.usedIntentIds);
        assertEquals(Arrays.asList("sim:d1:1", "sim:d1:2"), d.usedIntentKeys);
        // the connected row is the primary and is prompted; its intent had no dialer session
        assertEquals(1, d.primaryIndex);
        assertEquals("2", d.prompt.rowId);
        assertFalse(d.promptFromDialer);
        assertEquals("1", d.pendingOutcome.get(0).rowId);
    }

    @Test
    public void ourOwnDialIsLeftToTheTrackerAndAPromptedKeyIsNotPromptedAgain() {
        List<CallRecord> recs = Collections.singletonList(rec("5", A, "outgoing", 20, 100_000, "held"));
        List<DialerIntent> its = Collections.singletonList(intent(1, A, "s1", 99_000));
        // Passing A as our own dialled number hands the matching row to the tracker and suppresses
        // the prompt.
        Decision own = decide(recs, its, 0, null, A);
        assertNull(own.prompt);
        assertEquals("5", own.trackerOwned.rowId);
        // Without our own number the prompt comes from the dialer, since intent 1 carries session
        // s1.
        Decision dialer = decide(recs, its, 0, null, null);
        assertTrue(dialer.promptFromDialer);
        // Once the row's key is in the already-prompted set, the row is neither prompted nor given
        // to the tracker.
        Decision again = decide(recs, its, 0, Collections.singleton("sim:d1:5"), null);
        assertNull(again.prompt);
        assertNull(again.trackerOwned);
    }

    @Test
    public void secondaryCallsAwaitAnOutcomeAndARingDuringTheCallIsMarked() {
        List<CallRecord> recs = Arrays.asList(
                rec("1", A, "outgoing", 60, 100_000, "held"),
                rec("2", B, "missed", 0, 120_000, "held"),     // rang during the call
                rec("3", B, "incoming", 10, 300_000, "held"),  // its own call
                rec("4", B, "blocked", 0, 310_000, "held"),
                rec("6", B, "incoming", 10, 301_000, "twin"));
        // A null intent list is accepted.
        Decision d = decide(recs, null, 0, null, null);
        // Row 6 has state twin and is dropped before tagging, leaving four of five.
        assertEquals(4, d.tagged.size());   // the twin never enters
        // After sorting, index 1 is row 2 at 120 000, which lies inside row 1's 60 s call from 100
        // 000 to 160 000.
        assertTrue(d.tagged.get(1).duringOtherCall);
        // roles lines up with tagged: rows 1, 2, 3 and 4 get 0, 1, 2 and 4.
        assertArrayEquals(new int[]{0, 1, 2, 4}, d.roles);
        // Only row 3, an answered incoming call with 10 s, waits for an outcome; neither the
        // missed ring during the call nor the blocked row does.
        assertEquals(1, d.pendingOutcome.size());
        assertEquals("3", d.pendingOutcome.get(0).rowId);
    }

    @Test
    public void applyPersistsTagsMarksIntentsAndRequeuesHeldRowsOnlyInLiveMode() {
        // The same scenario runs in shadow mode and then in live mode, each on a fresh store.
        for (boolean live : new boolean[]{false, true}) {
            MemoryCaptureStore st = new MemoryCaptureStore();
            st.insertRecord(rec("1", A, "outgoing", 30, 100_000, "held"));
            // Row 2 lies past the 200 000 bound passed to apply and is already sent, so it is
            // never tagged.
            st.insertRecord(rec("2", B, "incoming", 0, 400_000, "sent"));   // outside the window
            st.addIntent(intent(0, A, "s1", 99_000));
            // Records are taken between 100 000 and 200 000; row 1 at exactly 100 000 is inside,
            // so the lower bound is inclusive.
            Decision d = apply(st, env(500_000), 100_000, 200_000, null, null, live, false);
            CallRecord r = st.record("d1", "1");
            assertEquals("lead-0", r.leadId);
            assertEquals("s1", r.dialerSessionId);
            // The intent used is marked with the record key that took it.
            assertEquals("sim:d1:1", st.intentsBetween(0, Long.MAX_VALUE).get(0).usedBy);
            assertEquals(1, d.tagged.size());
            QueueItem q = st.item(QueueItem.FACTS, "sim:d1:1");
            // Tags and intent marks persist in both modes, but only live mode moves the record to
            // queued and enqueues a FACTS item whose JSON payload carries the lead id.
            assertEquals(live ? "queued" : "held", r.state);
            assertEquals(live, q != null);
            if (live) assertTrue(q.payload.contains("\"lead_id\":\"lead-0\""));
        }
        // With no records in range, apply returns null rather than an empty Decision.
        assertNull(apply(new MemoryCaptureStore(), env(0), 0, 1, null, null, true, false));
    }

    @Test
    public void duringVoipUnansweredSimRowsAreTaggedAndTheFirstOtherIsPrompted() {
        List<CallRecord> recs = Arrays.asList(
                rec("3", B, "incoming", 40, 30_000, "held"),
                rec("1", B, "missed", 0, 10_000, "held"),
                rec("2", A, "blocked", 0, 20_000, "held"),
                rec("4", A, "outgoing", 5, 40_000, "held"));
        // Sorted, the rows run 1 missed, 2 blocked, 3 incoming for 40 s, 4 outgoing for 5 s; the
        // first unanswered row is marked as having rung during the VoIP call.
        Decision d = decideDuringVoip(recs, null);
        assertTrue(d.tagged.get(0).duringOtherCall);
        // The prompt goes to row 3, the first row that is neither missed nor blocked; row 4 is the
        // one left waiting for an outcome, and no primary is chosen.
        assertEquals("3", d.prompt.rowId);
        assertEquals(1, d.pendingOutcome.size());
        assertEquals(-1, d.primaryIndex);
        Decision again = decideDuringVoip(recs, Collections.singleton("sim:d1:3"));
        // Once row 3's key counts as prompted, the next eligible row, row 4, takes the prompt.
        assertEquals("4", again.prompt.rowId);
    }

    /**
     * A fixed clock, with only row 9 counting as already logged by the old path; no fixture in
     * these tests uses row 9.
     */
    static CallLogSyncCore.Env env(long now) {
        return new CallLogSyncCore.Env() {
            @Override public long now() { return now; }
            @Override public boolean oldPathLogged(String rowId) { return "9".equals(rowId); }
        };
    }
}
