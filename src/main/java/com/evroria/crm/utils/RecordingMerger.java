package com.evroria.crm.utils;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Stitches audio parts together with MediaExtractor + MediaMuxer (no
 * re-encode) into ONE continuous track.
 */
public final class RecordingMerger {

    private static final String TAG = "RecordingMerger";

    private RecordingMerger() {}

    /**
     * Stitch the given audio parts (in chronological order) into {@code out}
     * (MPEG-4). Returns true only when a non-empty file was produced.
     * Best-effort: any failure returns false and never throws.
     */
    public static boolean merge(List<File> parts, File out) {
        // With fewer than two parts there is nothing to stitch and nothing is written.
        if (parts == null || parts.size() < 2 || out == null) return false;
        MediaMuxer muxer = null;
        boolean muxerStarted = false;
        try {
            muxer = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int dstTrack = -1;
            // Output timeline offset so each segment starts where the last ended.
            long timeOffsetUs = 0;
            // One sample must fit in this 256 KiB buffer. The buffer is reused for every sample of
            // every part.
            ByteBuffer buffer = ByteBuffer.allocate(256 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Gap inserted between two parts in the merged file.
            final long GAP_US = 64_000L;

            for (File part : parts) {
                MediaExtractor ex = new MediaExtractor();
                try {
                    ex.setDataSource(part.getAbsolutePath());
                    int src = -1;
                    for (int i = 0; i < ex.getTrackCount(); i++) {
                        MediaFormat f = ex.getTrackFormat(i);
                        String mime = f.getString(MediaFormat.KEY_MIME);
                        if (mime != null && mime.startsWith("audio/")) { src = i; break; }
                    }
                    // A part without an audio track is skipped and adds no time to the offset.
                    if (src < 0) continue;
                    ex.selectTrack(src);

                    if (dstTrack < 0) {
                        // The output track takes its format from the first part that has audio.
                        // Later parts are copied into it without re-encoding, so all parts must
                        // share the same codec and format.
                        dstTrack = muxer.addTrack(ex.getTrackFormat(src));
                        // A muxer accepts tracks only before start(), so it is started once, on
                        // the first audio part.
                        muxer.start();
                        muxerStarted = true;
                    }
                    long lastSampleUs = 0;
                    while (true) {
                        buffer.clear();
                        int size = ex.readSampleData(buffer, 0);
                        if (size < 0) break;
                        long sampleUs = ex.getSampleTime();
                        lastSampleUs = Math.max(lastSampleUs, sampleUs);
                        // A negative sample time is clamped to 0, so no sample lands before the
                        // offset for its part.
                        info.set(0, size, timeOffsetUs + Math.max(0, sampleUs),
                                (ex.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                                        ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                        muxer.writeSampleData(dstTrack, buffer, info);
                        ex.advance();
                    }
                    // The offset uses the start time of the last sample, plus the gap. Example:
                    // the last sample of part 1 is at 10,000,000 µs, so part 2 starts at
                    // 10,064,000 µs.
                    timeOffsetUs += lastSampleUs + GAP_US;
                } finally {
                    try { ex.release(); } catch (Throwable ignore) {}
                }
            }
            // No part had an audio track.
            if (!muxerStarted) return false;
            muxer.stop();
            return out.exists() && out.length() > 0;
        } catch (Throwable t) {
            Log.w(TAG, "merge failed: " + t.getMessage());
            return false;
        } finally {
            if (muxer != null) { try { muxer.release(); } catch (Throwable ignore) {} }
        }
    }
}
