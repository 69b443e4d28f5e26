/*
 * Turns a coach-engine snapshot, a cached suggestions response and a server activity feed into one
 * status screen, and offers a bottom sheet for starting breaks. Pure static helpers map JSON to
 * chip specs, lines, suggestion lists and labels, and the instance methods only push those results
 * into views found once in initViews. onResume registers the engine listener, binds cached data,
 * starts a network refresh and a 30-second ticker; onPause undoes the listener and ticker.
 * refreshAll runs two async loads, suggestions through the engine and the timeline through
 * ApiClient, and a shared pending counter stops the swipe spinner when both report. The `today`
 * counters from either response are kept in one field and merged into the stat grid on every bind.
 */
package com.evroria.crm.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.evroria.crm.MainActivity;
import com.evroria.crm.R;
import com.evroria.crm.coach.CoachEngine;
import com.evroria.crm.data.ApiClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Coach Mode screen — live status, the server's suggestions, today's coach
 * timeline, the manager's rules, and a take-a-break sheet.
 *
 * Status, suggestions and config come from {@link CoachEngine}; the
 * timeline is fetched from {@code /coach/activity}. The office location is
 * only shown here, never sampled.
 *
 * Every view is looked up by id and re-bound defensively: a missing id or
 * a null snapshot never throws, and all bindings are guarded by
 * isAdded()/getView() so the ticker and engine listener are safe across
 * rotation and backgrounding.
 */
public class CoachFragment extends Fragment {

    private static final String TAG = "CoachFragment";
    /* Live status ticks periodically: the engine's timers advance on
     * their own, so the break/idle numbers and the state line age even
     * when nothing new happens. */
    private static final long UI_TICK_MS = 30_000L;
    /**
     * Caps how many event rows are inflated; the rest are only counted, so 75 kept events give 60
     * rows and an "and 15 more" line.
     */
    private static final int MAX_TIMELINE_ROWS = 60;

    /**
     * Suggestion `action` values are compared with these after trim and lower-casing in
     * actionLabel and actionNavId; the leads and leads_followup values both lead to the leads tab.
     */
    public static final String ACTION_DIALER = "dialer";
    public static final String ACTION_FOLLOWUPS = "followups";
    public static final String ACTION_LEADS = "leads";
    public static final String ACTION_LEADS_FOLLOWUP = "leads_followup";
    public static final String ACTION_NONE = "none";

    /** "11:07" — the time-of-day shape the timeline reads. */
    private static final Pattern HHMM = Pattern.compile("(\\d{1,2}):(\\d{2})");

    /* ── engine ───────────────────────────────────────────────────────── */
    private CoachEngine engine;

    /* ── status card ──────────────────────────────────────────────────── */
    private TextView tvStateChip, tvStateLine, tvLastSignal, tvDisabledNote;
    /**
     * Each stat cell is written by bindSnapshot with negative counts clamped to 0; a null field,
     * when the layout lacks the id, is simply skipped.
     */
    private TextView tvStatCalls, tvStatWa, tvStatIdle, tvStatBreak,
            tvStatBreakCap, tvStatOutside, tvStatWarnings;
    private TextView tvBreakAllowance, tvBreakReason;
    private LinearProgressIndicator breakProgress;
    private MaterialButton btnTakeBreak, btnEndBreak;

    /* ── suggestions + timeline ────────────────────────────────────────── */
    private LinearLayout suggestionRows;
    private TextView tvSuggestionsEmpty, tvSuggestionsCount;
    private LinearLayout timelineRows;
    private TextView tvTimelineEmpty, tvTimelineMore, tvTimelineCount;
    private ProgressBar timelineLoading;

    /* ── rules card ────────────────────────────────────────────────────── */
    private TextView tvRules, tvRulesDays, tvRulesOffice;

    private SwipeRefreshLayout swipe;

    /**
     * Written by renderSuggestions from the cached response and by the timeline success callback,
     * whichever runs last; read by bindSnapshot to raise the call and WhatsApp counts. Null until
     * either source has delivered a `today` block.
     */
    private JSONObject serverToday;      // last `today` block from the API

    /**
     * Bound to the main looper so the ticker and runOnUi posts always touch views on the UI
     * thread; onDestroyView clears everything queued on it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Self-rescheduling: each run binds a fresh snapshot and posts itself again 30 s later. When
     * the fragment is detached or has no view it returns without reposting, which ends the loop
     * until onResume posts it again.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (!isAdded() || getView() == null) return;
            bindSnapshot(currentSnapshot());
            ui.postDelayed(this, UI_TICK_MS);
        }
    };

    /**
     * The engine may call back off the main thread, so work is routed through runOnUi. The pushed
     * snapshot is bound directly, while renderSuggestions reads the engine's own cached response.
     */
    private final CoachEngine.Listener listener = snapshot -> runOnUi(() -> {
        bindSnapshot(snapshot);
        renderSuggestions();
    });

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_coach, container, false);
        // If the engine cannot be obtained the field stays null; every later use checks for null,
        // and currentSnapshot then yields an empty object that stateKey reads as "disabled", so
        // the screen shows "Coach off" instead of crashing.
        try {
            engine = CoachEngine.get(requireContext());
        } catch (Throwable e) {
            Log.w(TAG, "Coach engine unavailable: " + e.getMessage());
            engine = null;
        }
        // initViews must run first: setupActions reads btnTakeBreak and btnEndBreak, and the swipe
        // setup below reads the swipe field it assigns.
        initViews(v);
        setupActions(v);
        if (swipe != null) {
            swipe.setColorSchemeColors(color(R.color.primary), color(R.color.accent));
            swipe.setProgressBackgroundColorSchemeColor(color(R.color.surface));
            swipe.setOnRefreshListener(this::refreshAll);
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The listener is registered before the refresh so engine pushes caused by it reach
            // this screen. Cached state is bound first so something is visible while the network
            // is in flight. removeCallbacks before postDelayed keeps a second resume from stacking
            // two tickers.
            if (engine != null) engine.addListener(listener);
            bindSnapshot(currentSnapshot());
            renderRules();
            renderSuggestions();               // cached response
            refreshAll();                      // network
            ui.removeCallbacks(ticker);
            ui.postDelayed(ticker, UI_TICK_MS);
        } catch (Throwable e) {
            Log.e(TAG, "onResume failed: " + e.getMessage());
        }
    }

    @Override
    public void onPause() {
        try {
            // Mirrors onResume so a paused fragment receives no engine pushes and no ticks.
            if (engine != null) engine.removeListener(listener);
            ui.removeCallbacks(ticker);
        } catch (Throwable ignored) { /* nothing to undo */ }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Drops the ticker and any runOnUi posts still queued, so none of them runs after the view
        // they would bind is gone.
        ui.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    // ── Static, testable helpers ─────────────────────────────────────────
    //
    // Every piece of coach presentation logic lives in a pure static
    // helper: no views, no engine, no getContext() — just data in,
    // strings/ints out. The instance code below only binds the results
    // to views.

    /** The one colored state chip a rep ever sees at a glance. */
    public static final class ChipSpec {
        public final String text;
        /** bg_pill_* drawable resource id. */
        public final int background;
        /** status_* color resource id. */
        public final int textColor;
        /**
         * Package-private: chipSpec is the one place that builds these, always pairing a pill
         * drawable with its matching status color.
         */
        ChipSpec(String text, int background, int textColor) {
            this.text = text;
            this.background = background;
            this.textColor = textColor;
        }
    }

    /**
     * Normalizes a snapshot into one of: working, break, break_over, idle,
     * outside, warned, off_hours, disabled.
     *
     * {@code on_break:true} outranks {@code state}. An empty or disabled
     * state is treated as {@code working} when the coach is enabled,
     * {@code disabled} otherwise; unknown states count as {@code working}.
     */
    public static String stateKey(JSONObject snap) {
        // Traces: {state:"idle", on_break:true, enabled:true} gives "break_over"; {state:"",
        // enabled:true} gives "working"; {enabled:false} gives "disabled"; {state:"off_hours",
        // on_break:true} gives "off_hours", because that check runs before the break flag.
        if (snap == null) return "disabled";
        // Lower-cased so "IDLE" or "Idle" from the engine match the switch below.
        String state = str(snap, "state", "").toLowerCase(Locale.US);
        boolean enabled = snap.optBoolean("enabled", false);
        boolean onBreak = snap.optBoolean("on_break", false);
        if ("disabled".equals(state) || state.isEmpty()) {
            if (!enabled) return "disabled";
            state = "working";
        }
        // Off hours wins over the break flag, so a break left running after hours shows the
        // resting state.
        if ("off_hours".equals(state)) return "off_hours";
        if (onBreak) {
            // A break reported together with an idle state has run past
            // its allowance: this stretch counts as idle again.
            return "idle".equals(state) ? "break_over" : "break";
        }
        // Reached only when on_break is false; a state of "on_break" or "break" without the flag
        // still counts as a break.
        switch (state) {
            case "on_break":
            case "break":      return "break";
            case "idle":       return "idle";
            case "warned":     return "warned";
            case "outside":    return "outside";
            case "in_call":
            case "in_session":
            case "working":
            default:           return "working";
        }
    }

    /** Label + colors for the state chip. Safe on a null snapshot. */
    public static ChipSpec chipSpec(JSONObject snap) {
        String key = stateKey(snap);
        JSONObject s = snap != null ? snap : new JSONObject();
        switch (key) {
            case "break":
                return new ChipSpec("On break · " + s.optInt("break_left_minutes", 0) + " min left",
                        R.drawable.bg_pill_blue, R.color.status_blue_dark);
            case "break_over":
                return new ChipSpec("Break over allowance",
                        R.drawable.bg_pill_amber, R.color.status_amber_dark);
            case "idle": {
                // quiet_minutes wins; idle_minutes is used only when quiet is 0 or missing, so
                // quiet 0 and idle 12 give "Idle 12 min".
                int minutes = s.optInt("quiet_minutes", 0);
                if (minutes <= 0) minutes = s.optInt("idle_minutes", 0);
                return new ChipSpec("Idle " + minutes + " min",
                        R.drawable.bg_pill_amber, R.color.status_amber_dark);
            }
            case "outside":
                return new ChipSpec("Outside " + s.optInt("outside_minutes", 0) + " min",
                        R.drawable.bg_pill_red, R.color.status_red_dark);
            case "warned":
                return new ChipSpec("Warned",
                        R.drawable.bg_pill_red, R.color.status_red_dark);
            case "off_hours":
                return new ChipSpec("Off hours",
                        R.drawable.bg_pill_gray, R.color.status_gray);
            case "disabled":
                return new ChipSpec("Coach off",
                        R.drawable.bg_pill_gray, R.color.status_gray);
            case "working":
            default:
                return new ChipSpec("Working",
                        R.drawable.bg_pill_green, R.color.status_green_dark);
        }
    }

    /** One live line under the chip. */
    static String stateLine(JSONObject snap) {
        // Unlike chipSpec, a null snapshot gives an empty line rather than a disabled message.
        if (snap == null) return "";
        String key = stateKey(snap);
        // Computed once for the idle, warned and working branches, using the same quiet-then-idle
        // fallback as chipSpec.
        int quiet = snap.optInt("quiet_minutes", 0);
        if (quiet <= 0) quiet = snap.optInt("idle_minutes", 0);
        switch (key) {
            case "break": {
                int left = snap.optInt("break_left_minutes", 0);
                String reason = str(snap, "break_reason", "");
                // With reason "lunch" and 20 minutes left this reads "On break (Lunch) · 20 min
                // left"; an empty reason drops the bracket.
                return "On break" + (reason.isEmpty() ? "" : " (" + capitalize(reason) + ")")
                        + " · " + left + " min left";
            }
            case "break_over":
                return "Break allowance used up — this time counts as idle";
            case "idle":
                return "Quiet for " + quiet + " min";
            case "warned":
                return "Warned · quiet for " + quiet + " min";
            case "outside":
                return "Outside office " + snap.optInt("outside_minutes", 0) + " min";
            case "off_hours":
                return "Outside work hours — the coach is resting";
            case "disabled":
                // config_loaded separates a company that switched coaching off from rules that
                // have not arrived yet, since both read enabled as false.
                return snap.optBoolean("config_loaded", false)
                        ? "Coach is off for your company"
                        : "Waiting for coach rules";
            case "working":
            default:
                // in_call is checked before in_session; with neither, quiet 7 gives "Active ·
                // quiet for 7 min" and quiet 0 gives "Active now".
                if (snap.optBoolean("in_call", false)) return "On a call";
                if (snap.optBoolean("in_session", false)) return "Dialer session running";
                return quiet > 0 ? "Active · quiet for " + quiet + " min" : "Active now";
        }
    }

    /**
     * Break allowance as a plain line — never a bare "of N" fraction.
     * cap <= 0 means the manager set no allowance at all.
     */
    static String allowanceText(int used, int cap) {
        // Negative usage is clamped, so used -3 with cap 45 reads "0 of 45 min used today"; cap 0
        // or below takes the no-allowance wording.
        used = Math.max(0, used);
        if (cap <= 0) {
            return "Break allowance: " + used + " min used today · no allowance set";
        }
        return "Break allowance: " + used + " of " + cap + " min used today";
    }

    /**
     * Suggestions ordered by priority DESC. Items with neither a title nor
     * a body are dropped; a missing or malformed array yields an empty
     * list.
     */
    public static List<JSONObject> sortedSuggestions(JSONObject cached) {
        // A fresh list on every call, so callers may reorder or modify it without touching the
        // cached JSON.
        List<JSONObject> out = new ArrayList<>();
        if (cached == null) return out;
        JSONArray arr = cached.optJSONArray("suggestions");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject s = arr.optJSONObject(i);
            if (s == null) continue;
            // An item with only a body is kept; its row later shows "Suggestion" as the title.
            if (str(s, "title", "").isEmpty() && str(s, "body", "").isEmpty()) continue;
            out.add(s);
        }
        // Collections.sort is stable, so equal priorities keep server order: priorities [50, 90,
        // 50] come out as 90, then the two 50s in their original order.
        Collections.sort(out, (a, b) -> Integer.compare(b.optInt("priority", 0), a.optInt("priority", 0)));
        return out;
    }

    /** Highest-priority suggestion, or null. */
    public static JSONObject topSuggestion(JSONObject cached) {
        // Sorts the whole list and takes its head, so the same filtering and ordering rules apply
        // as in the suggestions card.
        List<JSONObject> list = sortedSuggestions(cached);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * A local suggestion derived from the live snapshot, for when no
     * server suggestion is available. Always a complete sentence.
     */
    public static JSONObject fallbackSuggestion(JSONObject snap) {
        // A null snapshot is replaced by an empty object, which stateKey reads as "disabled", so
        // the result is the "Coach is off" suggestion.
        JSONObject s = snap != null ? snap : new JSONObject();
        String key = stateKey(s);
        String title;
        String body;
        String action = ACTION_NONE;
        // -1 marks a missing count; only values above 0 change the body or action below.
        int leads = s.optInt("leads_waiting", -1);
        int overdue = s.optInt("followups_overdue", -1);
        switch (key) {
            case "idle":
            case "warned": {
                int quiet = s.optInt("quiet_minutes", 0);
                if (quiet <= 0) quiet = s.optInt("idle_minutes", 0);
                title = "You've been quiet for " + quiet + " min";
                // Overdue follow-ups take precedence over waiting leads: quiet 20, overdue 1 and
                // leads 5 give "You've been quiet for 20 min", "1 follow-up is overdue — clear
                // them now." and the follow-ups action.
                if (overdue > 0) {
                    body = overdue + (overdue == 1 ? " follow-up is overdue — " : " follow-ups are overdue — ")
                            + "clear them now.";
                    action = ACTION_FOLLOWUPS;
                } else if (leads > 0) {
                    body = leads + (leads == 1 ? " lead is" : " leads are")
                            + " waiting — start the dialer.";
                    action = ACTION_DIALER;
                } else {
                    body = "Start the dialer and get the next lead on the line.";
                    action = ACTION_DIALER;
                }
                break;
            }
            case "break":
                title = "Enjoy your break";
                // The action stays "none" here and in the outside, off-hours and disabled
                // branches, so those suggestions carry no button.
                body = s.optInt("break_left_minutes", 0) + " min left. Idle counting is paused while you rest.";
                break;
            case "break_over":
                title = "Break allowance used up";
                body = "Extra break time counts as idle. Pick up the dialer when you're ready.";
                action = ACTION_DIALER;
                break;
            case "outside":
                title = "You're away from the office";
                body = "Head back to your desk or today's target slips.";
                break;
            case "off_hours":
                title = "Outside work hours";
                body = "Nothing to do right now — the coach is resting.";
                break;
            case "disabled":
                title = "Coach is off";
                body = "Your admin hasn't turned on coaching for your company.";
                break;
            case "working":
            default:
                title = "You're on track";
                if (overdue > 0) {
                    body = overdue + (overdue == 1 ? " follow-up is" : " follow-ups are")
                            + " overdue. Clear them before new dials.";
                    action = ACTION_FOLLOWUPS;
                } else {
                    body = "Nothing urgent from the coach. Keep the momentum going.";
                    action = ACTION_DIALER;
                }
                break;
        }
        JSONObject out = new JSONObject();
        try {
            out.put("title", title);
            out.put("body", body);
            out.put("action", action);
            // A count of -1 keeps the count pill hidden, because bindSuggestionRow shows it only
            // for counts above 0.
            out.put("count", -1);
            out.put("kind", "fallback");
        } catch (Throwable ignored) { /* static literal keys */ }
        return out;
    }

    /** CTA label for a suggestion action, or null when there is no CTA. */
    public static String actionLabel(String action) {
        // Guards the switch below, which would throw on a null string.
        if (action == null) return null;
        // Trimmed and lower-cased, so " Dialer " gives "Start dialer"; an unknown action returns
        // null and its row shows no button.
        switch (action.trim().toLowerCase(Locale.US)) {
            case ACTION_DIALER:         return "Start dialer";
            case ACTION_FOLLOWUPS:      return "Open follow-ups";
            case ACTION_LEADS:
            case ACTION_LEADS_FOLLOWUP: return "Open leads";
            case ACTION_NONE:
            default:                    return null;
        }
    }

    /** nav_* id a suggestion action maps to, or 0 for no navigation. */
    public static int actionNavId(String action) {
        // Uses the same keys as actionLabel; a button is shown whenever actionLabel gives a label,
        // but performAction navigates only when this returns a non-zero id.
        if (action == null) return 0;
        switch (action.trim().toLowerCase(Locale.US)) {
            case ACTION_DIALER:         return R.id.nav_dialer;
            case ACTION_FOLLOWUPS:      return R.id.nav_followups;
            case ACTION_LEADS:
            case ACTION_LEADS_FOLLOWUP: return R.id.nav_leads;
            case ACTION_NONE:
            default:                    return 0;
        }
    }

    // ── Actions ──────────────────────────────────────────────────────────

    private void initViews(View v) {
        // findViewById returns null for an id the layout lacks; every binder below checks each
        // field before use.
        swipe = v.findViewById(R.id.coach_swipe);

        tvStateChip = v.findViewById(R.id.coach_state_chip);
        tvStateLine = v.findViewById(R.id.coach_state_line);
        tvLastSignal = v.findViewById(R.id.coach_last_signal);
        tvDisabledNote = v.findViewById(R.id.coach_disabled_note);
        tvStatCalls = v.findViewById(R.id.coach_stat_calls);
        tvStatWa = v.findViewById(R.id.coach_stat_wa);
        tvStatIdle = v.findViewById(R.id.coach_stat_idle);
        tvStatBreak = v.findViewById(R.id.coach_stat_break);
        tvStatBreakCap = v.findViewById(R.id.coach_stat_break_cap);
        tvStatOutside = v.findViewById(R.id.coach_stat_outside);
        tvStatWarnings = v.findViewById(R.id.coach_stat_warnings);
        tvBreakAllowance = v.findViewById(R.id.coach_break_allowance);
        tvBreakReason = v.findViewById(R.id.coach_break_reason);
        breakProgress = v.findViewById(R.id.coach_break_progress);
        btnTakeBreak = v.findViewById(R.id.coach_btn_break);
        btnEndBreak = v.findViewById(R.id.coach_btn_end_break);

        suggestionRows = v.findViewById(R.id.coach_suggestions_rows);
        tvSuggestionsEmpty = v.findViewById(R.id.coach_suggestions_empty);
        tvSuggestionsCount = v.findViewById(R.id.coach_suggestions_count);

        timelineRows = v.findViewById(R.id.coach_timeline_rows);
        tvTimelineEmpty = v.findViewById(R.id.coach_timeline_empty);
        tvTimelineMore = v.findViewById(R.id.coach_timeline_more);
        tvTimelineCount = v.findViewById(R.id.coach_timeline_count);
        timelineLoading = v.findViewById(R.id.coach_timeline_loading);

        tvRules = v.findViewById(R.id.coach_rules_text);
        tvRulesDays = v.findViewById(R.id.coach_rules_days);
        tvRulesOffice = v.findViewById(R.id.coach_rules_office);
    }

    private void setupActions(View v) {
        View back = v.findViewById(R.id.coach_back);
        if (back != null) back.setOnClickListener(x -> close());

        View refresh = v.findViewById(R.id.coach_refresh);
        // The toolbar refresh has to show the spinner itself, since only a pull gesture turns it
        // on automatically.
        if (refresh != null) refresh.setOnClickListener(x -> {
            if (swipe != null) swipe.setRefreshing(true);
            refreshAll();
        });

        if (btnTakeBreak != null) {
            // getActivity() may be null, in which case showBreakSheet returns without showing
            // anything; the callback rebinds so Take and End swap once a break starts.
            btnTakeBreak.setOnClickListener(x -> showBreakSheet(getActivity(),
                    () -> bindSnapshot(currentSnapshot())));
        }
        if (btnEndBreak != null) {
            btnEndBreak.setOnClickListener(x -> {
                if (engine == null) return;
                // Rebinds right away instead of waiting for an engine push, so the End button
                // disappears on the same tap.
                engine.endBreak();
                bindSnapshot(currentSnapshot());
                Context c = getContext();
                if (c != null) Toast.makeText(c, "Break ended. Back to work.", Toast.LENGTH_SHORT).show();
            });
        }
    }

    /** Router sub-screen — dismiss through MainActivity. */
    private void close() {
        // Does nothing when the host is not MainActivity, or the fragment has no activity.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).closeSubScreen();
        }
    }

    /** Pull/⟳/onResume: server suggestions + today's activity are in flight. */
    private void refreshAll() {
        // Two sources are in flight, suggestions and timeline, and each calls doneOne when it
        // finishes; the spinner stops only when the count reaches 0.
        pendingRefreshes = 2;
        if (engine != null) {
            engine.refreshSuggestions(() -> {
                if (!isAdded()) return;
                renderSuggestions();
                bindSnapshot(currentSnapshot());
                doneOne();
            });
        } else {
            // With no engine the suggestions half counts as finished at once, so the timeline
            // alone decides when the spinner stops.
            doneOne();
        }
        loadTimeline();
    }

    private int pendingRefreshes = 0;
    private void doneOne() {
        // Floored at 0 so extra completions never drive the count negative.
        pendingRefreshes = Math.max(0, pendingRefreshes - 1);
        if (pendingRefreshes == 0 && swipe != null) swipe.setRefreshing(false);
    }

    // ── Status card ──────────────────────────────────────────────────────

    private JSONObject currentSnapshot() {
        // Never returns null: a missing engine, a null snapshot or a throw all give an empty
        // object, which binds as the disabled state.
        try {
            if (engine != null) {
                JSONObject s = engine.snapshot();
                if (s != null) return s;
            }
        } catch (Throwable e) {
            Log.w(TAG, "snapshot failed: " + e.getMessage());
        }
        return new JSONObject();
    }

    private void bindSnapshot(@Nullable JSONObject snap) {
        // Callers include the ticker, the engine listener and network callbacks, any of which can
        // run after the fragment has lost its view.
        if (!isAdded() || getView() == null) return;
        if (snap == null) snap = new JSONObject();

        try {
            boolean enabled = snap.optBoolean("enabled", false);
            boolean loaded = snap.optBoolean("config_loaded", false);

            // State chip + line
            applyStateChip(tvStateChip, snap);
            if (tvStateLine != null) tvStateLine.setText(stateLine(snap));
            if (tvLastSignal != null) {
                // Read as epoch milliseconds and shown as device-locale HH:mm; 0 or a missing
                // value means no activity has been recorded.
                long last = snap.optLong("last_signal_at", 0L);
                tvLastSignal.setText(last > 0
                        ? "Last activity " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(last))
                        : "No activity recorded yet today");
            }

            // Disabled / not-loaded note
            if (tvDisabledNote != null) {
                // The not-loaded case is tested first because a snapshot without rules also reads
                // enabled as false by default.
                if (!loaded) {
                    tvDisabledNote.setText("Coach rules haven't loaded yet — check your connection and pull to refresh.");
                    tvDisabledNote.setVisibility(View.VISIBLE);
                } else if (!enabled) {
                    tvDisabledNote.setText("Coach is switched off for your company. Your admin can turn it on in the web panel.");
                    tvDisabledNote.setVisibility(View.VISIBLE);
                } else {
                    tvDisabledNote.setVisibility(View.GONE);
                }
            }

            // Stats
            int calls = snap.optInt("calls_today", 0);
            int wa = snap.optInt("wa_messages", 0);
            /* Server counters can lead the local ones — show the larger
             * of the two per stat. */
            if (serverToday != null) {
                // Server totals only raise a count, never lower it: 12 local calls and 15 from the
                // server show 15.
                calls = Math.max(calls, serverToday.optInt("calls", 0));
                wa = Math.max(wa, serverToday.optInt("wa_messages", 0));
            }
            int idle = snap.optInt("idle_minutes", 0);
            int breakMin = snap.optInt("break_minutes", 0);
            int cap = snap.optInt("break_cap_minutes", 0);
            int outside = snap.optInt("outside_minutes", 0);
            int warnings = snap.optInt("warnings", 0);
            setText(tvStatCalls, String.valueOf(Math.max(0, calls)));
            setText(tvStatWa, String.valueOf(Math.max(0, wa)));
            setText(tvStatIdle, String.valueOf(Math.max(0, idle)));
            setText(tvStatBreak, String.valueOf(Math.max(0, breakMin)));
            // The cap cell shows "of 45" for a 45-minute cap and "no allowance" when the cap is 0
            // or below.
            setText(tvStatBreakCap, cap > 0 ? "of " + cap : "no allowance");
            setText(tvStatOutside, String.valueOf(Math.max(0, outside)));
            setText(tvStatWarnings, String.valueOf(Math.max(0, warnings)));
            if (tvStatWarnings != null) {
                // Warnings and outside time turn red and idle time amber only when above zero;
                // otherwise the normal text color returns, which matters because views are rebound
                // every tick.
                tvStatWarnings.setTextColor(color(warnings > 0 ? R.color.status_red_dark : R.color.text_primary));
            }
            if (tvStatOutside != null) {
                tvStatOutside.setTextColor(color(outside > 0 ? R.color.status_red_dark : R.color.text_primary));
            }
            if (tvStatIdle != null) {
                tvStatIdle.setTextColor(color(idle > 0 ? R.color.status_amber_dark : R.color.text_primary));
            }

            // Break card
            bindBreak(snap, breakMin, cap);
        } catch (Throwable e) {
            Log.e(TAG, "bindSnapshot failed: " + e.getMessage());
        }
    }

    /**
     * Colors the break progress as cap consumed — the allowance is
     * "X of Y min used today". With no cap, any break time shows full.
     */
    private void bindBreak(JSONObject snap, int used, int cap) {
        // A missing on_break flag counts as not on break, which shows Take Break and hides End
        // Break.
        boolean onBreak = snap.optBoolean("on_break", false);
        int left = snap.optInt("break_left_minutes", 0);
        String reason = str(snap, "break_reason", "");

        setText(tvBreakAllowance, allowanceText(used, cap));

        if (breakProgress != null) {
            // used 30 and cap 45 give round(66.67) = 67%; used 60 and cap 45 give 133, clamped to
            // 100. With cap 0, any break time fills the bar.
            int pct = cap > 0 ? Math.min(100, (int) Math.round(used * 100.0 / cap))
                    : (used > 0 ? 100 : 0);
            // Reaching the cap exactly already counts as over, so 45 of 45 draws the bar red; with
            // no cap, any break time is red.
            boolean over = cap > 0 ? used >= cap : used > 0;
            breakProgress.setIndicatorColor(color(over ? R.color.status_red : R.color.primary));
            breakProgress.setProgressCompat(pct, true);
        }

        if (tvBreakReason != null) {
            if (onBreak) {
                StringBuilder sb = new StringBuilder("On break");
                if (!reason.isEmpty()) sb.append(" · ").append(capitalize(reason));
                sb.append(" · ").append(left).append(" min left");
                // Added only when a real cap exists and is reached, matching the break_over
                // wording on the chip.
                if (cap > 0 && used >= cap) sb.append(" · allowance used up, counting as idle");
                tvBreakReason.setText(sb.toString());
                tvBreakReason.setVisibility(View.VISIBLE);
            } else {
                tvBreakReason.setVisibility(View.GONE);
            }
        }

        // Exactly one of the two buttons is visible at a time, chosen by the on_break flag.
        if (btnTakeBreak != null) btnTakeBreak.setVisibility(onBreak ? View.GONE : View.VISIBLE);
        if (btnEndBreak != null) btnEndBreak.setVisibility(onBreak ? View.VISIBLE : View.GONE);
    }

    // ── Suggestions ──────────────────────────────────────────────────────

    private String lastSuggestionsSig = null;

    /**
     * Reads only the engine's cached response and makes no request; refreshAll brings in new data
     * and then calls this again.
     */
    private void renderSuggestions() {
        if (!isAdded() || getView() == null || suggestionRows == null) return;
        Context ctx = getContext();
        if (ctx == null) return;
        try {
            JSONObject cached = engine != null ? engine.lastSuggestions() : null;
            if (cached != null) {
                /* The cached response also carries today's counters —
                 * keep them for the stat grid. */
                JSONObject today = cached.optJSONObject("today");
                // Stored before the unchanged check below, so the stat grid receives counters even
                // when the rows are not rebuilt.
                if (today != null) serverToday = today;
            }

            /* Skip the rebuild when the cached response is unchanged and
             * rows are already on screen. */
            String sig = cached != null ? cached.toString() : "";
            // The child-count test forces a rebuild after a new view is created, where the
            // container is empty but the signature still matches.
            if (sig.equals(lastSuggestionsSig) && suggestionRows.getChildCount() > 0) {
                return;
            }
            lastSuggestionsSig = sig;

            List<JSONObject> list = sortedSuggestions(cached);

            suggestionRows.removeAllViews();
            LayoutInflater inf = LayoutInflater.from(ctx);
            for (int i = 0; i < list.size(); i++) {
                View row = inf.inflate(R.layout.item_coach_suggestion, suggestionRows, false);
                // The last flag hides the divider under the final row only.
                bindSuggestionRow(row, list.get(i), i == list.size() - 1);
                suggestionRows.addView(row);
            }

            boolean any = !list.isEmpty();
            if (tvSuggestionsEmpty != null) tvSuggestionsEmpty.setVisibility(any ? View.GONE : View.VISIBLE);
            // Shows "3 to do" for three rows and clears the text when the list is empty.
            if (tvSuggestionsCount != null) tvSuggestionsCount.setText(any ? (list.size() + " to do") : "");
        } catch (Throwable e) {
            Log.e(TAG, "renderSuggestions failed: " + e.getMessage());
        }
    }

    private void bindSuggestionRow(View row, JSONObject s, boolean last) {
        TextView tvCount = row.findViewById(R.id.cs_count);
        TextView tvTitle = row.findViewById(R.id.cs_title);
        TextView tvBody = row.findViewById(R.id.cs_body);
        MaterialButton btn = row.findViewById(R.id.cs_action);
        View divider = row.findViewById(R.id.cs_divider);

        String title = str(s, "title", "");
        String body = str(s, "body", "");
        // A missing action defaults to "none", which maps to no button.
        String action = str(s, "action", ACTION_NONE).toLowerCase(Locale.US);
        int count = s.optInt("count", -1);
        int priority = s.optInt("priority", 0);
        String kind = str(s, "kind", "").toLowerCase(Locale.US);

        if (tvTitle != null) tvTitle.setText(title.isEmpty() ? "Suggestion" : title);
        if (tvBody != null) {
            tvBody.setText(body);
            tvBody.setVisibility(body.isEmpty() ? View.GONE : View.VISIBLE);
        }

        // Count pill: colored by priority; hidden for hour-stats rows and
        // for items with no meaningful count.
        if (tvCount != null) {
            // kind is lower-cased, so any kind containing "hour" hides the pill. Count 3 with
            // priority 95 gets a red pill, priority 70 amber, priority 40 blue.
            boolean showCount = count > 0 && !kind.contains("hour");
            tvCount.setVisibility(showCount ? View.VISIBLE : View.GONE);
            if (showCount) {
                tvCount.setText(String.valueOf(count));
                int bg;
                int fg;
                if (priority >= 90) {
                    bg = R.drawable.bg_pill_red;
                    fg = R.color.status_red_dark;
                } else if (priority >= 60) {
                    bg = R.drawable.bg_pill_amber;
                    fg = R.color.status_amber_dark;
                } else {
                    bg = R.drawable.bg_pill_blue;
                    fg = R.color.status_blue_dark;
                }
                tvCount.setBackgroundResource(bg);
                tvCount.setTextColor(color(fg));
            }
        }

        if (btn != null) {
            String label = actionLabel(action);
            if (label == null) {
                btn.setVisibility(View.GONE);
            } else {
                btn.setText(label);
                btn.setVisibility(View.VISIBLE);
                // The lambda keeps the lower-cased action; actionNavId lower-cases it again, which
                // leaves it unchanged.
                btn.setOnClickListener(x -> performAction(action));
            }
        }
        if (divider != null) divider.setVisibility(last ? View.GONE : View.VISIBLE);
    }

    /** Navigate to the screen a suggestion points at, via MainActivity. */
    private void performAction(String action) {
        // Returns before touching the activity when the action has no target.
        int navId = actionNavId(action);
        if (navId == 0) return;
        if (getActivity() instanceof MainActivity) {
            MainActivity a = (MainActivity) getActivity();
            // The sub-screen is closed before the tab switch so the coach screen does not stay on
            // top of the chosen tab.
            a.closeSubScreen();
            a.switchToTab(navId);
        }
    }

    // ── Rules card ───────────────────────────────────────────────────────

    private void renderRules() {
        // Every value has a default, so an empty config and snapshot still give "Work hours
        // 09:00–18:00 · Idle reminder after 15 min · Warning after 60 min · Break allowance 45 min
        // · Outside reminder after 30 min".
        if (!isAdded() || getView() == null) return;
        try {
            JSONObject c = engine != null ? engine.config() : null;
            if (c == null) c = new JSONObject();
            JSONObject snap = currentSnapshot();

            String ws = str(c, "work_start", "09:00");
            String we = str(c, "work_end", "18:00");
            String ls = str(c, "lunch_start", "");
            String le = str(c, "lunch_end", "");
            int idle = c.optInt("idle_minutes", 15);
            int warn = c.optInt("warn_after", 60);
            // Lookup order for the cap: the config, then the snapshot, then 45.
            int cap = c.optInt("break_cap_minutes", snap.optInt("break_cap_minutes", 45));
            int outsideMin = c.optInt("outside_minutes", 30);
            // optBool accepts true/false, 1/0, yes/no and on/off, so "no" or 0 in the config hides
            // the message target and adds the not-counted note.
            boolean countWa = optBool(c, "count_whatsapp", true);
            int msgTarget = c.optInt("daily_message_target", 0);

            StringBuilder sb = new StringBuilder();
            sb.append("Work hours ").append(ws).append("–").append(we);
            // Lunch is shown only when both its start and end are present.
            if (!ls.isEmpty() && !le.isEmpty()) {
                sb.append(" · Lunch ").append(ls).append("–").append(le);
            }
            sb.append(" · Idle reminder after ").append(idle).append(" min");
            sb.append(" · Warning after ").append(warn).append(" min");
            sb.append(" · Break allowance ").append(cap).append(" min");
            sb.append(" · Outside reminder after ").append(outsideMin).append(" min");
            // The message target is mentioned only while WhatsApp is counted and the target is
            // above 0.
            if (!countWa) sb.append(" · WhatsApp messages not counted");
            else if (msgTarget > 0) sb.append(" · Message target ").append(msgTarget).append("/day");
            setText(tvRules, sb.toString());

            if (tvRulesDays != null) {
                // work_days may arrive as a string or a JSON array; any other type gives empty
                // text and the fallback wording.
                String days = workDaysText(c.opt("work_days"));
                tvRulesDays.setText(days.isEmpty() ? "Work days: as set by your admin" : "Work days: " + days);
            }

            // Office location: only ever shown, never sampled. Set when the
            // snapshot says so or the config carries non-zero coordinates.
            JSONObject office = c.optJSONObject("office");
            // Coordinates count only when both lat and lng are non-zero. The snapshot flag alone
            // also counts, in which case a missing office object gives radius 0 and just "Office
            // area: set".
            boolean officeSet = snap.optBoolean("office_set", false)
                    || (office != null && office.optDouble("lat", 0) != 0
                        && office.optDouble("lng", 0) != 0);
            if (tvRulesOffice != null) {
                if (officeSet) {
                    int radius = office != null ? office.optInt("radius_m", 0) : 0;
                    tvRulesOffice.setText("Office area: set"
                            + (radius > 0 ? " · " + radius + " m around the office" : ""));
                } else {
                    tvRulesOffice.setText("Office area: not set · your location is not checked");
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "renderRules failed: " + e.getMessage());
        }
    }

    /** "mon,tue,wed,thu,fri" or ["monday","tuesday"] → "Mon, Tue, Wed". */
    private static String workDaysText(Object raw) {
        // Output always follows Monday-first order and each day appears at most once:
        // ["Friday","monday","mon"] gives "Mon, Fri". Names that match no day are ignored.
        List<String> order = new ArrayList<>();
        Collections.addAll(order, "mon", "tue", "wed", "thu", "fri", "sat", "sun");
        List<String> have = new ArrayList<>();
        try {
            if (raw instanceof JSONArray) {
                JSONArray a = (JSONArray) raw;
                for (int i = 0; i < a.length(); i++) {
                    String d = a.optString(i, "");
                    if (d != null && !d.isEmpty()) have.add(d.trim().toLowerCase(Locale.US));
                }
            } else if (raw instanceof String) {
                // Splits on commas and whitespace, so "mon, tue wed" gives three days; an empty
                // leading token from a leading separator is skipped.
                for (String d : ((String) raw).split("[,\\s]+")) {
                    if (!d.isEmpty()) have.add(d.trim().toLowerCase(Locale.US));
                }
            }
        } catch (Throwable ignored) { /* fall through to empty text */ }
        StringBuilder sb = new StringBuilder();
        for (String d : order) {
            boolean on = false;
            for (String h : have) {
                // Only the first three letters are compared, so "thursday" and "thur" both match
                // "thu".
                String norm = h.length() > 3 ? h.substring(0, 3) : h;
                if (norm.equals(d)) { on = true; break; }
            }
            if (on) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(capitalize(d));
            }
        }
        return sb.toString();
    }

    // ── Timeline ─────────────────────────────────────────────────────────

    private boolean timelineLoaded = false;

    private void loadTimeline() {
        Context ctx = getContext();
        // Without a context no request is made, but doneOne still runs so the swipe spinner is not
        // left waiting for a load that never happens.
        if (ctx == null) { doneOne(); return; }
        // Today's date on the device clock, formatted with the US locale so the query keeps ASCII
        // digits.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // The progress bar appears only before the first successful load; later refreshes keep the
        // old rows on screen without it.
        if (timelineLoading != null && !timelineLoaded) timelineLoading.setVisibility(View.VISIBLE);

        try {
            ApiClient.getInstance(ctx).get("/coach/activity?date=" + day, new ApiClient.ApiCallback() {
                @Override public void onSuccess(JSONObject response) {
                    if (!isAdded()) return;
                    try {
                        // Expected shape: a `data` object holding an `events` array and an
                        // optional `today` counters block; a missing part gives null, and a null
                        // events array renders as an empty timeline.
                        JSONObject data = response != null ? response.optJSONObject("data") : null;
                        JSONArray events = data != null ? data.optJSONArray("events") : null;
                        JSONObject today = data != null ? data.optJSONObject("today") : null;
                        if (today != null) serverToday = today;
                        // Set before rendering so a later failed refresh does not replace rows
                        // already shown with the error text.
                        timelineLoaded = true;
                        renderTimeline(events);
                        // Fresh server counters move the stat grid too.
                        bindSnapshot(currentSnapshot());
                    } catch (Throwable e) {
                        Log.e(TAG, "timeline parse failed: " + e.getMessage());
                    } finally {
                        // The finally block hides the loader and calls doneOne even when parsing
                        // or rendering throws.
                        if (timelineLoading != null) timelineLoading.setVisibility(View.GONE);
                        doneOne();
                    }
                }

                @Override public void onError(String error) {
                    if (!isAdded()) return;
                    Log.w(TAG, "timeline unavailable: " + error);
                    if (timelineLoading != null) timelineLoading.setVisibility(View.GONE);
                    // The error text is shown only while nothing has loaded yet; after a success,
                    // a failed retry leaves the old rows as they are.
                    if (!timelineLoaded && tvTimelineEmpty != null) {
                        tvTimelineEmpty.setText("Couldn't load today's timeline. Pull to retry.");
                        tvTimelineEmpty.setVisibility(View.VISIBLE);
                    }
                    doneOne();
                }
            });
        } catch (Throwable e) {
            // A request building failure must not strand the refresh spinner.
            Log.e(TAG, "timeline request failed: " + e.getMessage());
            if (timelineLoading != null) timelineLoading.setVisibility(View.GONE);
            doneOne();
        }
    }

    private void renderTimeline(@Nullable JSONArray events) {
        if (!isAdded() || getView() == null || timelineRows == null) return;
        Context ctx = getContext();
        if (ctx == null) return;

        List<JSONObject> list = new ArrayList<>();
        if (events != null) {
            for (int i = 0; i < events.length(); i++) {
                JSONObject e = events.optJSONObject(i);
                if (e == null) continue;
                // High-frequency telemetry that would drown the timeline.
                String type = str(e, "type", "").toLowerCase(Locale.US);
                // Events with no type are dropped along with the two high-volume kinds.
                if (type.isEmpty() || "app_active".equals(type) || "location".equals(type)) continue;
                list.add(e);
            }
        }
        /* Newest first by timestamp; reversing before the stable sort
         * keeps later rows ahead when timestamps are equal. */
        Collections.reverse(list);
        // Compares `at` as strings, which orders by time only when all timestamps share one
        // fixed-width format. With A at 10:00 and B and C both at 10:05, reversal gives C, B, A
        // and the stable sort keeps C ahead of B.
        Collections.sort(list, (a, b) -> str(b, "at", "").compareTo(str(a, "at", "")));

        timelineRows.removeAllViews();
        LayoutInflater inf = LayoutInflater.from(ctx);
        // shown is the smaller of the kept events and the row cap.
        int shown = Math.min(list.size(), MAX_TIMELINE_ROWS);
        for (int i = 0; i < shown; i++) {
            View row = inf.inflate(R.layout.item_coach_event, timelineRows, false);
            bindEventRow(row, list.get(i));
            timelineRows.addView(row);
        }

        boolean any = shown > 0;
        if (tvTimelineEmpty != null) {
            tvTimelineEmpty.setText("Nothing yet today");
            tvTimelineEmpty.setVisibility(any ? View.GONE : View.VISIBLE);
        }
        if (tvTimelineCount != null) {
            // Counts every kept event, not just the rows drawn: 75 events read "75 events" over 60
            // rows.
            tvTimelineCount.setText(any ? (list.size() + (list.size() == 1 ? " event" : " events")) : "");
        }
        if (tvTimelineMore != null) {
            int more = list.size() - shown;
            // The text is always set but only visible when some events were left out.
            tvTimelineMore.setText("and " + more + " more");
            tvTimelineMore.setVisibility(more > 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void bindEventRow(View row, JSONObject ev) {
        TextView tvTime = row.findViewById(R.id.ce_time);
        ImageView icon = row.findViewById(R.id.ce_icon);
        TextView tvLabel = row.findViewById(R.id.ce_label);
        TextView tvDetail = row.findViewById(R.id.ce_detail);

        // Unknown types keep the check icon and gray tint set below, and get a label built from
        // the type by humanize.
        String type = str(ev, "type", "").toLowerCase(Locale.US);
        int minutes = ev.optInt("minutes", 0);
        String leadName = str(ev, "lead_name", "");
        String recipient = str(ev, "recipient", "");
        // The lead name wins over the recipient; with neither, call and CRM details contain only
        // their other part.
        String who = !leadName.isEmpty() ? leadName : recipient;
        JSONObject meta = ev.optJSONObject("meta");

        String label;
        String detail = "";
        int iconRes = R.drawable.ic_check;
        int tintRes = R.color.tint_gray;
        int fgRes = R.color.text_secondary;

        switch (type) {
            case "call": {
                iconRes = R.drawable.ic_phone;
                tintRes = R.color.tint_green;
                fgRes = R.color.status_green_dark;
                label = "Call";
                // Gives "name · 4 min"; a zero duration leaves only the name, and no name leaves
                // only "4 min".
                detail = join(who, minutes > 0 ? (minutes + " min") : "");
                break;
            }
            case "wa_message": {
                iconRes = R.drawable.ic_whatsapp;
                tintRes = R.color.tint_green;
                fgRes = R.color.status_green_dark;
                label = "WhatsApp → " + (who.isEmpty() ? "contact" : who);
                break;
            }
            case "idle_start": {
                iconRes = R.drawable.ic_clock;
                tintRes = R.color.tint_amber;
                fgRes = R.color.status_amber_dark;
                label = "Went quiet";
                break;
            }
            case "idle_end": {
                iconRes = R.drawable.ic_clock;
                tintRes = R.color.tint_amber;
                fgRes = R.color.status_amber_dark;
                label = "Idle for " + Math.max(0, minutes) + " min";
                break;
            }
            case "nudge": {
                iconRes = R.drawable.ic_notification;
                tintRes = R.color.tint_amber;
                fgRes = R.color.status_amber_dark;
                label = "Coach nudge";
                detail = meta != null ? str(meta, "message", "") : "";
                break;
            }
            case "warning": {
                iconRes = R.drawable.ic_notification;
                tintRes = R.color.tint_red;
                fgRes = R.color.status_red_dark;
                label = "⚠ Warning";
                detail = meta != null ? str(meta, "message", "") : "";
                break;
            }
            case "break_start": {
                iconRes = R.drawable.ic_pause;
                tintRes = R.color.tint_blue;
                fgRes = R.color.status_blue_dark;
                label = "Break started";
                String reason = meta != null ? str(meta, "reason", "") : "";
                // planned_minutes from meta wins; otherwise the event's own minutes are used, and
                // 0 or less drops the "planned" part.
                int planned = meta != null ? meta.optInt("planned_minutes", minutes) : minutes;
                detail = join(reason.isEmpty() ? "" : capitalize(reason),
                        planned > 0 ? (planned + " min planned") : "");
                break;
            }
            case "break_end": {
                iconRes = R.drawable.ic_play;
                tintRes = R.color.tint_blue;
                fgRes = R.color.status_blue_dark;
                label = "Break ended";
                String reason = meta != null ? str(meta, "reason", "") : "";
                detail = join(reason.isEmpty() ? "" : capitalize(reason),
                        minutes > 0 ? (minutes + " min") : "");
                break;
            }
            case "outside_start": {
                iconRes = R.drawable.ic_arrow_right;
                tintRes = R.color.tint_red;
                fgRes = R.color.status_red_dark;
                label = "Left the office area";
                int dist = meta != null ? meta.optInt("distance_m", 0) : 0;
                // 800 gives "800 m from the office" and 1500 gives "1.5 km from the office"; a
                // missing or zero distance leaves no detail.
                detail = dist > 0
                        ? ((dist >= 1000 ? String.format(Locale.US, "%.1f km", dist / 1000.0) : dist + " m") + " from the office")
                        : "";
                break;
            }
            case "outside_end": {
                iconRes = R.drawable.ic_check;
                tintRes = R.color.tint_green;
                fgRes = R.color.status_green_dark;
                label = "Back at the office";
                detail = minutes > 0 ? (minutes + " min away") : "";
                break;
            }
            case "session_start": {
                iconRes = R.drawable.ic_dialer;
                tintRes = R.color.tint_blue;
                fgRes = R.color.status_blue_dark;
                label = "Dialer session started";
                break;
            }
            case "session_end": {
                iconRes = R.drawable.ic_dialer;
                tintRes = R.color.tint_gray;
                fgRes = R.color.text_secondary;
                label = "Dialer session ended";
                break;
            }
            case "crm_action": {
                iconRes = R.drawable.ic_check;
                tintRes = R.color.tint_purple;
                fgRes = R.color.status_purple;
                label = "CRM update";
                detail = join(who, meta != null ? str(meta, "what", "") : "");
                break;
            }
            default:
                // Underscores become spaces and only the first letter is raised: "follow_up_done"
                // gives "Follow up done"; an empty type gives "Activity".
                label = humanize(type);
                break;
        }

        if (tvTime != null) tvTime.setText(timeOf(str(ev, "at", "")));
        if (icon != null) {
            icon.setImageResource(iconRes);
            // The background tint colors the round badge and the image tint colors the glyph; both
            // are resolved through color(), which gives black when detached.
            icon.setBackgroundTintList(ColorStateList.valueOf(color(tintRes)));
            icon.setImageTintList(ColorStateList.valueOf(color(fgRes)));
            icon.setContentDescription(label);
        }
        if (tvLabel != null) tvLabel.setText(label);
        if (tvDetail != null) {
            tvDetail.setText(detail);
            tvDetail.setVisibility(detail.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /** First "H:mm"/"HH:mm" in the string → "HH:mm"; "--:--" when there is none. */
    static String timeOf(String at) {
        // Takes only the first match: "T9:05:30" gives "09:05". A first match out of range such as
        // "25:10" gives "--:--" without searching further.
        if (at == null) return "--:--";
        Matcher m = HHMM.matcher(at);
        if (m.find()) {
            try {
                int h = Integer.parseInt(m.group(1));
                int min = Integer.parseInt(m.group(2));
                if (h >= 0 && h < 24 && min >= 0 && min < 60) {
                    return String.format(Locale.US, "%02d:%02d", h, min);
                }
            } catch (NumberFormatException ignored) { /* dash below */ }
        }
        return "--:--";
    }

    // ── Break sheet ──────────────────────────────────────────────────────

    /**
     * Bottom sheet for starting a break: reason chips + minutes chips.
     * Shows the current allowance used so the rep can see whether what
     * they select still fits inside it. Runs {@code onStarted} after the
     * start button is tapped, so the caller can re-bind its own state card.
     */
    public static void showBreakSheet(@Nullable Activity host, @Nullable Runnable onStarted) {
        // Static so any Activity can open the sheet; a finishing or destroyed host is rejected
        // before a dialog is attached to its window.
        if (host == null || host.isFinishing() || host.isDestroyed()) return;
        final CoachEngine engine;
        try {
            engine = CoachEngine.get(host);
        } catch (Throwable t) {
            Toast.makeText(host, "Coach is not available right now", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Inflated with no parent because the dialog supplies its own container.
            View root = LayoutInflater.from(host).inflate(R.layout.sheet_break, null, false);
            final BottomSheetDialog dlg = new BottomSheetDialog(host);
            dlg.setContentView(root);

            JSONObject snap = engine.snapshot();
            // Usage and cap are captured once when the sheet opens; the note does not follow time
            // passing while the sheet stays open.
            final int used = snap != null ? snap.optInt("break_minutes", 0) : 0;
            final int cap = snap != null ? snap.optInt("break_cap_minutes", 0) : 0;

            TextView tvAllowance = root.findViewById(R.id.sb_allowance);
            if (tvAllowance != null) tvAllowance.setText(allowanceText(used, cap));

            ChipGroup reasons = root.findViewById(R.id.sb_reasons);
            ChipGroup minutes = root.findViewById(R.id.sb_minutes);
            TextView tvNote = root.findViewById(R.id.sb_note);

            // Re-evaluate the allowance note whenever the minutes chip changes.
            Runnable updateNote = () -> {
                if (tvNote == null) return;
                int m = selectedMinutes(minutes);
                // With cap 45 and 35 used, left is 10: picking 15 shows "Only 10 min of allowance
                // left…", picking 5 hides the note. The cap check runs first, so with no cap the
                // first message is shown whatever is picked.
                int left = cap - used;
                if (cap <= 0) {
                    tvNote.setText("No break allowance is set — break time counts as idle.");
                    tvNote.setVisibility(View.VISIBLE);
                } else if (left <= 0) {
                    tvNote.setText("Allowance used up — this break will count as idle time.");
                    tvNote.setVisibility(View.VISIBLE);
                } else if (m > left) {
                    tvNote.setText("Only " + left + " min of allowance left — the rest counts as idle time.");
                    tvNote.setVisibility(View.VISIBLE);
                } else {
                    tvNote.setVisibility(View.GONE);
                }
            };
            // Run once up front so the note matches the chip that is checked by default before any
            // change.
            updateNote.run();
            if (minutes != null) {
                minutes.setOnCheckedStateChangeListener((group, checkedIds) -> updateNote.run());
            }

            View cancel = root.findViewById(R.id.sb_cancel);
            if (cancel != null) cancel.setOnClickListener(x -> dlg.dismiss());

            View start = root.findViewById(R.id.sb_start);
            if (start != null) {
                start.setOnClickListener(x -> {
                    // Reason and minutes are read when Start is tapped, not when the sheet opens.
                    String reason = selectedReason(reasons);
                    int m = selectedMinutes(minutes);
                    try {
                        // A throw here is only logged; the sheet still closes, the toast still
                        // shows and onStarted still runs.
                        engine.startBreak(reason, m);
                    } catch (Throwable e) {
                        Log.w(TAG, "startBreak failed: " + e.getMessage());
                    }
                    dlg.dismiss();
                    Toast.makeText(host, "Break started · " + reason + " · " + m + " min",
                            Toast.LENGTH_SHORT).show();
                    if (onStarted != null) onStarted.run();
                });
            }
            dlg.show();
        } catch (Throwable e) {
            Log.e(TAG, "showBreakSheet failed: " + e.getMessage());
        }
    }

    /**
     * The four known chip ids map to fixed labels; any other checked chip supplies its own text,
     * and no selection or blank text gives "Break".
     */
    private static String selectedReason(@Nullable ChipGroup group) {
        if (group == null) return "Break";
        int checkedId = group.getCheckedChipId();
        if (checkedId == R.id.sb_reason_lunch) return "Lunch";
        if (checkedId == R.id.sb_reason_tea) return "Tea";
        if (checkedId == R.id.sb_reason_personal) return "Personal";
        if (checkedId == R.id.sb_reason_meeting) return "Meeting";
        View v = checkedId != View.NO_ID ? group.findViewById(checkedId) : null;
        if (v instanceof Chip) {
            CharSequence t = ((Chip) v).getText();
            if (t != null && t.length() > 0) return t.toString();
        }
        return "Break";
    }

    /**
     * Known ids map to 5, 10, 15 or 30. Another chip is parsed for its first digits, so "45 min"
     * gives 45 and "0 min" gives 1; no selection gives 15.
     */
    private static int selectedMinutes(@Nullable ChipGroup group) {
        if (group == null) return 15;
        int checkedId = group.getCheckedChipId();
        if (checkedId == R.id.sb_min_5) return 5;
        if (checkedId == R.id.sb_min_10) return 10;
        if (checkedId == R.id.sb_min_15) return 15;
        if (checkedId == R.id.sb_min_30) return 30;
        View v = checkedId != View.NO_ID ? group.findViewById(checkedId) : null;
        if (v instanceof Chip) {
            java.util.regex.Matcher m = Pattern.compile("(\\d+)").matcher(((Chip) v).getText());
            if (m.find()) {
                try { return Math.max(1, Integer.parseInt(m.group(1))); }
                catch (NumberFormatException ignored) { /* fall to default */ }
            }
        }
        return 15;
    }

    // ── Small helpers ────────────────────────────────────────────────────

    private void runOnUi(Runnable r) {
        // On the main thread the update runs at once inside a try; from any other thread it is
        // posted to the handler that onDestroyView clears.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try { r.run(); } catch (Throwable e) { Log.w(TAG, "ui update failed: " + e.getMessage()); }
        } else {
            ui.post(r);
        }
    }

    private static void setText(@Nullable TextView tv, String text) {
        // A null string is written as empty text, so stale text never survives a rebind.
        if (tv != null) tv.setText(text != null ? text : "");
    }

    private int color(int res) {
        Context ctx = getContext();
        // Black is returned when the fragment is detached, so color lookups in late callbacks do
        // not throw.
        return ctx != null ? ContextCompat.getColor(ctx, res) : Color.BLACK;
    }

    /** Null-safe string read: missing/blank/"null" keys fall back to def. */
    static String str(@Nullable JSONObject o, String key, String def) {
        // A missing key, a JSON null, or the text "null" in any case gives def; other values are
        // trimmed, so "  Lunch " gives "Lunch".
        if (o == null || !o.has(key) || o.isNull(key)) return def;
        String v = o.optString(key, def);
        if (v == null) return def;
        v = v.trim();
        return "null".equalsIgnoreCase(v) ? def : v;
    }

    /** Null-safe boolean read: accepts booleans, numbers, and true/false, 1/0, yes/no, on/off strings. */
    static boolean optBool(@Nullable JSONObject o, String key, boolean def) {
        // Numbers are truncated to int first, so 2 is true and 0.5 is false; unrecognised text
        // such as "maybe" gives def.
        if (o == null || !o.has(key) || o.isNull(key)) return def;
        Object v = o.opt(key);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        String s = String.valueOf(v).trim().toLowerCase(Locale.US);
        if (s.equals("1") || s.equals("true") || s.equals("yes") || s.equals("on")) return true;
        if (s.equals("0") || s.equals("false") || s.equals("no") || s.equals("off") || s.isEmpty()) return false;
        return def;
    }

    static String capitalize(String s) {
        if (s == null || s.isEmpty()) return "";
        // Only the first character changes: "tea" gives "Tea" and "lUNCH" gives "LUNCH".
        return s.substring(0, 1).toUpperCase(Locale.getDefault()) + s.substring(1);
    }

    private static String humanize(String type) {
        if (type.isEmpty()) return "Activity";
        return capitalize(type.replace('_', ' '));
    }

    /**
     * Null and empty parts count as absent, so the " · " separator appears only between two
     * present parts.
     */
    private static String join(String a, String b) {
        boolean ha = a != null && !a.isEmpty();
        boolean hb = b != null && !b.isEmpty();
        if (ha && hb) return a + " · " + b;
        if (ha) return a;
        if (hb) return b;
        return "";
    }

    /** Applies the state chip's label and colors; no-op on a null chip. */
    public static void applyStateChip(TextView chip, JSONObject snap) {
        // Needs only the chip's own context for the color lookup, not a fragment, and logs rather
        // than throws if a resource lookup fails.
        if (chip == null) return;
        try {
            ChipSpec spec = chipSpec(snap);
            chip.setText(spec.text);
            chip.setBackgroundResource(spec.background);
            chip.setTextColor(ContextCompat.getColor(chip.getContext(), spec.textColor));
        } catch (Throwable e) {
            Log.w(TAG, "applyStateChip failed: " + e.getMessage());
        }
    }
}
