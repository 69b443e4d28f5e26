package com.evroria.crm.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.evroria.crm.data.PrefsManager;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Records the phone line with MediaRecorder (AAC in MPEG-4, mono, low bit
 * rate), one recording per line session. When the recorder dies mid-call it
 * is started again as a new part, and at the end the parts are stitched into
 * one file with RecordingMerger. Finished recordings go to RecordingQueue.
 *
 * Files: files/recordings/rec_<startMs>_<last10>.m4a; parts being recorded
 * sit in files/recordings/parts/. Health (permission, last success, last
 * error) is kept in prefs for the heartbeat and the settings screen.
 */
public final class CallRecorder {

    private static final String TAG = "CallRecorder";
    private static final String PREFS = "call_recorder";
    /** A file may start or end this much outside a call's span and still belong to it. */
    static final long MATCH_SLACK_MS = 10_000L;

    private static MediaRecorder recorder;
    private static File currentPart;
    private static final List<File> parts = new ArrayList<>();
    private static long sessionStart;
    private static String sessionPhone = "";

    private CallRecorder() {}

    public static synchronized boolean isRecording() {
        return recorder != null;
    }

    /** Recording is switched on (by the agent or the company) and the microphone is granted. */
    public static boolean isEnabled(Context ctx) {
        return PrefsManager.getInstance(ctx).isRecordingEnabled() && hasPermission(ctx);
    }

    public static boolean hasPermission(Context ctx) {
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Starts recording; while a line session is open (a recording was
     * started and not stopped) this adds a new part to it. Returns true when
     * the recorder runs.
     */
    public static synchronized boolean start(Context ctx, String phone) {
        if (recorder != null) return true;
        if (!PrefsManager.getInstance(ctx).isRecordingEnabled()) return false;
        if (!hasPermission(ctx)) {
            noteError(ctx, "microphone permission missing");
            return false;
        }
        long now = System.currentTimeMillis();
        if (parts.isEmpty()) {
            sessionStart = now;
            sessionPhone = phone != null ? phone : "";
        }
        File dir = new File(dir(ctx), "parts");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            noteError(ctx, "no storage for recordings");
            return false;
        }
        File out = new File(dir, "part_" + now + ".m4a");
        MediaRecorder mr = new MediaRecorder();
        try {
            mr.setAudioSource(MediaRecorder.AudioSource.MIC);
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mr.setAudioChannels(1);
            mr.setAudioSamplingRate(16_000);
            mr.setAudioEncodingBitRate(32_000);
            mr.setOutputFile(out.getAbsolutePath());
            // A recorder that dies mid-call is dropped, so the line's check restarts it.
            mr.setOnErrorListener((r, what, extra) -> onRecorderError(ctx, r, what));
            mr.prepare();
            mr.start();
        } catch (Exception e) {
            try { mr.release(); } catch (Throwable ignore) {}
            //noinspection ResultOfMethodCallIgnored
            out.delete();
            noteError(ctx, "recorder failed to start");
            Log.w(TAG, "start: " + e.getMessage());
            return false;
        }
        recorder = mr;
        currentPart = out;
        parts.add(out);
        return true;
    }

    private static synchronized void onRecorderError(Context ctx, MediaRecorder r, int what) {
        if (r != recorder) return;
        Log.w(TAG, "recorder error " + what);
        stopPart();
        noteError(ctx, "recorder stopped during the call");
    }

    /**
     * Ends the line session: stops the recorder and returns its recording
     * (the parts stitched together), queued for upload; null when nothing was
     * recorded.
     */
    public static synchronized File stop(Context ctx) {
        stopPart();
        List<File> done = new ArrayList<>();
        for (File p : parts) if (p.exists() && p.length() > 0) done.add(p);
        parts.clear();
        long end = System.currentTimeMillis();
        if (done.isEmpty()) return null;
        String digits = CallGuard.last10(sessionPhone);
        File out = new File(dir(ctx), "rec_" + sessionStart + (digits.isEmpty() ? "" : "_" + digits) + ".m4a");
        File result;
        if (done.size() == 1) {
            result = done.get(0).renameTo(out) ? out : done.get(0);
        } else if (RecordingMerger.merge(done, out)) {
            for (File p : done) //noinspection ResultOfMethodCallIgnored
                p.delete();
            result = out;
        } else {
            // Not stitched: each part is kept as its own recording.
            result = null;
            for (File p : done) {
                File f = new File(dir(ctx), "rec_" + startOf(p) + "_part.m4a");
                if (!p.renameTo(f)) f = p;
                RecordingQueue.add(ctx, f, startOf(f), f.lastModified());
                if (result == null || f.length() > result.length()) result = f;
            }
            noteOk(ctx);
            return result;
        }
        RecordingQueue.add(ctx, result, sessionStart, end);
        noteOk(ctx);
        return result;
    }

    private static void stopPart() {
        MediaRecorder mr = recorder;
        recorder = null;
        if (mr == null) return;
        try {
            mr.stop();
        } catch (RuntimeException e) {
            // Stopped before any audio: the part holds nothing usable.
            if (currentPart != null) //noinspection ResultOfMethodCallIgnored
                currentPart.delete();
        } finally {
            try { mr.release(); } catch (Throwable ignore) {}
            currentPart = null;
        }
    }

    /** The newest finished recording whose span meets [startMs, endMs], or null. */
    public static File latestFileFor(Context ctx, long startMs, long endMs) {
        File[] files = dir(ctx).listFiles();
        if (files == null) return null;
        File best = null;
        long bestStart = Long.MIN_VALUE;
        for (File f : files) {
            if (!f.isFile() || !f.getName().startsWith("rec_") || f.length() == 0) continue;
            long fs = startOf(f);
            long fe = Math.max(fs, f.lastModified());
            if (fs <= 0 || fs > endMs + MATCH_SLACK_MS || fe < startMs - MATCH_SLACK_MS) continue;
            if (fs > bestStart) { best = f; bestStart = fs; }
        }
        return best;
    }

    /** Start time written in a recording's name ("rec_<ms>_…" / "part_<ms>…"), else 0. */
    static long startOf(File f) {
        String n = f.getName();
        int a = n.indexOf('_');
        if (a < 0) return 0;
        int b = a + 1;
        while (b < n.length() && Character.isDigit(n.charAt(b))) b++;
        try { return Long.parseLong(n.substring(a + 1, b)); } catch (Exception e) { return 0; }
    }

    /** {enabled, permission, recording, pending, last_ok_at, last_error_at, last_error}. */
    public static JSONObject health(Context ctx) {
        JSONObject h = new JSONObject();
        SharedPreferences sp = prefs(ctx);
        try {
            h.put("enabled", PrefsManager.getInstance(ctx).isRecordingEnabled());
            h.put("permission", hasPermission(ctx));
            h.put("recording", isRecording());
            h.put("pending", RecordingQueue.pendingCount(ctx));
            h.put("last_ok_at", sp.getLong("last_ok_at", 0));
            h.put("last_error_at", sp.getLong("last_error_at", 0));
            String err = sp.getString("last_error", "");
            if (err != null && !err.isEmpty()) h.put("last_error", err);
        } catch (Exception ignored) { }
        return h;
    }

    static void noteOk(Context ctx) {
        prefs(ctx).edit().putLong("last_ok_at", System.currentTimeMillis()).apply();
    }

    static void noteError(Context ctx, String error) {
        prefs(ctx).edit().putLong("last_error_at", System.currentTimeMillis())
                .putString("last_error", error).apply();
    }

    private static File dir(Context ctx) {
        return new File(ctx.getApplicationContext().getFilesDir(), "recordings");
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
