/*
 * Drives UploadQueue.drainNow against the server started by StandIn or against a replaced
 * transport, and checks what becomes of queued items and their records. setUp resets the SQLite
 * store and signs in. It then inserts held records for rows 1 to 3 and enqueues their facts
 * through CallLogSyncCore.enqueueFacts, so every test starts with three FACTS items. tearDown
 * clears UploadQueue.testTransport, which is static and would otherwise carry into later tests.
 */
package com.evroria.crm.capture;

import com.evroria.crm.testing.StandIn;
import com.evroria.stub.Server;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.evroria.crm.capture.LineSessionEngineTest.A;
import static com.evroria.crm.capture.LineSessionEngineTest.env;
import static com.evroria.crm.capture.LineSessionEngineTest.rec;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Draining the upload queue: facts in batches, outcomes by key, refusals and retries. */
@RunWith(RobolectricTestRunner.class)
public class UploadQueueTest {
    private StandIn standIn;
    private CaptureStore st;

    @Before
    public void setUp() {
        SqliteCaptureStore.resetForTests();
        standIn = StandIn.start().signIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        st = CallLogSync.store(StandIn.app());
        long now = System.currentTimeMillis();
        for (String row : new String[]{"1", "2", "3"}) {
            CallRecord r = rec(row, A, "outgoing", 30, now - 60_000, "held");
            st.insertRecord(r);
            CallLogSyncCore.enqueueFacts(st, env(now - 1_000), r);
        }
    }

    @After
    public void tearDown() {
        UploadQueue.testTransport = null;
        standIn.stop();
        SqliteCaptureStore.resetForTests();
    }

    @Test
    public void theReadOnlyServerRefusesFactsAndOutcomesForGood() throws Exception {
        st.enqueue(QueueItem.outcome("sim:d1:1", "{\"outcome\":\"default_interested\"}",
                System.currentTimeMillis()));
        // Two requests: all three facts go in one batched POST, and the queued outcome goes in a
        // second.
        UploadQueueCore.Report rep = UploadQueue.drainNow(StandIn.app());

        assertEquals(2, rep.requests);
        Server.Logged facts = standIn.last("POST", "/mobile/calls");
        assertEquals(403, facts.status);
        JSONObject body = new JSONObject(facts.body);
        assertEquals("2.11.0", body.getString("app_version"));
        JSONArray calls = body.getJSONArray("calls");
        assertEquals(3, calls.length());
        assertEquals("sim:d1:1", calls.getJSONObject(0).getString("record_key"));
        assertEquals(30, calls.getJSONObject(0).getInt("duration"));
        // The outcome is posted to a path built from its record key.
        assertEquals(403, standIn.last("POST", "/mobile/calls/sim:d1:1/outcome").status);
        // retry:false from the server: the items leave the queue and the records are refused
        assertEquals(0, st.queueSize());
        // A refused record moves to the rejected state, not just out of the queue.
        assertEquals("rejected", st.record("d1", "2").state);
        // Runs what was posted to the main looper, where the read-only notice is shown.
        shadowOf(Looper.getMainLooper()).idle();   // the read-only notice
    }

    @Test
    public void anUnreachableServerLeavesTheItemsForALaterTry() {
        // With the server stopped the connection fails, which is logged as http 0.
        standIn.stop();
        long before = System.currentTimeMillis();
        // The facts are batched, so a single request fails for all three items.
        assertEquals(1, UploadQueue.drainNow(StandIn.app()).requests);
        QueueItem q = st.item(QueueItem.FACTS, "sim:d1:1");
        assertEquals(1, q.attempts);
        // The failed item's next try is pushed at least BACKOFF_MS past the start of the drain.
        assertTrue(q.nextAt >= before + UploadQueueCore.BACKOFF_MS);
        assertEquals("http 0", q.lastError);
        assertEquals("queued", st.record("d1", "1").state);
        // not due yet: the next drain sends nothing
        assertEquals(0, UploadQueue.drainNow(StandIn.app()).requests);
    }

    @Test
    public void resultsByIndexMarkRecordsSentOrRejectedAndRetryTheRest() {
        String[] sent = new String[1];
        UploadQueue.testTransport = new UploadQueueCore.Transport() {
            @Override public UploadQueueCore.FactsAnswer postFacts(String body) {
                sent[0] = body;
                // Results name calls by their index in the sent batch: index 0 is row 1 and index
                // 2 is row 3. Index 7 lies outside the batch of three and has no effect.
                return new UploadQueueCore.FactsAnswer(200, null, false, "{}", Arrays.asList(
                        new UploadQueueCore.RecordResult(2, "rejected", "bad number", false, null),
                        new UploadQueueCore.RecordResult(0, "stored", null, false, "c-9"),
                        new UploadQueueCore.RecordResult(7, "stored", null, false, null)), 0);
            }
            @Override public UploadQueueCore.Answer postOutcome(String key, String body) {
                // Nothing but facts is queued, so any outcome post fails the test.
                throw new AssertionError("no outcome queued");
            }
        };
        UploadQueueCore.Report rep = UploadQueue.drainNow(StandIn.app());
        assertNotNull(sent[0]);
        assertEquals("sent", st.record("d1", "1").state);
        assertEquals("rejected", st.record("d1", "3").state);
        // no verdict for index 1: it stays queued for another try
        assertEquals("queued", st.record("d1", "2").state);
        // Only row 2's item stays, with lastError explaining that the batch gave it no result.
        assertEquals(1, st.queueSize());
        assertEquals("no result", st.item(QueueItem.FACTS, "sim:d1:2").lastError);
        // The counts trace the answer: one request, one stored (index 7 is not counted), one
        // rejected and one item kept for retry.
        assertEquals("drain: requests=1 stored=1 rejected=1 retried=1", rep.toString());
    }
}
