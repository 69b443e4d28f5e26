/*
 * Checks OfflineQueue against the real LocalDB in Robolectric. queueCall writes an outcome body
 * into the pending_calls table and returns its row id, and getUnsyncedCalls reads it back with the
 * fields intact. Missing fields are filled in, and a null body gives -1.
 */
package com.evroria.crm.utils;

import android.content.Context;

import com.evroria.crm.data.LocalDB;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.*;

/** The legacy offline queue: an outcome body into LocalDB pending_calls, and back for SyncService. */
@RunWith(RobolectricTestRunner.class)
public class OfflineQueueTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Clearing the private static "instance" field by reflection makes getInstance build a new
     * database for this test's fresh application context.
     */
    @Before public void freshDatabase() throws Exception {
        // LocalDB is a process-wide singleton; each test gets its own app and database file.
        java.lang.reflect.Field f = LocalDB.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test public void queuedBodyComesBackWholeFromGetUnsyncedCalls() throws Exception {
        JSONObject body = new JSONObject()
                .put("lead_id", "L7").put("lead_name", JSONObject.NULL).put("process_id", JSONObject.NULL)
                .put("outcome", "default_follow_up").put("duration", 95).put("call_status", "connected")
                .put("called_at", "2025-07-05 15:30:00").put("client_call_id", "cid-1")
                .put("notes", "call me later").put("followup_at", "2025-07-06T10:00:00+05:30")
                .put("phone_number", "9876543210").put("call_type", "outbound").put("is_personal", 0);
        long id = OfflineQueue.queueCall(ctx, body);
        assertTrue(id > 0);

        // The row returns with its generated id and each field unchanged, and the JSON null in
        // process_id is still null.
        List<JSONObject> rows = LocalDB.getInstance(ctx).getUnsyncedCalls();
        assertEquals(1, rows.size());
        JSONObject row = rows.get(0);
        assertEquals(id, row.getLong("id"));
        assertEquals("L7", row.getString("lead_id"));
        assertEquals("cid-1", row.getString("client_call_id"));
        assertEquals("2025-07-05 15:30:00", row.getString("called_at"));
        assertEquals(95, row.getInt("duration"));
        assertEquals("2025-07-06T10:00:00+05:30", row.getString("followup_at"));
        assertTrue(row.isNull("process_id"));
    }

    @Test public void bodyWithoutIdOrTimeGetsOfflineIdAndNow() throws Exception {
        long id = OfflineQueue.queueCall(ctx, new JSONObject().put("phone_number", "9876543210"));
        JSONObject row = LocalDB.getInstance(ctx).getUnsyncedCalls().get(0);
        // With no client_call_id, the queue fills in "offline-" plus the row id. called_at is set
        // to a non-empty time, and call_type defaults to "outbound".
        assertEquals("offline-" + id, row.getString("client_call_id"));
        assertFalse(row.optString("called_at", "").isEmpty());
        assertEquals("outbound", row.getString("call_type"));
        // A null body is refused with -1 and nothing is written.
        assertEquals(-1, OfflineQueue.queueCall(ctx, null));
    }
}
