/*
 * Plays recordings over the network through a single shared MediaPlayer, tagged with a
 * caller-chosen key and reporting to one listener. play either pauses or resumes the key that is
 * already active, or tears down the current player with stopInternal and prepares a new one
 * asynchronously. The MediaPlayer callbacks ignore any player that is no longer current, so late
 * events from a replaced player are dropped. While a recording plays, a ticker on the main looper
 * sends progress every 500 ms. fail and stopInternal reset all state; fail reports onError, while
 * a normal stop reports onStopped.
 */
package com.evroria.crm.utils;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * One in-app recording player for every recording screen.
 *
 * Only one recording plays at a time — starting a second stops the first.
 */
public final class RecordingPlayer {

    /**
     * Every callback carries the key given to play, so a screen showing several recordings can
     * tell which one the event is for.
     */
    public interface Listener {
        void onPlaying(String key, int positionMs, int durationMs);
        void onPaused(String key, int positionMs, int durationMs);
        /** The recording has been played to the end or stopped. */
        void onStopped(String key);
        void onError(String key);
        void onBuffering(String key);
        /** Fired every half second while playing. */
        void onProgress(String key, int positionMs, int durationMs);
    }

    private static final String TAG = "RecordingPlayer";
    /**
     * Created on the first getInstance call; every caller then shares the same player, key and
     * listener.
     */
    private static RecordingPlayer instance;

    /**
     * Runs the progress ticker on the main looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null whenever nothing is loaded. prepared turns true only in onPrepared, and paused has
     * meaning only once prepared is true.
     */
    private MediaPlayer player;
    private String currentKey;
    private Listener listener;
    private boolean prepared = false;
    private boolean paused = false;

    private RecordingPlayer() {}

    public static synchronized RecordingPlayer getInstance() {
        if (instance == null) instance = new RecordingPlayer();
        return instance;
    }

    public String getCurrentKey() { return currentKey; }

    /**
     * True from play until a stop, a completion or a failure, including while the recording is
     * still buffering.
     */
    public boolean isActive(String key) {
        return key != null && key.equals(currentKey) && player != null;
    }

    /**
     * False while buffering, because prepared is still false, and false while paused.
     */
    public boolean isPlaying(String key) {
        return isActive(key) && prepared && !paused;
    }

    /**
     * Start playing. Playing the key that is already active pauses or
     * resumes it; another key stops the one that is active.
     */
    public void play(String key, String url, Listener newListener) {
        // A null key, a blank url or the literal text "null" is rejected with onError, and the
        // recording already playing is left alone.
        if (key == null || url == null || url.trim().isEmpty() || "null".equalsIgnoreCase(url.trim())) {
            if (newListener != null) newListener.onError(key);
            return;
        }
        // The listener is swapped before the toggle. If the recording is still preparing, toggle
        // does nothing, but the new listener still receives onPlaying once preparation finishes.
        if (isActive(key)) {
            listener = newListener;
            toggle();
            return;
        }
        // Stop whatever is playing and tell its listener.
        stopInternal(true);
        // Set before the player is built, so a failure inside the try makes fail report this key.
        currentKey = key;
        listener = newListener;
        prepared = false;
        paused = false;
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
            player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() { @Override public void onPrepared(android.media.MediaPlayer mp) {
                // A stop, or another play, may have raced this one.
                if (mp != player) return;
                prepared = true;
                paused = false;
                // If start throws, fail releases the player and reports onError, so onPlaying is
                // never sent.
                try { mp.start(); } catch (Exception e) { Log.e(TAG, "start failed", e); fail(); return; }
                if (listener != null) listener.onPlaying(currentKey, 0, safeDuration());
                // Removing the ticker before posting it keeps only one progress loop running.
                handler.removeCallbacks(ticker);
                handler.post(ticker);
            } });
            player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() { @Override public void onCompletion(android.media.MediaPlayer mp) {
                // The listener is read when this runs, not when it was registered.
                if (mp != player) return;
                // Playing to the end counts as a stop: the listener gets onStopped and the player
                // is released.
                stopInternal(true);
            } });
            player.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() { @Override public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "MediaPlayer error what=" + what + " extra=" + extra);
                if (mp == player) fail();
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                return true; // handled
            } });
            player.setDataSource(url.trim());
            // onBuffering is sent before preparation starts; onPlaying follows from onPrepared, or
            // onError if preparation fails.
            if (listener != null) listener.onBuffering(key);
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "play failed", e);
            fail();
        }
    }

    /** Pause the playing recording, or carry on after a pause. */
    public void toggle() {
        // Does nothing while the recording is still preparing or after a stop.
        if (player == null || !prepared) return;
        try {
            if (paused) {
                player.start();
                paused = false;
                if (listener != null) listener.onPlaying(currentKey, safePosition(), safeDuration());
                handler.removeCallbacks(ticker);
                handler.post(ticker);
            } else {
                player.pause();
                paused = true;
                handler.removeCallbacks(ticker);
                if (listener != null) listener.onPaused(currentKey, safePosition(), safeDuration());
            }
        } catch (Exception e) {
            Log.e(TAG, "toggle failed", e);
            fail();
        }
    }

    /** Pause only if something is playing. */
    public void pause() {
        // Unlike toggle, never resumes a paused recording.
        if (player != null && prepared && !paused) toggle();
    }

    public void stop() {
        // Sends onStopped but keeps the listener; release clears it as well.
        stopInternal(true);
    }

    /** Stop playback and drop the listener. */
    public void release() {
        stopInternal(true);
        listener = null;
    }

    /**
     * Reads the key and listener before stopInternal clears them. The stop is silent, so the
     * listener gets onError only, never onStopped as well.
     */
    private void fail() {
        String key = currentKey;
        Listener l = listener;
        stopInternal(false);
        if (l != null) l.onError(key);
    }

    private void stopInternal(boolean notify) {
        handler.removeCallbacks(ticker);
        String key = currentKey;
        Listener l = listener;
        if (player != null) {
            try { player.reset(); } catch (Exception ignore) {}
            try { player.release(); } catch (Exception ignore) {}
            player = null;
        }
        currentKey = null;
        prepared = false;
        paused = false;
        if (notify && l != null && key != null) l.onStopped(key);
    }

    private int safePosition() {
        // Clamped at 0, and 0 is returned if the player is in a state where the query throws.
        try { return player != null ? Math.max(0, player.getCurrentPosition()) : 0; }
        catch (Exception e) { return 0; }
    }

    private int safeDuration() {
        try { return player != null ? Math.max(0, player.getDuration()) : 0; }
        catch (Exception e) { return 0; }
    }

    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            // The loop ends on its own once the player is stopped or paused, because the run
            // returns without posting itself again.
            if (player == null || !prepared || paused) return;
            int pos = 0, dur = 0;
            try { pos = player.getCurrentPosition(); dur = player.getDuration(); } catch (Exception ignore) {}
            if (listener != null && currentKey != null) {
                listener.onProgress(currentKey, Math.max(0, pos), Math.max(0, dur));
            }
            // About two progress events per second; ten seconds of playback yields roughly 20
            // onProgress calls.
            handler.postDelayed(this, 500);
        }
    };
}
