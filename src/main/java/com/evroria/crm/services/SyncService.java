/*
 * Works off the offline call queue on the JobIntentService worker thread. enqueueWork binds each
 * request to JOB_ID. onHandleWork reads every unsynced row, posts each one synchronously, and
 * chooses its fate from the HTTP status. Old synced rows are cleaned up at the end of every pass.
 */
package com.evroria.crm.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.evroria.crm.data.ApiClient;
import com.evroria.crm.data.LocalDB;
import com.evroria.crm.utils.PipelineRules;

import org.json.JSONObject;

import java.util.List;

/**
 * Sends the offline call queue (LocalDB pending_calls, filled by OfflineQueue.queueCall) to
 * POST /mobile/call/log, the same route a call outcome takes online.
 *
 * An accepted call is marked synced. A retryable answer (no network, timeout, rate limit,
 * server error) leaves the row queued for the next run. A permanent refusal is recorded on
 * the row, and after {@link #MAX_REJECTIONS} refusals LocalDB dead-letters it.
 */
public class SyncService extends JobIntentService {

    private static final String TAG = "SyncService";
    /**
     * JobIntentService expects the same job id on every enqueue for this class.
     */
    private static final int JOB_ID = 4101;
    static final String PATH = "/mobile/call/log";
    /** Refusals after which a queued call is marked SYNC_FAILED and no longer sent. */
    static final int MAX_REJECTIONS = 3;

    /** Queues one run of the sync; runs queue up and are worked off one at a time. */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, SyncService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        LocalDB db = LocalDB.getInstance(this);
        ApiClient api = ApiClient.getInstance(this);
        List<JSONObject> calls = db.getUnsyncedCalls();
        for (JSONObject call : calls) {
            // The local row id only addresses the row here; the body carries client_call_id.
            int id = call.optInt("id", -1);
            call.remove("id");
            // A blocking call, which is fine here because onHandleWork runs off the main thread.
            ApiClient.SyncResponse r = api.postSync(PATH, call.toString());
            // Any 2xx status counts as accepted, 201 included.
            if (r.http >= 200 && r.http < 300) {
                db.markCallSynced(id);
            } else if (PipelineRules.isPermanentRejection(r.http)) {
                // The limit is passed on, and LocalDB decides when the third refusal dead-letters
                // the row.
                db.recordPermanentRejection(id, r.http, MAX_REJECTIONS);
            } else {
                // Status 0 is treated as no response at all.
                Log.w(TAG, "Queued call " + id + " left for retry (HTTP " + r.http + ")");
                // Not reachable: the rest of the queue would fail the same way.
                if (r.http == 0) break;
            }
        }
        // Cleanup runs even after an early break for lost network.
        db.cleanupOldSyncedRecords();
        if (!calls.isEmpty()) Log.d(TAG, "Sync pass over " + calls.size() + " queued call(s) done");
    }
}
