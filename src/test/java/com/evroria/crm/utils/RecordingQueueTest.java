/*
 * Walks RecordingQueue through a recording's life on the device. add queues a file with its start
 * and end times, and tagWindow links every untagged recording inside a time window to a call.
 * pinServerId and tagKey attach server identifiers by call id, discardForCall deletes a call's
 * files, and attachCall queues a file already bound to a server call. pendingCount counts only
 * recordings linked to a call, so the order of steps matters.
 */
package com.evroria.crm.utils;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;

/** Recordings find their call: tagged by time window, then by server id; personal ones are dropped. */
@RunWith(RobolectricTestRunner.class)
public class RecordingQueueTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Writes a three-byte file into the app's files directory so the queue has a real file to
     * track and later delete.
     */
    private File rec(String name) throws Exception {
        File f = new File(ctx.getFilesDir(), name);
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(new byte[]{1, 2, 3}); }
        return f;
    }

    @Test public void recordingsAreTaggedByWindowPinnedAndDiscarded() throws Exception {
        File a = rec("rec_1000.m4a"), b = rec("rec_100000.m4a");
        RecordingQueue.add(ctx, a, 1_000, 40_000);
        RecordingQueue.add(ctx, b, 100_000, 160_000);
        assertEquals("untagged recordings wait for no call", 0, RecordingQueue.pendingCount(ctx));

        // Only the first recording, spanning 1,000 to 40,000, lies inside the 0 to 50,000 window,
        // so exactly one becomes pending.
        RecordingQueue.tagWindow(ctx, 0, 50_000, "cid-1", "42", "9876543210", "outgoing");
        assertEquals(1, RecordingQueue.pendingCount(ctx));
        // A tagged recording keeps its call; only the other one takes the new call.
        RecordingQueue.tagWindow(ctx, 0, 200_000, "cid-2", "43", "9876543211", "outgoing");
        // These calls return how many recordings matched the call id; an unknown id returns 0 and
        // changes nothing.
        assertEquals(1, RecordingQueue.pinServerId(ctx, "cid-1", "S9"));
        assertEquals(1, RecordingQueue.tagKey(ctx, "cid-2", "sim:dev:43"));
        assertEquals(0, RecordingQueue.pinServerId(ctx, "cid-none", "S1"));
        assertEquals(2, RecordingQueue.pendingCount(ctx));

        // Discarding removes the file from disk as well as its queue entry.
        RecordingQueue.discardForCall(ctx, "cid-2");
        assertFalse("a personal call's recording leaves the phone", b.exists());
        assertTrue(a.exists());
        assertEquals(1, RecordingQueue.pendingCount(ctx));

        // attachCall binds the file to server id S10 directly, so it counts as pending at once
        // with no window tagging.
        RecordingQueue.attachCall(ctx, rec("rec_300000.m4a"), "S10", "9876543212");
        assertEquals(2, RecordingQueue.pendingCount(ctx));
    }
}
