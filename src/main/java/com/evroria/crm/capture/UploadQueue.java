package com.evroria.crm.capture;

import android.content.Context;
import android.util.Log;

import com.evroria.crm.data.ApiClient;
import com.evroria.crm.data.PrefsManager;
import com.evroria.crm.utils.CallKeys;
import com.evroria.crm.utils.NetworkUtils;
import com.evroria.crm.utils.PendingOutcomes;
import com.evroria.crm.utils.RecordingQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The uploader for the local queue.
 *
 * <p>It is triggered by {@link #kick(Context)}. Kicks coalesce on a single flag, then post a
 * drain to a single-thread executor, so drains run one after another and never overlap.</p>
 */
public final class UploadQueue {
    private static final String TAG = "UploadQueue";

    /**
     * One thread means drains run strictly one after another; daemon so the thread never keeps the
     * process from exiting.
     */
    private static final ExecutorService NET = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "yk-upload");
        t.setDaemon(true);
        return t;
    });

    /** Coalesce flag: at most one drain queued at a time; cleared when it runs. */
    private static final AtomicBoolean scheduled = new AtomicBoolean(false);

    /** Test seam: replace the network transport so drains can run against a fake server. */
    public static volatile UploadQueueCore.Transport testTransport = null;

    private UploadQueue() {
    }

    /**
     * Kick the loop. Non-blocking and coalescing: at most one drain is queued at a time, and
     * every drain runs on the single upload thread.
     */
    public static void kick(Context ctx) {
        if (ctx == null) {
            return;
        }
        Context app = ctx.getApplicationContext();
        // Coalesce: if a drain is already queued, this kick is redundant — its pending drain
        // reads the whole queue.
        if (!scheduled.compareAndSet(false, true)) {
            return;
        }
        NET.execute(() -> {
            // The flag is cleared before draining, so a kick arriving mid-drain queues one more
            // drain and an item enqueued during this drain is not left waiting for some later
            // kick.
            scheduled.set(false);
            try {
                drainNow(app);
            } catch (Throwable t) {
                Log.w(TAG, "drain: " + t.getMessage());
            }
        });
    }

    /** Drain synchronously. Returns null when there was nothing to do or we could not run. */
    public static UploadQueueCore.Report drainNow(Context ctx) {
        CaptureStore store = CallLogSync.store(ctx);
        UploadQueueCore.Report rep = null;
        // A test transport counts as online.
        boolean online = testTransport != null || NetworkUtils.isNetworkAvailable(ctx);
        // Returns null without touching the network when the queue is empty, the device is offline
        // or there is no token.
        if (store.queueSize() > 0 && online && loggedIn(ctx)) {
            UploadQueueCore.Transport t = testTransport != null ? testTransport : new HttpTransport(ctx);
            rep = UploadQueueCore.drain(store, t, hooks(ctx),
                    System.currentTimeMillis(), "2.11.0");
            if (rep.requests > 0) {
                Log.d(TAG, rep.toString());
            }
        }
        // Recordings are flushed whenever online, even with an empty queue or no token; their
        // failures never change the report.
        if (online) {
            // Flush pending recordings while live capture is on.
            try {
                if (CaptureMode.isLive(ctx)) {
                    RecordingQueue.flush(ctx);
                }
            } catch (Throwable ignored) {
            }
        }
        return rep;
    }

    /** Number of items waiting in the local queue. */
    public static int size(Context ctx) {
        try {
            return CallLogSync.store(ctx).queueSize();
        } catch (Throwable t) {
            return 0;
        }
    }

    private static boolean loggedIn(Context ctx) {
        try {
            String token = PrefsManager.getInstance(ctx).getToken();
            // An empty token counts as logged out, as does any failure reading it.
            return token != null && !token.isEmpty();
        } catch (Throwable t) {
            return false;
        }
    }

    // -------------------------------------------------------------- enqueue helpers

    /** Queue a call outcome for upload and kick the drain. */
    public static void enqueueOutcome(Context ctx, String cid, JSONObject body) {
        // Null arguments are dropped silently, with nothing queued.
        if (ctx == null || cid == null || body == null) {
            return;
        }
        Context app = ctx.getApplicationContext();
        // Enqueued before the kick so the drain it schedules sees this item.
        CallLogSync.store(app).enqueue(QueueItem.outcome(cid, body.toString(),
                System.currentTimeMillis()));
        kick(app);
    }

    // ------------------------------------------------------------------ remedies

    static UploadQueueCore.Hooks hooks(final Context app) {
        return new UploadQueueCore.Hooks() {
            @Override
            public void factsStored(String recordKey, String status, String callId) {
                setState(app, recordKey, "sent");
            }

            @Override
            public void factsRejected(String recordKey, String error) {
                setState(app, recordKey, "rejected");
                Log.w(TAG, "facts rejected " + recordKey + ": " + error);
            }

            @Override
            public void outcomeStored(String key, UploadQueueCore.Answer a) {
                Log.d(TAG, "outcome stored " + key);
            }

            @Override
            public void outcomeRejected(String key, UploadQueueCore.Answer a) {
                Log.w(TAG, "outcome refused " + key + ": "
                        + (a == null ? "-" : a.http + " " + a.code));
            }
        };
    }

    /** Write the upload state back onto the stored SIM or VoIP record for the key. */
    static void setState(Context ctx, String key, String state) {
        try {
            CaptureStore store = CallLogSync.store(ctx);
            String idPart = RecordKeys.idPart(key);
            if (RecordKeys.isSim(key)) {
                // The device id is the text from index 4 up to the last ':', so a key "abc:D1:42"
                // gives "D1"; a device id may itself contain ':', but nothing after the last one
                // belongs to it.
                String dev = key.substring(4,
                        key.lastIndexOf(':'));
                CallRecord r = store.record(dev, idPart);
                if (r != null) {
                    store.updateRecord(r.withState(state));
                }
            } else if (RecordKeys.isWa(key)) {
                VoipRecord v = store.voip(idPart);
                if (v != null) {
                    store.updateVoip(v.withState(state));
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "state: " + t.getMessage());
        }
    }

    // --------------------------------------------------------------- the transport

    /**
     * Network transport. Reads the envelope code and retry flag from each response and
     * remembers the clock offset when the server reports its time.
     */
    static final class HttpTransport implements UploadQueueCore.Transport {
        private final Context app;

        HttpTransport(Context app) {
            this.app = app;
        }

        @Override
        public UploadQueueCore.FactsAnswer postFacts(String body) {
            ApiClient.SyncResponse r =
                    ApiClient.getInstance(app).postSync("/mobile/calls", withClock(body));
            String code = null;
            boolean retry = false;
            List<UploadQueueCore.RecordResult> res = null;
            long srv = 0;
            try {
                if (r.json != null) {
                    code = r.json.optString("code", null);
                    retry = r.json.optBoolean("retry", false);
                    JSONObject data = r.json.optJSONObject("data");
                    if (data != null) {
                        srv = data.optLong("server_now_ms", 0);
                        JSONArray arr = data.optJSONArray("results");
                        if (arr != null) {
                            res = new ArrayList<>();
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject x = arr.optJSONObject(i);
                                // Entries that are not objects are skipped; a result without
                                // "index" carries -1.
                                if (x == null) {
                                    continue;
                                }
                                res.add(new UploadQueueCore.RecordResult(
                                        x.optInt("index", -1),
                                        x.optString("status", ""),
                                        x.optString("error", null),
                                        x.optBoolean("retry", false),
                                        x.optString("call_id", null)));
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            // The offset is recorded only when the server sent a positive time, using this
            // request's send and receive times.
            if (srv > 0) {
                try {
                    CallKeys.rememberOffset(app, r.sentAt, r.receivedAt, srv);
                } catch (Throwable ignored) {
                }
            }
            return new UploadQueueCore.FactsAnswer(r.http, code, retry, r.body, res, srv);
        }

        @Override
        public UploadQueueCore.Answer postOutcome(String key, String body) {
            ApiClient.SyncResponse r = ApiClient.getInstance(app)
                    .postSync(RecordKeys.outcomePath(key), body);
            String code = null;
            boolean retry = false;
            try {
                if (r.json != null) {
                    code = r.json.optString("code", null);
                    retry = r.json.optBoolean("retry", false);
                }
            } catch (Throwable ignored) {
            }
            // Mark the pending outcome complete only once the server has accepted it.
            if (r.http >= 200 && r.http < 300) {
                try {
                    // For attempt keys the cid is the text after "attempt:", e.g. "attempt:c42"
                    // gives "c42"; other keys are looked up.
                    String cid = RecordKeys.isAttempt(key)
                            ? key.substring("attempt:".length())
                            : PendingOutcomes.cidForKey(app, key);
                    PendingOutcomes.complete(app, cid);
                } catch (Throwable ignored) {
                }
            }
            return new UploadQueueCore.Answer(r.http, code, retry, r.body);
        }

        /** Add the known clock offset and the device id to the body where they are missing. */
        private String withClock(String body) {
            try {
                Long off = CallKeys.offset(app);
                // With no known offset the body goes out unchanged, so device_id is only added
                // alongside an offset. Existing fields are never overwritten, and a body that is
                // not a JSON object goes out as is.
                if (off == null) {
                    return body;
                }
                JSONObject j = new JSONObject(body);
                if (!j.has("clock_offset_ms")) {
                    j.put("clock_offset_ms", off.longValue());
                }
                String dev = CallKeys.deviceId(app);
                if (dev != null && !j.has("device_id")) {
                    j.put("device_id", dev);
                }
                return j.toString();
            } catch (Throwable t) {
                return body;
            }
        }
    }
}
