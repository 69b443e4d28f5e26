/*
 * Runs a calling session over a server-supplied lead queue, plus a manual dial pad. A
 * /mobile/dialer/start request fills dialQueue; dialCurrentLead screens each lead with the call
 * guard and an optional two-second /mobile/can-call check, then placeCurrentLead starts
 * CallTrackingService and dials. CALLING ends through a CALL_ENDED broadcast, dialer_state_prefs
 * flags read by checkPendingActions, or a CallLog recovery poll; the usual outcome counts the call
 * and opens PostCallActivity, and ACTION_NEXT_LEAD or the pending-next flag advances the cursor.
 * safeUpdateUI renders the state fields, and the session's delays run on mainHandler, which
 * onDestroyView empties.
 */
package com.evroria.crm.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;
import com.evroria.crm.PostCallActivity;
import com.evroria.crm.R;
import com.evroria.crm.data.ApiClient;
import com.evroria.crm.data.PrefsManager;
import com.evroria.crm.services.CallTrackAssistService;
import com.evroria.crm.services.CallTrackingService;
import com.evroria.crm.utils.CallGuard;
import com.evroria.crm.utils.CallGuardUi;
import com.evroria.crm.utils.CallSessionRules;
import com.evroria.crm.utils.CallTextRules;
import com.evroria.crm.utils.NetworkUtils;
import com.evroria.crm.utils.PermissionUtils;
import com.evroria.crm.utils.PipelineOutcomes;
import com.evroria.crm.utils.PipelineStore;
import com.evroria.crm.utils.PostCallGate;
import com.evroria.crm.utils.SimUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialerFragment extends Fragment {

    private static final String TAG = "DialerFragment";

    /**
     * Request code shared by the permission prompts raised from the start flow, the pad call and
     * the SIM picker; each of those returns right after asking instead of waiting for the answer.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;
    // Backstop for a CALLING state that never receives a call-ended signal.
    private static final long CALLING_TIMEOUT_MS = 5 * 60 * 1000L;
    /**
     * Name of the SharedPreferences file that carries call results into this fragment; besides the
     * two flag keys below it holds last_call_duration, last_call_connected and last_call_cid,
     * which checkPendingActions and the recovery poll read and clearPendingFlags removes together
     * with the flags.
     */
    public static final String PREF_DIALER_STATE = "dialer_state_prefs";
    public static final String KEY_PENDING_NEXT_LEAD = "pending_next_lead";
    public static final String KEY_CALL_ENDED_PENDING = "call_ended_pending";

    /**
     * IDLE and STOPPED both allow a start and render alike; LOADING covers the start request in
     * flight; ACTIVE means between calls, waiting on a delay, a check or a status page; CALLING
     * runs from placeCurrentLead until an end signal. dialCurrentLead and placeCurrentLead proceed
     * only in ACTIVE, so PAUSED halts dialling until Resume or moveToNextLeadImmediate sets ACTIVE
     * again.
     */
    private enum SessionState {
        IDLE,
        LOADING,
        ACTIVE,
        CALLING,
        PAUSED,
        STOPPED
    }

    private SessionState currentState = SessionState.IDLE;
    /**
     * Leads in server order; null array entries are dropped while it is filled, so indexes count
     * only real rows.
     */
    private List<JSONObject> dialQueue = new ArrayList<>();
    /**
     * Cursor to the lead on screen. It reaches dialQueue.size() once the last lead is passed, and
     * the dial and advance methods end the session there. Example: in a 3-lead queue, moving past
     * the third lead sets it to 3 and updateStats then shows 0 remaining.
     */
    private int currentQueueIndex = 0;
    /**
     * Main-looper handler carrying the session's delays: timer ticks, dial grace, call delays, the
     * can-call fallback, recovery polls and the CALLING timeout. onDestroyView removes everything
     * queued on it at once, so nothing posted before then runs afterwards.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private ApiClient apiClient;
    private PrefsManager prefs;

    private CardView leadCard;
    private TextView tvLeadName, tvLeadAiBrief, tvLeadPhone, tv_call_status_text;
    private TextView tvQueuePosition, tvQueueTotal;
    private TextView tvStatCallsMade, tvStatConnected, tvStatRemaining;
    private TextView tvTotalTalkTime;
    private Button btnStartSession, btnPauseResume, btnStopSession, btnSkip, btnRecallSession;
    private View activeButtonsRow, buttonContainer;
    private LinearLayout emptyState;

    // Header, stats and lead-card chrome (all null-safe).
    private View idleHero, queueCard;
    private TextView tvHeroSubtitle;
    private View sessionStatusRow, statsStrip;
    private TextView tvSessionSubtitle, tvSessionBadge;
    private View loadingState;
    private TextView tvLeadAvatar, tvLeadStatus, tvLeadCallCount, tvCallTimer, tvUpNext;
    private View upNextRow;

    // Session end recap
    private View recapCard;
    private TextView tvRecapCalls, tvRecapConnected, tvRecapRate, tvRecapTalkTime;
    private Button btnStartAgain;

    // Inline error surface
    private View errorState;
    private TextView tvErrorMessage;
    private Button btnRetry;

    // Call-tracking status chip (null-safe).
    private View callTrackRow, dialerTrackDot;
    private TextView dialerTrackStatus;

    /**
     * Id of the process the session dials; null or empty means none chosen. stopSession clears it
     * with the name, so the next start goes through process selection again, while a failed start
     * keeps it for retryStart.
     */
    private String selectedProcessId = null;
    private String selectedProcessName = null;
    /**
     * Server session id from the start response, or null when the response lacks one; it is
     * attached to can-call queries, the tracking service intent and the status page, and
     * stopSession clears it.
     */
    private String currentSessionId = null;

    /**
     * Session counters for the stats strip and the recap. startSession zeroes them and stopSession
     * leaves them, so the recap shown by stopSession reads the finished session's totals; talk
     * time grows only for calls reported as connected.
     */
    private int callsMade = 0;
    private int callsConnected = 0;
    private long totalTalkTimeSeconds = 0;

    // Dial Pad Mode variables
    private TextView tabAutoDialer, tabDialPad;
    private LinearLayout autoDialerContainer, dialPadContainer;
    private EditText dialpadNumberDisplay;
    private ImageButton dialpadBackspace;
    private Button dialpadCallBtn;
    private View simChip;
    private TextView simChipText;
    private Button btnAddLead, btnWhatsApp;
    private boolean isDialPadMode = false;

    /** Session mode sent to the server: "fresh", "recall" or "list". **/
    private String dialMode = "fresh";
    /** Leads to queue for a list session (null → none). **/
    private List<String> listLeadIds = null;
    /** Label shown in the list-session toast (null → none). **/
    private String listLabel = null;
    /** Wall-clock ms when the last dial for this lead was fired. */
    private long lastDialAt = 0;
    /** The service's "dial_placed" flag for the last call. */
    private boolean lastDialPlaced = false;

    /** Number of the last auto-dial, used to find its CallLog row during recovery. */
    private String lastDialedNumber = "";

    /** A deferred-recovery poll is already running. */
    private boolean recoveryWaiting = false;

    /** Index of the last lead that was dialled, or -1. Used by Resume. */
    private int dialledIndex = -1;

    /** Index of a lead whose call was confirmed as not placed, or -1. Used by Resume. */
    private int notPlacedIndex = -1;

    /** can-call sequence: a response only dials if it belongs to the latest
     *  request and the same lead is still current. */
    private int canCallSeq = 0;

    /** A call ended and its status page is being shown / awaited. */
    private boolean wrappingUp = false;
    /** A dial is queued (call-delay wait). */
    private boolean nextCallScheduled = false;
    /** Why the queue paused automatically, shown on the status line (null → "Paused"). */
    private String pausedReason = null;
    /** Seconds of the current "Next call in Ns…" countdown. */
    private int nextCallDelaySeconds = 0;

    /** Wall-clock ms of the last accepted immediate advance (dedup). */
    private long lastImmediateAdvanceAt = 0;

    /**
     * Wall-clock start of the lead-card timer, set by startCallTimer; callTimerTick and the
     * CALLING branch of safeUpdateUI both derive elapsed seconds from it, so the status they draw
     * agrees between ticks.
     */
    private long callTimerStartMs = 0;
    /**
     * Set only after registerReceiver returns, so a failed registration leaves it false and
     * onDestroyView skips the unregister call; it also blocks a second registration of the same
     * receiver.
     */
    private boolean receiverRegistered = false;

    /** Live-ticking call duration on the CALLING lead card. */
    private boolean callTimerRunning = false;
    /**
     * Self-reposting one-second tick for the CALLING lead card. It ends itself when the fragment
     * is detached, when stopCallTimer clears callTimerRunning, or when the state has left CALLING;
     * startCallTimer removes any queued copy first so only one chain runs.
     */
    private final Runnable callTimerTick = new Runnable() {
        @Override
        public void run() {
            if (!isAdded() || !callTimerRunning) return;
            if (currentState != SessionState.CALLING) { callTimerRunning = false; return; }
            // Elapsed time is recomputed from callTimerStartMs on each tick rather than counted,
            // so late ticks do not drift; Math.max holds it at zero if the clock steps back.
            // Example: 7,400 ms after the start gives 7 s, shown as 00:07, and 7 ≥ 6 switches the
            // status to In call.
            long secs = Math.max(0, (System.currentTimeMillis() - callTimerStartMs) / 1000);
            setTimerText(secs);
            // Past the dial setup window the status reads "In call".
            if (secs >= DIAL_SETUP_SECONDS) setCallStatus("In call", R.color.status_green_dark);
            // The tick reschedules itself after drawing; removing callTimerTick from mainHandler
            // is what stops the chain between ticks.
            mainHandler.postDelayed(this, 1000);
        }
    };

    /** Seconds after dialing before the status switches from "Dialing…" to "In call". */
    private static final int DIAL_SETUP_SECONDS = 6;

    /**
     * Receives the two actions registered in registerCallReceiver. CALL_ENDED has three outcomes
     * chosen by its extras: not placed pauses on the same lead without counting, main_elsewhere
     * counts and pauses, and the normal case counts, enters wrap-up and opens the status page.
     * ACTION_NEXT_LEAD advances the queue without the call delay.
     */
    private final BroadcastReceiver callEndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;

            Log.d(TAG, "Received broadcast: " + intent.getAction());

            if ("com.evroria.crm.CALL_ENDED".equals(intent.getAction())) {
                Log.d(TAG, "CALL_ENDED received, current state: " + currentState);

                // A call that never went through is not added to callsMade. Only a CALLING state
                // is moved to PAUSED; in any other state the broadcast just cancels the timeout
                // and, when confirmed, records the index.
                boolean notPlaced = intent.getBooleanExtra("not_placed", false);
                if (notPlaced) {
                    // The call never went through: pause on this lead, no status page.
                    cancelCallingTimeout();
                    // The confirmed flag stores the current index in notPlacedIndex, which
                    // togglePauseResume hands to DialerRules.resumeIndex together with
                    // dialledIndex when choosing where Resume continues.
                    if (intent.getBooleanExtra("not_placed_confirmed", false)) {
                        notPlacedIndex = currentQueueIndex;
                    }
                    if (currentState == SessionState.CALLING) {
                        currentState = SessionState.PAUSED;
                        nextCallScheduled = false;
                        wrappingUp = false;
                        clearPendingFlags();
                        stopCallTimer();
                        setTimerText(0);
                        // This text replaces "Paused" on the status line through safeUpdateUI's
                        // PAUSED branch until Resume or an advance clears pausedReason.
                        pausedReason = "Call didn't go through · tap Resume to retry";
                        safeUpdateUI();
                    }
                    return;
                }

                // Kept for launchPostCallActivity, which forwards it as dial_placed;
                // placeCurrentLead resets it to false at each dial.
                lastDialPlaced = intent.getBooleanExtra("dial_placed", false);

                int duration = intent.getIntExtra("duration", 0);
                boolean wasConnected = intent.getBooleanExtra("was_connected", false);
                boolean mainElsewhere = intent.getBooleanExtra("main_elsewhere", false);
                // The counters move before the state check, so this path counts the call whether
                // or not the fragment was still CALLING; only a CALLING state is paused, with a
                // reason that leaves Resume as the way to the next lead.
                if (mainElsewhere) {
                    // The call is handled elsewhere: count it and pause the queue
                    // without opening a status page.
                    cancelCallingTimeout();
                    callsMade++;
                    if (wasConnected) { callsConnected++; totalTalkTimeSeconds += duration; }
                    if (currentState == SessionState.CALLING) {
                        currentState = SessionState.PAUSED;
                        nextCallScheduled = false;
                        wrappingUp = false;
                        clearPendingFlags();
                        stopCallTimer(); setTimerText(0);
                        pausedReason = "Call saved · add its outcome from the list · tap Resume for the next lead";
                        updateStats();
                        safeUpdateUI();
                    }
                    return;
                }
                // Normal end: counted first, then the timeout is dropped. Example: duration 95
                // with was_connected true adds 1 to both counters and 95 s to talk time; with
                // was_connected false only callsMade grows.
                callsMade++;
                if (wasConnected) { callsConnected++; totalTalkTimeSeconds += duration; }
                cancelCallingTimeout();

                // Only CALLING turns into wrap-up: the state goes to ACTIVE with wrappingUp set,
                // so the status reads Wrapping up and no dial is scheduled until a next-lead
                // signal or Skip. The card timer freezes on the reported talk time, e.g. 95 s
                // shows 01:35, or 00:00 when not connected.
                if (currentState == SessionState.CALLING) {
                    currentState = SessionState.ACTIVE;
                    clearPendingFlags();
                    stopCallTimer();
                    wrappingUp = true;
                    updateStats();
                    safeUpdateUI();
                    // Foreground assist: open the status page directly after a beat
                    // unless it is already showing.
                    setTimerText(wasConnected ? Math.max(0, duration) : 0);
                    final int fdur = duration;
                    final boolean fconn = wasConnected;
                    final String fcid = intent.getStringExtra("client_call_id");
                    // PostCallActivity.isShowing is read when the 1200 ms delay fires, so a status
                    // page opened by anything else within that window suppresses this launch. A
                    // failure is logged and leaves the wrap-up state in place.
                    mainHandler.postDelayed(() -> {
                        try {
                            if (isAdded() && !PostCallActivity.isShowing) {
                                Log.d(TAG, "Foreground assist: opening status page directly");
                                launchPostCallActivity(fdur, fconn, fcid);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Foreground assist failed: " + e.getMessage());
                        }
                    }, 1200);
                }
                return;
            }

            // Per the log text, the call delay was already applied on the status screen, so this
            // path uses moveToNextLeadImmediate. Clearing the flags first stops
            // checkPendingActions from treating the same advance as a pending-next flag; if both
            // still fire, the 1.5 s guard in moveToNextLeadImmediate drops the second.
            if ("com.evroria.crm.ACTION_NEXT_LEAD".equals(intent.getAction())) {
                Log.d(TAG, "ACTION_NEXT_LEAD received, advancing to next lead (delay already applied in Call Status)");
                cancelCallingTimeout();
                clearPendingFlags();
                // The 300 ms post runs the advance after this receiver returns and is skipped if
                // the fragment was detached meanwhile.
                mainHandler.postDelayed(() -> {
                    if (isAdded()) moveToNextLeadImmediate();
                }, 300);
            }
        }
    };

    /** Start a session that dials only the given leads. */
    public void startListSession(List<String> leadIds, String label) {
        // A null or empty list does nothing. The list is refused while a session is LOADING,
        // ACTIVE, CALLING or PAUSED, because onStartPressed ignores a start in those states.
        if (leadIds == null || leadIds.isEmpty()) return;
        if (currentState != SessionState.IDLE && currentState != SessionState.STOPPED) {
            Toast.makeText(requireContext(), "Finish or stop the current session first",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Copying the ids detaches the queued list from the caller's list; startSession sends them
        // as lead_ids and clears the field once the server answers with a queue, empty or not.
        listLeadIds = new ArrayList<>(leadIds);
        listLabel = label;
        dialMode = "list";
        // With no process picked, the first assigned process is used; onStartPressed repeats the
        // same fallback and, with no process at all, the request goes out without process_id.
        if (selectedProcessId == null || selectedProcessId.isEmpty()) {
            List<JSONObject> ps = getProcessList();
            if (!ps.isEmpty()) {
                selectedProcessId = ps.get(0).optString("id", "");
                selectedProcessName = ps.get(0).optString("name", "Process");
            }
        }
        // dialMode is already "list" here, which sends onStartPressed down its list branch after
        // the permission and SIM checks.
        onStartPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Both singletons must exist before safeUpdateUI below: refreshHeader builds the idle
        // subtitle from prefs, and the dial paths use apiClient.
        apiClient = ApiClient.getInstance(requireContext());
        prefs = PrefsManager.getInstance(requireContext());
        
        initializeViews(view);
        setupListeners();

        // The receiver stays registered until onDestroyView so call-ended
        // broadcasts are not missed while the fragment is paused.
        registerCallReceiver();
        // Uses dialpadNumberDisplay and dialpadBackspace found by initializeViews, so it runs
        // after it; it attaches the text watcher that drives contact search and backspace
        // visibility.
        setupContactSuggestions(view);

        // Restore mode if it was set before the view was created
        if (isDialPadMode) {
            // isDialPadMode is a field of the fragment object, so it outlives a view recreation
            // and the mode picked before is restored here with its containers and tab styling.
            switchToDialPad();
        } else {
            switchToAutoDialer();
        }
        // Draws the SIM chip, the stats and the surfaces matching currentState before any network
        // call.
        updateSimChip();
        updateStats();
        safeUpdateUI();

        // Pre-fill a number handed in before this view existed
        if (pendingDialNumber != null) {
            // A number passed to setDialNumber before this view existed is applied now, with the
            // cursor at its end and the pad shown; the field is then cleared so it is applied
            // once.
            if (dialpadNumberDisplay != null) {
                dialpadNumberDisplay.setText(pendingDialNumber);
                dialpadNumberDisplay.setSelection(pendingDialNumber.length());
            }
            pendingDialNumber = null;
            switchToDialPad();
        }
    }

    /**
     * Registers the receiver once per view. On API 33 and up the RECEIVER_NOT_EXPORTED flag keeps
     * broadcasts from other apps out; below 33 the two-argument form is used. An exception is
     * logged and leaves receiverRegistered false.
     */
    private void registerCallReceiver() {
        if (receiverRegistered) return;
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.evroria.crm.CALL_ENDED");
            filter.addAction("com.evroria.crm.ACTION_NEXT_LEAD");
            if (Build.VERSION.SDK_INT >= 33) {
                requireContext().registerReceiver(callEndReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                requireContext().registerReceiver(callEndReceiver, filter);
            }
            receiverRegistered = true;
            Log.d(TAG, "Call receiver registered in onViewCreated");
        } catch (Exception e) {
            Log.e(TAG, "Error registering receiver", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTrackAssistStatus();
        updateSimChip();
        // Pending results are checked on resume and again 2 s later, so a flag written shortly
        // after the screen returns is still picked up; the 2.6 s reconcile runs after that second
        // check and sees its outcome.
        checkPendingActions();
        mainHandler.postDelayed(() -> { if (isAdded()) checkPendingActions(); }, 2000);
        // Clear a stale "Wrapping up" once nothing is pending any more.
        mainHandler.postDelayed(() -> { if (isAdded()) reconcileWrappingUp(); }, 2600);
    }

    /** Status of the call-tracking accessibility service, with a tap-to-enable
     *  shortcut while it is disabled. */
    private void updateTrackAssistStatus() {
        // Recomputed on each resume, so coming back from the Accessibility settings opened by this
        // row updates the dot, pill, text and tap handler.
        if (!isAdded()) return;
        boolean on = CallTrackAssistService.isServiceEnabled(requireContext());
        int color = on ? 0xFF10B981 : 0xFFEF4444; // green : red
        if (dialerTrackDot != null) {
            Drawable bg = dialerTrackDot.getBackground();
            // mutate() gives this view its own drawable state, so recoloring the dot does not
            // recolor other views sharing the same background resource.
            if (bg instanceof GradientDrawable) {
                ((GradientDrawable) bg.mutate()).setColor(color);
            } else {
                dialerTrackDot.setBackgroundColor(color);
            }
        }
        // Disabled → tap the row to open Accessibility settings.
        if (callTrackRow != null) {
            callTrackRow.setBackgroundResource(on ? R.drawable.bg_pill_green : R.drawable.bg_pill_red);
            // The tap handler is set only while tracking is off; when on, the listener is removed
            // and the row made non-clickable, leaving it as a status display.
            callTrackRow.setOnClickListener(on ? null
                    : v -> CallTrackAssistService.openAccessibilitySettings(requireContext()));
            callTrackRow.setClickable(!on);
        }
        if (dialerTrackStatus != null) {
            dialerTrackStatus.setText(on
                    ? "Call tracking is enabled"
                    : "Call tracking disabled - tap to enable");
            dialerTrackStatus.setTextColor(color(on
                    ? R.color.status_green_dark : R.color.status_red_dark));
            dialerTrackStatus.setOnClickListener(on ? null
                    : v -> CallTrackAssistService.openAccessibilitySettings(requireContext()));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is unregistered in onDestroyView, not here.
    }

    @Override
    public void onDestroyView() {
        // The receiver lives from onViewCreated to here, so broadcasts arriving while the fragment
        // is paused are still handled. A failed unregister is logged and leaves the flag set.
        if (receiverRegistered) {
            try {
                requireContext().unregisterReceiver(callEndReceiver);
                receiverRegistered = false;
                Log.d(TAG, "Call receiver unregistered in onDestroyView");
            } catch (Exception e) {
                Log.e(TAG, "Error unregistering receiver", e);
            }
        }
        // Clearing these flags stops the timer tick and marks no dial as queued;
        // removeCallbacksAndMessages(null) then drops the pending runnables on both handlers,
        // including queued dials, recovery polls, the CALLING timeout and a debounced contact
        // search.
        callTimerRunning = false;
        nextCallScheduled = false;
        mainHandler.removeCallbacksAndMessages(null);
        searchHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    private void initializeViews(View view) {
        // findViewById returns null for any id missing from fragment_dialer, which is why later
        // uses check these fields for null; the lookups must run before setupListeners and
        // setupContactSuggestions, which read them.
        leadCard = view.findViewById(R.id.lead_card);
        tvLeadName = view.findViewById(R.id.lead_name);
        tvLeadAiBrief = view.findViewById(R.id.lead_ai_brief);
        tvLeadPhone = view.findViewById(R.id.lead_phone);
        tv_call_status_text = view.findViewById(R.id.call_status_text);
        tvQueuePosition = view.findViewById(R.id.queue_position);
        tvQueueTotal = view.findViewById(R.id.queue_total);
        tvStatCallsMade = view.findViewById(R.id.stat_calls_made);
        tvStatConnected = view.findViewById(R.id.stat_connected);
        tvStatRemaining = view.findViewById(R.id.stat_remaining);
        tvTotalTalkTime = view.findViewById(R.id.total_talk_time);
        btnStartSession = view.findViewById(R.id.btn_start_session);
        btnRecallSession = view.findViewById(R.id.btn_recall_session);
        btnPauseResume = view.findViewById(R.id.btn_pause_resume);
        btnStopSession = view.findViewById(R.id.btn_stop_session);
        btnSkip = view.findViewById(R.id.btn_skip_lead);
        activeButtonsRow = view.findViewById(R.id.active_buttons_row);
        buttonContainer = view.findViewById(R.id.button_container);
        emptyState = view.findViewById(R.id.empty_state);

        idleHero = view.findViewById(R.id.idle_hero);
        tvHeroSubtitle = view.findViewById(R.id.tv_hero_subtitle);
        sessionStatusRow = view.findViewById(R.id.session_status_row);
        tvSessionSubtitle = view.findViewById(R.id.tv_session_subtitle);
        tvSessionBadge = view.findViewById(R.id.tv_session_badge);
        loadingState = view.findViewById(R.id.loading_state);
        statsStrip = view.findViewById(R.id.stats_strip);
        tvLeadAvatar = view.findViewById(R.id.lead_avatar);
        tvLeadStatus = view.findViewById(R.id.lead_status);
        tvLeadCallCount = view.findViewById(R.id.lead_call_count);
        tvCallTimer = view.findViewById(R.id.call_timer);
        upNextRow = view.findViewById(R.id.up_next_row);
        tvUpNext = view.findViewById(R.id.tv_up_next);
        queueCard = view.findViewById(R.id.queue_info_card);
        recapCard = view.findViewById(R.id.session_recap_card);
        tvRecapCalls = view.findViewById(R.id.recap_calls);
        tvRecapConnected = view.findViewById(R.id.recap_connected);
        tvRecapRate = view.findViewById(R.id.recap_rate);
        tvRecapTalkTime = view.findViewById(R.id.recap_talk_time);
        btnStartAgain = view.findViewById(R.id.btn_start_again);
        errorState = view.findViewById(R.id.error_state);
        tvErrorMessage = view.findViewById(R.id.error_message);
        btnRetry = view.findViewById(R.id.btn_retry);

        // Call-tracking status chip
        callTrackRow = view.findViewById(R.id.call_track_status_row);
        dialerTrackDot = view.findViewById(R.id.dialer_track_dot);
        dialerTrackStatus = view.findViewById(R.id.dialer_track_status);

        // Initialize Dial Pad views
        tabAutoDialer = view.findViewById(R.id.tab_auto_dialer);
        tabDialPad = view.findViewById(R.id.tab_dial_pad);
        autoDialerContainer = view.findViewById(R.id.auto_dialer_container);
        dialPadContainer = view.findViewById(R.id.dial_pad_container);
        dialpadNumberDisplay = view.findViewById(R.id.dialpad_number_display);
        dialpadBackspace = view.findViewById(R.id.dialpad_backspace);
        dialpadCallBtn = view.findViewById(R.id.dialpad_call_btn);
        simChip = view.findViewById(R.id.sim_chip);
        simChipText = view.findViewById(R.id.sim_chip_text);
        btnAddLead = view.findViewById(R.id.btn_add_lead);
        btnWhatsApp = view.findViewById(R.id.btn_whatsapp);
    }

    private void setupListeners() {
        // Each start button sets dialMode before starting, since the field keeps its last value;
        // after a list session it is still "list" even though listLeadIds has been cleared.
        if (btnStartSession != null) btnStartSession.setOnClickListener(v -> {
            dialMode = "fresh";
            onStartPressed();
        });
        if (btnRecallSession != null) btnRecallSession.setOnClickListener(v -> {
            dialMode = "recall";
            onStartPressed();
        });
        if (btnStartAgain != null) btnStartAgain.setOnClickListener(v -> {
            dialMode = "fresh";
            onStartPressed();
        });
        if (btnRetry != null) btnRetry.setOnClickListener(v -> retryStart());
        if (btnPauseResume != null) btnPauseResume.setOnClickListener(v -> togglePauseResume());
        if (btnStopSession != null) btnStopSession.setOnClickListener(v -> stopSession());
        if (btnSkip != null) btnSkip.setOnClickListener(v -> skipCurrentLead());

        // Tab Switching Listeners
        if (tabAutoDialer != null) tabAutoDialer.setOnClickListener(v -> switchToAutoDialer());
        if (tabDialPad != null) tabDialPad.setOnClickListener(v -> switchToDialPad());

        // setupDialPadListeners reads the root via getView(), which is set by the time
        // onViewCreated runs, so it has to stay on this view-setup path.
        setupDialPadListeners();
    }

    private void skipCurrentLead() {
        if (!isAdded()) return;
        // Mid-call: count the call, stop the timer and move to the next lead.
        if (currentState == SessionState.CALLING) {
            // Skipping during a call counts it as made but not connected and adds no talk time;
            // the state goes to ACTIVE so moveToNextLead schedules the next lead after the call
            // delay. Nothing here ends the phone call itself.
            callsMade++;
            currentState = SessionState.ACTIVE;
            stopCallTimer();
            updateStats();
        }
        // Outside a call the skip just moves the cursor; when PAUSED, moveToNextLead moves it
        // without dialling.
        moveToNextLead();
    }

    /** Start button: permissions → SIM → process → session.
     *  A list session uses the first process if none is selected (or none at
     *  all); otherwise a process is required, and the picker shows when the
     *  agent has several. */
    private void onStartPressed() {
        // Starting is ignored unless the state is IDLE or STOPPED, so repeated taps during LOADING
        // or a live session have no effect.
        if (currentState != SessionState.IDLE && currentState != SessionState.STOPPED) return;

        // Both call and phone-state permission are required; when either is missing the prompt is
        // shown and this start ends here.
        if (!PermissionUtils.hasCallPermission(requireContext()) ||
                !PermissionUtils.hasPhoneStatePermission(requireContext())) {
            PermissionUtils.requestAppPermissions(requireActivity(), PERMISSION_REQUEST_CODE);
            return;
        }

        // The picker is given onStartPressed as its callback, so after a choice the permission and
        // SIM checks run again before the process step.
        if (SimUtils.needsSimSelection(requireContext())) {
            SimUtils.showSimPickerDialog(requireActivity(), this::onStartPressed);
            return;
        }

        List<JSONObject> processList = getProcessList();

        // A list session with ids goes straight to startSession: an existing process is kept,
        // otherwise the first assigned one is taken, and with none the id becomes "" so
        // startSession omits process_id.
        if ("list".equals(dialMode) && listLeadIds != null && !listLeadIds.isEmpty()) {
            if (selectedProcessId == null || selectedProcessId.isEmpty()) {
                if (!processList.isEmpty()) {
                    selectedProcessId = processList.get(0).optString("id", "");
                    selectedProcessName = processList.get(0).optString("name", "Process");
                } else {
                    selectedProcessId = "";
                }
            }
            startSession();
            return;
        }

        // Normal starts need a process: none shows a toast, exactly one starts directly, and two
        // or more open the picker; only the picker saves the choice with prefs.setProcessId.
        if (processList.isEmpty()) {
            showError("No processes assigned. Please contact your admin or re-login.");
            return;
        }

        if (processList.size() == 1) {
            JSONObject onlyProcess = processList.get(0);
            selectedProcessId = onlyProcess.optString("id", "");
            selectedProcessName = onlyProcess.optString("name", "Process");
            startSession();
        } else {
            showProcessPicker(processList);
        }
    }

    /**
     * Parses the processes JSON cached in PrefsManager. Entries that are not objects or have an
     * empty id are dropped, and unparseable JSON yields an empty list. Example:
     * [{"id":"7","name":"A"},{"name":"B"},3] gives one entry, process 7.
     */
    private List<JSONObject> getProcessList() {
        List<JSONObject> list = new ArrayList<>();
        try {
            String procStr = prefs.getProcesses();
            if (procStr == null || procStr.isEmpty() || procStr.equals("[]")) {
                return list;
            }
            JSONArray arr = new JSONArray(procStr);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject p = arr.optJSONObject(i);
                if (p != null && !p.optString("id", "").isEmpty()) {
                    list.add(p);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing processes JSON", e);
        }
        return list;
    }

    private void showProcessPicker(List<JSONObject> processList) {
        // Names default to a 1-based label, so a nameless third entry reads Process 3; the tapped
        // position maps back through the same index into processList.
        if (!isAdded()) return;

        String[] processNames = new String[processList.size()];
        for (int i = 0; i < processList.size(); i++) {
            processNames[i] = processList.get(i).optString("name", "Process " + (i + 1));
        }

        new AlertDialog.Builder(requireContext())
                .setTitle("Select Process to Dial")
                .setItems(processNames, (dialog, which) -> {
                    JSONObject chosen = processList.get(which);
                    selectedProcessId = chosen.optString("id", "");
                    selectedProcessName = chosen.optString("name", "Process");
                    if (selectedProcessId.isEmpty()) {
                        showError("Invalid process selected.");
                        return;
                    }
                    // The id saved here is what buildIdleHeroSubtitle uses to name the remembered
                    // process when several are assigned.
                    prefs.setProcessId(selectedProcessId);
                    startSession();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void startSession() {
        // Recomputed here because retryStart can call startSession directly; list mode needs
        // dialMode "list" and a non-empty id list, and only outside list mode is a process
        // required.
        boolean listMode = "list".equals(dialMode) && listLeadIds != null && !listLeadIds.isEmpty();
        if (!listMode && (selectedProcessId == null || selectedProcessId.isEmpty())) {
            showError("No process selected.");
            currentState = SessionState.IDLE;
            safeUpdateUI();
            return;
        }

        // Counters and wrap-up flags are reset before the request, and the recap, inline error and
        // empty state hidden, so the new session starts from zero on screen.
        callsMade = 0; callsConnected = 0; totalTalkTimeSeconds = 0;
        wrappingUp = false;
        nextCallScheduled = false;
        hideRecap();
        hideInlineError();
        if (emptyState != null) emptyState.setVisibility(View.GONE);
        setTimerText(0);

        // Loading state — buttons hidden so a double-tap can't fire twice
        currentState = SessionState.LOADING;
        safeUpdateUI();

        // Request body: mode always, process_id only when set, and lead_ids as a JSON array in
        // list mode. Example with no process selected: {"mode":"list","lead_ids":["a1","b2"]}.
        JSONObject body = new JSONObject();
        try {
            // process_id is sent only when one is selected.
            if (selectedProcessId != null && !selectedProcessId.isEmpty()) {
                body.put("process_id", selectedProcessId);
            }
            body.put("mode", dialMode);
            if (listMode) {
                JSONArray ids = new JSONArray();
                for (String id : listLeadIds) ids.put(id);
                body.put("lead_ids", ids);
            }
        } catch (JSONException e) {
            showError("Error preparing request");
            showInlineError("Error preparing request");
            currentState = SessionState.IDLE;
            safeUpdateUI();
            return;
        }

        Log.d(TAG, "Starting dialer with process_id: " + selectedProcessId);

        final boolean fListMode = listMode;
        // The callback checks isAdded first; a response arriving after the fragment is detached is
        // dropped without changing currentState.
        apiClient.post("/mobile/dialer/start", body, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!isAdded()) return;
                try {
                    if (response.optBoolean("success", false)) {
                        JSONObject data = response.optJSONObject("data");
                        if (data != null) {
                            // optString with a null fallback leaves currentSessionId null when the
                            // key is missing, and its later consumers check for null or empty.
                            currentSessionId = data.optString("session_id", null);

                            JSONArray queue = data.optJSONArray("queue");
                            // The old queue is cleared even when the new one is missing; each
                            // non-null row also goes to PipelineStore.rememberLead, whose failures
                            // are swallowed so one bad row does not abort the load.
                            dialQueue.clear();
                            if (queue != null) {
                                for (int i = 0; i < queue.length(); i++) {
                                    JSONObject lead = queue.optJSONObject(i);
                                    if (lead != null) {
                                        dialQueue.add(lead);
                                        // Keep the lead in the pipeline store for the card hints.
                                        try { PipelineStore.rememberLead(requireContext(), lead); }
                                        catch (Throwable ignored) {}
                                    }
                                }
                            }

                            // An empty queue returns the state to IDLE with a toast worded by
                            // mode; a list start also falls back to fresh mode so the next start
                            // is a normal one.
                            if (dialQueue.isEmpty()) {
                                showEmptyState();
                                currentState = SessionState.IDLE;
                                showError(fListMode
                                        ? "None of these leads can be dialled right now (DNC, under review or reassigned)"
                                        : "No leads available for this process");
                                if (fListMode) { listLeadIds = null; dialMode = "fresh"; }
                            } else {
                                if (fListMode) {
                                    Toast.makeText(requireContext(),
                                            "Re-call list: " + dialQueue.size() + " leads"
                                            + (listLabel != null ? " · " + listLabel : ""),
                                            Toast.LENGTH_LONG).show();
                                    listLeadIds = null; // one-shot list
                                }
                                // A loaded queue starts at index 0 with both Resume markers reset,
                                // then dialCurrentLead begins the chain; the CoachEngine signal
                                // sits in its own try so it cannot stop the session.
                                currentState = SessionState.ACTIVE;
                                currentQueueIndex = 0;
                                dialledIndex = -1;
                                notPlacedIndex = -1;

                                Log.d(TAG, "Queue loaded: " + dialQueue.size() + " leads");

                                // COACH: signal the session start.
                                try { com.evroria.crm.coach.CoachEngine.get(requireContext()).signal("session_start", null); } catch (Throwable ignored) {}

                                updateStats();
                                dialCurrentLead();
                            }
                        } else {
                            currentState = SessionState.IDLE;
                            showError("Invalid response from server");
                            showInlineError("Invalid response from server");
                        }
                    } else {
                        // A response without success:true shows the server's error text, or a
                        // default, both as a toast and on the inline error card with Retry, and
                        // returns to IDLE.
                        String errorMsg = response.optString("error", "Failed to start session");
                        showError(errorMsg);
                        showInlineError(errorMsg);
                        currentState = SessionState.IDLE;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing response", e);
                    showError("Error processing response");
                    showInlineError("Error processing response");
                    currentState = SessionState.IDLE;
                }
                // Runs after every branch of onSuccess so LOADING is replaced by whatever the
                // branch set; dialCurrentLead may already have moved the state to CALLING by then.
                safeUpdateUI();
            }

            @Override
            public void onError(String error) {
                if (!isAdded()) return;
                Log.e(TAG, "Dialer start failed: " + error);
                showError("Dialer start failed: " + error);
                showInlineError("Dialer start failed: " + error);
                currentState = SessionState.IDLE;
                safeUpdateUI();
            }
        });
    }

    private void dialCurrentLead() {
        // Dials only from ACTIVE; a call in PAUSED, STOPPED or CALLING returns without dialling.
        if (!isAdded()) return;
        if (currentState != SessionState.ACTIVE) return;

        // Local pre-skip of leads the call guard already rules out.
        skipNotAllowedLeads();

        // After the local pre-skip the cursor sits on a lead the guard allows, on a row without a
        // phone, or past the end.
        if (dialQueue != null && currentQueueIndex < dialQueue.size()) {
            final JSONObject row = dialQueue.get(currentQueueIndex);
            final String rowPhone = queuePhone(row);
            // The server check runs only when it is enabled and the network is up.
            boolean online = false;
            try {
                online = CallGuardUi.serverRefreshEnabled && NetworkUtils.isNetworkAvailable(requireContext());
            } catch (Throwable ignored) {}

            // Rows without a phone go to placeCurrentLead so its own skip message appears;
            // offline, or with the server refresh turned off, the lead is dialled without asking
            // the server.
            if (row == null || rowPhone.isEmpty() || !online) {
                placeCurrentLead();
                return;
            }

            // Ask /mobile/can-call whether this number may be auto-dialled. A "no"
            // skips the lead; no answer within 2s, an error or an unusable payload
            // lets the call proceed.
            final int seq = ++canCallSeq;
            // seq and idx pin this request to the lead on screen. Example: lead 3 asks with seq 5;
            // the agent pauses and resumes, which asks again with seq 6; the late answer for seq 5
            // then fails seq == canCallSeq and dials nothing.
            final int idx = currentQueueIndex;
            final long askedAt = System.currentTimeMillis();
            // done is shared by the 2 s fallback and the response, so whichever comes first
            // decides and the other does nothing; an answer after the fallback fired cannot skip a
            // lead that is already being dialled.
            final boolean[] done = {false};
            setCallStatus("Checking " + rowPhone + "…", R.color.status_amber_dark);
            // proceed repeats the state checks when it runs, since up to 2 s may have passed; if
            // the agent paused or the cursor moved, it returns without dialling.
            final Runnable proceed = () -> {
                if (done[0]) return;
                done[0] = true;
                if (!isAdded() || seq != canCallSeq
                        || currentState != SessionState.ACTIVE || idx != currentQueueIndex) return;
                placeCurrentLead(); // still the current lead
            };
            mainHandler.postDelayed(proceed, 2000);
            String leadIdQ = row.optString("lead_id", row.optString("id", ""));
            // The phone goes through CallGuard.last10 and Uri.encode; lead_id is left out when
            // empty or "null", session_id when there is none, and device_now_ms carries the
            // request time also passed to CallKeys.observe.
            String url = "/mobile/can-call?phone=" + Uri.encode(CallGuard.last10(rowPhone))
                    + (!leadIdQ.isEmpty() && !"null".equalsIgnoreCase(leadIdQ)
                            ? "&lead_id=" + Uri.encode(leadIdQ) : "")
                    + "&dialer=1&device_now_ms=" + askedAt
                    + ((currentSessionId != null && !currentSessionId.isEmpty())
                            ? "&session_id=" + Uri.encode(currentSessionId) : "");
            try {
                apiClient.get(url, new ApiClient.ApiCallback() {
                @Override public void onSuccess(JSONObject resp) {
                    JSONObject d = resp != null ? resp.optJSONObject("data") : null;
                    com.evroria.crm.utils.CallKeys.observe(getContext(), d, askedAt);
                    // CallKeys.observe sees every response, including one arriving after the
                    // fallback; only after that call does done stop further handling.
                    if (done[0]) return;
                    // Fail-open when the server answered with no usable payload.
                    if (d == null || !d.has("allowed")) { proceed.run(); return; }
                    // DialerRules.autoDialAllowed decides from the allowed value; optBoolean falls
                    // back to true when that value cannot be read as a boolean.
                    boolean allowed = com.evroria.crm.utils.DialerRules.autoDialAllowed(
                            /*checked*/true, d.optBoolean("allowed", true));
                    if (allowed) { proceed.run(); return; }
                    // Not allowed → skip locally and advance.
                    done[0] = true;
                    // The fallback is cancelled and done set before the staleness check, so the 2
                    // s timer cannot dial this lead even when the answer itself turns out to be
                    // stale.
                    mainHandler.removeCallbacks(proceed);
                    if (!isAdded() || seq != canCallSeq
                            || currentState != SessionState.ACTIVE || idx != currentQueueIndex) return;
                    Log.i(TAG, "Auto-dialer skip " + rowPhone + " (server): "
                            + d.optString("message", d.optString("reason", "")));
                    try { Toast.makeText(requireContext(), CallGuardUi.skipText(rowPhone),
                            Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {}
                    // The server's answer is stored on the row under can_call, then the cursor
                    // steps past it and dialCurrentLead runs again for the next lead, which may
                    // chain further skips one request at a time.
                    try { row.put("can_call", d); } catch (Throwable ignored) {}
                    currentQueueIndex++;
                    updateStats();
                    dialCurrentLead(); // chain to the next number
                }
                // A request error, like an exception thrown while sending, goes through proceed
                // and lets the lead be dialled, so a server failure does not stall the queue.
                @Override public void onError(String error) { proceed.run(); }
                });
            } catch (Throwable t) { proceed.run(); }
            return;
        }

        // Queue exhausted
        showEmptyState();
        // Reached when the cursor is past the last lead; stopSession then shows the recap if any
        // call was counted.
        stopSession();
    }

    /** Place the current queue lead: skip leads without a number or on a
     *  blocked number list, start the tracking service, then dial after a
     *  short grace. */
    private void placeCurrentLead() {
        // Repeats the ACTIVE and bounds checks because it is also reached from the can-call
        // fallback after a delay.
        if (!isAdded() || currentState != SessionState.ACTIVE) return;
        if (dialQueue == null || currentQueueIndex >= dialQueue.size()) {
            showEmptyState();
            stopSession();
            return;
        }

        // The state becomes CALLING and the five-minute timeout starts before the skip checks
        // below; the no-phone, blocked and failure paths each put the state back to ACTIVE before
        // moving on.
        currentState = SessionState.CALLING;
        wrappingUp = false;
        nextCallScheduled = false;
        startCallingTimeout();

        JSONObject currentLead = dialQueue.get(currentQueueIndex);
        if (currentLead == null) {
            Log.e(TAG, "currentLead is null at index " + currentQueueIndex);
            currentQueueIndex++;
            return;
        }

        try {
            // The id falls back from lead_id to id and the phone from phone to mobile_number to
            // mobile; optString falls back only when a key is missing, so a present empty phone
            // stops the chain.
            String leadId = currentLead.optString("lead_id", currentLead.optString("id", ""));
            String phoneNumber = currentLead.optString("phone",
                    currentLead.optString("mobile_number", currentLead.optString("mobile", "")));
            String leadName = currentLead.optString("name", "Unknown");

            // Skip if no phone number
            if (phoneNumber.isEmpty() || "null".equalsIgnoreCase(phoneNumber.trim())) {
                // The literal "null" counts as an empty number because optString renders a JSON
                // null as that text.
                Log.w(TAG, "Lead " + leadId + " has no phone number, skipping");
                currentState = SessionState.ACTIVE;
                moveToNextLead();
                return;
            }

            // Skip if the number is on a blocking number list.
            String why = PipelineOutcomes.blockedText(currentLead, System.currentTimeMillis());
            // blockedText returns a reason for a lead on a blocking number list, or null; the
            // reason is shown with the lead's name and the lead is passed over with the call
            // delay.
            if (why != null) {
                Log.w(TAG, "Lead " + leadId + " is on a number list, skipping");
                cancelCallingTimeout();
                Toast.makeText(requireContext(), leadName + ": " + why, Toast.LENGTH_LONG).show();
                currentState = SessionState.ACTIVE;
                moveToNextLead();
                return;
            }

            // The card is filled only for a lead that will be dialled, so leads skipped above do
            // not appear on it.
            updateLeadCard(currentLead);

            // Live call timer from 0:00 on the lead card.
            startCallTimer();
            // The timer starts before the dial itself, which follows 300 ms later, so the card's
            // count includes that grace; after six seconds callTimerTick switches the status to In
            // call.
            setCallStatus("Dialing…", R.color.status_amber_dark);

            // Flags left from an earlier call are cleared before the service starts, so
            // checkPendingActions cannot read them as the result of this call.
            clearPendingFlags();

            // Launch the tracking service
            Intent serviceIntent = new Intent(requireContext(), CallTrackingService.class);
            // The service receives the number, the lead and, when known, the process and session
            // ids; it is started as a foreground service before the dial.
            serviceIntent.putExtra("phone_number", phoneNumber);
            serviceIntent.putExtra("lead_id", leadId);
            serviceIntent.putExtra("lead_name", leadName);
            if (selectedProcessId != null) {
                serviceIntent.putExtra("process_id", selectedProcessId);
            }
            if (currentSessionId != null) {
                serviceIntent.putExtra("session_id", currentSessionId);
            }
            ContextCompat.startForegroundService(requireContext(), serviceIntent);

            // Small grace delay for the service to start before dialing
            final String finalPhone = phoneNumber;
            // After the grace the dial details are recorded for later steps: lastDialAt for the
            // recovery grace and CallLog window, lastDialedNumber for the CallLog match, and
            // dialledIndex with notPlacedIndex reset for Resume. If the fragment was detached by
            // then, no call is placed.
            mainHandler.postDelayed(() -> {
                if (!isAdded()) return;
                int preferredSim = SimUtils.getPreferredSimSlot(requireContext());
                lastDialAt = System.currentTimeMillis();
                lastDialPlaced = false;
                lastDialedNumber = finalPhone;
                dialledIndex = currentQueueIndex;
                notPlacedIndex = -1;
                // The call goes out on the slot returned by getPreferredSimSlot, the same value
                // updateSimChip shows.
                SimUtils.makeCallWithSim(requireContext(), finalPhone, preferredSim);
            }, 300);
        } catch (Exception e) {
            // An exception while preparing the call or starting the service shows a toast and
            // moves on to the next lead, with the state set back to ACTIVE first.
            Log.e(TAG, "Error dialing lead", e);
            showError("Failed to initiate call");
            currentState = SessionState.ACTIVE;
            moveToNextLead();
        }

        // Redraws for CALLING; the skip paths also reach this line after moveToNextLead has
        // already redrawn.
        safeUpdateUI();
    }

    /** Trimmed phone of a queue row, "" when it has none. */
    static String queuePhone(JSONObject row) {
        // Returns "" for a null row, a missing phone or the text "null", and the trimmed value
        // otherwise. Example: {"mobile":" 555 0101 "} gives "555 0101", while
        // {"phone":"null","mobile":"555"} gives "" because phone is present.
        if (row == null) return "";
        String p = row.optString("phone",
                row.optString("mobile_number", row.optString("mobile", "")));
        return (p == null || "null".equalsIgnoreCase(p.trim())) ? "" : p.trim();
    }

    /** Move the cursor past leads the local call guard does not allow. One
     *  toast per run of skips. */
    private void skipNotAllowedLeads() {
        // Walks forward from the cursor while the local guard refuses, stopping at the first
        // allowed lead, a row without a phone or the end of the queue; the cursor stays wherever
        // the walk stops.
        if (dialQueue == null || !isAdded()) return;
        int skipped = 0;
        String firstPhone = null;
        while (currentQueueIndex < dialQueue.size()) {
            JSONObject row = dialQueue.get(currentQueueIndex);
            String phone = queuePhone(row);
            if (row == null || phone.isEmpty()) break; // placeCurrentLead skips these with their own message
            CallGuard.Decision d = CallGuardUi.autoDialerDecision(
                    requireContext(), row, phone, System.currentTimeMillis());
            if (d.allowed) break;
            Log.i(TAG, "Auto-dialer skip " + phone + ": " + d.message);
            if (firstPhone == null) firstPhone = phone;
            skipped++;
            currentQueueIndex++;
        }
        if (skipped == 0) return;
        // One skip uses the guard's per-number text; more are summarised by count, e.g. three
        // skips give "Skipped 3 numbers — already called today". The message also goes on the
        // status line and the stats are redrawn.
        String msg = skipped == 1
                ? CallGuardUi.skipText(firstPhone)
                : "Skipped " + skipped + " numbers — already called today";
        try { Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); }
        catch (Throwable ignored) {}
        try { setCallStatus(msg, R.color.status_amber_dark); } catch (Throwable ignored) {}
        updateStats();
    }

    private void togglePauseResume() {
        if (!isAdded()) return;
        // Pausing from ACTIVE or CALLING stops future dials only; a call in progress continues,
        // and its end broadcast is still counted but opens no status page because that path
        // requires CALLING. A queued call delay still fires but finds the state not ACTIVE.
        if (currentState == SessionState.ACTIVE || currentState == SessionState.CALLING) {
            currentState = SessionState.PAUSED;
            nextCallScheduled = false;
            pausedReason = null;
            if (btnPauseResume != null) btnPauseResume.setText("Resume");
        } else if (currentState == SessionState.PAUSED) {
            // Never resume into a call the agent is still on.
            if (com.evroria.crm.utils.CallState.isSimCallActive(requireContext())) {
                Toast.makeText(requireContext(), "Finish the current call first",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // Resume may continue past a lead that was already dialled.
            int next = com.evroria.crm.utils.DialerRules.resumeIndex(
                    currentQueueIndex, dialledIndex, notPlacedIndex);
            // Resume asks DialerRules.resumeIndex for the lead to continue with, given the cursor,
            // the last dialled index and the not-placed index; a different answer is only logged.
            if (next != currentQueueIndex) {
                Log.d(TAG, "Resume: lead " + currentQueueIndex
                        + " was already dialled — continuing with " + next);
            }
            currentQueueIndex = next;
            currentState = SessionState.ACTIVE;
            wrappingUp = false;
            pausedReason = null;
            if (btnPauseResume != null) btnPauseResume.setText("Pause");
            // When Resume lands past the end of the queue, the session ends with the recap instead
            // of dialling.
            if (currentQueueIndex >= dialQueue.size()) {
                showEmptyState();
                stopSession();
                showError("All leads in queue have been dialed");
                safeUpdateUI();
                return;
            }
            updateStats();
            dialCurrentLead();
        }
        safeUpdateUI();
    }

    /**
     * Ends the session and resets the session state except the call counters, which showRecap
     * reads; the CoachEngine signal uses get with a context or peek without one, and its errors
     * are swallowed.
     */
    private void stopSession() {
        // COACH: signal the session end.
        try { android.content.Context c = getContext(); com.evroria.crm.coach.CoachEngine co = c != null ? com.evroria.crm.coach.CoachEngine.get(c) : com.evroria.crm.coach.CoachEngine.peek(); if (co != null) co.signal("session_end", null); } catch (Throwable ignored) {}

        currentState = SessionState.STOPPED;
        cancelCallingTimeout();
        stopCallTimer();
        wrappingUp = false;
        nextCallScheduled = false;
        pausedReason = null;
        dialQueue.clear();
        currentQueueIndex = 0;
        dialledIndex = -1;
        notPlacedIndex = -1;
        // Clearing the process here means the next start reruns process selection, and retryStart
        // after a stop falls back to the fresh start flow.
        selectedProcessId = null;
        selectedProcessName = null;
        currentSessionId = null;
        clearPendingFlags();
        // The recap appears only when at least one call was counted; otherwise the idle surfaces
        // return.
        if (callsMade > 0) showRecap();
        safeUpdateUI();
    }

    private void moveToNextLead() {
        // Advances with the configured call delay. The cursor moves in any state; a PAUSED session
        // only moves it and the next lead waits for Resume.
        if (!isAdded()) return;
        Log.d(TAG, "moveToNextLead: index " + currentQueueIndex + " -> " + (currentQueueIndex + 1) + ", queue: " + dialQueue.size());
        wrappingUp = false;
        pausedReason = null;
        currentQueueIndex++;
        if (currentQueueIndex < dialQueue.size()) {
            // While PAUSED the index moves but nothing is dialled.
            if (currentState != SessionState.PAUSED) {
                currentState = SessionState.ACTIVE;
                updateStats();
                int callDelaySeconds = prefs.getCallDelay();
                // The delay is at least one second. Example: a setting of 0 waits 1000 ms and a
                // setting of 5 waits 5000 ms; the status line shows the configured seconds, not
                // the clamped value.
                long callDelayMs = Math.max(1000L, callDelaySeconds * 1000L);
                Log.d(TAG, "Next call delay: " + callDelaySeconds + "s (" + callDelayMs + "ms)");
                nextCallScheduled = true;
                nextCallDelaySeconds = callDelaySeconds;
                setTimerText(0);
                if (tv_call_status_text != null && isAdded()) {
                    tv_call_status_text.setText("Next call in " + callDelaySeconds + "s...");
                }
                // The queued dial checks ACTIVE when it fires, so a pause or stop during the delay
                // keeps it from dialling, as does a detached fragment.
                mainHandler.postDelayed(() -> {
                    nextCallScheduled = false;
                    if (isAdded() && currentState == SessionState.ACTIVE) {
                        dialCurrentLead();
                    }
                }, callDelayMs);
            }
        } else {
            showEmptyState();
            stopSession();
            showError("All leads in queue have been dialed");
        }
        safeUpdateUI();
    }

    /**
     * Advance to the next lead without the call delay (it was already applied
     * on the call-status screen). Repeats within 1.5s are ignored.
     */
    private void moveToNextLeadImmediate() {
        if (!isAdded()) return;
        long now = System.currentTimeMillis();
        // Rejects a second advance within 1.5 s of the last accepted one. Example: a broadcast
        // advance at t=0 moves 4→5; a flag-driven call at t=900 ms is dropped; one at t=1600 ms
        // would move 5→6.
        if (now - lastImmediateAdvanceAt < 1500) {
            Log.w(TAG, "moveToNextLeadImmediate: duplicate advance within 1.5s ignored");
            return;
        }
        lastImmediateAdvanceAt = now;
        Log.d(TAG, "moveToNextLeadImmediate: index " + currentQueueIndex + " -> " + (currentQueueIndex + 1));
        wrappingUp = false;
        pausedReason = null;
        currentQueueIndex++;
        if (currentQueueIndex < dialQueue.size()) {
            // Unlike moveToNextLead, this sets ACTIVE from any state, PAUSED included, and dials
            // 200 ms later without a call delay.
            currentState = SessionState.ACTIVE;
            setTimerText(0);
            updateStats();
            safeUpdateUI();
            mainHandler.postDelayed(() -> {
                if (isAdded() && currentState == SessionState.ACTIVE) dialCurrentLead();
            }, 200);
        } else {
            showEmptyState();
            stopSession();
            showError("All leads in queue have been dialed");
        }
        safeUpdateUI();
    }

    private void updateStats() {
        // Does nothing without a view. remaining excludes the lead on screen: 10 leads at index 3
        // give 6, and past the end the max holds it at 0.
        if (!isAdded() || getView() == null) return;
        try {
            if (tvStatCallsMade != null) tvStatCallsMade.setText(String.valueOf(callsMade));
            if (tvStatConnected != null) tvStatConnected.setText(String.valueOf(callsConnected));

            int remaining = Math.max(0, dialQueue.size() - currentQueueIndex - 1);
            if (tvStatRemaining != null) tvStatRemaining.setText(String.valueOf(remaining));

            // Talk time is shown as zero-padded hours, minutes and seconds, with hours always
            // present: 3725 s gives 01:02:05.
            if (tvTotalTalkTime != null) {
                long hours = totalTalkTimeSeconds / 3600;
                long minutes = (totalTalkTimeSeconds % 3600) / 60;
                long seconds = totalTalkTimeSeconds % 60;
                tvTotalTalkTime.setText(String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds));
            }

            updateUpNext();
        } catch (Exception e) {
            Log.e(TAG, "Error updating stats", e);
        }
    }

    /** Picks up call results the service stored in prefs while no broadcast
     *  reached this fragment, and starts recovery for a stale CALLING state. */
    private void checkPendingActions() {
        // Within this method the local prefs is the dialer-state file, not the PrefsManager field.
        // The three cases below are tried in order and at most one runs.
        if (!isAdded() || getContext() == null) return;

        Context context = requireContext();
        SharedPreferences prefs = context.getSharedPreferences(PREF_DIALER_STATE, Context.MODE_PRIVATE);

        boolean pendingNext = prefs.getBoolean(KEY_PENDING_NEXT_LEAD, false);
        boolean callEndedPending = prefs.getBoolean(KEY_CALL_ENDED_PENDING, false);

        Log.d(TAG, "checkPendingActions: pendingNext=" + pendingNext + ", callEndedPending=" + callEndedPending + ", state=" + currentState);

        // A pending next-lead flag advances the queue from ACTIVE or CALLING. The call is counted
        // here only while still CALLING; from ACTIVE the counting is left to whichever path moved
        // the state out of CALLING.
        if (pendingNext && (currentState == SessionState.ACTIVE || currentState == SessionState.CALLING)) {
            Log.d(TAG, "Found pending next-lead flag, advancing (state=" + currentState + ")");
            if (currentState == SessionState.CALLING) {
                int dur = prefs.getInt("last_call_duration", 0);
                boolean conn = prefs.getBoolean("last_call_connected", false);
                callsMade++;
                if (conn) { callsConnected++; totalTalkTimeSeconds += dur; }
            }
            clearPendingFlags();
            currentState = SessionState.ACTIVE;
            stopCallTimer();
            updateStats();
            safeUpdateUI();
            // The advance waits 300 ms and goes through moveToNextLeadImmediate, so its 1.5 s
            // guard absorbs a matching ACTION_NEXT_LEAD broadcast.
            mainHandler.postDelayed(() -> {
                if (isAdded()) moveToNextLeadImmediate();
            }, 300);

        } else if (callEndedPending && currentState == SessionState.CALLING) {
            // A call-ended flag while still CALLING means the stored result was never delivered by
            // broadcast: the duration and connection are counted, wrap-up starts and the status
            // page opens directly. The flags are not cleared here; leaving CALLING keeps this
            // branch from running again.
            Log.d(TAG, "Found pending call-ended flag — launching PostCallActivity for disposition");
            int dur = prefs.getInt("last_call_duration", 0);
            boolean conn = prefs.getBoolean("last_call_connected", false);

            callsMade++;
            if (conn) { callsConnected++; totalTalkTimeSeconds += dur; }

            currentState = SessionState.ACTIVE;
            stopCallTimer();
            wrappingUp = true;
            updateStats();
            safeUpdateUI();
            setTimerText(conn ? Math.max(0, dur) : 0);
            launchPostCallActivity(dur, conn, prefs.getString("last_call_cid", null));

        } else if (currentState == SessionState.CALLING) {
            try {
                // Without any flag, a CALLING state more than 10 s past the dial with no call
                // active on any SIM is handed to startDeferredRecovery; a telephony error is only
                // logged.
                boolean pastGrace = System.currentTimeMillis() - lastDialAt > 10000;
                if (pastGrace && !isAnyCallActive()) {
                    startDeferredRecovery();
                }
            } catch (Exception e) {
                Log.e(TAG, "Error checking telephony state", e);
            }
        }
    }

    /** Recovery for a call whose end the service never reported. Polls for the
     *  service's result first; after 14s resolves the call from its CallLog row
     *  (waiting while no row exists yet, up to 45 minutes after the dial) and
     *  opens the status page. */
    private void startDeferredRecovery() {
        // Only one recovery poll runs at a time; recoveryWaiting is released whenever the poll
        // stops.
        if (recoveryWaiting) return;
        recoveryWaiting = true;
        final long recoveryStart = System.currentTimeMillis();
        // A lambda cannot refer to itself, so the runnable is kept in a one-element array and
        // reposts step[0].
        final Runnable[] step = new Runnable[1];
        step[0] = () -> {
            try {
                if (!isAdded()) {
                    recoveryWaiting = false;
                    return;
                }
                SharedPreferences sp = requireContext().getSharedPreferences(PREF_DIALER_STATE, Context.MODE_PRIVATE);
                // Stops when the state has left CALLING or a status page is already showing, since
                // another path has handled the call.
                if (currentState != SessionState.CALLING || PostCallActivity.isShowing) {
                    Log.d(TAG, "Recovery: service delivered the status page — standing down");
                    recoveryWaiting = false;
                    return;
                }
                // A call-ended flag written during the poll is handed to checkPendingActions,
                // which counts the call from the stored data.
                if (sp.getBoolean(KEY_CALL_ENDED_PENDING, false)) {
                    Log.d(TAG, "Recovery: service wrote call data — using it");
                    recoveryWaiting = false;
                    checkPendingActions();
                    return;
                }
                // For the first 14 s the step only polls every 2 s for those signals; the CallLog
                // is read after that.
                if (System.currentTimeMillis() - recoveryStart < 14000) {
                    mainHandler.postDelayed(step[0], 2000);
                    return;
                }
                long[] orow = queryDialledRow(lastDialedNumber, lastDialAt - 5000);
                int duration = (int) orow[0];
                // No matching CallLog row yet means the call may still be live: the poll retries
                // every 3 s until 2,700,000 ms (45 minutes) after the dial, after which -1
                // resolves as an unconnected call with 00:00 shown.
                if (duration < 0 && System.currentTimeMillis() - lastDialAt < 2700000L) {
                    // With 3 s steps, only a step whose elapsed time modulo 60,000 is under 3,000
                    // logs, so the line appears about once a minute: 120,500 ms logs and 123,500
                    // ms does not.
                    if ((System.currentTimeMillis() - recoveryStart) % 60000 < 3000) {
                        Log.w(TAG, "Recovery: no call-log row for " + lastDialedNumber
                                + " yet — call probably still live, waiting");
                    }
                    mainHandler.postDelayed(step[0], 3000);
                    return;
                }
                recoveryWaiting = false;
                // A positive talk duration marks the call connected; callsMade is raised and
                // wrap-up starts as on the broadcast path.
                boolean connected = duration > 0;
                Log.w(TAG, "Recovery: service silent — self-resolved " + duration + "s from CallLog");
                callsMade++;
                currentState = SessionState.ACTIVE;
                stopCallTimer();
                wrappingUp = true;
                updateStats();
                safeUpdateUI();
                setTimerText(Math.max(0, duration));
                String recCid = sp.getString("last_call_cid", null);
                String recRow = null;
                // When the CallLog row has a usable id and date, the client call id is rebuilt
                // from them with CallSessionRules.idForRow; otherwise the one stored in prefs is
                // passed on, possibly null.
                if (orow[1] > 0 && orow[2] > 0) {
                    recRow = String.valueOf(orow[1]);
                    recCid = CallSessionRules.idForRow(recRow, orow[2]);
                }
                launchPostCallActivity(Math.max(0, duration), connected, recCid, recRow, orow[2]);
            } catch (Exception e) {
                Log.e(TAG, "Deferred recovery error: " + e.getMessage());
                recoveryWaiting = false;
            }
        };
        // The first step runs 2 s after recovery starts.
        mainHandler.postDelayed(step[0], 2000);
    }

    /** CallLog row of the dialled call since {@code sinceMs}: {talk seconds, row id, date},
     *  or {-1, 0, 0} when there is none. */
    private long[] queryDialledRow(String number, long sinceMs) {
        // {-1, 0, 0} signals no row; a missing number returns it without querying.
        long[] none = {-1L, 0L, 0L};
        if (number == null || number.isEmpty()) return none;
        try {
            List<CallSessionRules.Row> rows = new ArrayList<>();
            // Rows after sinceMs are read oldest first, with direction from
            // CallTextRules.directionForLogType; CallSessionRules.dialledRow picks the row for
            // this number. Reading the CallLog needs its permission, and any failure, a refused
            // query included, returns none.
            try (Cursor c = requireContext().getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[]{"_id", "number", "type", "duration", "date"},
                    "date > ?", new String[]{String.valueOf(sinceMs)}, "date ASC")) {
                if (c != null) {
                    while (c.moveToNext()) {
                        rows.add(new CallSessionRules.Row(c.getString(0), c.getString(1),
                                CallTextRules.directionForLogType(c.getInt(2)), c.getInt(3), c.getLong(4)));
                    }
                }
            }
            int i = CallSessionRules.dialledRow(rows, number);
            if (i < 0) return none;
            CallSessionRules.Row r = rows.get(i);
            long id = 0L;
            // A non-numeric row id becomes 0, which the recovery step reads as no usable row id.
            try { id = Long.parseLong(r.id); } catch (Exception ignored) {}
            return new long[]{r.talk(), id, r.date};
        } catch (Exception e) {
            Log.e(TAG, "queryDialledRow error: " + e.getMessage());
            return none;
        }
    }

    /** Duration of the latest CallLog row since {@code sinceMs} whose last 10 digits
     *  match {@code number}, or -1 when there is none. */
    private int queryCallRowDuration(String number, long sinceMs) {
        // Matches on the last 10 digits of both numbers after removing non-digits. Example: "+1
        // (555) 010-2030" becomes 15550102030 and then 5550102030. Rows are read newest first, so
        // the latest match wins, and its duration is clamped at 0.
        if (number == null || number.isEmpty()) return -1;
        try {
            String norm = number.replaceAll("[^0-9]", "");
            if (norm.length() > 10) norm = norm.substring(norm.length() - 10);
            try (Cursor c = requireContext().getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[]{"number", "duration"}, "date > ?",
                    new String[]{String.valueOf(sinceMs)}, "date DESC")) {
                if (c != null) {
                    while (c.moveToNext()) {
                        String n = c.getString(0);
                        if (n == null) continue;
                        String nn = n.replaceAll("[^0-9]", "");
                        if (nn.length() > 10) nn = nn.substring(nn.length() - 10);
                        if (nn.equals(norm)) return Math.max(0, c.getInt(1));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "queryCallRowDuration error: " + e.getMessage());
        }
        return -1;
    }

    private void updateLeadCard(JSONObject lead) {
        if (!isAdded()) return;

        // safeStr turns missing, blank or "null" values into the placeholders, so the card does
        // not show the literal text null for name or phone.
        String name = safeStr(lead.optString("name", "Unknown Lead"), "Unknown Lead");
        String phone = safeStr(lead.optString("phone",
                lead.optString("mobile_number", lead.optString("mobile", "No Phone"))),
                "No Phone");

        if (tvLeadName != null) tvLeadName.setText(name);
        if (tvLeadPhone != null) tvLeadPhone.setText(phone);
        if (tvLeadAvatar != null) tvLeadAvatar.setText(initialsOf(name));

        // Position is 1-based: index 3 of a 10-lead queue reads "4 of 10".
        if (tvQueuePosition != null) tvQueuePosition.setText((currentQueueIndex + 1) + " of " + dialQueue.size());
        if (tvQueueTotal != null) tvQueueTotal.setText(String.valueOf(dialQueue.size()));

        // The status pill takes the raw status and the follow-up flag, which overrides any status.
        applyStatusPill(safeStr(lead.optString("status", ""), ""),
                lead.optBoolean("has_pending_followup", false));

        // AI brief from the lead's last call: grade, summary, objection, callback.
        // Hidden when there is no summary.
        if (tvLeadAiBrief != null) {
            // The line is built as "Last time (GRADE): summary · Objection: … · Asked for callback
            // …", each optional part left out when empty or "null". Example: grade warm_lead
            // becomes WARM LEAD, and callback_at is cut to its first 16 characters.
            org.json.JSONObject b = lead.optJSONObject("ai_brief");
            if (b == null || b.optString("summary", "").isEmpty()) {
                tvLeadAiBrief.setVisibility(View.GONE);
            } else {
                StringBuilder brief = new StringBuilder("Last time");
                String grade = b.optString("grade", "");
                if (!grade.isEmpty() && !"null".equals(grade)) {
                    brief.append(" (").append(grade.replace('_', ' ').toUpperCase(Locale.US)).append(")");
                }
                brief.append(": ").append(b.optString("summary"));
                String objection = b.optString("objection", "");
                if (!objection.isEmpty() && !"null".equals(objection)) {
                    brief.append(" · Objection: ").append(objection);
                }
                String callback = b.optString("callback_at", "");
                if (!callback.isEmpty() && !"null".equals(callback)) {
                    brief.append(" · Asked for callback ")
                            .append(callback.length() >= 16 ? callback.substring(0, 16) : callback);
                }
                tvLeadAiBrief.setText(brief.toString());
                tvLeadAiBrief.setVisibility(View.VISIBLE);
            }
        }

        if (tvLeadCallCount != null) {
            // Example wording: 0 or less gives Not called yet, 1 gives Called once, 4 gives Called
            // 4 times; the pipeline hint and batch name are appended with middle dots when
            // present.
            int count = lead.optInt("call_count", 0);
            String base = count <= 0 ? "Not called yet" : count == 1 ? "Called once" : "Called " + count + " times";
            String hint = dialerHint(lead);
            if (hint != null) base = base + " · " + hint;
            String batch = PipelineOutcomes.batchName(lead);
            if (batch != null) base = base + " · Batch: " + batch;
            tvLeadCallCount.setText(base);
        }

        updateUpNext();
    }

    /** Pipeline hint line for the lead card. When the lead's pipeline may be a
     *  recycle pipeline, the lead is fetched once so the card can refresh. */
    private String dialerHint(JSONObject lead) {
        // Builds a merged view of the lead: the stored PipelineStore copy first, then each
        // non-null field of the queue row written over it, so queue data wins while stored-only
        // fields remain. A failure leaves an empty view or pipeline list.
        String id = lead.optString("lead_id", lead.optString("id", ""));
        // Queue row fields override the stored lead.
        org.json.JSONObject view = new org.json.JSONObject();
        org.json.JSONArray pipelines = new org.json.JSONArray();
        try {
            org.json.JSONObject stored = com.evroria.crm.utils.PipelineStore.lead(requireContext(), id);
            if (stored != null) view = new org.json.JSONObject(stored.toString());
            java.util.Iterator<String> it = lead.keys();
            while (it.hasNext()) {
                String k = it.next();
                if (!lead.isNull(k)) view.put(k, lead.opt(k));
            }
            pipelines = com.evroria.crm.utils.PipelineStore.pipelines(requireContext());
        } catch (Throwable ignored) {}
        // The hint comes from PipelineOutcomes.cycleOrHint with the lead's pipeline, which is null
        // when pipeline_id matches none.
        org.json.JSONObject pl = PipelineOutcomes.findPipeline(pipelines,
                view.optString("pipeline_id", ""));
        String hint = PipelineOutcomes.cycleOrHint(view, pl, System.currentTimeMillis());
        // Without a known pipeline, any recycle pipeline makes a fetch worthwhile.
        boolean mayBeRecycle = pl != null ? PipelineOutcomes.isRecycle(pl)
                : PipelineOutcomes.anyRecycle(pipelines);
        // A fetch runs at most once per lead id per fragment instance, since cycleFetched.add
        // returns false for an id already present; with no known pipeline, any recycle pipeline in
        // the store is enough to trigger it.
        if (mayBeRecycle && !id.isEmpty() && !"null".equals(id)
                && apiClient != null && cycleFetched.add(id)) {
            fetchCycle(id);
        }
        return hint;
    }

    /** Lead ids already fetched for their cycle in this fragment. */
    private final java.util.Set<String> cycleFetched = new java.util.HashSet<>();

    /** Fetch the lead from the server into the pipeline store, then re-render the
     *  card — but only if that lead is still the one on screen. */
    private void fetchCycle(String id) {
        // Stores the fetched lead in PipelineStore and redraws the card only if that lead is still
        // current; the redraw calls dialerHint again, which finds the id in cycleFetched and does
        // not fetch again. Errors are ignored.
        try {
            apiClient.get("/mobile/leads/" + id, new ApiClient.ApiCallback() {
                @Override public void onSuccess(org.json.JSONObject response) {
                    try {
                        if (!isAdded()) return;
                        org.json.JSONObject d = response != null ? response.optJSONObject("data") : null;
                        org.json.JSONObject l = d != null ? d.optJSONObject("lead") : null;
                        // A lead without an id field is accepted, since optString then returns the
                        // requested id; a different id is rejected.
                        if (l == null || !id.equals(l.optString("id", id))) return;
                        com.evroria.crm.utils.PipelineStore.rememberLead(requireContext(), l);
                        // Refresh ONLY if this lead is still the one on screen.
                        org.json.JSONObject cur = (currentQueueIndex >= 0
                                && currentQueueIndex < dialQueue.size())
                                ? dialQueue.get(currentQueueIndex) : null;
                        if (cur != null && id.equals(cur.optString("lead_id", cur.optString("id", "")))) {
                            updateLeadCard(cur);
                        }
                    } catch (Throwable ignored) {}
                }
                @Override public void onError(String error) { }
            });
        } catch (Throwable ignored) {}
    }

    /** Color/text the lead status pill from the lead's status code. */
    private void applyStatusPill(String status, boolean followUpDue) {
        // The follow-up flag wins over any status; an empty status shows a gray LEAD pill;
        // otherwise the label is the code with underscores and hyphens turned into spaces and
        // upper-cased.
        if (tvLeadStatus == null || !isAdded()) return;
        final String key = status == null ? "" : status.trim().toLowerCase(Locale.US);
        final String label;
        int bgRes, textRes;
        if (followUpDue) {
            label = "FOLLOW-UP DUE";
            bgRes = R.drawable.bg_pill_amber;
            textRes = R.color.status_amber_dark;
        } else if (key.isEmpty()) {
            label = "LEAD";
            bgRes = R.drawable.bg_pill_gray;
            textRes = R.color.status_gray;
        } else {
            // Label straight from the raw status code.
            label = key.replace('_', ' ').replace('-', ' ').toUpperCase(Locale.US);

            // Colors match the exact lower-cased code, so only listed spellings get gray, amber,
            // green or red. Example: "call-back" is not listed and shows a blue CALL BACK pill,
            // while "call_back" is amber.
            switch (key) {
                case "not_called": case "new": case "fresh":
                    bgRes = R.drawable.bg_pill_gray; textRes = R.color.status_gray; break;
                case "callback": case "call_back": case "follow_up": case "followup":
                case "ringing": case "busy": case "no_answer": case "not_reachable": case "switched_off":
                    bgRes = R.drawable.bg_pill_amber; textRes = R.color.status_amber_dark; break;
                case "interested": case "connected": case "converted": case "won": case "hot":
                    bgRes = R.drawable.bg_pill_green; textRes = R.color.status_green_dark; break;
                case "not_interested": case "dnc": case "lost": case "wrong_number":
                case "invalid": case "closed":
                    bgRes = R.drawable.bg_pill_red; textRes = R.color.status_red_dark; break;
                default:
                    bgRes = R.drawable.bg_pill_blue; textRes = R.color.status_blue_dark;
            }
        }
        tvLeadStatus.setText(label);
        tvLeadStatus.setBackgroundResource(bgRes);
        tvLeadStatus.setTextColor(color(textRes));
    }

    /** "Up next" row — the lead after the current one. Hidden outside a session
     *  and at the end of the queue. */
    private void updateUpNext() {
        if (upNextRow == null || tvUpNext == null) return;
        boolean inSession = currentState == SessionState.ACTIVE
                || currentState == SessionState.CALLING
                || currentState == SessionState.PAUSED;
        int nextIdx = currentQueueIndex + 1;
        // Hidden outside ACTIVE, CALLING or PAUSED and when the current lead is the last one; a
        // next row without a phone shows only the name.
        if (!inSession || dialQueue == null || nextIdx < 0 || nextIdx >= dialQueue.size()) {
            upNextRow.setVisibility(View.GONE);
            return;
        }
        JSONObject next = dialQueue.get(nextIdx);
        if (next == null) { upNextRow.setVisibility(View.GONE); return; }
        String nname = safeStr(next.optString("name", ""), "Unknown");
        String nphone = safeStr(next.optString("phone",
                next.optString("mobile_number", next.optString("mobile", ""))), "");
        tvUpNext.setText(nphone.isEmpty() ? nname : (nname + " · " + nphone));
        upNextRow.setVisibility(View.VISIBLE);
    }

    /** Single source of truth for the dialer's UI: which surfaces are shown,
     *  the status line, the pause button and the header. Null-safe. */
    private void safeUpdateUI() {
        // Returns early without a view. The state switch sets which surfaces are visible, and
        // refreshHeader and updateStats run after it on every call.
        if (!isAdded() || getView() == null) return;
        try {
            switch (currentState) {
                case IDLE:
                case STOPPED:
                    if (btnStartSession != null) btnStartSession.setVisibility(View.VISIBLE);
                    if (btnRecallSession != null) btnRecallSession.setVisibility(View.VISIBLE);
                    if (activeButtonsRow != null) activeButtonsRow.setVisibility(View.GONE);
                    if (buttonContainer != null) buttonContainer.setVisibility(View.GONE);
                    if (leadCard != null) leadCard.setVisibility(View.GONE);
                    if (loadingState != null) loadingState.setVisibility(View.GONE);
                    if (statsStrip != null) statsStrip.setVisibility(View.GONE);
                    if (upNextRow != null) upNextRow.setVisibility(View.GONE);
                    if (queueCard != null) queueCard.setVisibility(View.GONE);
                    // The IDLE and STOPPED branch leaves the empty state, recap and inline error
                    // alone, so whichever of those the caller just showed stays visible.
                    setCallStatus("Ready to dial", R.color.text_secondary);
                    break;

                case LOADING:
                    if (btnStartSession != null) btnStartSession.setVisibility(View.GONE);
                    if (btnRecallSession != null) btnRecallSession.setVisibility(View.GONE);
                    if (activeButtonsRow != null) activeButtonsRow.setVisibility(View.GONE);
                    if (buttonContainer != null) buttonContainer.setVisibility(View.GONE);
                    if (leadCard != null) leadCard.setVisibility(View.GONE);
                    if (loadingState != null) loadingState.setVisibility(View.VISIBLE);
                    if (statsStrip != null) statsStrip.setVisibility(View.GONE);
                    if (upNextRow != null) upNextRow.setVisibility(View.GONE);
                    if (queueCard != null) queueCard.setVisibility(View.GONE);
                    if (emptyState != null) emptyState.setVisibility(View.GONE);
                    hideRecap();
                    hideInlineError();
                    setCallStatus("Loading queue…", R.color.primary);
                    break;

                case ACTIVE:
                case CALLING:
                case PAUSED:
                    if (btnStartSession != null) btnStartSession.setVisibility(View.GONE);
                    if (btnRecallSession != null) btnRecallSession.setVisibility(View.GONE);
                    if (activeButtonsRow != null) activeButtonsRow.setVisibility(View.VISIBLE);
                    if (buttonContainer != null) buttonContainer.setVisibility(View.VISIBLE);
                    if (leadCard != null) leadCard.setVisibility(View.VISIBLE);
                    if (loadingState != null) loadingState.setVisibility(View.GONE);
                    if (statsStrip != null) statsStrip.setVisibility(View.VISIBLE);
                    if (queueCard != null) queueCard.setVisibility(View.VISIBLE);
                    if (emptyState != null) emptyState.setVisibility(View.GONE);
                    hideRecap();
                    hideInlineError();

                    // Status precedence: CALLING shows Dialing… or In call from the timer, PAUSED
                    // shows the reason or Paused, and in ACTIVE a queued call delay outranks
                    // Wrapping up, which outranks Ready. With the timer stopped, CALLING reads
                    // Dialing….
                    if (currentState == SessionState.CALLING) {
                        long secs = callTimerRunning ? Math.max(0, (System.currentTimeMillis() - callTimerStartMs) / 1000) : 0;
                        setCallStatus(secs >= DIAL_SETUP_SECONDS ? "In call" : "Dialing…",
                                secs >= DIAL_SETUP_SECONDS
                                        ? R.color.status_green_dark : R.color.status_amber_dark);
                    } else if (currentState == SessionState.PAUSED) {
                        setCallStatus(pausedReason != null ? pausedReason : "Paused",
                                R.color.status_amber_dark);
                    } else if (nextCallScheduled) {
                        setCallStatus("Next call in " + nextCallDelaySeconds + "s…",
                                R.color.text_secondary);
                    } else if (wrappingUp) {
                        setCallStatus("Wrapping up", R.color.primary);
                    } else {
                        setCallStatus("Ready", R.color.text_secondary);
                    }

                    // Button text and icon follow the state on each redraw, overriding the text
                    // togglePauseResume sets directly.
                    if (btnPauseResume != null) {
                        boolean isPaused = currentState == SessionState.PAUSED;
                        btnPauseResume.setText(isPaused ? "Resume" : "Pause");
                        setButtonIcon(btnPauseResume, isPaused ? R.drawable.ic_play : R.drawable.ic_pause);
                    }
                    break;

                default:
                    break;
            }
            refreshHeader();
            updateStats();
        } catch (Exception e) {
            Log.e(TAG, "Error updating UI", e);
        }
    }

    /** Hero-vs-session swap, idle hero subtitle and the session header. The
     *  idle hero is hidden in dial-pad mode. */
    private void refreshHeader() {
        if (!isAdded()) return;
        // LOADING counts as in session for the header but not for the up-next row; the idle hero
        // is also hidden in dial-pad mode.
        boolean inSession = currentState == SessionState.LOADING
                || currentState == SessionState.ACTIVE
                || currentState == SessionState.CALLING
                || currentState == SessionState.PAUSED;

        if (idleHero != null) idleHero.setVisibility(inSession || isDialPadMode ? View.GONE : View.VISIBLE);
        if (tvHeroSubtitle != null && !inSession) {
            tvHeroSubtitle.setText(buildIdleHeroSubtitle());
        }

        if (sessionStatusRow != null) sessionStatusRow.setVisibility(inSession ? View.VISIBLE : View.GONE);
        if (!inSession) return;

        // The process name falls back to "your process" when empty or "null"; the subtitle then
        // reads, for example, "1 lead in your queue · Sales" or "12 leads in your queue · Sales".
        String proc = (selectedProcessName != null && !selectedProcessName.isEmpty()
                && !"null".equals(selectedProcessName)) ? selectedProcessName : "your process";
        if (tvSessionSubtitle != null) {
            if (currentState == SessionState.LOADING) {
                tvSessionSubtitle.setText("Loading your queue · " + proc);
            } else {
                int total = dialQueue != null ? dialQueue.size() : 0;
                tvSessionSubtitle.setText(total + (total == 1 ? " lead" : " leads")
                        + " in your queue · " + proc);
            }
        }
        if (tvSessionBadge != null) {
            // Badge per state: LOADING gray, CALLING ON CALL in green, PAUSED amber, and ACTIVE
            // shows LIVE through the default case.
            switch (currentState) {
                case LOADING:
                    tvSessionBadge.setText("LOADING");
                    tvSessionBadge.setBackgroundResource(R.drawable.bg_pill_gray);
                    tvSessionBadge.setTextColor(color(R.color.status_gray));
                    break;
                case CALLING:
                    tvSessionBadge.setText("ON CALL");
                    tvSessionBadge.setBackgroundResource(R.drawable.bg_pill_green);
                    tvSessionBadge.setTextColor(color(R.color.status_green_dark));
                    break;
                case PAUSED:
                    tvSessionBadge.setText("PAUSED");
                    tvSessionBadge.setBackgroundResource(R.drawable.bg_pill_amber);
                    tvSessionBadge.setTextColor(color(R.color.status_amber_dark));
                    break;
                default:
                    tvSessionBadge.setText("LIVE");
                    tvSessionBadge.setBackgroundResource(R.drawable.bg_pill_green);
                    tvSessionBadge.setTextColor(color(R.color.status_green_dark));
                    break;
            }
        }
    }

    /** Idle-hero secondary line derived from the cached process list. */
    private String buildIdleHeroSubtitle() {
        try {
            List<JSONObject> procs = getProcessList();
            if (procs.isEmpty()) return "No process assigned yet · ask your admin";
            // With one process its name is shown; with several, the process last chosen in the
            // picker is named if still assigned and named, otherwise the count, e.g. "3 processes
            // · choose one when you start".
            if (procs.size() == 1) {
                String name = procs.get(0).optString("name", "");
                if (name == null || name.isEmpty() || "null".equals(name)) name = "Your process";
                return name + " · Tap start to load your queue";
            }
            String remembered = prefs != null ? prefs.getProcessId() : null;
            if (remembered != null && !remembered.isEmpty()) {
                for (JSONObject p : procs) {
                    if (remembered.equals(p.optString("id", ""))) {
                        String name = p.optString("name", "");
                        if (name != null && !name.isEmpty() && !"null".equals(name)) {
                            return name + " · Tap start to load your queue";
                        }
                        break;
                    }
                }
            }
            return procs.size() + " processes · choose one when you start";
        } catch (Exception e) {
            return "Tap start to load your queue";
        }
    }

    private void showEmptyState() {
        // Shows the empty surface and the start buttons without changing currentState; callers
        // pair it with stopSession or an IDLE state.
        if (!isAdded()) return;
        if (emptyState != null) emptyState.setVisibility(View.VISIBLE);
        if (leadCard != null) leadCard.setVisibility(View.GONE);
        if (activeButtonsRow != null) activeButtonsRow.setVisibility(View.GONE);
        if (buttonContainer != null) buttonContainer.setVisibility(View.GONE);
        if (statsStrip != null) statsStrip.setVisibility(View.GONE);
        if (upNextRow != null) upNextRow.setVisibility(View.GONE);
        if (queueCard != null) queueCard.setVisibility(View.GONE);
        if (loadingState != null) loadingState.setVisibility(View.GONE);
        hideInlineError();
        if (btnStartSession != null) btnStartSession.setVisibility(View.VISIBLE);
        if (btnRecallSession != null) btnRecallSession.setVisibility(View.VISIBLE);
    }

    private void showRecap() {
        if (recapCard == null || !isAdded()) return;
        if (tvRecapCalls != null) tvRecapCalls.setText(String.valueOf(callsMade));
        if (tvRecapConnected != null) tvRecapConnected.setText(String.valueOf(callsConnected));
        if (tvRecapRate != null) {
            // The rate is rounded to a whole percent: 7 connected of 9 calls gives 77.8, shown as
            // 78%; no calls gives 0%.
            int rate = callsMade > 0 ? Math.round(callsConnected * 100f / callsMade) : 0;
            tvRecapRate.setText(rate + "%");
        }
        if (tvRecapTalkTime != null) tvRecapTalkTime.setText(formatClock(totalTalkTimeSeconds));
        recapCard.setVisibility(View.VISIBLE);
        if (emptyState != null) emptyState.setVisibility(View.GONE);
        hideInlineError();
    }

    private void hideRecap() {
        if (recapCard != null) recapCard.setVisibility(View.GONE);
    }

    private void showInlineError(String message) {
        // Shows the error card, with a default text for a null or empty message, and hides the
        // empty state and recap so only one of the three shows.
        if (!isAdded() || errorState == null) return;
        if (tvErrorMessage != null) {
            tvErrorMessage.setText(message != null && !message.isEmpty()
                    ? message : "Something went wrong. Please try again.");
        }
        errorState.setVisibility(View.VISIBLE);
        if (emptyState != null) emptyState.setVisibility(View.GONE);
        hideRecap();
    }

    private void hideInlineError() {
        if (errorState != null) errorState.setVisibility(View.GONE);
    }

    /** Retry after a failed start: reuse the last selection, otherwise re-run the
     *  normal start flow in fresh mode. */
    private void retryStart() {
        if (!isAdded()) return;
        hideInlineError();
        // A retry during a session is ignored. If a process is still selected, as after a failed
        // start, startSession runs again with the same mode; after stopSession cleared it, the
        // fresh start flow runs.
        if (currentState != SessionState.IDLE && currentState != SessionState.STOPPED) return;
        if (selectedProcessId != null && !selectedProcessId.isEmpty()) {
            startSession();
        } else {
            dialMode = "fresh";
            onStartPressed();
        }
    }

    private void setCallStatus(String text, int colorRes) {
        // Skips the update when unbound or detached, since color() needs requireContext.
        if (tv_call_status_text != null && isAdded()) {
            tv_call_status_text.setText(text);
            tv_call_status_text.setTextColor(color(colorRes));
        }
    }

    /** Show a seconds value as a clock on the call timer. No-op if unbound. */
    private void setTimerText(long seconds) {
        if (tvCallTimer == null) return;
        tvCallTimer.setText(formatClock(Math.max(0, seconds)));
    }

    /** Start the live call counter from 0:00. */
    private void startCallTimer() {
        // The start time is reset and any queued tick removed before a new one is posted, so
        // restarting for the next lead leaves a single tick chain.
        callTimerStartMs = System.currentTimeMillis();
        callTimerRunning = true;
        mainHandler.removeCallbacks(callTimerTick);
        setTimerText(0);
        mainHandler.postDelayed(callTimerTick, 1000);
    }

    private void stopCallTimer() {
        // Leaves the timer text as it is; callers set it afterwards, for example to the call's
        // talk time or to zero.
        callTimerRunning = false;
        mainHandler.removeCallbacks(callTimerTick);
    }

    private static String formatClock(long totalSeconds) {
        // Hours appear only when non-zero: 95 s gives 01:35 and 3725 s gives 1:02:05; negative
        // input shows 00:00.
        long s = Math.max(0, totalSeconds);
        long h = s / 3600, m = (s % 3600) / 60, sec = s % 60;
        return h > 0
                ? String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
                : String.format(Locale.US, "%02d:%02d", m, sec);
    }

    /** Up to two initials for the lead avatar, "?" when there are none. */
    private static String initialsOf(String name) {
        if (name == null) return "?";
        String trimmed = name.trim();
        if (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed)) return "?";
        // Takes the first character of each whitespace-separated word if it is a letter or digit,
        // up to two. Example: "  anna  maria lopez" gives AM, and "#1 team" gives T because # is
        // neither.
        String[] parts = trimmed.split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) continue;
            char c = part.charAt(0);
            if (Character.isLetterOrDigit(c)) sb.append(Character.toUpperCase(c));
            if (sb.length() == 2) break;
        }
        return sb.length() == 0 ? "?" : sb.toString();
    }

    /** A string field is applied only when it carries real data — Android's
     *  optString() returns the literal string "null" for a JSONObject.NULL value. */
    private static String safeStr(String value, String fallback) {
        // Example: "  Lead 7 " becomes "Lead 7", while "NULL" or "   " give the fallback.
        if (value == null) return fallback;
        String t = value.trim();
        if (t.isEmpty() || "null".equalsIgnoreCase(t)) return fallback;
        return t;
    }

    private int color(int colorRes) {
        // Needs the fragment attached, so callers check isAdded or a bound view before reaching
        // it.
        return ContextCompat.getColor(requireContext(), colorRes);
    }

    private void setButtonIcon(Button button, int iconRes) {
        if (button instanceof MaterialButton) {
            try {
                ((MaterialButton) button).setIconResource(iconRes);
            } catch (Exception ignored) {}
        }
    }

    private int dp(int value) {
        // Converts density-independent pixels to whole pixels by truncation, e.g. 40 dp at density
        // 2.0 gives 80 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                requireContext().getResources().getDisplayMetrics());
    }

    /** Paint the Auto-Dialer | Dial Pad segmented tab. */
    private void applySegment(boolean dialPad) {
        if (!isAdded()) return;
        if (tabAutoDialer != null) {
            // A background resource of 0 clears the background, so only the selected tab carries
            // bg_segment_on.
            tabAutoDialer.setBackgroundResource(dialPad ? 0 : R.drawable.bg_segment_on);
            tabAutoDialer.setTextColor(color(dialPad ? R.color.text_secondary : R.color.text_primary));
        }
        if (tabDialPad != null) {
            tabDialPad.setBackgroundResource(dialPad ? R.drawable.bg_segment_on : 0);
            tabDialPad.setTextColor(color(dialPad ? R.color.text_primary : R.color.text_secondary));
        }
    }

    private void switchToAutoDialer() {
        if (!isAdded()) return;
        // Switching modes does not touch the session state, so a queue keeps running while the pad
        // is shown.
        isDialPadMode = false;
        if (autoDialerContainer != null) autoDialerContainer.setVisibility(View.VISIBLE);
        if (dialPadContainer != null) dialPadContainer.setVisibility(View.GONE);
        applySegment(false);
        refreshHeader();
    }

    private void switchToDialPad() {
        if (!isAdded()) return;
        // refreshHeader hides the idle hero in pad mode, and the SIM chip is refreshed because the
        // pad shows it.
        isDialPadMode = true;
        if (autoDialerContainer != null) autoDialerContainer.setVisibility(View.GONE);
        if (dialPadContainer != null) dialPadContainer.setVisibility(View.VISIBLE);
        applySegment(true);
        refreshHeader();
        updateSimChip();
    }

    private void setupDialPadListeners() {
        // Reads the root through getView(), so it has to run after onCreateView returns, as it
        // does from onViewCreated; without a view no key is wired.
        View view = getView();
        if (view == null) return;

        // Digit keys with T9 letters under the digit
        int[] buttonIds = {
                R.id.dialpad_0, R.id.dialpad_1, R.id.dialpad_2, R.id.dialpad_3,
                R.id.dialpad_4, R.id.dialpad_5, R.id.dialpad_6, R.id.dialpad_7,
                R.id.dialpad_8, R.id.dialpad_9
        };
        String[] digits  = {"0","1","2","3","4","5","6","7","8","9"};
        // Letters are indexed by digit: 0 carries "+" to match its long-press, 1 has none, 2 has
        // ABC, and so on.
        String[] letters = {"+","","ABC","DEF","GHI","JKL","MNO","PQRS","TUV","WXYZ"};

        for (int i = 0; i < buttonIds.length; i++) {
            Button btn = view.findViewById(buttonIds[i]);
            if (btn != null) {
                String digit = digits[i];
                styleDialKey(btn, digit, letters[i]);
                // digit is a fresh local in each iteration, so each key's lambda appends its own
                // digit.
                btn.setOnClickListener(v -> appendDigit(digit));
            }
        }

        Button btnStar = view.findViewById(R.id.dialpad_star);
        if (btnStar != null) {
            styleDialKey(btnStar, "*", "");
            btnStar.setOnClickListener(v -> appendDigit("*"));
        }
        Button btnHash = view.findViewById(R.id.dialpad_hash);
        if (btnHash != null) {
            styleDialKey(btnHash, "#", "");
            btnHash.setOnClickListener(v -> appendDigit("#"));
        }

        // Long-press 0 → "+" (country code)
        Button btn0 = view.findViewById(R.id.dialpad_0);
        // Returning true consumes the long-press, so the tap listener does not also append a 0.
        if (btn0 != null) {
            btn0.setOnLongClickListener(v -> {
                appendDigit("+");
                return true;
            });
        }

        // Backspace: tap removes one, long-press clears the field
        if (dialpadBackspace != null) {
            // Removes the last character of the text, whatever the cursor position, and puts the
            // cursor at the end.
            dialpadBackspace.setOnClickListener(v -> {
                if (dialpadNumberDisplay == null) return;
                String current = dialpadNumberDisplay.getText().toString();
                if (!current.isEmpty()) {
                    dialpadNumberDisplay.setText(current.substring(0, current.length() - 1));
                    dialpadNumberDisplay.setSelection(dialpadNumberDisplay.getText().length());
                }
            });
            dialpadBackspace.setOnLongClickListener(v -> {
                if (dialpadNumberDisplay != null) dialpadNumberDisplay.setText("");
                return true;
            });
        }

        if (dialpadCallBtn != null) {
            dialpadCallBtn.setOnClickListener(v -> dialFromPad());
        }

        if (simChip != null) {
            simChip.setOnClickListener(v -> openSimPicker());
        }
        if (btnAddLead != null) {
            btnAddLead.setOnClickListener(v -> addLeadFromPad());
        }
        if (btnWhatsApp != null) {
            btnWhatsApp.setOnClickListener(v -> whatsAppFromPad());
        }
    }

    /** Style a dial key: bold digit over smaller T9 letters. Falls back to the
     *  bare digit if the spans can't be applied. */
    private void styleDialKey(Button btn, String digit, String letters) {
        // Builds "digit\nletters": the digit is bold and everything after the newline is half size
        // in the hint color. Example: "2\nABC" makes [0,1) bold and [2,5) small. A key without
        // letters gets a single space so the second line still exists.
        if (btn == null || !isAdded()) return;
        try {
            String sub = (letters == null || letters.isEmpty()) ? " " : letters;
            SpannableString ss = new SpannableString(digit + "\n" + sub);
            int digitEnd = digit.length();
            ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                    0, digitEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new RelativeSizeSpan(0.5f),
                    digitEnd + 1, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(color(R.color.text_hint)),
                    digitEnd + 1, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            btn.setAllCaps(false);
            btn.setMaxLines(2);
            btn.setText(ss);
        } catch (Exception e) {
            btn.setText(digit);
        }
    }

    private void appendDigit(String digit) {
        if (dialpadNumberDisplay == null) return;
        String current = dialpadNumberDisplay.getText().toString();
        // The 15-character cap counts only digits, +, * and #, ignoring spaces and other
        // formatting; a press at the cap is dropped. Characters are added at the end, not at the
        // cursor.
        String digitsOnly = current.replaceAll("[^0-9+*#]", "");
        if (digitsOnly.length() >= 15) return; // length cap
        dialpadNumberDisplay.setText(current + digit);
        dialpadNumberDisplay.setSelection(dialpadNumberDisplay.getText().length());
    }

    private void dialFromPad() {
        if (!isAdded() || dialpadNumberDisplay == null) return;
        String number = dialpadNumberDisplay.getText().toString().trim();

        if (number.isEmpty()) {
            showError("Please enter a phone number");
            return;
        }

        // Keeps digits, +, * and #, and needs at least three of them. Example: "+1 (555)" becomes
        // +1555 and passes, while "12" fails.
        String cleanNumber = number.replaceAll("[^0-9+*#]", "");
        if (cleanNumber.length() < 3) {
            showError("Please enter a valid phone number");
            return;
        }

        // The call guard decides first; the call is placed only once it approves.
        CallGuardUi.check(requireActivity(), "Dialer.pad", cleanNumber, null, null, 0L,
                reason -> placePadCall(cleanNumber));
    }

    /** Place a dial-pad call on the preferred SIM. */
    private void placePadCall(String cleanNumber) {
        if (!isAdded()) return;
        // Only the call permission is checked here; a pad call needs no phone-state permission and
        // does not start CallTrackingService or change session state.
        if (!PermissionUtils.hasCallPermission(requireContext())) {
            PermissionUtils.requestAppPermissions(requireActivity(), PERMISSION_REQUEST_CODE);
            return;
        }
        int preferredSim = SimUtils.getPreferredSimSlot(requireContext());
        SimUtils.makeCallWithSim(requireContext(), cleanNumber, preferredSim);
        Log.d(TAG, "Manual dial from pad: " + cleanNumber);
    }

    /** Open the lead-detail screen for whatever number is in the display, so
     *  the agent can save it as a lead. */
    private void addLeadFromPad() {
        if (!isAdded() || dialpadNumberDisplay == null) return;
        // Keeps digits and + for the lead screen, but the three-character minimum counts digits
        // only.
        String clean = dialpadNumberDisplay.getText().toString().replaceAll("[^0-9+]", "");
        if (clean.replaceAll("[^0-9]", "").length() < 3) {
            showError("Enter a number first to save it as a lead");
            return;
        }
        try {
            android.content.Intent intent = new android.content.Intent(
                    requireContext(), com.evroria.crm.LeadDetailActivity.class);
            intent.putExtra("unknown_phone", clean);
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Could not open lead detail: " + e.getMessage());
            showError("Could not open lead screen");
        }
    }

    /** Open WhatsApp chat for the number in the display. */
    private void whatsAppFromPad() {
        if (!isAdded() || dialpadNumberDisplay == null) return;
        String digits = dialpadNumberDisplay.getText().toString().replaceAll("[^0-9]", "");
        // Fewer than 10 digits is rejected. Example: "0 555 010 2030" has 11 digits starting with
        // 0, so the 0 is replaced by the 91 prefix; 12 digits are sent unchanged.
        if (digits.length() < 10) {
            showError("Enter a valid 10-digit number for WhatsApp");
            return;
        }
        // A 10-digit number (or 11 with a leading 0) gets the 91 country code;
        // longer numbers are used as they are.
        String waNumber = digits.length() == 10 ? "91" + digits
                : (digits.length() == 11 && digits.startsWith("0")) ? "91" + digits.substring(1)
                : digits;
        try {
            // The number is put into a wa.me link opened with ACTION_VIEW; if nothing can handle
            // it, startActivity throws and a toast is shown.
            android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse("https://wa.me/" + waNumber));
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Could not open WhatsApp: " + e.getMessage());
            showError("WhatsApp is not available on this device");
        }
    }

    /** Show which SIM the call will use ("SIM 1 · carrier" / "Choose SIM" / "Default SIM"). */
    private void updateSimChip() {
        // Slots are 0-based and shown 1-based: slot 1 reads SIM 2, with the carrier appended when
        // phone-state permission allows listing SIMs and the name is not empty, "null" or Unknown.
        if (simChipText == null || !isAdded()) return;
        String label = "Default SIM";
        try {
            int pref = com.evroria.crm.utils.SimUtils.getPreferredSimSlot(requireContext());
            if (pref >= 0) {
                label = "SIM " + (pref + 1);
                if (PermissionUtils.hasPhoneStatePermission(requireContext())) {
                    for (com.evroria.crm.utils.SimUtils.SimInfo sim
                            : com.evroria.crm.utils.SimUtils.getAvailableSims(requireContext())) {
                        if (sim != null && sim.slotIndex == pref) {
                            String carrier = safeStr(sim.carrierName, "");
                            if (!carrier.isEmpty() && !"Unknown".equalsIgnoreCase(carrier))
                                label = label + " · " + carrier;
                            break;
                        }
                    }
                }
            } else if (PermissionUtils.hasPhoneStatePermission(requireContext())
                    && com.evroria.crm.utils.SimUtils.isDualSim(requireContext())) {
                // Without a preferred slot, a dual-SIM phone shows Choose SIM; a single SIM or
                // missing permission keeps Default SIM.
                label = "Choose SIM";
            }
        } catch (Exception e) {
            Log.e(TAG, "SIM chip update failed: " + e.getMessage());
        }
        simChipText.setText(label);
    }

    /** Tap the SIM chip to change the preferred call SIM (requires phone-state permission). */
    private void openSimPicker() {
        // Phone-state permission is needed to list SIMs, so without it the prompt is shown
        // instead. A single-SIM phone gets a toast and a chip refresh; after a choice the picker
        // calls updateSimChip.
        if (!isAdded() || getActivity() == null) return;
        if (!PermissionUtils.hasPhoneStatePermission(requireContext())) {
            PermissionUtils.requestAppPermissions(requireActivity(), PERMISSION_REQUEST_CODE);
            return;
        }
        try {
            if (!com.evroria.crm.utils.SimUtils.isDualSim(requireContext())) {
                showError("Only one SIM detected — calls use it automatically");
                updateSimChip();
                return;
            }
            com.evroria.crm.utils.SimUtils.showSimPickerDialog(requireActivity(),
                    this::updateSimChip);
        } catch (Exception e) {
            Log.e(TAG, "SIM picker failed: " + e.getMessage());
        }
    }

    private void showError(String message) {
        // Shows a short toast only when attached; it changes no state, so callers reset state
        // themselves.
        if (isAdded() && getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /** Number handed in before the pad view existed — applied in onViewCreated. */
    private String pendingDialNumber = null;

    /** Put a number into the dial-pad display and switch to the pad, so the
     *  agent can review the number and call it manually. */
    public void setDialNumber(String number) {
        // Fills the pad when its field exists, switching to the pad only while attached; before
        // the view exists the number waits in pendingDialNumber for onViewCreated. Null or empty
        // input is ignored.
        if (number == null || number.isEmpty()) return;
        if (dialpadNumberDisplay != null) {
            dialpadNumberDisplay.setText(number);
            dialpadNumberDisplay.setSelection(number.length());
            if (isAdded()) switchToDialPad();
        } else {
            pendingDialNumber = number;
        }
    }

    // ── Contact suggestions under the pad display ──────────────────
    private LinearLayout contactSuggestionsContainer;
    private ScrollView contactSuggestionsScroll;
    private final Handler searchHandler = new Handler(android.os.Looper.getMainLooper());
    private Runnable pendingSearch = null;
    /** Set when a suggestion fills the display, so that change doesn't trigger a search. */
    private boolean suppressNextSearch = false;

    private void setupContactSuggestions(View rootView) {
        contactSuggestionsContainer = rootView.findViewById(R.id.contact_suggestions_container);
        contactSuggestionsScroll = rootView.findViewById(R.id.contact_suggestions_scroll);
        // Clipping to the outline keeps the rows inside the scroll view's background shape.
        if (contactSuggestionsScroll != null) contactSuggestionsScroll.setClipToOutline(true);

        // Without the number field there is nothing to watch, so no watcher is added.
        if (dialpadNumberDisplay == null) return;
        // The field is keypad-driven: no soft keyboard on focus.
        try { dialpadNumberDisplay.setShowSoftInputOnFocus(false); } catch (Exception ignored) {}

        dialpadNumberDisplay.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Backspace only shows while there is text.
                if (dialpadBackspace != null)
                    dialpadBackspace.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                // Each change cancels the queued search, so only text that stays unchanged for 300
                // ms is searched; suppressNextSearch is consumed by the single change a suggestion
                // tap makes.
                if (pendingSearch != null) searchHandler.removeCallbacks(pendingSearch);
                if (suppressNextSearch) {
                    suppressNextSearch = false;
                    clearContactSuggestions();
                    return;
                }
                final String input = s.toString().trim();
                // Searches start at three characters after trimming; shorter text clears the list.
                if (input.length() >= 3) {
                    pendingSearch = () -> searchPhoneContacts(input);
                    searchHandler.postDelayed(pendingSearch, 300);
                } else {
                    clearContactSuggestions();
                }
            }
            @Override public void afterTextChanged(android.text.Editable s) { }
        });
    }

    private void searchPhoneContacts(final String query) {
        // Needs contacts permission; without it the list is cleared and nothing is queried.
        if (!isAdded() || getContext() == null) return;
        if (!com.evroria.crm.utils.PermissionUtils.hasContactsPermission(requireContext())) {
            clearContactSuggestions(); return;
        }
        // Queries run on a new background thread and results come back through runOnUiThread,
        // where isAdded is checked again before drawing.
        new Thread(() -> {
            java.util.List<String[]> found = new java.util.ArrayList<>();
            try {
                android.content.ContentResolver cr = requireContext().getContentResolver();
                // The number search uses only the query's digits in a LIKE pattern. Example:
                // "555-01" becomes %55501%. At most five contacts with both a name and a number
                // are kept, their numbers reduced to digits and +.
                String normalizedQuery = query.replaceAll("[^0-9]", "");

                if (!normalizedQuery.isEmpty()) {
                    android.database.Cursor c = cr.query(
                            android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            new String[] {
                                    android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                    android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER
                            },
                            android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?",
                            new String[] { "%" + normalizedQuery + "%" },
                            android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
                    if (c != null) {
                        int count = 0;
                        while (c.moveToNext() && count < 5) {
                            String name = c.getString(0);
                            String number = c.getString(1);
                            if (name != null && number != null) {
                                found.add(new String[]{name, number.replaceAll("[^0-9+]", "")});
                                count++;
                            }
                        }
                        c.close();
                    }
                }

                // A name search runs only when the query contains a letter and fewer than five
                // matches were found; it fills up to five in total.
                boolean hasLetters = false;
                for (char ch : query.toCharArray()) if (Character.isLetter(ch)) { hasLetters = true; break; }
                if (hasLetters && found.size() < 5) {
                    android.database.Cursor c2 = cr.query(
                            android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            new String[] {
                                    android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                    android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER
                            },
                            android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?",
                            new String[] { "%" + query + "%" },
                            android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
                    if (c2 != null) {
                        int count = found.size();
                        while (c2.moveToNext() && count < 5) {
                            String name = c2.getString(0);
                            String number = c2.getString(1);
                            if (name != null && number != null) {
                                found.add(new String[]{name, number.replaceAll("[^0-9+]", "")});
                                count++;
                            }
                        }
                        c2.close();
                    }
                }
            } catch (Exception e) {
                android.util.Log.e(TAG, "Error searching contacts: " + e.getMessage());
            }
            final java.util.List<String[]> results = found;
            FragmentActivity act = isAdded() ? getActivity() : null;
            if (act != null) {
                act.runOnUiThread(() -> { if (isAdded()) displayContactSuggestions(results); });
            }
        }).start();
    }

    private void displayContactSuggestions(java.util.List<String[]> suggestions) {
        if (contactSuggestionsContainer == null || !isAdded()) return;
        contactSuggestionsContainer.removeAllViews();
        // Old rows are removed first; an empty result clears and hides the list.
        if (suggestions == null || suggestions.isEmpty()) { clearContactSuggestions(); return; }

        // The field may have been cleared while the search ran.
        if (dialpadNumberDisplay != null
                && dialpadNumberDisplay.getText().toString().trim().length() < 3) {
            clearContactSuggestions();
            return;
        }

        // Each row is 40 dp. With three or more suggestions the scroll view is fixed at 120 dp, so
        // three rows plus two dividers slightly overflow and five rows scroll; with one or two it
        // wraps its content.
        final int rowH = dp(40);
        for (int i = 0; i < suggestions.size(); i++) {
            final String[] s = suggestions.get(i);
            final String name = safeStr(s[0], "Unknown");
            final String number = s[1] == null ? "" : s[1];

            LinearLayout row = new LinearLayout(requireContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setPadding(dp(14), 0, dp(14), 0);
            row.setClickable(true);
            row.setFocusable(true);
            row.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, rowH));
            // The theme's selectableItemBackground gives each row touch feedback; the TypedArray
            // is recycled once the drawable has been read.
            TypedArray ta = requireContext().obtainStyledAttributes(
                    new int[]{android.R.attr.selectableItemBackground});
            row.setBackground(ta.getDrawable(0));
            ta.recycle();

            TextView tvName = new TextView(requireContext());
            tvName.setText(name);
            tvName.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14);
            tvName.setTextColor(color(R.color.text_primary));
            tvName.setTypeface(android.graphics.Typeface.create("sans-serif-medium",
                    android.graphics.Typeface.NORMAL));
            tvName.setMaxLines(1);
            tvName.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(tvName, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            TextView tvPhone = new TextView(requireContext());
            tvPhone.setText(number);
            tvPhone.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 13);
            tvPhone.setTextColor(color(R.color.text_secondary));
            tvPhone.setMaxLines(1);
            LinearLayout.LayoutParams phoneLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            phoneLp.setMarginStart(dp(12));
            row.addView(tvPhone, phoneLp);

            row.setOnClickListener(v -> {
                if (dialpadNumberDisplay != null && !number.isEmpty()) {
                    // Setting this before setText stops the text watcher from searching again for
                    // the number just picked.
                    suppressNextSearch = true; // tapping a suggestion must not re-open the list
                    dialpadNumberDisplay.setText(number);
                    dialpadNumberDisplay.setSelection(number.length());
                }
                clearContactSuggestions();
            });

            contactSuggestionsContainer.addView(row);
            // Dividers go between rows only, so n rows get n-1 dividers, inset 14 dp on each side
            // and at least one pixel high.
            if (i < suggestions.size() - 1) {
                View divider = new View(requireContext());
                divider.setBackgroundColor(color(R.color.hairline));
                LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1)));
                dlp.setMarginStart(dp(14));
                dlp.setMarginEnd(dp(14));
                contactSuggestionsContainer.addView(divider, dlp);
            }
        }
        contactSuggestionsContainer.setVisibility(View.VISIBLE);

        if (contactSuggestionsScroll != null) {
            android.view.ViewGroup.LayoutParams lp = contactSuggestionsScroll.getLayoutParams();
            if (lp != null) {
                // Fewer than 3 rows wrap; 3 or more get a fixed, scrollable height.
                lp.height = suggestions.size() >= 3
                        ? dp(120) : ViewGroup.LayoutParams.WRAP_CONTENT;
                contactSuggestionsScroll.setLayoutParams(lp);
            }
            contactSuggestionsScroll.scrollTo(0, 0);
            contactSuggestionsScroll.setVisibility(View.VISIBLE);
        }
    }

    private void clearContactSuggestions() {
        // Empties and hides both the rows and their scroll view.
        if (contactSuggestionsContainer != null) {
            contactSuggestionsContainer.removeAllViews();
            contactSuggestionsContainer.setVisibility(View.GONE);
        }
        if (contactSuggestionsScroll != null) contactSuggestionsScroll.setVisibility(View.GONE);
    }

    private void launchPostCallActivity(int duration, boolean wasConnected, String clientCallId) {
        // Short form for paths without a CallLog row: no row id and no row date.
        launchPostCallActivity(duration, wasConnected, clientCallId, null, 0L);
    }

    private void launchPostCallActivity(int duration, boolean wasConnected,
                                        String clientCallId, String rowId, long rowDate) {
        // Nothing opens unless the fragment is attached and PostCallGate reports the user present;
        // on that early return the flags are not touched and the wrap-up state stays for
        // reconcileWrappingUp to settle.
        if (!isAdded() || getActivity() == null) return;

        // Only launch while the user is present.
        if (!PostCallGate.isUserPresent(requireContext())) return;

        try {
            // The lead is the one at the cursor; past the end the extras fall back to an empty id,
            // Unknown and an empty number.
            JSONObject currentLead = null;
            if (currentQueueIndex < dialQueue.size()) {
                currentLead = dialQueue.get(currentQueueIndex);
            }

            String leadId       = "";
            String leadName     = "Unknown";
            String phoneNumber  = "";

            if (currentLead != null) {
                leadId      = currentLead.optString("lead_id", currentLead.optString("id", ""));
                leadName    = currentLead.optString("name", "Unknown");
                phoneNumber = currentLead.optString("phone",
                        currentLead.optString("mobile_number", ""));
            }

            Intent intent = new Intent(requireContext(), PostCallActivity.class);
            intent.putExtra("lead_id",        leadId);
            intent.putExtra("lead_name",      leadName);
            intent.putExtra("phone_number",   phoneNumber);
            intent.putExtra("duration",       duration);
            intent.putExtra("was_connected",  wasConnected);
            intent.putExtra("session_id",     currentSessionId != null ? currentSessionId : "");
            // call_start is the CallLog row's date when known, else the dial time, and call_end is
            // the launch time; both are left out when no dial was recorded in this fragment.
            if (lastDialAt > 0) {
                // The CallLog row's date when known, otherwise the dial time.
                intent.putExtra("call_start", rowDate > 0 ? rowDate : lastDialAt);
                intent.putExtra("call_end",   System.currentTimeMillis());
            }
            if (clientCallId != null && !clientCallId.isEmpty()) {
                intent.putExtra("client_call_id", clientCallId);
            }
            // Without an explicit row id, derive it from the client call id.
            if (rowId == null && clientCallId != null) rowId = CallSessionRules.rowIdFromCid(clientCallId);
            if (rowId != null && !rowId.isEmpty()) {
                intent.putExtra("calllog_row_id", rowId);
            }
            // from_dialer marks a launch from this session, and dial_placed passes on what the
            // last CALL_ENDED broadcast reported, false after a fresh dial.
            intent.putExtra("from_dialer", true);  // Flag to know it came from dialer
            intent.putExtra("dial_placed", lastDialPlaced);
            startActivity(intent);

            Log.d(TAG, "PostCallActivity launched from DialerFragment (fallback) for lead: " + leadId);

        } catch (Exception e) {
            Log.e(TAG, "Failed to launch PostCallActivity from DialerFragment", e);
            // Last resort: clear the flags so the app isn't stuck on CALLING
            clearPendingFlags();
        }
    }

    /** The CALLING-timeout runnable — rescheduled while a call is still active. */
    private Runnable callingTimeoutRunnable;

    private void startCallingTimeout() {
        // Only one timeout runs: any earlier one is cancelled first.
        cancelCallingTimeout();

        // Fires 5 minutes after the dial. If still CALLING with no call on any SIM it starts
        // recovery; if a call is active it re-arms for another 5 minutes. Example: a 12-minute
        // call whose end is never reported is checked at 5 and 10 minutes and handed to recovery
        // at 15.
        callingTimeoutRunnable = () -> {
            if (!isAdded()) return;
            if (currentState == SessionState.CALLING) {
                Log.w(TAG, "CALLING state timeout after " + (CALLING_TIMEOUT_MS / 1000) + "s — checking phone state");

                try {
                    if (!isAnyCallActive()) {
                        Log.w(TAG, "No active call on any SIM but state stuck at CALLING — deferred recovery");
                        startDeferredRecovery();
                    } else {
                        Log.d(TAG, "Call still active (any SIM), extending timeout");
                        startCallingTimeout();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error in calling timeout", e);
                }
            }
        };

        mainHandler.postDelayed(callingTimeoutRunnable, CALLING_TIMEOUT_MS);
    }

    private void cancelCallingTimeout() {
        // Removes the posted runnable and drops the reference; with nothing pending it does
        // nothing.
        if (callingTimeoutRunnable != null) {
            mainHandler.removeCallbacks(callingTimeoutRunnable);
            callingTimeoutRunnable = null;
        }
    }

    /** Clear the pending flags and stored call data the service writes to prefs. */
    private void clearPendingFlags() {
        // The writes use apply(), so they reach disk asynchronously while later reads in this
        // process already see them; when detached nothing is cleared.
        if (!isAdded() || getContext() == null) return;
        try {
            SharedPreferences sp = requireContext().getSharedPreferences(PREF_DIALER_STATE, Context.MODE_PRIVATE);
            sp.edit()
                    .putBoolean(KEY_PENDING_NEXT_LEAD, false)
                    .putBoolean(KEY_CALL_ENDED_PENDING, false)
                    .remove("last_call_duration")
                    .remove("last_call_connected")
                    .remove("last_call_cid")
                    .apply();
        } catch (Exception e) {
            Log.e(TAG, "Error clearing pending flags", e);
        }
    }

    /** True when a next-lead or call-ended flag is waiting. */
    private boolean hasPendingFlags() {
        // A read error counts as no flags, which lets reconcileWrappingUp clear the wrap-up state.
        if (!isAdded() || getContext() == null) return false;
        try {
            SharedPreferences sp = requireContext().getSharedPreferences(PREF_DIALER_STATE, Context.MODE_PRIVATE);
            return sp.getBoolean(KEY_PENDING_NEXT_LEAD, false)
                    || sp.getBoolean(KEY_CALL_ENDED_PENDING, false);
        } catch (Exception e) {
            return false;
        }
    }

    /** Clear a stale "Wrapping up" once the status page is gone and nothing is
     *  scheduled or pending. */
    private void reconcileWrappingUp() {
        // Clears wrap-up only when the status page is gone, no call delay is queued and no flag
        // waits; it does not advance the queue, so the status just changes from Wrapping up to
        // Ready.
        if (!isAdded()) return;
        if (wrappingUp && currentState == SessionState.ACTIVE && !PostCallActivity.isShowing
                && !nextCallScheduled && !hasPendingFlags()) {
            wrappingUp = false;
            safeUpdateUI();
        }
    }

    // True when a telephony call is active on any SIM.
    private boolean isAnyCallActive() {
        // An exception reads as no active call, which lets the timeout and checkPendingActions
        // move on to recovery.
        try { return com.evroria.crm.utils.CallState.isSimCallActive(requireContext()); }
        catch (Exception e) { return false; }
    }
}
