/*
 * Tests how SyncService sends queued calls from OfflineQueue to SyncService.PATH. A 403 answer
 * counts against the call until it moves from pending to failed. No answer at all leaves the call
 * queued without counting. setUp rebuilds LocalDB and queues one call whose client_call_id is
 * cid-sync-1.
 */
package com.evroria.crm.services;

import static org.junit.Assert.*;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.evroria.crm.data.LocalDB;
import com.evroria.crm.testing.StandIn;
import com.evroria.crm.utils.OfflineQueue;
import com.evroria.stub.Server;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    private StandIn s;
    private Context app;
    private LocalDB db;

    @Before
    public void setUp() throws Exception {
        s = StandIn.start().signIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        app = StandIn.app();
        // Nulling LocalDB's static instance makes getInstance open it on this test's context. The
        // pending and failed counts then reflect only the call queued here.
        java.lang.reflect.Field f = LocalDB.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        db = LocalDB.getInstance(app);
        JSONObject call = new JSONObject().put("lead_id", "L1").put("phone_number", "9876543210")
                .put("duration", 42).put("call_status", "connected").put("client_call_id", "cid-sync-1");
        // queueCall must report a value above zero, or the test stops before any sync runs.
        assertTrue(OfflineQueue.queueCall(app, call) > 0);
    }

    @After
    public void tearDown() {
        s.stop();
    }

    private void runOnce() {
        // Calls onHandleWork directly on a newly built service, so each pass runs synchronously
        // without the job scheduler.
        Robolectric.buildService(SyncService.class).create().get().onHandleWork(new Intent());
    }

    /** The read-only stand-in refuses the call with 403: a permanent refusal, dead-lettered on the third. */
    @Test
    public void queuedCallIsSentAndARefusalIsRecordedUntilDeadLettered() {
        SyncService.enqueueWork(app, new Intent());
        JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // enqueueWork must leave at least one pending job with JobScheduler.
        assertFalse(js.getAllPendingJobs().isEmpty());

        runOnce();
        Server.Logged sent = s.last("POST", SyncService.PATH);
        assertNotNull(sent);
        assertEquals(403, sent.status);
        assertTrue(sent.body.contains("\"client_call_id\":\"cid-sync-1\""));
        // The JSON sent must not contain an "id" key.
        assertFalse(sent.body.contains("\"id\":"));
        // One refusal is recorded; the call stays queued.
        assertEquals(1, db.getPendingCallCount());
        assertEquals(0, db.getFailedCallCount());

        runOnce();
        runOnce();
        // Each of the first three passes gets a 403. After the third, the call leaves pending and
        // is counted as failed.
        assertEquals(0, db.getPendingCallCount());
        assertEquals(1, db.getFailedCallCount());
        runOnce();
        // The fourth pass sends nothing. Only three requests ever reached PATH, so a dead-lettered
        // call is not retried.
        assertEquals(3, s.requests().stream().filter(r -> r.path.equals(SyncService.PATH)).count());
    }

    /** Without an answer (server down) the call is left queued and nothing is counted against it. */
    @Test
    public void unreachableServerLeavesTheCallQueued() {
        // With the server stopped, every request gets no answer.
        s.stop();
        // One pass more than MAX_REJECTIONS. If unanswered attempts counted, the call would have
        // been dead-lettered.
        for (int i = 0; i < SyncService.MAX_REJECTIONS + 1; i++) runOnce();
        assertEquals(1, db.getPendingCallCount());
        assertEquals(0, db.getFailedCallCount());
    }
}
