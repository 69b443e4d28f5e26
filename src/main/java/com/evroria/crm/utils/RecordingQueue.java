/*
 * Holds the upload queue as one JSON array in SharedPreferences, each item identified by the
 * file's absolute path. An item gathers fields over time: start and end, then cid, row, phone and
 * direction from tagging, then call_id or key as the upload target, and possibly rejected. Every
 * change loads, edits and saves the array inside a method synchronized on the class, so concurrent
 * changes do not lose each other's edits. flush runs drain on a worker thread over a snapshot.
 * drain calls remove and markRejected, which reload the current array, so items added during an
 * upload survive.
 */
package com.evroria.crm.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.evroria.crm.data.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;

/**
 * Call recordings waiting to upload, kept in prefs across restarts.
 *
 * CallRecorder adds each finished recording untagged. The call tracker tags
 * the ones of its call with the client call id (tagWindow); the saved outcome
 * then gives the server's call id (pinServerId) or the live record key
 * (tagKey), and from then on flush uploads it:
 * POST /mobile/calls/{call id | URL-encoded record key}/recording with the
 * audio as base64 in JSON. A file is deleted only after the server has it; a
 * refused one stays on the phone, marked rejected, and is not retried.
 */
public final class RecordingQueue {

    private static final String TAG = "RecordingQueue";
    private static final String PREFS = "recording_queue";
    private static final String KEY = "items";

    /**
     * Set by flush and cleared by its worker when drain ends. A flush while it is set returns
     * without starting another thread.
     */
    private static volatile boolean flushing = false;

    private RecordingQueue() {}

    // ── tagging ─────────

    /** A finished recording enters the queue untagged (CallRecorder). */
    static synchronized void add(Context ctx, File file, long startMs, long endMs) {
        if (file == null) return;
        JSONArray items = load(ctx);
        // The path is the identity, so a file already queued is not added twice.
        if (find(items, file) != null) return;
        try {
            JSONObject it = new JSONObject();
            it.put("path", file.getAbsolutePath());
            it.put("start", startMs);
            it.put("end", endMs);
            items.put(it);
            save(ctx, items);
        } catch (Exception ignored) { }
    }

    /** Untagged recordings that started inside [fromMs, toMs] belong to this call. */
    public static synchronized void tagWindow(Context ctx, long fromMs, long toMs, String clientCallId,
                                              String callLogRowId, String phone, String direction) {
        if (clientCallId == null || clientCallId.isEmpty()) return;
        JSONArray items = load(ctx);
        boolean changed = false;
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            // Only untagged items are taken, so a recording claimed by one call is never moved to
            // another call whose window overlaps.
            if (it == null || !LeadPlaybook.str(it, "cid").isEmpty()) continue;
            long start = it.optLong("start", 0);
            // Both ends are inclusive. Example: a window of 1_000..9_000 takes starts of 1_000 and
            // 9_000 but not 9_001. Only the start is tested, so a recording may end after toMs.
            if (start < fromMs || start > toMs) continue;
            try {
                it.put("cid", clientCallId);
                // Optional fields are written only when given; a null leaves any earlier value.
                if (callLogRowId != null) it.put("row", callLogRowId);
                if (phone != null) it.put("phone", phone);
                if (direction != null) it.put("direction", direction);
                changed = true;
            } catch (Exception ignored) { }
        }
        if (changed) save(ctx, items);
    }

    /** The live record key for this call's recordings; returns how many were tagged. */
    public static int tagKey(Context ctx, String clientCallId, String recordKey) {
        return setForCall(ctx, clientCallId, "key", recordKey);
    }

    /** The server's call id for this call's recordings; returns how many were tagged. */
    public static int pinServerId(Context ctx, String clientCallId, String serverCallId) {
        return setForCall(ctx, clientCallId, "call_id", serverCallId);
    }

    private static synchronized int setForCall(Context ctx, String cid, String field, String value) {
        // Blank ids or values tag nothing and return 0.
        if (cid == null || cid.isEmpty() || value == null || value.isEmpty()) return 0;
        JSONArray items = load(ctx);
        int n = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null || !cid.equals(LeadPlaybook.str(it, "cid"))) continue;
            // Every item with this cid gets the field, so a call split across several recordings
            // is tagged as a whole.
            try { it.put(field, value); n++; } catch (Exception ignored) { }
        }
        if (n > 0) save(ctx, items);
        return n;
    }

    /** A file matched to a saved call by its time: queue it (again) for that call. */
    public static synchronized void attachCall(Context ctx, File file, String serverCallId, String phone) {
        if (file == null || serverCallId == null || serverCallId.isEmpty()) return;
        JSONArray items = load(ctx);
        JSONObject it = find(items, file);
        try {
            // A file not yet queued is added with its start from CallRecorder.startOf and its
            // last-modified time as the end.
            if (it == null) {
                it = new JSONObject();
                it.put("path", file.getAbsolutePath());
                it.put("start", CallRecorder.startOf(file));
                it.put("end", file.lastModified());
                items.put(it);
            }
            it.put("call_id", serverCallId);
            // Clearing rejected lets a file refused earlier be uploaded again for the newly
            // matched call.
            it.remove("rejected");
            if (phone != null && !phone.isEmpty()) it.put("phone", phone);
            save(ctx, items);
        } catch (Exception ignored) { }
    }

    /** A confirmed personal call: its recordings leave the queue and the phone. */
    public static synchronized void discardForCall(Context ctx, String clientCallId) {
        if (clientCallId == null || clientCallId.isEmpty()) return;
        JSONArray items = load(ctx);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            // The call's files are deleted from disk. A failed delete is only logged, and the item
            // still leaves the queue.
            if (clientCallId.equals(LeadPlaybook.str(it, "cid"))) {
                if (!new File(LeadPlaybook.str(it, "path")).delete()) Log.w(TAG, "could not delete a personal recording");
            } else {
                kept.put(it);
            }
        }
        // Saved unconditionally, which also drops any null entries.
        save(ctx, kept);
    }

    /** Recordings of work calls not on the server yet (untagged and refused ones left out). */
    public static synchronized int pendingCount(Context ctx) {
        JSONArray items = load(ctx);
        int n = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it != null && !it.optBoolean("rejected", false)
                    && (!LeadPlaybook.str(it, "cid").isEmpty() || !target(it).isEmpty())) n++;
        }
        return n;
    }

    // ── upload ─────────

    /** The "upload now" button. */
    public static void uploadNow(Context ctx) {
        flush(ctx);
    }

    /** Uploads, on a worker thread, every recording that knows its call; one run at a time. */
    public static void flush(Context ctx) {
        // Nothing runs without a context. The application context is handed to the worker so it
        // does not keep an activity.
        if (ctx == null || flushing) return;
        final Context app = ctx.getApplicationContext();
        flushing = true;
        new Thread(() -> {
            try {
                drain(app);
            } catch (Throwable t) {
                Log.w(TAG, "flush: " + t.getMessage());
            } finally {
                // Cleared in finally, so a throw inside drain cannot block later flushes.
                flushing = false;
            }
        }, "yk-recordings").start();
    }

    /** One pass over the ready items; blocking. */
    static void drain(Context app) {
        JSONArray snapshot;
        // Only the load is locked. Uploads run outside the lock, so adding and tagging are not
        // held up by network time.
        synchronized (RecordingQueue.class) { snapshot = load(app); }
        for (int i = 0; i < snapshot.length(); i++) {
            JSONObject it = snapshot.optJSONObject(i);
            if (it == null || it.optBoolean("rejected", false) || target(it).isEmpty()) continue;
            File f = new File(LeadPlaybook.str(it, "path"));
            // A missing or empty file cannot be uploaded, so its item is dropped without trying to
            // delete the file.
            if (!f.exists() || f.length() == 0) { remove(app, f, false); continue; }
            ApiClient.SyncResponse r;
            try {
                r = ApiClient.getInstance(app).postSync(pathFor(it), body(it, f).toString());
            } catch (Throwable t) {
                Log.w(TAG, "upload " + f.getName() + ": " + t.getMessage());
                CallRecorder.noteError(app, "upload failed");
                continue;
            }
            // Success needs a 2xx and, when there is a JSON body, success not false. A body with
            // no success field counts as success.
            boolean ok = r.http >= 200 && r.http < 300
                    && (r.json == null || r.json.optBoolean("success", true));
            if (ok) {
                remove(app, f, true);
            } else if (PipelineRules.isPermanentRejection(r.http) || (r.http >= 200 && r.http < 300)) {
                markRejected(app, f);
                CallRecorder.noteError(app, "upload refused (HTTP " + r.http + ")");
            } else {
                CallRecorder.noteError(app, "upload failed" + (r.http > 0 ? " (HTTP " + r.http + ")" : ""));
            }
        }
    }

    static String pathFor(JSONObject it) {
        // call_id is preferred. The record key is URL-encoded because it goes into the path;
        // example: "a/b c" becomes "a%2Fb+c".
        String id = LeadPlaybook.str(it, "call_id");
        if (id.isEmpty()) {
            try { id = URLEncoder.encode(LeadPlaybook.str(it, "key"), "UTF-8"); }
            catch (Exception e) { id = LeadPlaybook.str(it, "key"); }
        }
        return "/mobile/calls/" + id + "/recording";
    }

    private static JSONObject body(JSONObject it, File f) throws Exception {
        // The whole file is read into memory because the audio is sent inline as base64 in the
        // JSON body.
        byte[] data = new byte[(int) f.length()];
        try (InputStream in = new FileInputStream(f)) {
            int off = 0, n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) off += n;
        }
        JSONObject b = new JSONObject();
        b.put("file_name", f.getName());
        b.put("mime_type", "audio/mp4");
        b.put("size", data.length);
        b.put("started_at", it.optLong("start", 0));
        b.put("ended_at", it.optLong("end", 0));
        // Maps each stored field to its API name and leaves out empty ones.
        for (String[] k : new String[][]{{"cid", "client_call_id"}, {"row", "calllog_row_id"},
                {"phone", "phone_number"}, {"direction", "direction"}, {"key", "record_key"}}) {
            String v = LeadPlaybook.str(it, k[0]);
            if (!v.isEmpty()) b.put(k[1], v);
        }
        // NO_WRAP keeps the base64 free of line breaks inside the JSON string.
        b.put("audio_base64", Base64.encodeToString(data, Base64.NO_WRAP));
        return b;
    }

    private static String target(JSONObject it) {
        String id = LeadPlaybook.str(it, "call_id");
        // An empty result means the item cannot be uploaded yet.
        return id.isEmpty() ? LeadPlaybook.str(it, "key") : id;
    }

    // ── store ─────────

    private static synchronized void remove(Context ctx, File f, boolean deleteFile) {
        // Reloads instead of using drain's snapshot, so changes made during the upload are kept.
        // Every item with this path is removed.
        JSONArray items = load(ctx);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it != null && !f.getAbsolutePath().equals(LeadPlaybook.str(it, "path"))) kept.put(it);
        }
        save(ctx, kept);
        // The file is deleted only after the list no longer refers to it; a failed delete is
        // logged.
        if (deleteFile && !f.delete()) Log.w(TAG, "could not delete " + f.getName());
    }

    private static synchronized void markRejected(Context ctx, File f) {
        JSONArray items = load(ctx);
        JSONObject it = find(items, f);
        // The item may have left the queue during the upload, for example through discardForCall;
        // then nothing is marked.
        if (it == null) return;
        try { it.put("rejected", true); } catch (Exception ignored) { }
        save(ctx, items);
    }

    private static JSONObject find(JSONArray items, File f) {
        String p = f.getAbsolutePath();
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it != null && p.equals(LeadPlaybook.str(it, "path"))) return it;
        }
        return null;
    }

    private static JSONArray load(Context ctx) {
        try {
            // Unparseable stored data gives an empty queue instead of an error.
            return new JSONArray(prefs(ctx).getString(KEY, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static void save(Context ctx, JSONArray items) {
        // apply() writes to disk in the background, but the prefs in memory change at once, so the
        // next load sees the new array.
        prefs(ctx).edit().putString(KEY, items.toString()).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
