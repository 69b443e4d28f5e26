package com.evroria.crm.coach;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.evroria.crm.data.ApiClient;
import com.evroria.crm.data.PrefsManager;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateful core of the mobile work coach.
 *
 * Hook signals land here; a wall-clock tick re-evaluates the rules every
 * 60 s from absolute timestamps:
 *
 *   - work signals move the idle anchor; a gap during work hours is idle time
 *   - a location fix outside the office during work hours starts an outside
 *     stretch; coming back inside ends it and clears its nudge
 *   - breaks pause idle and outside timing up to `break_cap_minutes` per day
 *   - work-hours transitions resume or pause timing
 *   - events are queued in the store and flushed to the server in batches,
 *     removed locally only after the server confirms them
 *
 * Threading: singleton, thread-safe entry points. All engine state is
 * guarded by `lock`. Listener/broadcast callbacks are dispatched on the
 * main looper outside the lock.
 */
public final class CoachEngine {

    private static final String TAG = "CoachEngine";

    public static final String ACTION_COACH_CHANGED =
            "com.evroria.crm.COACH_CHANGED";
    /** Broadcast that asks the engine to start a break. */
    public static final String ACTION_COACH_BREAK =
            "com.evroria.crm.COACH_BREAK";
    public static final String EXTRA_BREAK_MINUTES = "minutes";
    public static final String EXTRA_BREAK_REASON = "reason";
    public static final String EXTRA_SNAPSHOT = "snapshot";

    private static final long TICK_MS = 60_000L;
    private static final long MINUTE_MS = 60_000L;
    /** Gap after which persisted timing is dropped as stale. */
    private static final long RESTART_GAP_MS = 10L * MINUTE_MS;
    /** Delay of the first tick after start. */
    private static final long FIRST_TICK_DELAY_MS = 1_500L;
    private static final long FLUSH_MS = 2L * MINUTE_MS;
    private static final int FLUSH_BATCH = 200;
    /** Minimum gap between two counted app_active signals. */
    private static final long APP_ACTIVE_THROTTLE_MS = 30_000L;
    private static final int DEFAULT_BREAK_MINUTES = 10;
    private static final int MAX_BREAK_MINUTES = 240;
    /** A call this stale is almost certainly a missed call-idle. */
    private static final long CALL_STALE_MS = 3L * 60L * MINUTE_MS;
    private static final long SESSION_STALE_MS = 30L * MINUTE_MS;
    /** Location fixes older than this are not used for geofencing. */
    private static final long LOCATION_STALE_MS = 30L * MINUTE_MS;
    /** Fixes worse than this (metres) are not used for geofencing. */
    private static final double MAX_FIX_ACCURACY_M = 1_500d;

    private static final long CONFIG_REFRESH_MS = 15L * MINUTE_MS;
    private static final long CONFIG_RETRY_MS = 5L * MINUTE_MS;

    /** Singleton clock seam — tests drive time deterministically. */
    static volatile LongSupplier clock = () -> System.currentTimeMillis();

    /**
     * If the test clock throws, the system clock is used.
     */
    private static long now() {
        try {
            return clock.getAsLong();
        } catch (Throwable t) {
            return System.currentTimeMillis();
        }
    }

    /**
     * Event types sent to POST /mobile/coach/events. Anything else is
     * dropped before it is queued.
     */
    private static final Set<String> SERVER_EVENT_TYPES = new HashSet<>(Arrays.asList(
            "call", "wa_message", "app_active", "crm_action",
            "idle_start", "idle_end", "nudge", "warning",
            "outside_start", "outside_end", "break_start", "break_end",
            "session_start", "session_end"));

    /** Observer for live engine changes (called on the main thread). */
    public interface Listener {
        void onCoachChanged(@NonNull JSONObject snapshot);
    }

    private final Context app;
    private final Handler handler;
    private final Object lock = new Object();
    private final CopyOnWriteArrayList<Listener> listeners =
            new CopyOnWriteArrayList<>();
    private final CoachStore store;
    private final CoachNotifier notifier;
    private final SimpleDateFormat tsFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private final SimpleDateFormat dayFormat =
            new SimpleDateFormat("yyyyMMdd", Locale.US);
    private final TimeZone tz = TimeZone.getDefault();

    private static volatile CoachEngine instance;

    // ---- Config ----
    private CoachRules.Config config = new CoachRules.Config();
    private JSONObject configJson = null;
    private boolean configLoaded = false;
    private long configFetchedAt = 0L;
    private long configAttemptAt = 0L;
    private boolean fetchingConfig = false;

    // ---- Suggestions ----
    private JSONObject suggestions = null;
    private long suggestionsAt = 0L;
    private long suggestionsAttemptAt = 0L;
    private boolean fetchingSuggestions = false;
    private final List<Runnable> suggestionCallbacks = new ArrayList<>();
    /**
     * -1 means no suggestions payload has supplied a value yet.
     */
    private int leadsWaiting = -1; // -1 = unknown
    private int followupsOverdue = -1;
    private int targetCalls = -1;
    private int serverCallsToday = -1;

    // ---- Per-day timing & counters (persisted) ----
    private String day = "";
    /** Timestamp of the last work signal, ms. */
    private long lastSignalAt = 0L;
    /** Point idle time is measured from, ms. */
    private long idleAnchor = 0L;
    private long idleStartedAt = 0L;
    private long idleLastNudgeAt = 0L;
    private int idleNudges = 0;
    private boolean idleWarned = false;
    private int idleToday = 0;

    private long outsideSince = 0L;
    private long outsideLastNudgeAt = 0L;
    private int outsideReminders = 0;
    private boolean outsideWarned = false;
    private int outsideToday = 0;

    /** -1 = unknown, 0 = outside, 1 = inside the office geofence. */
    private int insideOffice = -1;
    private double fixLat = Double.NaN;
    private double fixLng = Double.NaN;
    private double fixAcc = 0d;
    private long fixAt = 0L;
    private long insideDecidedAt = 0L;

    private boolean onBreak = false;
    private long breakStartedAt = 0L;
    private int breakPlannedMin = 0;
    private boolean breakHeadsUpSent = false;
    private String breakReason = "";
    private long breakUsedTodayMs = 0L;

    private int warnings = 0;
    private int nudges = 0;
    private int waMessages = 0;
    private int callsToday = 0;
    private boolean wasInHours = false;
    private long lastAppActiveAt = 0L;
    private long lastTickAt = 0L;
    private String state = "disabled";

    // ---- Runtime-only signal flags (not persisted; corrected on restart) ----
    private boolean inCall = false;
    private long callStartedAt = 0L;
    private boolean inSession = false;
    private long sessionLastActivityAt = 0L;

    // ---- Scheduling ----
    private boolean started = false;
    private boolean tickScheduled = false;
    private BroadcastReceiver breakReceiver = null;
    private boolean flushing = false;
    private boolean flushRequested = false;
    private long lastFlushAt = 0L;
    private String lastFlushedState = "";
    private String lastNotifiedSnapshot = "";
    private boolean dirty = false;
    private boolean idleNudgesShown = false;
    private boolean outsideNudgesShown = false;

    private final Runnable tickRunnable = new Runnable() {
        @Override public void run() {
            tick();
        }
    };
    private final Runnable flushRunnable = new Runnable() {
        @Override public void run() {
            maybeFlush(true);
        }
    };

    // ---- Messages delivered from the server ----
    /** Coach tips held while on break or outside work hours. */
    private final ArrayDeque<JSONObject> heldMessages = new ArrayDeque<>();
    /** Recently shown server-message ids, so a message is never shown twice. */
    private final LinkedHashSet<String> shownMessageIds = new LinkedHashSet<>();

    /** Returns the (lazily-created) singleton engine. */
    @NonNull
    public static CoachEngine get(@NonNull Context context) {
        CoachEngine e = instance;
        if (e == null) {
            synchronized (CoachEngine.class) {
                e = instance;
                if (e == null) {
                    if (context == null) throw new IllegalArgumentException("context is null");
                    // The application context is kept, so the singleton never holds an Activity.
                    Context app = context.getApplicationContext() != null
                            ? context.getApplicationContext() : context;
                    e = new CoachEngine(app);
                    instance = e;
                }
            }
        }
        return e;
    }

    /** Returns the engine only if it has already been created, else null. */
    @Nullable
    public static CoachEngine peek() {
        return instance;
    }

    /** Test hook: drops the singleton so a fresh engine can be built. */
    static void resetInstanceForTests() {
        synchronized (CoachEngine.class) {
            instance = null;
        }
    }

    private CoachEngine(@NonNull Context context) {
        this.app = context;
        this.handler = new Handler(Looper.getMainLooper());
        this.store = new CoachStore(context);
        this.notifier = new CoachNotifier(context);
        try {
            // A failed load leaves the field defaults, and the engine still starts.
            loadPersisted();
        } catch (Throwable t) {
            // Never let a bad cache brick the app — start fresh.
            Log.w(TAG, "loadPersisted failed: " + t.getMessage());
        }
    }

    // ---------- Lifecycle ----------

    /**
     * Starts the engine: registers the break action receiver, applies the
     * restart-gap recovery and schedules the 60 s wall-clock tick.
     * Idempotent.
     */
    public void start() {
        try {
            long now = now();
            synchronized (lock) {
                if (started) {
                    // Already running in-process: just ensure the ticker.
                } else {
                    started = true;
                    registerBreakReceiver();
                    notifier.ensureChannels();
                    // Recovery runs before the first persist, so the saved state already reflects
                    // the closed stretches.
                    applyRestartGap(now);
                    persist();
                }
            }
            // Removing pending ticks before reposting makes repeated start() calls restart the
            // first 1.5 s tick rather than stack extra chains.
            handler.removeCallbacks(tickRunnable);
            tickScheduled = true;
            handler.postDelayed(tickRunnable, FIRST_TICK_DELAY_MS);
        } catch (Throwable t) {
            Log.e(TAG, "start failed: " + t.getMessage());
        }
    }

    // ---------- Signals ----------

    /**
     * Feeds one hook signal. Safe to call from any thread; never throws.
     * `meta` carries optional fields like {@code lead_id},
     * {@code duration} (call, seconds) or {@code recipient}.
     */
    public void signal(@NonNull String type, @Nullable JSONObject meta) {
        if (type == null) return;
        try {
            final String t = type.trim().toLowerCase(Locale.US);
            if (t.isEmpty()) return;
            final long now = now();
            boolean changed;
            synchronized (lock) {
                // State is mutated and saved under the lock. Publishing happens after the lock is
                // released.
                changed = handleSignal(t, meta, now);
                if (changed) persist();
            }
            if (changed) publishIfChanged();
        } catch (Throwable t) {
            Log.w(TAG, "signal(" + type + ") failed: " + t.getMessage());
        }
    }

    /** Starts a break, or extends the running one. Never throws. */
    public void startBreak(@Nullable String reason, int minutes) {
        try {
            final long now = now();
            synchronized (lock) {
                ensureDay(now);
                // Zero or negative means the 10 min default. Anything over 240 is cut to 240.
                int min = minutes <= 0
                        ? DEFAULT_BREAK_MINUTES
                        : Math.min(minutes, MAX_BREAK_MINUTES);
                String why = reason == null ? "" : reason.trim();

                if (onBreak) {
                    // Already on break: extend the plan instead of resetting.
                    int elapsed = CoachRules.minutesBetween(breakStartedAt, now);
                    // Extending adds to the minutes already elapsed. Example: 7 min into a break,
                    // extend by 10, plan becomes 17, never above 240.
                    breakPlannedMin = Math.min(MAX_BREAK_MINUTES, elapsed + min);
                    breakHeadsUpSent = false;
                    // A new plan gets a fresh heads-up, so the old one is cancelled and the flag
                    // re-armed.
                    notifier.cancelBreak();
                    if (!why.isEmpty()) breakReason = why;
                } else {
                    onBreak = true;
                    breakStartedAt = now;
                    breakPlannedMin = min;
                    breakReason = why;
                    breakHeadsUpSent = false;
                    notifier.cancelBreak();
                    JSONObject meta = new JSONObject();
                    meta.put("reason", why);
                    meta.put("planned_minutes", min);
                    queueEvent("break_start", now, min, null, null, null, meta, true);
                    // A new break clears the shown coach notifications.
                    notifier.cancelAll();
                }
                markDirty();
                persist();
            }
            publishIfChanged();
        } catch (Throwable t) {
            Log.w(TAG, "startBreak failed: " + t.getMessage());
        }
    }

    /** Ends an active break now (manual "I'm back"). Never throws. */
    public void endBreak() {
        try {
            long now = now();
            synchronized (lock) {
                ensureDay(now);
                endBreakInternal(now, "manual");
                persist();
            }
            publishIfChanged();
        } catch (Throwable t) {
            Log.w(TAG, "endBreak failed: " + t.getMessage());
        }
    }

    /**
     * Shows messages delivered from the server. A message already shown is
     * ignored. Coach tips ({@code coach_*}) are held while on break or
     * outside work hours and shown later from the tick; everything else is
     * shown at once.
     */
    public void deliverMessages(@Nullable JSONArray messages) {
        if (messages == null) return;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.optJSONObject(i);
            if (m == null) continue;
            String id = m.optString("id", "");
            if (id.isEmpty() || shownMessageIds.contains(id)) continue;
            String type = m.optString("type", "");
            // Only coaching tips wait for a quiet moment to pass.
            boolean tip = type.startsWith("coach_");
            boolean quiet;
            synchronized (lock) {
                // Before any config is loaded, only a break counts as quiet, so tips are shown at
                // any hour.
                quiet = onBreak || (configLoaded
                        && !CoachRules.isWorkTime(config, now(), tz));
            }
            if (tip && quiet) {
                // A held tip is not yet recorded as shown. The same id can be held twice, but
                // flushHeldMessages shows it once.
                heldMessages.add(m);
                continue;
            }
            shownMessageIds.add(id);
            // The id history is capped at 200. The oldest insertion is dropped first.
            if (shownMessageIds.size() > 200) {
                shownMessageIds.remove(shownMessageIds.iterator().next());
            }
            notifier.showMessage(id, type,
                    m.optString("title", ""), m.optString("body", ""));
        }
    }

    /** Shows up to two held coach tips once it is no longer quiet. */
    private void flushHeldMessages(long now) {
        if (heldMessages.isEmpty()) return;
        boolean quiet;
        synchronized (lock) {
            quiet = onBreak || (configLoaded
                    && !CoachRules.isWorkTime(config, now, tz));
        }
        if (quiet) return;
        int shown = 0;
        JSONObject m;
        // At most two held tips per tick. The rest wait for later ticks in arrival order.
        while (shown < 2 && (m = heldMessages.poll()) != null) {
            String id = m.optString("id", "");
            // An id already shown is dropped without counting toward the two.
            if (shownMessageIds.contains(id)) continue;
            shownMessageIds.add(id);
            notifier.showMessage(id, m.optString("type", ""),
                    m.optString("title", ""), m.optString("body", ""));
            shown++;
        }
    }

    // ---------- Observable state ----------

    public boolean isOnBreak() {
        synchronized (lock) {
            return onBreak;
        }
    }

    /**
     * Current counters/state for the activity card and listeners.
     * leads_waiting and followups_overdue come from the last suggestions
     * fetch. Never null, never throws.
     */
    @NonNull
    public JSONObject snapshot() {
        JSONObject s = new JSONObject();
        try {
            synchronized (lock) {
                long now = now();
                boolean enabled = configLoaded && config.enabled;
                boolean inHours = configLoaded
                        && CoachRules.isWorkTime(config, now, tz);
                CoachRules.Decision d = null;
                String st = "disabled";
                if (enabled) {
                    d = CoachRules.evaluate(buildInput(now));
                    st = d.state;
                }
                // Current idle minutes are added only while the rules report idle. Outside minutes
                // are added whenever a decision exists.
                int curIdle = (d != null && d.idle) ? d.idleMinutes : 0;
                int curOut = d != null ? d.outsideMinutes : 0;
                long breakCur = onBreak ? clampedBreakElapsed(now) : 0L;
                s.put("state", st);
                s.put("idle_minutes", idleToday + curIdle);
                s.put("quiet_minutes", d != null ? d.quietMinutes : 0);
                s.put("outside_minutes", outsideToday + curOut);
                // Whole minutes, floored. Example: 59 s of break reads 0.
                s.put("break_minutes", (int) ((breakUsedTodayMs + breakCur) / MINUTE_MS));
                s.put("break_left_minutes", onBreak && breakPlannedMin > 0
                        ? Math.max(0, breakPlannedMin - (int) (breakCur / MINUTE_MS)) : 0);
                s.put("break_reason", breakReason == null ? "" : breakReason);
                s.put("break_cap_minutes", config.breakCapMinutes);
                s.put("warnings", warnings);
                s.put("nudges", nudges);
                s.put("wa_messages", waMessages);
                s.put("calls_today", callsToday);
                s.put("last_signal_at", lastSignalAt);
                s.put("on_break", onBreak);
                s.put("in_work_hours", inHours);
                s.put("config_loaded", configLoaded);
                s.put("office_set", config.hasOffice());
                s.put("enabled", enabled);
                s.put("in_call", inCall);
                s.put("in_session", inSession);
                // Unknown geofence is reported as JSON null, not false.
                s.put("inside_office", insideOffice == -1
                        ? JSONObject.NULL : (insideOffice == 1));
                s.put("leads_waiting", leadsWaiting);
                s.put("followups_overdue", followupsOverdue);
                s.put("day", day);
            }
        } catch (Throwable t) {
            Log.w(TAG, "snapshot failed: " + t.getMessage());
        }
        return s;
    }

    @Nullable
    public JSONObject lastSuggestions() {
        synchronized (lock) {
            return suggestions;
        }
    }

    // ---------- Suggestions ----------

    /**
     * Refreshes suggestions from the server. `onDone` always fires on the
     * main thread, on success or failure. No fetch (callback still fires)
     * when not logged in.
     */
    public void refreshSuggestions(@Nullable Runnable onDone) {
        try {
            if (!isLoggedIn()) {
                runOnMain(onDone);
                return;
            }
            synchronized (lock) {
                // The callback is queued even when a fetch is already running. finishSuggestions
                // drains every queued callback once that fetch ends.
                if (onDone != null) suggestionCallbacks.add(onDone);
                if (fetchingSuggestions) return;
                fetchingSuggestions = true;
                suggestionsAttemptAt = now();
            }
            ApiClient.getInstance(app).get("/mobile/coach/today", new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        JSONObject data = response != null
                                ? response.optJSONObject("data") : null;
                        if (data != null) {
                            synchronized (lock) {
                                suggestions = data;
                                suggestionsAt = now();
                                extractNumbers(data);
                                store.saveSuggestions(data);
                            }
                        }
                    } catch (Throwable t) {
                        Log.w(TAG, "suggestions parse failed: " + t.getMessage());
                    }
                    finishSuggestions();
                }

                @Override
                public void onError(String error) {
                    Log.w(TAG, "suggestions fetch failed: " + error);
                    finishSuggestions();
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "refreshSuggestions failed: " + t.getMessage());
            // Also runs on a synchronous failure, so queued callbacks still fire and the in-flight
            // flag is cleared.
            finishSuggestions();
        }
    }

    // ---------- Config (read-only surface) ----------

    /**
     * Read-only view of the current config. Once a config has been applied
     * this is the server payload as received; before that it is the safe
     * default with loaded=false, enabled=false, office=null. Never null,
     * never throws.
     */
    @NonNull
    public JSONObject config() {
        synchronized (lock) {
            // Callers receive the stored payload object itself.
            if (configJson != null) return configJson;
            JSONObject o = new JSONObject();
            try {
                o.put("loaded", false);
                o.put("enabled", false);
                o.put("work_start", config.workStart);
                o.put("work_end", config.workEnd);
                o.put("work_days", new JSONArray(config.workDays));
                o.put("lunch_start", config.lunchStart);
                o.put("lunch_end", config.lunchEnd);
                o.put("idle_minutes", config.idleMinutes);
                o.put("remind_every", config.remindEvery);
                o.put("warn_after", config.warnAfter);
                o.put("outside_minutes", config.outsideMinutes);
                o.put("outside_reminders", config.outsideReminders);
                o.put("break_cap_minutes", config.breakCapMinutes);
                o.put("count_whatsapp", config.countWhatsapp);
                o.put("daily_call_target", config.dailyCallTarget);
                o.put("daily_message_target", config.dailyMessageTarget);
                o.put("office", JSONObject.NULL);
            } catch (Throwable ignore) {
                // defaults-only object cannot realistically throw
            }
            return o;
        }
    }

    // ---------- Listeners ----------

    /** Registers a main-thread observer; duplicate registrations are no-ops. */
    public void addListener(@NonNull Listener listener) {
        // Duplicate registrations are ignored, so a listener is called once per change.
        if (listener != null) listeners.addIfAbsent(listener);
    }

    public void removeListener(@Nullable Listener listener) {
        if (listener != null) listeners.remove(listener);
    }

    // ---------- Location (geofence) ----------

    /**
     * Feeds one location fix for geofence classification. Inside the office
     * ends any active outside stretch; outside starts one while coaching is
     * active and no allowed break is running. Never throws.
     */
    public void onLocation(double lat, double lng, double accuracyM) {
        onLocation(lat, lng, accuracyM, now());
    }

    /**
     * As {@link #onLocation(double, double, double)} but with an explicit
     * fix time; a fix older than 30 min is not classified and the geofence
     * decision falls back to unknown. `fixTimeMs <= 0` = unknown time.
     */
    public void onLocation(double lat, double lng, double accuracyM, long fixTimeMs) {
        try {
            // A fix at exactly 0,0 is treated as no fix and ignored.
            if (Double.isNaN(lat) || Double.isNaN(lng)
                    || (lat == 0d && lng == 0d)) {
                return;
            }
            final long now = now();
            synchronized (lock) {
                ensureDay(now);
                // Only a fix more than 30 min in the past counts as stale. A fix time in the
                // future counts as fresh.
                if (fixTimeMs > 0L && now - fixTimeMs > LOCATION_STALE_MS) {
                    // Stale fix: never classify it as current.
                    if (insideOffice != -1) {
                        insideOffice = -1;
                        if (outsideSince > 0L) endOutsideStretch(now);
                        markDirty();
                        persist();
                    }
                    return;
                }
                fixLat = lat;
                fixLng = lng;
                // NaN or negative accuracy is stored as 0 and treated as a precise fix.
                fixAcc = !Double.isNaN(accuracyM) && accuracyM >= 0d ? accuracyM : 0d;
                // Freshness is tracked from arrival time, not from `fixTimeMs`.
                fixAt = now;
                if (!config.hasOffice()) {
                    insideOffice = -1;
                    if (outsideSince > 0L) endOutsideStretch(now);
                    markDirty();
                } else if (fixAcc <= MAX_FIX_ACCURACY_M) {
                    boolean outside = CoachRules.isOutsideOffice(lat, lng,
                            fixAcc, config.officeLat, config.officeLng,
                            config.officeRadiusM);
                    insideOffice = outside ? 0 : 1;
                    insideDecidedAt = now;
                    if (!outside && outsideSince > 0L) {
                        endOutsideStretch(now); // nudge clears immediately
                    } else if (outside && outsideSince == 0L
                            && coachingActive(now) && !onAllowedBreak(now)) {
                        startOutsideStretch(now);
                    }
                    markDirty();
                }
                // Inaccurate fixes do not overwrite a previous decision.
                persist();
            }
            publishIfChanged();
        } catch (Throwable t) {
            Log.w(TAG, "onLocation failed: " + t.getMessage());
        }
    }

    // ---------- Config refresh / flush ----------

    /** Fetches config now; no-op when logged out or a fetch is running. */
    public void refreshConfig() {
        try {
            fetchConfig();
        } catch (Throwable t) {
            Log.w(TAG, "refreshConfig failed: " + t.getMessage());
        }
    }

    /** Flushes queued events to the server now (fire-and-forget). */
    public void flushNow() {
        try {
            maybeFlush(true);
        } catch (Throwable t) {
            Log.w(TAG, "flushNow failed: " + t.getMessage());
        }
    }

    // ====================================================================
    // Internals
    // ====================================================================

    /** @return true if any persisted field changed. Caller holds {@code lock}. */
    private boolean handleSignal(@NonNull String type, @Nullable JSONObject meta,
                                 long now) throws Exception {
        switch (type) {
            case "app_active": {
                // The throttle is checked before anything else. A throttled signal returns false,
                // so nothing is persisted or published. Example: signals at 0 s and 20 s count
                // once, and the next one counts from 30 s.
                if (now - lastAppActiveAt < APP_ACTIVE_THROTTLE_MS) return false;
                lastAppActiveAt = now;
                ensureDay(now);
                // The throttle timestamp has already moved, but returning false skips persist.
                // While on break it is updated in memory only.
                if (onBreak) return false; // a break running is not work activity
                queueEvent("app_active", now, null, null, null, null, null, false);
                workSignal(now, false);
                return true;
            }
            case "call_start": {
                ensureDay(now);
                inCall = true;
                callStartedAt = now;
                // Call, WhatsApp, CRM and session signals pass true and end a running break.
                // app_active and unknown signals do not.
                workSignal(now, true); // taking a call ends a break
                return true;
            }
            case "call_idle": {
                if (!inCall) return false;
                inCall = false;
                markDirty();
                return true;
            }
            case "call": {
                ensureDay(now);
                inCall = false;
                callsToday += 1;
                int duration = meta != null ? meta.optInt("duration", 0) : 0;
                // Duration is seconds, rounded to whole minutes. Example: 90 s gives 2, 29 s gives
                // 0, and a negative value gives 0.
                int minutes = (int) Math.round(Math.max(0, duration) / 60d);
                queueEvent("call", now, minutes, null, null,
                        leadIdOf(meta), meta, false);
                workSignal(now, true);
                return true;
            }
            case "wa_message": {
                // Before any config is loaded, WhatsApp messages are counted.
                if (configLoaded && !config.countWhatsapp) {
                    return false; // WhatsApp messages are not counted
                }
                ensureDay(now);
                waMessages += 1;
                String recipient = meta != null
                        ? meta.optString("recipient", "") : "";
                queueEvent("wa_message", now, null, null, recipient,
                        leadIdOf(meta), meta, false);
                workSignal(now, true);
                return true;
            }
            case "crm_action": {
                ensureDay(now);
                queueEvent("crm_action", now, null, null, null,
                        leadIdOf(meta), meta, false);
                workSignal(now, true);
                return true;
            }
            case "session_start": {
                ensureDay(now);
                inSession = true;
                sessionLastActivityAt = now;
                queueEvent("session_start", now, null, null, null,
                        null, meta, false);
                workSignal(now, true);
                return true;
            }
            case "session_end": {
                ensureDay(now);
                inSession = false;
                queueEvent("session_end", now, null, null, null,
                        null, meta, false);
                workSignal(now, true);
                return true;
            }
            default: {
                // Any other signal still counts as work activity, without
                // ending a break or queueing an event.
                ensureDay(now);
                workSignal(now, false);
                return true;
            }
        }
    }

    /**
     * A work signal at `now`: ends any running idle stretch and the idle
     * nudge level, moves the idle anchor here, and — when `endsBreak` —
     * ends a running break. Caller holds {@code lock}.
     */
    private void workSignal(long now, boolean endsBreak) {
        lastSignalAt = now;
        if (inSession) sessionLastActivityAt = now;
        if (onBreak && endsBreak) endBreakInternal(now, "work_signal");
        if (idleStartedAt > 0L) endIdleStretch(now);
        idleAnchor = now;
        idleNudges = 0;
        idleLastNudgeAt = 0L;
        idleWarned = false;
        if (idleNudgesShown) {
            notifier.cancel("idle");
            idleNudgesShown = false;
        }
        markDirty();
    }

    /**
     * The 60 s wall-clock tick: recomputes everything from absolute
     * timestamps. Reschedules itself in all paths — an exception degrades
     * to the next tick, never ends the engine.
     */
    private void tick() {
        // Cleared first so the `finally` block can always post the next tick.
        tickScheduled = false;
        try {
            long now = now();
            boolean loggedIn = isLoggedIn();
            synchronized (lock) {
                ensureDay(now);
                // Stale call state (lost end events, crashes).
                if (inCall && callStartedAt > 0L
                        && now - callStartedAt > CALL_STALE_MS) {
                    inCall = false;
                    markDirty();
                }
                // Stale geofence decision → unknown, so no phantom outside time.
                if (insideOffice != -1 && insideDecidedAt > 0L
                        && now - insideDecidedAt > LOCATION_STALE_MS) {
                    insideOffice = -1;
                    if (outsideSince > 0L) endOutsideStretch(now);
                    markDirty();
                }
                try {
                    flushHeldMessages(now);
                } catch (Throwable ignore) {
                    // tip delivery must never break the tick
                }
                // Planned break end, or a heads-up a minute before it.
                if (onBreak && breakPlannedMin > 0
                        && now >= breakStartedAt + (long) breakPlannedMin * MINUTE_MS) {
                    // The break closes at its planned end timestamp, not at `now`. A tick that
                    // runs late therefore cannot book extra break time.
                    endBreakInternal(breakStartedAt + (long) breakPlannedMin * MINUTE_MS,
                            "timeout");
                } else if (onBreak && breakPlannedMin > 1
                        && !breakHeadsUpSent
                        && now >= breakStartedAt
                                + (long) (breakPlannedMin - 1) * MINUTE_MS) {
                    breakHeadsUpSent = true;
                    try {
                        notifier.showBreakOver(0, true);
                    } catch (Throwable ignore) {
                        // cosmetic
                    }
                }
                if (!configLoaded || !config.enabled || !loggedIn) {
                    // Logged out / not enabled: the coach stays silent.
                    String st = "disabled";
                    // The reset runs only when there is something to clear, so an idle disabled
                    // engine does not mark itself dirty. The dirty flag is forced a few lines
                    // later anyway.
                    if (!st.equals(state) || wasInHours || idleStartedAt > 0L
                            || outsideSince > 0L) {
                        state = st;
                        wasInHours = false;
                        // A running idle stretch is dropped without an idle_end event or any
                        // minutes booked.
                        idleStartedAt = 0L;
                        if (outsideSince > 0L) endOutsideStretch(now);
                        markDirty();
                    }
                } else {
                    boolean inHours = CoachRules.isWorkTime(config, now, tz);
                    if (inHours && !wasInHours) {
                        onWorkResume(now);
                    } else if (!inHours && wasInHours) {
                        onWorkPause(now);
                    }
                    wasInHours = inHours;

                    // An outside stretch can start here from the last geofence decision, without a
                    // new fix. This covers someone who left the office before hours began or while
                    // on an allowed break.
                    if (inHours && insideOffice == 0 && outsideSince == 0L
                            && !onAllowedBreak(now)) {
                        startOutsideStretch(now);
                    }

                    CoachRules.Decision d = CoachRules.evaluate(buildInput(now));
                    // `idleStartedAt` being non-zero keeps idle_start to one event per stretch.
                    // workSignal or work pause clears it.
                    if (d.idle && idleStartedAt == 0L) {
                        idleStartedAt = now;
                        queueEvent("idle_start", now, d.idleMinutes, null,
                                null, null, null, false);
                        markDirty();
                    }
                    if (d.idleLevel > 0) {
                        fireNudge("idle", d.idleLevel,
                                d.idleMessage, d.idleMinutes, now);
                    }
                    if (d.outsideLevel > 0) {
                        fireNudge("outside", d.outsideLevel,
                                d.outsideMessage, d.outsideMinutes, now);
                    }
                    if (!d.state.equals(state)) {
                        state = d.state;
                        markDirty();
                    }
                }
                lastTickAt = now;
                // Forced dirty so every tick persists `lastTickAt`. applyRestartGap relies on that
                // value being no more than one tick old while the process is alive.
                dirty = true;
                persist();
            }
            // Network housekeeping outside the lock.
            if (loggedIn) {
                if (needsConfigFetch(now)) fetchConfig();
                if (needsSuggestionsFetch(now)) refreshSuggestions(null);
                // An urgent event sets `flushRequested`, so the tick retries it even if the posted
                // flush was skipped.
                if (flushRequested || now - lastFlushAt >= FLUSH_MS) {
                    maybeFlush(false);
                }
            }
            publishIfChanged();
        } catch (Throwable t) {
            Log.e(TAG, "tick failed: " + t.getMessage());
        } finally {
            // Rescheduling in `finally` keeps the tick alive after any exception.
            scheduleTick();
        }
    }

    private void scheduleTick() {
        try {
            // Guards against posting a second tick chain. start() clears pending posts before
            // setting the flag.
            if (tickScheduled) return;
            tickScheduled = true;
            handler.postDelayed(tickRunnable, TICK_MS);
        } catch (Throwable t) {
            Log.w(TAG, "scheduleTick failed: " + t.getMessage());
        }
    }

    /** Fires a nudge/warning notification and books the counters + event. */
    private void fireNudge(@NonNull String kind, int level, @Nullable String message,
                           int minutes, long now) {
        // Level 3 and above counts as a warning. Lower levels are nudges.
        boolean warning = level >= 3;
        try {
            if ("idle".equals(kind)) {
                idleNudges += 1;
                idleLastNudgeAt = now;
                if (warning) idleWarned = true;
                idleNudgesShown = true;
            } else {
                outsideLastNudgeAt = now;
                if (warning) {
                    outsideWarned = true;
                } else {
                    // Only non-warning outside nudges count toward the outside reminder total.
                    outsideReminders += 1;
                }
                outsideNudgesShown = true;
            }
            if (warning) warnings += 1; else nudges += 1;
            JSONObject meta = new JSONObject();
            meta.put("kind", kind);
            meta.put("message", message != null ? message : "");
            queueEvent(warning ? "warning" : "nudge", now, minutes, level,
                    null, null, meta, warning);
            notifier.show(kind, level, message);
            markDirty();
        } catch (Throwable t) {
            Log.w(TAG, "fireNudge failed: " + t.getMessage());
        }
    }

    @NonNull
    private CoachRules.Input buildInput(long now) {
        CoachRules.Input in = new CoachRules.Input();
        in.config = config;
        in.now = now;
        in.timeZone = tz;
        in.lastSignalAt = idleAnchor;
        in.idleStartedAt = idleStartedAt;
        in.lastNudgeAt = idleLastNudgeAt;
        in.nudgeCount = idleNudges;
        in.idleWarned = idleWarned;
        in.idleMinutesToday = idleToday;
        in.onBreak = onBreak;
        in.breakStartedAt = breakStartedAt;
        in.breakPlannedMinutes = breakPlannedMin;
        in.breakUsedToday = (int) (breakUsedTodayMs / MINUTE_MS);
        // Unknown (-1) goes to the rules as null rather than outside.
        in.insideOffice = insideOffice == -1 ? null : (insideOffice == 1);
        in.outsideSince = outsideSince;
        in.outsideReminders = outsideReminders;
        in.outsideLastNudgeAt = outsideLastNudgeAt;
        in.outsideWarned = outsideWarned;
        in.outsideMinutesToday = outsideToday;
        in.inCall = inCall;
        // A session counts as running only if it saw activity within the last 30 min.
        in.inSession = inSession && now - sessionLastActivityAt <= SESSION_STALE_MS;
        in.leadsWaiting = leadsWaiting;
        in.followupsOverdue = followupsOverdue;
        // The larger of the local and server call counts is used. The server value is -1 until
        // suggestions arrive.
        in.callsToday = Math.max(callsToday, serverCallsToday);
        // A positive target from suggestions overrides the config's daily target.
        in.callTarget = targetCalls > 0 ? targetCalls : config.dailyCallTarget;
        return in;
    }

    private void endIdleStretch(long endAt) {
        try {
            // Idle minutes are counted from the anchor, not from idle detection, so the threshold
            // minutes before idle was flagged are included. Example: anchor 10:00, idle flagged
            // 10:15, work signal 10:22 gives about 22 min.
            int minutes = CoachRules.minutesBetween(idleAnchor, endAt);
            idleToday += minutes;
            queueEvent("idle_end", endAt, minutes, null, null, null, null, false);
        } catch (Throwable t) {
            Log.w(TAG, "endIdleStretch failed: " + t.getMessage());
        }
        idleStartedAt = 0L;
        markDirty();
    }

    private void startOutsideStretch(long now) {
        try {
            outsideSince = now;
            outsideReminders = 0;
            outsideLastNudgeAt = 0L;
            outsideWarned = false;
            JSONObject meta = new JSONObject();
            if (!Double.isNaN(fixLat)) {
                meta.put("lat", fixLat);
                meta.put("lng", fixLng);
                // Accuracy and distance are truncated to whole metres.
                meta.put("accuracy_m", (int) fixAcc);
                if (config.hasOffice()) {
                    meta.put("distance_m", (int) CoachRules.haversineMeters(
                            fixLat, fixLng, config.officeLat, config.officeLng));
                }
            }
            queueEvent("outside_start", now, null, null, null, null, meta, true);
        } catch (Throwable t) {
            Log.w(TAG, "startOutsideStretch failed: " + t.getMessage());
        }
        markDirty();
    }

    private void endOutsideStretch(long endAt) {
        try {
            // `outsideSince` may have been pushed forward by breaks, so paused break time is not
            // booked as outside time.
            int minutes = CoachRules.minutesBetween(outsideSince, endAt);
            outsideToday += minutes;
            queueEvent("outside_end", endAt, minutes, null, null, null, null, true);
            if (outsideNudgesShown) {
                notifier.cancel("outside");
                outsideNudgesShown = false;
            }
        } catch (Throwable t) {
            Log.w(TAG, "endOutsideStretch failed: " + t.getMessage());
        }
        outsideSince = 0L;
        outsideReminders = 0;
        outsideLastNudgeAt = 0L;
        outsideWarned = false;
        markDirty();
    }

    /**
     * Closes the active break at `endAt`: books its elapsed time (clamped
     * to the plan) on today's ledger and moves the idle/outside anchors
     * forward by the part that still fit under the daily cap. Caller holds
     * {@code lock}.
     */
    private void endBreakInternal(long endAt, @NonNull String why) {
        if (!onBreak) return;
        try {
            long start = breakStartedAt;
            long elapsed = Math.max(0L, endAt - start);
            if (breakPlannedMin > 0) {
                // A break is never booked longer than its plan. Example: planned 10 min, ended 25
                // min later, booked 10 min.
                elapsed = Math.min(elapsed, (long) breakPlannedMin * MINUTE_MS);
            }
            long remainingCap = Math.max(0L,
                    (long) config.breakCapMinutes * MINUTE_MS - breakUsedTodayMs);
            // Only the part of the break that fits under the remaining daily cap pauses timing.
            // Example: cap 45 min, 40 already used, a 20 min break gives remainingCap 5 min, so
            // paused = 5 min and the other 15 min count as ordinary time.
            long paused = Math.min(elapsed, remainingCap); // actually paused time

            // The break pauses idle timing: re-anchor past the capped part.
            if (idleAnchor > 0L && idleAnchor <= start) {
                // The anchor was set before the break began, so it moves forward by the paused
                // amount. Example: anchor 09:50, break 10:00–10:20 with 20 min paused gives anchor
                // 10:10, so idle still reads 10 min at 10:20.
                idleAnchor += paused;
            } else if (idleAnchor > start && idleAnchor < start + elapsed) {
                // Signal landed mid-break: keep timing from the later of the
                // signal and the end of the paused part.
                idleAnchor = Math.max(idleAnchor, start + paused);
            }
            if (outsideSince > 0L && outsideSince <= start) {
                // Still outside: outside timing pauses during the break.
                outsideSince += paused;
            }
            // The ledger books the full clamped elapsed time, not just the paused part. Time past
            // the cap still uses up the day's break allowance.
            breakUsedTodayMs += elapsed;
            JSONObject meta = new JSONObject();
            meta.put("reason", breakReason != null ? breakReason : "");
            meta.put("ended_by", why);
            queueEvent("break_end", endAt, (int) Math.round(elapsed / (double) MINUTE_MS),
                    null, null, null, meta, true);
            if ("timeout".equals(why)) {
                notifier.showBreakOver((int) Math.round(elapsed / (double) MINUTE_MS), false);
            } else {
                notifier.cancelBreak();
            }
        } catch (Throwable t) {
            Log.w(TAG, "endBreakInternal failed: " + t.getMessage());
        }
        breakHeadsUpSent = false;
        onBreak = false;
        breakStartedAt = 0L;
        breakPlannedMin = 0;
        breakReason = "";
        markDirty();
    }

    /** Current break elapsed ms, clamped to its planned length. */
    private long clampedBreakElapsed(long now) {
        long elapsed = Math.max(0L, now - breakStartedAt);
        if (breakPlannedMin > 0) {
            elapsed = Math.min(elapsed, (long) breakPlannedMin * MINUTE_MS);
        }
        return elapsed;
    }

    /** True while the active break is still within remaining cap headroom. */
    private boolean onAllowedBreak(long now) {
        if (!onBreak) return false;
        long remaining = Math.max(0L,
                (long) config.breakCapMinutes * MINUTE_MS - breakUsedTodayMs);
        // Example: cap 45, used 40, so 5 min remain. A break 6 min in is no longer allowed, and
        // outside timing can start.
        return clampedBreakElapsed(now) <= remaining;
    }

    /** Coaching applies inside enabled work hours. */
    private boolean coachingActive(long now) {
        return configLoaded && config.enabled
                && CoachRules.isWorkTime(config, now, tz);
    }

    /** Work resumed: move the idle anchor to resume and reset nudges. */
    private void onWorkResume(long now) {
        idleAnchor = now;
        idleNudges = 0;
        idleLastNudgeAt = 0L;
        idleWarned = false;
        // Time outside work hours is not a gap, so no idle_end is queued for it.
        idleStartedAt = 0L; // paused outside-hours — not a working gap
        markDirty();
    }

    /** Work paused: close the running idle/outside episodes, clear UI. */
    private void onWorkPause(long now) {
        if (idleStartedAt > 0L) endIdleStretch(now);
        if (outsideSince > 0L) endOutsideStretch(now);
        // Pausing work clears every coach notification, including any held break notice.
        notifier.cancelAll();
        idleNudgesShown = false;
        outsideNudgesShown = false;
        markDirty();
    }

    /** Rolls the per-day counters at midnight (device-local). */
    private void ensureDay(long now) {
        // The day key uses the device default time zone, so the rollover happens at local
        // midnight.
        String today = dayFormat.format(new Date(now));
        if (today.equals(day)) return;
        // An empty day means first run. There is nothing running to close.
        if (!day.isEmpty()) {
            // Close anything running at the day boundary.
            if (idleStartedAt > 0L) endIdleStretch(now);
            if (outsideSince > 0L) endOutsideStretch(now);
            if (onBreak) endBreakInternal(now, "day_end");
        }
        day = today;
        idleToday = 0;
        outsideToday = 0;
        breakUsedTodayMs = 0L;
        warnings = 0;
        nudges = 0;
        waMessages = 0;
        callsToday = 0;
        idleAnchor = now;
        idleNudges = 0;
        idleLastNudgeAt = 0L;
        idleWarned = false;
        idleStartedAt = 0L;
        outsideSince = 0L;
        outsideReminders = 0;
        outsideLastNudgeAt = 0L;
        outsideWarned = false;
        wasInHours = false;
        markDirty();
    }

    /**
     * Restart recovery: if the last persisted tick is more than 10 min old,
     * running idle/outside stretches are closed at that tick and idle timing
     * restarts from now, so no unobserved gap is counted or nudged. A
     * running break is left as it is.
     */
    private void applyRestartGap(long now) {
        // Example: last tick 09:00, start at 09:15. The 15 min gap is over 10 min, so running
        // stretches close at 09:00 and idle timing starts again at 09:15 instead of counting the
        // dead time.
        if (lastTickAt > 0L && now - lastTickAt > RESTART_GAP_MS) {
            if (idleStartedAt > 0L) endIdleStretch(lastTickAt);
            if (outsideSince > 0L) endOutsideStretch(lastTickAt);
            idleAnchor = now;
            idleNudges = 0;
            idleLastNudgeAt = 0L;
            idleWarned = false;
            // Geofence is stale across a dead process too — reclassify from
            // the next live fix instead of trusting a frozen value.
            insideOffice = -1;
            markDirty();
        }
        // Runtime-only flags never survive a process death; signals will
        // re-set them truthfully.
        inCall = false;
        inSession = false;
    }

    /** Queues an event for the server batch (server types only). */
    private void queueEvent(@NonNull String type, long at, @Nullable Integer minutes,
                            @Nullable Integer level, @Nullable String recipient,
                            @Nullable String leadId, @Nullable JSONObject meta,
                            boolean urgent) {
        try {
            if (!SERVER_EVENT_TYPES.contains(type)) return;
            // Once a loaded config disables the coach, nothing is queued. Before any config,
            // events are queued and wait for an enabled config to be uploaded.
            if (configLoaded && !config.enabled) return; // disabled: queue nothing
            JSONObject ev = new JSONObject();
            ev.put("type", type);
            // `at` is device-local wall time and `ts` is epoch milliseconds for the same instant.
            ev.put("at", tsFormat.format(new Date(at)));
            ev.put("ts", at);
            if (minutes != null) ev.put("minutes", minutes.intValue());
            if (level != null) ev.put("level", level.intValue());
            if (recipient != null && !recipient.isEmpty()) ev.put("recipient", recipient);
            if (leadId != null && !leadId.isEmpty()) ev.put("lead_id", leadId);
            if (meta != null && meta.length() > 0) ev.put("meta", meta);
            store.enqueueEvent(ev);
            // Urgent events post a flush right away instead of waiting for the 2 min interval.
            if (urgent) {
                flushRequested = true;
                handler.post(flushRunnable);
            }
        } catch (Throwable t) {
            Log.w(TAG, "queueEvent(" + type + ") failed: " + t.getMessage());
        }
    }

    /**
     * Uploads queued events (oldest first, up to 200) with the current
     * state snapshot, removing them only on success and keeping them
     * locally otherwise. Skips empty batches when nothing changed since
     * the last confirmed flush.
     */
    private void maybeFlush(boolean force) {
        try {
            if (!isLoggedIn()) return;
            final JSONArray events;
            final JSONObject snap;
            final String snapStr;
            final int n;
            synchronized (lock) {
                // At most one upload is in flight. Both callbacks and the catch path clear
                // `flushing`.
                if (flushing) return;
                // Nothing is uploaded until a config has enabled the coach.
                if (!configLoaded || !config.enabled) return;
                events = store.peekEvents(FLUSH_BATCH);
                // snapshot() takes `lock` again. Java monitors are reentrant, so this does not
                // block.
                snap = snapshot();
                snapStr = snap.toString();
                // Nothing is sent when the queue is empty and the snapshot matches the last
                // confirmed one. A changed snapshot alone still triggers an upload.
                if (events.length() == 0 && snapStr.equals(lastFlushedState)) {
                    return;
                }
                flushing = true;
                // The request flag is cleared as soon as a batch is claimed, so the tick does not
                // start a second flush for the same request.
                flushRequested = false;
                lastFlushAt = now();
                n = events.length();
            }
            JSONObject body = new JSONObject();
            body.put("events", events);
            body.put("state", snap);
            ApiClient.getInstance(app).post("/mobile/coach/events", body,
                    new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    synchronized (lock) {
                        flushing = false;
                        // A null response, or one without a `success` field, counts as confirmed.
                        boolean ok = response == null
                                || response.optBoolean("success", true);
                        if (ok) {
                            // Only the `n` events peeked for this batch are removed. Events queued
                            // while the request was in flight stay for the next flush.
                            store.removeFirst(n);
                            lastFlushedState = snapStr;
                        }
                    }
                }

                @Override
                public void onError(String error) {
                    Log.w(TAG, "events flush failed (kept " + n + " queued): " + error);
                    synchronized (lock) {
                        flushing = false;
                    }
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "maybeFlush failed: " + t.getMessage());
            synchronized (lock) {
                flushing = false;
            }
        }
    }

    private boolean needsConfigFetch(long now) {
        synchronized (lock) {
            if (fetchingConfig) return false;
            long since = now - configFetchedAt;
            long sinceAttempt = now - configAttemptAt;
            if (!configLoaded) {
                // Until a config is loaded, retry on the short interval.
                return sinceAttempt >= CONFIG_RETRY_MS || configAttemptAt == 0L;
            }
            // Example: a config fetched 16 min ago whose last attempt was 3 min ago waits until
            // that attempt is 5 min old.
            return since >= CONFIG_REFRESH_MS && sinceAttempt >= CONFIG_RETRY_MS;
        }
    }

    private boolean needsSuggestionsFetch(long now) {
        synchronized (lock) {
            if (fetchingSuggestions) return false;
            if (!configLoaded || !config.enabled) return false;
            // Off hours, fetch only when there is no cached copy yet.
            if (!CoachRules.isWorkTime(config, now, tz) && suggestions != null) {
                return false; // off-hours: keep cache, no calls
            }
            return now - suggestionsAt >= CONFIG_REFRESH_MS
                    && now - suggestionsAttemptAt >= CONFIG_RETRY_MS;
        }
    }

    private void fetchConfig() {
        try {
            if (!isLoggedIn()) return;
            synchronized (lock) {
                if (fetchingConfig) return;
                fetchingConfig = true;
                configAttemptAt = now();
            }
            ApiClient.getInstance(app).get("/mobile/coach/config",
                    new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        JSONObject data = response != null
                                ? response.optJSONObject("data") : null;
                        boolean ok = response != null
                                && optBool(response, "success", true);
                        if (ok && data != null) {
                            synchronized (lock) {
                                applyConfig(data, now());
                                // Stamped after apply so the next refresh is measured from a
                                // successful load only.
                                configFetchedAt = now();
                                store.saveConfig(data);
                                persist();
                            }
                        }
                    } catch (Throwable t) {
                        Log.w(TAG, "config parse failed: " + t.getMessage());
                    } finally {
                        synchronized (lock) {
                            fetchingConfig = false;
                        }
                    }
                    publishIfChanged();
                }

                @Override
                public void onError(String error) {
                    // The current config stays in force.
                    Log.w(TAG, "config fetch failed: " + error);
                    synchronized (lock) {
                        fetchingConfig = false;
                    }
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "fetchConfig failed: " + t.getMessage());
            synchronized (lock) {
                fetchingConfig = false;
            }
        }
    }

    /** Applies a server config payload. Caller holds {@code lock}. */
    private void applyConfig(@NonNull JSONObject data, long now) {
        CoachRules.Config c = new CoachRules.Config();
        // A payload without `enabled` leaves the coach off.
        c.enabled = optBool(data, "enabled", false);
        c.workStart = str(data, "work_start", "09:00");
        c.workEnd = str(data, "work_end", "18:00");
        c.workDays = parseDays(data.opt("work_days"));
        c.lunchStart = str(data, "lunch_start", "");
        c.lunchEnd = str(data, "lunch_end", "");
        c.idleMinutes = data.optInt("idle_minutes", 15);
        c.remindEvery = data.optInt("remind_every", 5);
        c.warnAfter = data.optInt("warn_after", 60);
        c.outsideMinutes = data.optInt("outside_minutes", 30);
        c.outsideReminders = data.optInt("outside_reminders", 3);
        c.breakCapMinutes = data.optInt("break_cap_minutes", 45);
        c.countWhatsapp = optBool(data, "count_whatsapp", true);
        c.dailyCallTarget = data.optInt("daily_call_target", 0);
        c.dailyMessageTarget = data.optInt("daily_message_target", 0);
        // The coaching mode rides along on the config payload; store it.
        try {
            JSONObject coaching = data.optJSONObject("coaching");
            if (coaching != null) {
                PrefsManager.getInstance(app).setString(
                        "coaching_mode",
                        coaching.optString("mode", "grow"));
            }
        } catch (Throwable ignore) {
            // mode is cosmetic here
        }
        JSONObject office = data.optJSONObject("office");
        if (office != null) {
            double lat = office.optDouble("lat", Double.NaN);
            double lng = office.optDouble("lng", Double.NaN);
            double radius = office.optDouble("radius_m", 200d);
            if (!Double.isNaN(lat) && !Double.isNaN(lng)
                    && (lat != 0d || lng != 0d) && radius > 0d) {
                c.officeSet = true;
                c.officeLat = lat;
                c.officeLng = lng;
                c.officeRadiusM = radius;
            }
        }
        // Values are sanitized before the new config replaces the old one.
        c.sanitize();
        this.config = c;
        this.configJson = data;
        this.configLoaded = true;

        // Re-evaluate the geofence against the (possibly new) office from
        // the last fix, if it is accurate and fresh enough.
        if (c.hasOffice()) {
            // The last fix is re-checked against the new office only if it is within the accuracy
            // and age limits used by onLocation.
            if (!Double.isNaN(fixLat) && fixAt > 0L
                    && fixAcc <= MAX_FIX_ACCURACY_M
                    && now - fixAt <= LOCATION_STALE_MS) {
                boolean outside = CoachRules.isOutsideOffice(fixLat, fixLng,
                        fixAcc, c.officeLat, c.officeLng, c.officeRadiusM);
                insideOffice = outside ? 0 : 1;
                insideDecidedAt = now;
                // This only ends a stretch. Starting one is left to the tick so the work-hours and
                // break checks apply.
                if (!outside && outsideSince > 0L) endOutsideStretch(now);
            }
        } else {
            insideOffice = -1;
            if (outsideSince > 0L) endOutsideStretch(now);
        }

        // Disabled: clear shown notifications and drop anything queued.
        if (!c.enabled) {
            notifier.cancelAll();
            idleNudgesShown = false;
            outsideNudgesShown = false;
            // Disabling drops every queued event, including any not yet uploaded.
            store.clearQueue();
        }
        markDirty();
    }

    /** Lowercased weekday set; accepts a JSON array or a "mon,tue,…" string. */
    @NonNull
    private static Set<String> parseDays(@Nullable Object raw) {
        Set<String> out = new HashSet<>();
        try {
            if (raw instanceof JSONArray) {
                JSONArray a = (JSONArray) raw;
                for (int i = 0; i < a.length(); i++) {
                    String d = a.optString(i, "");
                    if (d != null && !d.isEmpty()) {
                        out.add(d.trim().toLowerCase(Locale.US));
                    }
                }
            } else if (raw instanceof String) {
                // Commas and whitespace both separate days. Example: "mon, tue" gives mon and tue,
                // and empty pieces are skipped.
                for (String d : ((String) raw).split("[,\\s]+")) {
                    if (!d.isEmpty()) out.add(d.trim().toLowerCase(Locale.US));
                }
            }
        } catch (Throwable ignore) {
            // malformed payload → whatever was parsed so far
        }
        // Defaults apply only when the key is absent. An empty array or explicit JSON null leaves
        // no work days.
        if (out.isEmpty() && raw == null) {
            out.addAll(Arrays.asList("mon", "tue", "wed", "thu", "fri", "sat"));
        }
        return out;
    }

    /**
     * Pulls leads-waiting / follow-ups-overdue and today's call numbers out
     * of the suggestions payload
     * {today:{target_calls, calls}, suggestions:[{kind,action,count|lead_ids}]}.
     */
    private void extractNumbers(@NonNull JSONObject data) {
        // Both counts reset to unknown on every payload. `targetCalls` and `serverCallsToday` keep
        // old values when `today` is missing.
        leadsWaiting = -1;
        followupsOverdue = -1;
        try {
            JSONObject today = data.optJSONObject("today");
            if (today != null) {
                targetCalls = today.optInt("target_calls", -1);
                serverCallsToday = today.optInt("calls", -1);
            }
            JSONArray s = data.optJSONArray("suggestions");
            if (s == null) return;
            int anyFollowup = -1; // "any follow-up" suggestion as a fallback
            for (int i = 0; i < s.length(); i++) {
                JSONObject it = s.optJSONObject(i);
                if (it == null) continue;
                String kind = it.optString("kind", "").toLowerCase(Locale.US);
                String action = it.optString("action", "").toLowerCase(Locale.US);
                int count = it.optInt("count", -1);
                // With no `count`, the length of `lead_ids` is used. Items with neither are
                // skipped.
                if (count < 0) {
                    JSONArray ids = it.optJSONArray("lead_ids");
                    if (ids != null) count = ids.length();
                }
                if (count < 0) continue;
                // The follow-up test comes first, so a kind that matches both follow-up and lead
                // counts as a follow-up.
                boolean followup = kind.contains("follow")
                        || "followups".equals(action)
                        || "leads_followup".equals(action);
                boolean lead = kind.contains("lead") || kind.contains("uncalled")
                        || kind.contains("not_called") || kind.contains("fresh")
                        || kind.contains("new")
                        || "dialer".equals(action) || "leads".equals(action);
                if (followup) {
                    if (kind.contains("overdue") || kind.contains("missed")) {
                        followupsOverdue = count;
                    } else {
                        anyFollowup = Math.max(anyFollowup, count);
                    }
                } else if (lead) {
                    leadsWaiting = Math.max(leadsWaiting, count);
                }
            }
            // With no overdue item, the largest plain follow-up count stands in.
            if (followupsOverdue < 0) followupsOverdue = anyFollowup; // -1 if none
        } catch (Throwable t) {
            Log.w(TAG, "extractNumbers failed: " + t.getMessage());
        }
    }

    /** Marks the in-flight suggestions fetch done and drains callbacks. */
    private void finishSuggestions() {
        List<Runnable> cbs;
        synchronized (lock) {
            fetchingSuggestions = false;
            cbs = new ArrayList<>(suggestionCallbacks);
            suggestionCallbacks.clear();
        }
        publishIfChanged();
        for (Runnable r : cbs) runOnMain(r);
    }

    private void runOnMain(@Nullable Runnable r) {
        if (r == null) return;
        try {
            // Callbacks run inline when already on the main thread, otherwise they are posted.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                r.run();
            } else {
                handler.post(r);
            }
        } catch (Throwable t) {
            Log.w(TAG, "callback failed: " + t.getMessage());
        }
    }

    // ---------- Publish (listeners + broadcast on main) ----------

    /** Notifies listeners + broadcasts only when the snapshot changed. */
    private void publishIfChanged() {
        try {
            JSONObject snap = snapshot();
            final String str = snap.toString();
            synchronized (lock) {
                // Listeners and the broadcast fire only when the snapshot JSON text differs from
                // the last one published.
                if (str.equals(lastNotifiedSnapshot)) return;
                lastNotifiedSnapshot = str;
            }
            handler.post(() -> {
                for (Listener l : listeners) {
                    try {
                        l.onCoachChanged(snap);
                    } catch (Throwable t) {
                        Log.w(TAG, "listener failed: " + t.getMessage());
                    }
                }
                try {
                    Intent i = new Intent(ACTION_COACH_CHANGED);
                    // Restricting the package keeps the broadcast inside this app.
                    i.setPackage(app.getPackageName());
                    i.putExtra(EXTRA_SNAPSHOT, str);
                    app.sendBroadcast(i);
                } catch (Throwable t) {
                    Log.w(TAG, "broadcast failed: " + t.getMessage());
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "publish failed: " + t.getMessage());
        }
    }

    // ---------- Break action receiver ----------

    /**
     * Listens for {@link #ACTION_COACH_BREAK} and starts a break with the
     * given minutes and reason. Registered as not exported.
     */
    private void registerBreakReceiver() {
        if (breakReceiver != null) return;
        try {
            breakReceiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    try {
                        if (intent == null
                                || !ACTION_COACH_BREAK.equals(intent.getAction())) {
                            return;
                        }
                        int minutes = intent.getIntExtra(
                                EXTRA_BREAK_MINUTES, DEFAULT_BREAK_MINUTES);
                        String reason = intent.getStringExtra(EXTRA_BREAK_REASON);
                        startBreak(reason != null ? reason : "nudge", minutes);
                    } catch (Throwable t) {
                        Log.w(TAG, "break receiver failed: " + t.getMessage());
                    }
                }
            };
            ContextCompat.registerReceiver(app, breakReceiver,
                    new IntentFilter(ACTION_COACH_BREAK),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Throwable t) {
            breakReceiver = null;
            Log.w(TAG, "registerBreakReceiver failed: " + t.getMessage());
        }
    }

    // ---------- Persistence ----------

    private void markDirty() {
        dirty = true;
    }

    /** Saves engine state through the store when dirty. Caller holds {@code lock}. */
    private void persist() {
        if (!dirty) return;
        // The flag is cleared before saving, so a failed save is retried only after the next
        // change or tick.
        dirty = false;
        try {
            JSONObject s = new JSONObject();
            s.put("day", day);
            s.put("last_signal_at", lastSignalAt);
            s.put("idle_anchor", idleAnchor);
            s.put("idle_started_at", idleStartedAt);
            s.put("idle_last_nudge_at", idleLastNudgeAt);
            s.put("idle_nudges", idleNudges);
            s.put("idle_warned", idleWarned);
            s.put("idle_today", idleToday);
            s.put("outside_since", outsideSince);
            s.put("outside_last_nudge_at", outsideLastNudgeAt);
            s.put("outside_reminders", outsideReminders);
            s.put("outside_warned", outsideWarned);
            s.put("outside_today", outsideToday);
            s.put("inside_office", insideOffice);
            // org.json rejects NaN numbers, so an absent fix is stored as JSON null.
            s.put("fix_lat", Double.isNaN(fixLat) ? JSONObject.NULL : (Object) fixLat);
            s.put("fix_lng", Double.isNaN(fixLng) ? JSONObject.NULL : (Object) fixLng);
            s.put("fix_acc", fixAcc);
            s.put("fix_at", fixAt);
            s.put("inside_decided_at", insideDecidedAt);
            s.put("on_break", onBreak);
            s.put("break_started_at", breakStartedAt);
            s.put("break_planned", breakPlannedMin);
            s.put("break_reason", breakReason != null ? breakReason : "");
            s.put("break_used_ms", breakUsedTodayMs);
            s.put("warnings", warnings);
            s.put("nudges", nudges);
            s.put("wa_messages", waMessages);
            s.put("calls_today", callsToday);
            s.put("was_in_hours", wasInHours);
            s.put("last_app_active_at", lastAppActiveAt);
            s.put("last_tick_at", lastTickAt);
            s.put("state", state);
            store.saveState(s);
        } catch (Throwable t) {
            Log.w(TAG, "persist failed: " + t.getMessage());
        }
    }

    /**
     * Loads cached state + config + suggestions at construction so an
     * offline start has the last-fetched config and last-known state.
     * A break past its planned end is closed out at its planned end.
     */
    private void loadPersisted() {
        long now = now();
        JSONObject s = store.loadState();
        // State is loaded before config on purpose. applyConfig re-checks the geofence from the
        // fix fields restored here.
        if (s != null && s.length() > 0) {
            try {
                loadStateFields(s);
            } catch (Throwable t) {
                Log.w(TAG, "cached state unusable: " + t.getMessage());
            }
        }
        JSONObject cfg = store.loadConfig();
        if (cfg != null) {
            try {
                applyConfig(cfg, now);
                // Refresh age is measured from when the cached config was saved, so a cached
                // config can still trigger an early refresh on the next tick.
                configFetchedAt = store.configSavedAt();
            } catch (Throwable t) {
                Log.w(TAG, "cached config unusable: " + t.getMessage());
            }
        }
        // A break that ended while we were dead is closed at its real end.
        if (onBreak && breakPlannedMin > 0
                && now >= breakStartedAt + (long) breakPlannedMin * MINUTE_MS) {
            endBreakInternal(breakStartedAt + (long) breakPlannedMin * MINUTE_MS,
                    "timeout");
        }
        JSONObject sug = store.loadSuggestions();
        if (sug != null) {
            suggestions = sug;
            suggestionsAt = store.suggestionsSavedAt();
            extractNumbers(sug);
        }
    }

    private void loadStateFields(@NonNull JSONObject s) {
        day = s.optString("day", "");
        lastSignalAt = s.optLong("last_signal_at", 0L);
        idleAnchor = s.optLong("idle_anchor", 0L);
        idleStartedAt = s.optLong("idle_started_at", 0L);
        idleLastNudgeAt = s.optLong("idle_last_nudge_at", 0L);
        idleNudges = s.optInt("idle_nudges", 0);
        idleWarned = s.optBoolean("idle_warned", false);
        idleToday = s.optInt("idle_today", 0);
        outsideSince = s.optLong("outside_since", 0L);
        outsideLastNudgeAt = s.optLong("outside_last_nudge_at", 0L);
        outsideReminders = s.optInt("outside_reminders", 0);
        outsideWarned = s.optBoolean("outside_warned", false);
        outsideToday = s.optInt("outside_today", 0);
        // A missing value restores as unknown.
        insideOffice = s.optInt("inside_office", -1);
        fixLat = s.optDouble("fix_lat", Double.NaN);
        fixLng = s.optDouble("fix_lng", Double.NaN);
        fixAcc = s.optDouble("fix_acc", 0d);
        fixAt = s.optLong("fix_at", 0L);
        insideDecidedAt = s.optLong("inside_decided_at", 0L);
        onBreak = s.optBoolean("on_break", false);
        breakStartedAt = s.optLong("break_started_at", 0L);
        breakPlannedMin = s.optInt("break_planned", 0);
        breakReason = s.optString("break_reason", "");
        breakUsedTodayMs = s.optLong("break_used_ms", 0L);
        warnings = s.optInt("warnings", 0);
        nudges = s.optInt("nudges", 0);
        waMessages = s.optInt("wa_messages", 0);
        callsToday = s.optInt("calls_today", 0);
        wasInHours = s.optBoolean("was_in_hours", false);
        lastAppActiveAt = s.optLong("last_app_active_at", 0L);
        lastTickAt = s.optLong("last_tick_at", 0L);
        state = s.optString("state", "disabled");
    }

    // ---------- Small helpers ----------

    /** Best-effort auth check; false on any failure. */
    private boolean isLoggedIn() {
        try {
            return PrefsManager.getInstance(app).isLoggedIn();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Reads a lead id from signal meta (Number or String), else null. */
    @Nullable
    private static String leadIdOf(@Nullable JSONObject meta) {
        if (meta == null) return null;
        Object v = meta.opt("lead_id");
        if (v == null || v == JSONObject.NULL) return null;
        String s = String.valueOf(v).trim();
        // "null" and "0" are treated as no lead.
        return s.isEmpty() || "null".equalsIgnoreCase(s) || "0".equals(s) ? null : s;
    }

    @NonNull
    private static String str(@Nullable JSONObject o, @NonNull String key,
                              @NonNull String def) {
        // Missing or null keys give the default. Present values are trimmed.
        if (o == null || !o.has(key) || o.isNull(key)) return def;
        String v = o.optString(key, def);
        return v == null ? def : v.trim();
    }

    /**
     * Lenient boolean parse: true/1/"1"/"true"/yes/on → true;
     * false/0/"0"/"false"/no/off/empty → false; anything else → the
     * default. {@code "false"} as a string is read as false.
     */
    private static boolean optBool(@Nullable JSONObject o, @NonNull String key,
                                   boolean def) {
        if (o == null || !o.has(key) || o.isNull(key)) return def;
        Object v = o.opt(key);
        if (v instanceof Boolean) return (Boolean) v;
        // Numbers are truncated before the zero test. Example: 0.5 becomes 0 and reads false.
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        String s = String.valueOf(v).trim().toLowerCase(Locale.US);
        if (s.equals("1") || s.equals("true") || s.equals("yes") || s.equals("on")) {
            return true;
        }
        if (s.equals("0") || s.equals("false") || s.equals("no") || s.equals("off")
                || s.isEmpty()) {
            return false;
        }
        return def;
    }
}
