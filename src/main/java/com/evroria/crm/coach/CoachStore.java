package com.evroria.crm.coach;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tiny SharedPreferences-backed store for the coach.
 *
 * <p>Persists these blobs as JSON strings:
 *   <ul>
 *     <li>{@code state_json} - accumulator state.</li>
 *     <li>{@code config_json} - cached coach config, with its save time in
 *         {@code config_at}. Absent until a config has been saved.</li>
 *     <li>{@code suggestions_json} - cached suggestions, with their save time in
 *         {@code suggestions_at}.</li>
 *     <li>{@code event_queue} - a FIFO queue of events awaiting sync (capped at 500
 *         so it can't grow unbounded).</li>
 *   </ul>
 *
 * This class is IO-only (Android SharedPreferences). The pure decision logic lives in
 * {@link CoachRules}.
 */
public final class CoachStore {

    private static final String TAG = "CoachStore";
    public static final String PREFS_NAME = "evroria_coach_prefs";

    private static final String KEY_STATE = "state_json";
    private static final String KEY_CONFIG = "config_json";
    private static final String KEY_CONFIG_AT = "config_at";
    private static final String KEY_SUGGESTIONS = "suggestions_json";
    private static final String KEY_SUGGESTIONS_AT = "suggestions_at";
    private static final String KEY_QUEUE = "event_queue";

    /** Newest 500 events kept - older entries are dropped on enqueue. */
    public static final int MAX_QUEUE = 500;

    private final SharedPreferences sp;

    public CoachStore(Context context) {
        // The application context keeps the store from holding on to an Activity.
        this.sp = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // --- accumulator state ----------------------------------------------

    /** Read the accumulator state. Returns an empty JSONObject on first use. */
    public synchronized JSONObject loadState() {
        return readObject(KEY_STATE);
    }

    public synchronized void saveState(JSONObject state) {
        try {
            // apply() updates the in-memory prefs at once and writes to disk in the background. A
            // disk failure is not reported here.
            sp.edit().putString(KEY_STATE, state != null ? state.toString() : "{}").apply();
        } catch (Exception e) {
            Log.w(TAG, "saveState failed: " + e.getMessage());
        }
    }

    // --- coach config ----------------------------------------------------

    /** Read the cached coach config. Returns null when none is stored, or it is empty or corrupt. */
    public synchronized JSONObject loadConfig() {
        JSONObject o = readObject(KEY_CONFIG);
        // An empty object is treated as absent. saveConfig(null) stores "", which therefore reads
        // back as null.
        return o.length() == 0 ? null : o;
    }

    public synchronized void saveConfig(JSONObject config) {
        try {
            sp.edit()
                    .putString(KEY_CONFIG, config != null ? config.toString() : "")
                    .putLong(KEY_CONFIG_AT, System.currentTimeMillis())
                    .apply();
        } catch (Exception e) {
            Log.w(TAG, "saveConfig failed: " + e.getMessage());
        }
    }

    public synchronized long configSavedAt() {
        try {
            return sp.getLong(KEY_CONFIG_AT, 0L);
        } catch (Exception e) {
            return 0L;
        }
    }

    // --- suggestions ------------------------------------------------------

    /** Cached suggestions, or null if none saved yet. */
    public synchronized JSONObject loadSuggestions() {
        JSONObject o = readObject(KEY_SUGGESTIONS);
        return o.length() == 0 ? null : o;
    }

    public synchronized void saveSuggestions(JSONObject data) {
        try {
            sp.edit()
                    .putString(KEY_SUGGESTIONS, data != null ? data.toString() : "")
                    .putLong(KEY_SUGGESTIONS_AT, System.currentTimeMillis())
                    .apply();
        } catch (Exception e) {
            Log.w(TAG, "saveSuggestions failed: " + e.getMessage());
        }
    }

    public synchronized long suggestionsSavedAt() {
        try {
            return sp.getLong(KEY_SUGGESTIONS_AT, 0L);
        } catch (Exception e) {
            return 0L;
        }
    }

    // --- event queue -----------------------------------------------------

    public synchronized void enqueueEvent(JSONObject event) {
        if (event == null) return;
        try {
            // The whole queue is read, extended and rewritten on every enqueue.
            JSONArray q = readArray(KEY_QUEUE);
            q.put(event);
            // Cap: keep the NEWEST MAX_QUEUE entries so the prefs file can't grow
            // without bound.
            while (q.length() > MAX_QUEUE) {
                // Drops only the oldest overflow. Example: 501 entries => the oldest one is
                // removed.
                q = dropFirst(q, q.length() - MAX_QUEUE);
            }
            sp.edit().putString(KEY_QUEUE, q.toString()).apply();
        } catch (Exception e) {
            Log.w(TAG, "enqueueEvent failed: " + e.getMessage());
        }
    }

    /** Up to {@code max} oldest queued events (FIFO). Does NOT remove them - call
     *  {@link #removeFirst(int)} once they are handled. */
    public synchronized JSONArray peekEvents(int max) {
        JSONArray q = readArray(KEY_QUEUE);
        // max <= 0 returns the whole queue.
        if (max <= 0 || q.length() <= max) return q;
        JSONArray out = new JSONArray();
        for (int i = 0; i < max; i++) {
            JSONObject o = q.optJSONObject(i);
            if (o != null) out.put(o);
        }
        return out;
    }

    public synchronized int queueSize() {
        return readArray(KEY_QUEUE).length();
    }

    /** Drop the {@code n} oldest queued events. */
    public synchronized void removeFirst(int n) {
        if (n <= 0) return;
        try {
            JSONArray q = readArray(KEY_QUEUE);
            // n at or beyond the queue length leaves it empty.
            JSONArray rest = dropFirst(q, n);
            sp.edit().putString(KEY_QUEUE, rest.toString()).apply();
        } catch (Exception e) {
            Log.w(TAG, "removeFirst failed: " + e.getMessage());
        }
    }

    public synchronized void clearQueue() {
        try {
            sp.edit().putString(KEY_QUEUE, "[]").apply();
        } catch (Exception e) {
            Log.w(TAG, "clearQueue failed: " + e.getMessage());
        }
    }

    // --- helpers -----------------------------------------------------------

    private JSONObject readObject(String key) {
        try {
            String raw = sp.getString(key, "");
            // A missing key reads as an empty object, the same as a first use.
            if (raw == null || raw.isEmpty()) return new JSONObject();
            return new JSONObject(raw);
        } catch (Exception e) {
            Log.w(TAG, "corrupt " + key + ", resetting: " + e.getMessage());
            return new JSONObject();
        }
    }

    private JSONArray readArray(String key) {
        try {
            String raw = sp.getString(key, "");
            if (raw == null || raw.isEmpty()) return new JSONArray();
            return new JSONArray(raw);
        } catch (Exception e) {
            Log.w(TAG, "corrupt " + key + ", resetting: " + e.getMessage());
            return new JSONArray();
        }
    }

    private static JSONArray dropFirst(JSONArray q, int n) {
        JSONArray out = new JSONArray();
        for (int i = n; i < q.length(); i++) {
            JSONObject o = q.optJSONObject(i);
            // Entries that are not JSON objects are discarded when the queue is copied.
            if (o != null) out.put(o);
        }
        return out;
    }
}
