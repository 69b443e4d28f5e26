/*
 * Shows the after-call form where an agent records what happened on a phone or VoIP call, then
 * saves that outcome to the server or to a local queue. onCreate reads the call facts from the
 * launching intent and tries to bind a lead, first from the local pipeline cache and then by a
 * phone lookup on the server. It then builds outcome chips for the call's direction and connected
 * state, and tapping a chip opens a sub-form with fields for that outcome. The chip taps, the
 * connected toggle and the sub-form inputs fill shared fields that submitCallData checks and turns
 * into one JSON call log. That log goes to one of three endpoints, or to a local queue when
 * offline. After a save the form closes, dials back, or runs a countdown that ends with a
 * next-lead broadcast; the sequence counters lookupSeq and metaSeq discard server replies that
 * arrive after a newer request.
 */
package com.evroria.crm;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.chip.ChipGroup;
import com.evroria.crm.capture.UploadQueue;
import com.evroria.crm.data.PrefsManager;
import com.evroria.crm.utils.ContactNameResolver;
import com.evroria.crm.utils.LeadPlaybook;
import com.evroria.crm.utils.OfflineQueue;
import com.evroria.crm.utils.PipelineOutcomes;
import com.evroria.crm.utils.PipelineRules;
import com.evroria.crm.utils.PipelineStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles one call at a time. A second call that arrives while the form is open is
 * turned into a notification by onNewIntent instead of replacing the form.
 */
public class PostCallActivity extends AppCompatActivity {

    private static final String TAG = "PostCallActivity";

    /**
     * Each reason becomes a chip in the Do Not Call sub-form, and tapping it copies that exact
     * text into the reason field. Submit refuses the DNC outcome while that field is blank.
     */
    static final String[] DNC_QUICK_REASONS = {"Asked not to be called", "Rude / abusive", "Complaint"};

    private TextView tvLeadName, tvPhoneNumber, tvDuration, tvStatusBadge, tvCountdown;
    /**
     * Starts as "none" and is replaced on the UI thread when the background name resolution finds
     * a name, with the resolver's source string.
     */
    private String resolvedNameSource = "none";
    private TextView tvSelectedDatetime, tvNameSource;
    private LinearLayout dispositionContainer;
    private ProgressBar loadingDispositions;
    private EditText etNotes, etFollowupNotes;
    private CheckBox cbScheduleFollowup, cbPersonalCall;
    private LinearLayout followupDatetimeContainer;
    private Button btnSelectDate, btnSelectTime, btnSubmit, btnSaveStop;
    private ImageButton btnEditName;
    private LinearLayout nameEditContainer;
    private EditText etEditName;
    private Button btnSaveName;
    private TextView tvCallType, tvHeroOverline;
    private LinearLayout leadNameContainer;
    private EditText etLeadName;
    private View btnVoiceNote, btnWhatsApp;
    private LinearLayout countdownBanner;
    private Button btnCountdownPause, btnCountdownNow;
    private CountDownTimer autoReturnTimer;
    private boolean countdownPaused = false;
    private int countdownRemainingSecs = 0;
    private ChipGroup quickFollowupGroup;

    private String leadId, leadName, phoneNumber, sessionId, enrichInfo;
    /**
     * Created lazily by showNameUpdateChoice the first time a fresh external name differs from the
     * lead's name. While it is null, applyNameDecisionOnSubmit treats the suggestion as declined.
     */
    private CheckBox cbUpdateName = null;
    /**
     * An empty value means no name suggestion was offered, so applyNameDecisionOnSubmit returns
     * without recording or saving anything.
     */
    private String suggestedNewName = "";
    private static final String NAME_SUGGEST_PREFS = "name_suggest_prefs";
    /**
     * 365 × 24 × 60 × 60 × 1000 = 31,536,000,000 ms. This is larger than an int can hold, so the
     * leading 365L keeps the whole product in long arithmetic.
     */
    private static final long SUGGEST_SUPPRESS_MS = 365L * 24 * 60 * 60 * 1000L; // 1 year
    /**
     * Both flags must be true before a follow-up is accepted. The date picker sets only the date
     * flag and the time picker sets only the time flag, while a quick pick sets both at once.
     */
    private boolean followupDateChosen = false;
    private boolean followupTimeChosen = false;
    /**
     * Created at most once, when a sale outcome is first selected. Later outcome changes only
     * toggle its visibility, so any amount already typed is kept.
     */
    private EditText etConversionAmount = null;
    /**
     * Lower-cased "label id" text of the current pick. The non-pipeline branch of the amount logic
     * searches it for "convert" or "sale".
     */
    private String selectedDispositionLabelLower = "";
    // Outcome sub-forms + connected/unanswered mode
    private LinearLayout subFormContainer = null;
    private boolean outcomeConnectedMode = true;   // which outcome set is shown (connected / not connected)
    private String notInterestedChoice = null;     // why the client is not interested
    private EditText etRequirement = null, etLanguage = null, etDncReason = null, etSalePlan = null;
    /**
     * Reset to "upi" and null every time a sub-form is rebuilt. saleExpectedAt holds a yyyy-MM-dd
     * day string once a "when" chip has been tapped.
     */
    private String saleMode = "upi", saleExpectedAt = null;
    private int salePlanMonths = 0;                // 0 = no specific length
    private boolean langNotSure = false;
    /**
     * Holds the chips from the latest buildOutcomeFlow. selectOutcome walks this list so that only
     * the tapped chip stays checked.
     */
    private final java.util.List<View> outcomeCards = new java.util.ArrayList<>();
    private final HashMap<String, Integer> dispoColorMap = new HashMap<>();
    /**
     * Talk time in seconds from the intent. selfHealZeroDuration may later raise it from the
     * phone's call log.
     */
    private int callDuration;
    /**
     * Taken from the intent, and set to true by the self-heal once the call log shows talk time.
     * Comparing it with outcomeConnectedMode tells submit whether the agent flipped the connected
     * state by hand.
     */
    private boolean wasConnected;
    private String callType = "outbound";   // inbound / outbound / missed / rejected / voip
    private String voipDirection = "";      // incoming / outgoing / "" (VoIP call direction)
    private boolean isVoipCall = false;     // VoIP / WhatsApp call
    private String voipAppPkg = "";         // VoIP package, for the label
    private TextView voipDismissLink;
    private long callStartExtra = 0, callEndExtra = 0;
    /**
     * Stays 0 until queryAndroidCallLogDuration matches a row. Once it is non-zero, the
     * zero-duration self-heal stops re-polling even if that row's duration is 0.
     */
    private long rowDateMs = 0;             // start time of the matched call_log row
    private String clientCallId = null;     // idempotency key of this call
    private String callLogRowIdExtra = null;// _id of the exact call_log row
    private String recordKey = null;        // record key (app-recorded calls)
    private String voipSessionId = null;    // VoIP session (recording match target)
    private boolean dialPlaced = false;     // the dialer attempted the call
    private String waConfidence = "";       // detector confidence for VoIP calls
    private String popupKey = null;         // per-call de-duplication key
    private boolean fromDialer = true;      // false → opened outside the dialer flow
    private boolean dialBackAfterSave = false; // "Call back now" — save, then place the call
    /**
     * Each lookup request takes the next value. A reply whose captured value no longer matches is
     * dropped, so an older reply cannot bind a lead after a newer request.
     */
    private int lookupSeq = 0;              // guards out-of-order lookup callbacks
    private JSONObject leadMeta = null;      // pipeline + current stage of this lead (cache)
    private PipelineOutcomes.Outcome selectedOutcome = null; // the concrete card clicked
    /**
     * Works like lookupSeq but for fetchLeadMeta, so only the reply to the latest lead-detail
     * request is applied.
     */
    private int metaSeq = 0;

    // Dispositions
    private Map<String, JSONObject> dispositionsMap = new HashMap<>();
    private String selectedDispositionId, selectedDispositionLabel;
    private Calendar followupDateTime;
    /**
     * Set just before the JSON is built and cleared on every failure path. While it is true, late
     * lookup or meta replies are ignored and Back closes the form directly.
     */
    private boolean isPersonalCall = false, isSubmitting = false;
    /**
     * Captured in onCreate so that onNewIntent can put back this form's own call data after
     * reading the extras of a different call.
     */
    private Intent pendingFirstIntent = null;

    public static final String ACTION_NEXT_LEAD = "com.evroria.crm.ACTION_NEXT_LEAD";
    /**
     * True while an instance has passed the launch checks and laid out its form. It is cleared in
     * onDestroy and on the already-saved early exit; volatile makes writes visible across threads.
     */
    public static volatile boolean isShowing = false;
    /**
     * Static, so it is shared by every instance in the process and measures the window from the
     * last instance that actually opened.
     */
    private static long lastPostCallShownTime = 0;
    private static final long DEDUP_WINDOW_MS = 5000;

    // ——— LIFECYCLE ———

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Deduplication: prevent multiple PostCallActivity instances from
        // being created within 5 seconds
        long now = System.currentTimeMillis();
        // For example, if an instance opened at 10,000 ms and another starts at 13,000 ms, the gap
        // is 3,000 < 5,000, so the new one closes at once. The timestamp is not updated here, so
        // the window still counts from the shown instance.
        if (now - lastPostCallShownTime < DEDUP_WINDOW_MS) {
            Log.d(TAG, "PostCallActivity suppressed — another instance shown " + (now - lastPostCallShownTime) + "ms ago");
            finish();
            return;
        }
        // Stamped only after the window check passes, so suppressed launches never extend the
        // window.
        lastPostCallShownTime = now;

        // Never show over the lock screen or wake the screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // These per-activity switches exist from API 27 onward. The window-flag clear below
            // covers the same behaviour through the older flag mechanism.
            setShowWhenLocked(false);
            setTurnScreenOn(false);
        }
        // Clearing these flags keeps the form from appearing over the keyguard, dismissing it,
        // waking the display or holding the screen on.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_post_call);
        // Set only after the dedup check passes, so a suppressed launch never reports itself as
        // showing.
        isShowing = true;
        // Cancels the notification that launched this call (its notif_id extra) along with two
        // fixed notification ids.
        dismissNotification();

        // The view lookups must run first. extractCallData touches cbPersonalCall, the submit
        // buttons and the lead-name container, and each of those calls does nothing while its view
        // is still null.
        initViews();
        extractCallData();
        // Reuse the client call id from the launching intent so submit + upload
        // share the same key; fall back to a fresh one.
        clientCallId = (getIntent() != null)
                ? getIntent().getStringExtra("client_call_id") : null;
        // With no client_call_id extra, a fresh random UUID becomes this call's key. The same key
        // is later posted with the outcome and used to clear pending markers.
        if (clientCallId == null || clientCallId.isEmpty()) {
            clientCallId = java.util.UUID.randomUUID().toString();
        }
        // Per-call de-duplication key — number + best start time
        popupKey = com.evroria.crm.utils.CallStatusRules.popupKey(
                phoneNumber, com.evroria.crm.utils.CallStatusRules.bestStart(
                        0, callStartExtra, callEndExtra, callDuration));
        // This call's popup is now shown
        com.evroria.crm.utils.PostCallGate.consume(popupKey);
        // Already-saved guard: close instead of offering a duplicate entry.
        // Calls opened from the pending list are exempt.
        boolean fromList = getIntent() != null
                && getIntent().getBooleanExtra("from_pending_list", false);
        // A call already marked handled is closed with a toast instead of offering a second entry.
        // Opening from the pending list bypasses this so the agent can revisit it.
        if (!fromList && com.evroria.crm.utils.HandledCalls.isHandled(this, popupKey)) {
            Log.d(TAG, "PostCallActivity suppressed — call " + popupKey + " already saved");
            android.widget.Toast.makeText(this, "This call is already saved",
                    android.widget.Toast.LENGTH_SHORT).show();
            // Cleared explicitly before finishing, since this exit happens after the layout was
            // shown and isShowing was set.
            isShowing = false;
            finish();
            return;
        }
        // Kept after the early exits so it always refers to a call whose form is really on screen.
        pendingFirstIntent = getIntent();
        // Runs its lookups on a background thread, so the name and its source label may change a
        // moment after the form appears.
        resolveContactName();
        displayCallDetails();
        // Starts the polling loop at attempt 1. It returns at once for calls that already have
        // talk time, VoIP calls, missed or rejected calls, or calls with no number.
        selfHealZeroDuration(1);           // re-poll CallLog for a zero duration
        // Chooses the connected or not-connected chip set from wasConnected and builds the chips,
        // which is why call data must already be extracted.
        loadDispositions();
        setupListeners();
        setupNameEditListeners();
    }

    /**
     * Handles a new launch while this activity instance is still alive. onCreate does not run
     * again, so the dedup and already-saved checks there do not apply here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Activity reused: onCreate does NOT re-run, so the new call is handled here.
        super.onNewIntent(intent);
        // setIntent must come first because extractCallData reads getIntent(). The arrived extras
        // are loaded only to compute the new call's key.
        setIntent(intent);
        extractCallData();
        // Built exactly as in onCreate, so a re-broadcast of the same call produces the same key
        // and is told apart from a different call.
        String newKey = com.evroria.crm.utils.CallStatusRules.popupKey(
                phoneNumber, com.evroria.crm.utils.CallStatusRules.bestStart(
                        0, callStartExtra, callEndExtra, callDuration));
        // The same call re-broadcast: keep the agent's in-progress selection.
        if (newKey.equals(popupKey)) {
            Log.d(TAG, "onNewIntent for the same call — keeping the agent's selection");
            return;
        }
        // A different call while this form is open, even mid-submit or during the next-call
        // countdown: keep the form, restore its call data, and surface the arrived call as a
        // notification.
        notifyLater(intent);
        // Puts back this form's original intent and re-reads it, so every field matches the form
        // on screen again. That re-read also re-runs the lead lookup and meta loading for this
        // call.
        setIntent(pendingFirstIntent);
        extractCallData();
        android.widget.Toast.makeText(this,
                "Another call was saved — add its outcome from the notification",
                android.widget.Toast.LENGTH_LONG).show();
    }

    // A call arrived while the form was open — post a notification to add its
    // outcome later instead of replacing the form.
    private void notifyLater(Intent other) {
        // Any failure only logs, because a missing notification must never break the open form.
        try {
            // Uses the notif_id extra when present; otherwise an id is derived from the arrived
            // call's client_call_id.
            int id = other.getIntExtra("notif_id", 0);
            if (id == 0) id = com.evroria.crm.services.GlobalCallMonitorService
                    .notifIdFor(other.getStringExtra("client_call_id"));
            // The copy carries the arrived call's extras. Using the id as the request code keeps
            // one pending intent per call, and FLAG_UPDATE_CURRENT refreshes the extras when the
            // same id is reused.
            android.content.Intent copy = new android.content.Intent(other);
            copy.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                    | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
            android.app.PendingIntent pi = android.app.PendingIntent.getActivity(this, id,
                    copy, android.app.PendingIntent.FLAG_UPDATE_CURRENT
                            | android.app.PendingIntent.FLAG_IMMUTABLE);
            String num = other.getStringExtra("phone_number");
            androidx.core.app.NotificationCompat.Builder b = new androidx.core.app.NotificationCompat
                    .Builder(this, "post_call_alert")
                    .setSmallIcon(android.R.drawable.ic_menu_call)
                    .setContentTitle("Call saved — add the outcome")
                    .setContentText((num != null && !num.isEmpty() ? num : "Unknown")
                            + " · tap when you are free")
                    .setPriority(androidx.core.app.NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true).setContentIntent(pi);
            android.app.NotificationManager nm = (android.app.NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
            // Posting under the same id replaces an older notification for that call instead of
            // stacking a duplicate.
            if (nm != null) nm.notify(id, b.build());
        } catch (Throwable t) {
            android.util.Log.w(TAG, "notifyLater: " + t.getMessage());
        }
    }

    /**
     * Every cancel is wrapped so that a missing notification service or a malformed intent never
     * interrupts onCreate.
     */
    private void dismissNotification() {
        try {
            android.app.NotificationManager nm = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                // A notif_id of 0 means none was supplied, so nothing is cancelled for the
                // launching call.
                try { int id = getIntent() != null ? getIntent().getIntExtra("notif_id", 0) : 0; if (id != 0) nm.cancel(id); } catch (Throwable ignored) {}
                nm.cancel(1002);
        nm.cancel(2002); }
        } catch (Exception e) { Log.e(TAG, "Error dismissing notification", e); }
    }

    /**
     * Each lookup may return null if the layout lacks that id. The rest of the class guards each
     * view with a null check.
     */
    private void initViews() {
        tvLeadName = findViewById(R.id.tv_lead_name);
        tvPhoneNumber = findViewById(R.id.tv_phone_number);
        tvDuration = findViewById(R.id.tv_duration);
        tvStatusBadge = findViewById(R.id.tv_status_badge);
        tvCountdown = findViewById(R.id.tv_countdown);
        tvSelectedDatetime = findViewById(R.id.tv_selected_datetime);
        dispositionContainer = findViewById(R.id.disposition_container);
        loadingDispositions = findViewById(R.id.loading_dispositions);
        etNotes = findViewById(R.id.et_notes);
        etFollowupNotes = findViewById(R.id.et_followup_notes);
        cbScheduleFollowup = findViewById(R.id.cb_schedule_followup);
        cbPersonalCall = findViewById(R.id.cb_personal_call);
        followupDatetimeContainer = findViewById(R.id.followup_datetime_container);
        btnSelectDate = findViewById(R.id.btn_select_date);
        btnSelectTime = findViewById(R.id.btn_select_time);
        btnSubmit = findViewById(R.id.btn_submit);
        btnSaveStop = findViewById(R.id.btn_save_stop);
        tvNameSource = findViewById(R.id.tv_name_source);
        btnEditName = findViewById(R.id.btn_edit_name);
        nameEditContainer = findViewById(R.id.name_edit_container);
        etEditName = findViewById(R.id.et_edit_name);
        btnSaveName = findViewById(R.id.btn_save_name);
        tvCallType = findViewById(R.id.tv_call_type);
        tvHeroOverline = findViewById(R.id.tv_hero_overline);
        leadNameContainer = findViewById(R.id.lead_name_container);
        etLeadName = findViewById(R.id.et_lead_name);
        btnVoiceNote = findViewById(R.id.btn_voice_note);
        btnWhatsApp = findViewById(R.id.btn_whatsapp);
        countdownBanner = findViewById(R.id.countdown_banner);
        btnCountdownPause = findViewById(R.id.btn_countdown_pause);
        btnCountdownNow = findViewById(R.id.btn_countdown_now);
        // Wires the quick follow-up chips here because their views come from the same layout.
        setupQuickFollowupPicks();
        // Starts at the current time. The pickers and quick picks then overwrite parts of it or
        // all of it.
        followupDateTime = Calendar.getInstance();
    }

    /**
     * Reads the VoIP decision straight from a given intent. extractCallData uses it while deriving
     * the record key.
     */
    private static boolean isVoipCallExtra(Intent it) {
        return it.getBooleanExtra("is_voip_call", false)
                || "voip".equals(it.getStringExtra("call_type"));
    }

    /**
     * Called from onCreate and twice from onNewIntent. Each call resets the call fields from
     * getIntent() and also triggers button refresh, the server lookup and lead-meta loading.
     */
    private void extractCallData() {
        Intent intent = getIntent();
        if (intent != null) {
            enrichInfo = intent.getStringExtra("enrich_info");
            leadId = intent.getStringExtra("lead_id");
            leadName = intent.getStringExtra("lead_name");
            phoneNumber = intent.getStringExtra("phone_number");
            callDuration = intent.getIntExtra("duration", 0);
            wasConnected = intent.getBooleanExtra("was_connected", false);
            sessionId = intent.getStringExtra("session_id");
            isPersonalCall = intent.getBooleanExtra("is_personal_call", false);
            callType = intent.getStringExtra("call_type");
            // From the dialer: explicit flag, or an absent / outbound call type
            fromDialer = intent.getBooleanExtra("from_dialer", false)
                    || callType == null || callType.isEmpty() || "outbound".equals(callType);
            // The dialer check above already used the raw value, so defaulting to "outbound"
            // happens only after it.
            if (callType == null || callType.isEmpty()) callType = "outbound";
            // isVoipCall: explicit flag, or the call_type fallback
            isVoipCall = intent.getBooleanExtra("is_voip_call", false) || "voip".equals(callType);
            // Normalised to an empty string so voipAppLabel and the label code never see null.
            voipAppPkg = intent.getStringExtra("voip_app"); if (voipAppPkg == null) voipAppPkg = "";
            voipDirection = intent.getStringExtra("voip_direction");
            if (voipDirection == null) voipDirection = "";
            callStartExtra = intent.getLongExtra("call_start", 0);
            callEndExtra = intent.getLongExtra("call_end", 0);
            callLogRowIdExtra = intent.getStringExtra("calllog_row_id");
            // Without an explicit row id, one is recovered from the client call id. The rule for
            // that is delegated to CallSessionRules.
            if (callLogRowIdExtra == null || callLogRowIdExtra.isEmpty()) {
                callLogRowIdExtra = com.evroria.crm.utils.CallSessionRules.rowIdFromCid(
                        intent.getStringExtra("client_call_id"));
            }
            voipSessionId = intent.getStringExtra("voip_session_id");
            dialPlaced = intent.getBooleanExtra("dial_placed", false);
            waConfidence = intent.getStringExtra("wa_confidence");
            if (waConfidence == null) waConfidence = "";
            // record key (live capture mode only); stable per call
            recordKey = null;
            if (com.evroria.crm.capture.CaptureMode.isLive(this)) {
                try {
                    // Derivation failures are only logged, leaving the key null. Submit then falls
                    // back to the non-keyed paths.
                    recordKey = com.evroria.crm.capture.RecordKeys.derive(
                            intent.getStringExtra("record_key"),
                            com.evroria.crm.capture.CallLogSync.deviceIdFor(this),
                            intent.getStringExtra("client_call_id"), callLogRowIdExtra,
                            isVoipCallExtra(intent) ? voipSessionId : null);
                } catch (Throwable t) { android.util.Log.w(TAG, "record key: " + t.getMessage()); }
            }
            // Drop an implausible caller name so resolveContactName re-derives
            // a real one — only when no lead is bound.
            if (leadName != null && !leadName.isEmpty()
                    && !com.evroria.crm.utils.CallTextRules.isPlausibleCallerName(leadName)
                    && (leadId == null || leadId.isEmpty())) {
                // Cleared only when no lead is bound, so a name from a real lead record is kept
                // even if it looks implausible.
                leadName = "";
            }
            // Normalised to empty so later isEmpty checks and string building never meet null.
            if (phoneNumber == null) phoneNumber = "";
            // Placeholder order: the phone number, else "<app label> call" for VoIP, else
            // "Unknown". For example, lead_name "Unknown Lead" with a number present becomes that
            // number.
            if (leadName == null || leadName.isEmpty() || leadName.equals("Unknown Lead") || leadName.equals("Unknown")) {
                leadName = (phoneNumber != null && !phoneNumber.isEmpty()) ? phoneNumber
                        : (isVoipCall ? voipAppLabel() + " call" : "Unknown");
            }
            boolean hasLead = leadId != null && !leadId.isEmpty();
            // The checkbox stays hidden and unticked. From here on, the "Personal" outcome chip
            // drives its checked state.
            if (cbPersonalCall != null) { cbPersonalCall.setVisibility(View.GONE); cbPersonalCall.setChecked(false); }
            // Recomputed from the current selection so the button labels stay right after
            // onNewIntent re-reads a call.
            dialBackAfterSave = "default_callback_now".equals(selectedDispositionId);
            refreshSubmitButtons();
            // With no lead bound, the server is asked to match the number. A hit may bind a lead
            // later and rebuild the chips.
            if (!hasLead) lookupLeadOnServer(); // bind a lead by phone number
            updateLeadNameFieldVisibility(); // show the name field only when no lead
            // Loads the cached pipeline and stage first so the banner and chips can be built
            // without waiting for the network.
            loadLeadMeta();                  // pipeline cache → banner + outcomes
            if (hasLead) fetchLeadMeta();    // fresh server data for lead-bound calls
        }
    }

    // Pipeline + current stage from the locally cached lead.
    private void loadLeadMeta() {
        // Cleared first so a lead from a previously read intent cannot linger when nothing matches
        // now.
        leadMeta = null;
        try {
            if (hasLeadNow()) leadMeta = PipelineStore.lead(this, leadId);
            if (leadMeta == null && phoneNumber != null && !phoneNumber.isEmpty()) {
                // a phone match only counts when it is the bound lead (or none is bound)
                org.json.JSONObject byPhone = PipelineStore.leadByPhone(this, phoneNumber);
                // A phone hit is used only if no lead is bound or its id equals the bound one. For
                // example, bound lead "L1" and a phone match "L2" leaves the meta null.
                if (byPhone != null && (!hasLeadNow() || leadId.equals(byPhone.optString("id", "")))) {
                    leadMeta = byPhone;
                }
            }
        } catch (Throwable _t) {
            // Any cache error just means no pipeline data, so the built-in chips are used.
            leadMeta = null;
        }
    }

    // GET /mobile/leads/:id — refreshes the cached lead; rebuilds the outcome
    // cards when the outcome set or banner changed and nothing is selected yet.
    private void fetchLeadMeta() {
        // Returns silently when no lead is bound or there is no network; the cached meta then
        // stays in use.
        try {
            if (!hasLeadNow()) return;
            if (!com.evroria.crm.utils.NetworkUtils.isNetworkAvailable(this)) return;
            final String id = leadId;
            // Captures this request's sequence number so a reply to an older request is ignored.
            final int seq = ++metaSeq;
            com.evroria.crm.data.ApiClient.getInstance(this)
                    .get("/mobile/leads/" + id, new com.evroria.crm.data.ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(org.json.JSONObject response) {
                            try {
                                // Drops the reply if a newer fetch started, the form is closing, a
                                // submit is running, or the bound lead changed since the request.
                                if (seq != metaSeq || isFinishing() || isSubmitting
                                        || !id.equals(leadId)) return;
                                org.json.JSONObject lead = null;
                                if (response != null) {
                                    org.json.JSONObject d = response.optJSONObject("data");
                                    if (d != null) lead = d.optJSONObject("lead");
                                }
                                // optString("id", id) lets a lead object without an id count as a
                                // match. A lead with a different id is ignored.
                                if (lead == null || !id.equals(lead.optString("id", id))) return;
                                PipelineStore.rememberLead(PostCallActivity.this, lead);
                                // Captures the outcome set and banner before re-deriving, so a
                                // rebuild happens only on a real change.
                                String before = outcomeSignature();
                                String bannerBefore = String.valueOf(currentBanner());
                                loadLeadMeta();   // re-derive from the freshly-cached meta
                                // currentBanner may be null. String.valueOf turns null into "null"
                                // on both sides so the comparison works.
                                boolean changed = !before.equals(outcomeSignature())
                                        || !String.valueOf(bannerBefore).equals(
                                                String.valueOf(currentBanner()));
                                // never rebuild (and wipe) selections the agent already made
                                if (changed && selectedDispositionId == null) {
                                    // buildOutcomeFlow clears the selection itself;
                                    // resetDispositionSelection then also dims and disables Submit
                                    // until a new chip is picked.
                                    buildOutcomeFlow();
                                    resetDispositionSelection();
                                }
                            } catch (Exception e) {
                                android.util.Log.w(TAG, "lead meta apply failed: " + e.getMessage());
                            }
                        }
                        @Override
                        public void onError(String error) {
                            // cached pipeline/stage stays
                        }
                    });
        } catch (Throwable t) {
            android.util.Log.w(TAG, "lead meta fetch failed: " + t.getMessage());
        }
    }

    /**
     * Joins "key/legacy," for every chip in the current mode. Two different signatures mean the
     * chip set changed.
     */
    private String outcomeSignature() {
        StringBuilder s = new StringBuilder();
        for (PipelineOutcomes.Outcome o : outcomeList(outcomeConnectedMode)) {
            s.append(o.key).append('/').append(o.legacy).append(',');
        }
        return s.toString();
    }

    private String currentBanner() {
        // Returns null when there is no banner to show, as buildOutcomeFlow checks.
        return PipelineOutcomes.listBanner(leadMeta, isInbound(),
                System.currentTimeMillis());
    }

    private org.json.JSONObject leadPipeline() {
        // The lead's pipeline is looked up by its pipeline_id among the cached pipelines. With no
        // bound lead or no meta the result is null, which selects the built-in chips.
        return (hasLeadNow() && leadMeta != null)
                ? PipelineOutcomes.findPipeline(
                        PipelineStore.pipelines(this), leadMeta.optString("pipeline_id", ""))
                : null;
    }

    // The selected outcome decides whether a follow-up time is required.
    private boolean isFollowupRequired() {
        // A chosen outcome decides by itself. Otherwise the rule comes from the legacy disposition
        // id, which is null before any pick.
        if (selectedOutcome != null) return selectedOutcome.followupRequired();
        return PipelineRules.requiresFollowupTime(selectedDispositionId);
    }

    private boolean isInbound() {
        // A VoIP call counts as inbound only when its direction is "incoming", even if the generic
        // type says otherwise.
        return com.evroria.crm.utils.CallTextRules.isInboundType(callType) || (isVoipCall && "incoming".equals(voipDirection));
    }

    private boolean isDeclined() {
        return "rejected".equals(callType);
    }

    // True when the connected/not-connected toggle must not be offered.
    private boolean isPhoneLogUnanswered() {
        // The rule is delegated to CallSessionRules, using the call type, talk time and VoIP flag.
        // A true result hides the connected/not-connected switch link.
        return !com.evroria.crm.utils.CallSessionRules
                .allowsConnectedToggle(callType, callDuration, isVoipCall);
    }

    private boolean hasLeadNow() { return leadId != null && !leadId.isEmpty(); }

    // Label for the VoIP app that carried the call
    private String voipAppLabel() {
        // Known package names map to fixed labels. Any other package, including the empty one,
        // gets the default label.
        switch (voipAppPkg == null ? "" : voipAppPkg) {
            case "com.whatsapp.w4b": return "WhatsApp Business";
            case "com.skype.raider": return "Skype";
            case "com.facebook.orca": return "Messenger";
            case "us.zoom.videomeetings": return "Zoom";
            case "com.viber.voip": return "Viber";
            case "org.telegram.messenger": return "Telegram";
            case "com.google.android.apps.tachyon": return "Google Meet";
            default: return "WhatsApp";
        }
    }

    private void refreshSubmitButtons() {
        // "Continue" mode is a dialer call with a bound lead, the only case where the next-call
        // flow is offered.
        boolean cont = fromDialer && hasLeadNow();   // dialer call with a bound lead
        if (btnSubmit != null) {
            // Label priority: personal pick, then dial-back, then continue mode, then plain
            // "Submit".
            btnSubmit.setText("default_personal".equals(selectedDispositionId) ? "Save as personal"
                    : dialBackAfterSave ? "Save & call back"
                    : cont ? "Submit & Next Call" : "Submit");
        }
        // Save & Stop appears only in continue mode and never alongside dial-back, because
        // dial-back closes the form itself.
        if (btnSaveStop != null)
            btnSaveStop.setVisibility((!cont || dialBackAfterSave) ? View.GONE : View.VISIBLE);
    }

    // Look this phone up on the server → auto-bind lead_id
    private void lookupLeadOnServer() {
        try {
            // Numbers with fewer than 10 digits after last10 are not looked up.
            String phone10 = com.evroria.crm.utils.CallTextRules.last10(phoneNumber);
            if (phone10.length() < 10) return;
            if (!com.evroria.crm.utils.NetworkUtils.isNetworkAvailable(this)) return;
            // Each lookup bumps the counter, and the reply below is applied only if no newer
            // lookup has started.
            final int seq = ++lookupSeq;          // drop stale responses
            com.evroria.crm.data.ApiClient.getInstance(this).get("/mobile/lookup?phone=" + phone10,
                new com.evroria.crm.data.ApiClient.ApiCallback() {
                    @Override public void onSuccess(org.json.JSONObject response) {
                        try {
                            // A lead bound in the meantime, whether by a faster reply or another
                            // path, wins over this reply.
                            if (seq != lookupSeq || isFinishing() || hasLeadNow() || isSubmitting) return;
                            org.json.JSONObject data = response.optJSONObject("data");
                            if (data == null || !data.optBoolean("found", false)) return;
                            org.json.JSONObject lead = data.optJSONObject("lead");
                            if (lead == null || lead.optString("id", "").isEmpty()) return;
                            // Binding the id first lets loadLeadMeta and fetchLeadMeta below see a
                            // bound lead.
                            leadId = lead.optString("id");
                            PipelineStore.rememberLead(PostCallActivity.this, lead);
                            loadLeadMeta();
                            fetchLeadMeta();
                            String nm = lead.optString("name", "");
                            if (!nm.isEmpty()) leadName = nm;
                            if (tvLeadName != null) tvLeadName.setText(leadName);
                            if (tvNameSource != null) {
                                String status = lead.optString("status_label", "");
                                // The owner's name is shown only when the lead is not the agent's
                                // own; is_mine defaults to true, so a missing flag hides it.
                                String owner = lead.optBoolean("is_mine", true) ? ""
                                        : lead.optString("assigned_to_name", "");
                                // For example, status "Hot" on someone else's lead reads "Lead ·
                                // Hot · <owner>'s lead", and with neither field it is just "Lead".
                                tvNameSource.setText("Lead"
                                        + (status.isEmpty() ? "" : " · " + status)
                                        + (owner.isEmpty() ? "" : " · " + owner + "'s lead"));
                                tvNameSource.setVisibility(View.VISIBLE);
                            }
                            refreshHeroSubtitle();
                            updateLeadNameFieldVisibility();
                            // rebuild the outcome cards only while nothing (or
                            // the personal choice) is selected
                            if (selectedDispositionId == null
                                    || "default_personal".equals(selectedDispositionId)) {
                                // Chips are rebuilt only while nothing, or only "Personal", is
                                // picked, because binding a lead removes the Personal chip and may
                                // switch to pipeline chips.
                                if (cbPersonalCall != null) cbPersonalCall.setChecked(false);
                                buildOutcomeFlow();
                                resetDispositionSelection();
                            }
                            // Binding a lead can turn on continue mode, so the button labels are
                            // recomputed.
                            refreshSubmitButtons();
                        } catch (Exception e) {
                            android.util.Log.w(TAG, "lookup apply failed: " + e.getMessage());
                        }
                    }
                    @Override public void onError(String error) { /* keep unbound; never block UI */ }
                });
        } catch (Exception e) {
            android.util.Log.w(TAG, "lookup failed: " + e.getMessage());
        }
    }

    /**
     * Starts tracking (only with a bound lead) and then dials; handleSuccess calls finish right
     * after this.
     */
    private void dialBackNow() {
        try {
            final String num = phoneNumber;
            // Needs at least 6 digits after last10, otherwise a toast explains there is nothing to
            // dial.
            if (num == null || com.evroria.crm.utils.CallTextRules.last10(num).length() < 6) {
                android.widget.Toast.makeText(this, "No number to call back", android.widget.Toast.LENGTH_SHORT).show();
                return;
            }
            // The application context outlives this activity, which finishes before the delayed
            // dial runs.
            final android.content.Context app = getApplicationContext();
            // Call tracking is started as a foreground service only when a lead is bound to attach
            // the call to.
            if (hasLeadNow()) {
                // start call tracking for this outbound call
                android.content.Intent svc = new android.content.Intent(app, com.evroria.crm.services.CallTrackingService.class);
                svc.putExtra("phone_number", num); svc.putExtra("lead_id", leadId); svc.putExtra("lead_name", leadName != null ? leadName : "");
                androidx.core.content.ContextCompat.startForegroundService(app, svc);
            }
            // dial shortly after, once this screen is closing
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                // Runs 300 ms later on the main looper, using the preferred SIM slot; a dial
                // failure is only logged.
                try { com.evroria.crm.utils.SimUtils.makeCallWithSim(app, num, com.evroria.crm.utils.SimUtils.getPreferredSimSlot(app)); }
                catch (Exception e2) { Log.e(TAG, "call back failed: " + e2.getMessage()); }
            }, 300);
        } catch (Exception e) { Log.e(TAG, "dialBackNow error: " + e.getMessage()); }
    }

    // Show the lead-name field only when no lead is bound and the call isn't personal
    private void updateLeadNameFieldVisibility() {
        // Any lead binding or a Personal pick hides the free-text name field.
        if (leadNameContainer == null) return;
        boolean hasLead = leadId != null && !leadId.isEmpty();
        boolean personal = cbPersonalCall != null && cbPersonalCall.isChecked();
        leadNameContainer.setVisibility((hasLead || personal) ? View.GONE : View.VISIBLE);
    }

    private void resolveContactName() {
        // Without a number there is nothing to resolve against, so the shown placeholder stays.
        if (phoneNumber == null || phoneNumber.isEmpty()) return;

        final boolean hasLead = leadId != null && !leadId.isEmpty();
        // A name that only repeats the number or the "Unknown" placeholders counts as blank and
        // triggers full resolution.
        final boolean nameIsBlank = leadName == null || leadName.isEmpty()
                || leadName.equals("Unknown") || leadName.equals("Unknown Lead")
                || leadName.equals(phoneNumber);
        // Contact lookups run off the main thread. Every view change is posted back with
        // runOnUiThread.
        new Thread(() -> {
            try {
            // A blank name gets full auto-resolution; a bound lead with a real name only gets a
            // suggestion; otherwise nothing is looked up.
            if (nameIsBlank) {
                // No name: full auto-resolution
                ContactNameResolver.ResolvedName resolved = ContactNameResolver.resolve(PostCallActivity.this, phoneNumber, leadName);
                // Even on a miss, the edit button is shown so the agent can type a name.
                if (resolved.wasResolved()) {
                    runOnUiThread(() -> {
                        leadName = resolved.name;
                        if (tvLeadName != null) tvLeadName.setText(leadName);
                        refreshHeroSubtitle();
                        if (tvNameSource != null) {
                            tvNameSource.setVisibility(View.VISIBLE);
                            // The label depends on the resolver's source; a contacts match reads
                            // "from Contacts", and other sources leave the label text unchanged.
                            if (resolved.isFromTruecaller()) tvNameSource.setText("via Truecaller");
                            else if ("contacts".equals(resolved.source)) tvNameSource.setText("from Contacts");
                        }
                        if (btnEditName != null) btnEditName.setVisibility(View.VISIBLE);
                        this.resolvedNameSource = resolved.source;
                    });
                } else {
                    // No name found: only the manual edit button is offered.
                    runOnUiThread(() -> { if (btnEditName != null) btnEditName.setVisibility(View.VISIBLE); });
                }
            } else if (hasLead) {
                // Lead with a name: suggest a fresh external name when it differs
                String contactName = ContactNameResolver.getFreshExternalName(PostCallActivity.this, phoneNumber);
                // Suggests only when the fresh name is non-blank, differs after normalising, and
                // has not been decided recently for this lead.
                if (contactName != null && !contactName.trim().isEmpty()
                        && !normName(contactName).equals(normName(leadName))
                        && shouldSuggestName(leadId, contactName)) {
                    // Trimmed before display and before it is saved on submit.
                    final String candidate = contactName.trim();
                    runOnUiThread(() -> showNameUpdateChoice(candidate));
                }
            }
            } catch (Exception e) { Log.e(TAG, "Error resolving contact name", e); }
        }).start();
    }

    /**
     * Trims, lower-cases and squeezes whitespace. For example "  Ab   Cd " becomes "ab cd", so
     * spacing and case never count as a name change.
     */
    private static String normName(String s) { return s == null ? "" : s.trim().toLowerCase().replaceAll("\\s+", " "); }

    // Per-lead memory of the last decision, stored as "name|timestamp".
    // Suggest when nothing was decided yet, when the name differs from the
    // decided one, or when a year has passed since the decision.
    private boolean shouldSuggestName(String leadId, String candidate) {
        try {
            android.content.SharedPreferences sp = getSharedPreferences(NAME_SUGGEST_PREFS, MODE_PRIVATE);
            // Stored under "lead_<id>" as "name|millis", written by recordNameDecision.
            String rec = sp.getString("lead_" + leadId, null);
            if (rec == null) return true;                       // first time → always ask
            // lastIndexOf keeps names that themselves contain '|' intact.
            int sep = rec.lastIndexOf('|');
            if (sep < 0) return true;                           // unparseable record
            String decidedName = rec.substring(0, sep);
            // A non-numeric timestamp throws, and the catch below then asks again.
            long ts = Long.parseLong(rec.substring(sep + 1));
            if (!normName(decidedName).equals(normName(candidate))) return true; // new name → ask
            // Same name: ask again only after the suppression period. For example, a decision at
            // time T is re-asked once now − T exceeds 31,536,000,000 ms.
            return System.currentTimeMillis() - ts > SUGGEST_SUPPRESS_MS;
        } catch (Exception e) { return true; }
    }

    private void recordNameDecision(String leadId, String candidate) {
        try {
            // Stores the suggested name whether it was accepted or declined, with the current
            // time.
            getSharedPreferences(NAME_SUGGEST_PREFS, MODE_PRIVATE).edit()
                    .putString("lead_" + leadId, candidate + "|" + System.currentTimeMillis()).apply();
        } catch (Exception ignore) {}
    }

    private void showNameUpdateChoice(final String candidate) {
        try {
            // Kept even when the checkbox already exists, so submit always applies the latest
            // candidate.
            suggestedNewName = candidate;
            // A second suggestion only updates the text of the existing checkbox instead of adding
            // another.
            if (cbUpdateName != null) {
                cbUpdateName.setText("Update name to \"" + candidate + "\" (was \"" + leadName + "\")");
                return;
            }
            cbUpdateName = new CheckBox(this);
            cbUpdateName.setText("Update name to \"" + candidate + "\" (was \"" + leadName + "\")");
            // Ticked by default, so submitting without touching it accepts the new name.
            cbUpdateName.setChecked(true);
            cbUpdateName.setTextSize(13);
            // Placed just before the personal checkbox when possible; otherwise it goes at the end
            // of the name-source label's parent.
            if (cbPersonalCall != null && cbPersonalCall.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) cbPersonalCall.getParent();
                int idx = parent.indexOfChild(cbPersonalCall);
                parent.addView(cbUpdateName, Math.max(0, idx));
            } else if (tvNameSource != null && tvNameSource.getParent() instanceof ViewGroup) {
                ((ViewGroup) tvNameSource.getParent()).addView(cbUpdateName);
            }
            // The label changes to announce the new name so the agent notices the checkbox.
            if (tvNameSource != null) {
                tvNameSource.setVisibility(View.VISIBLE);
                tvNameSource.setText("New name found: " + candidate);
            }
        } catch (Exception e) { Log.e(TAG, "Error showing name choice: " + e.getMessage()); }
    }

    // Called in submitCallData(): remember the decision per lead, and if the agent
    // ticked the box, save the new name.
    private void applyNameDecisionOnSubmit() {
        try {
            // Nothing was suggested, so there is nothing to record or apply.
            if (suggestedNewName == null || suggestedNewName.isEmpty()) return;
            boolean hasLead = leadId != null && !leadId.isEmpty();
            boolean accepted = cbUpdateName != null && cbUpdateName.isChecked();
            // Record the decision first so the same prompt doesn't re-appear every call.
            if (hasLead) recordNameDecision(leadId, suggestedNewName);
            if (!accepted) return;
            final String newName = suggestedNewName;
            leadName = newName;
            // The name is saved locally first, so it shows at once on this device whatever the
            // server reply.
            ContactNameResolver.saveUserName(this, phoneNumber, newName); // local, instant
            if (hasLead) {
                // existing lead → update its name on the server
                org.json.JSONObject body = new org.json.JSONObject();
                body.put("name", newName);
                // Only an existing lead is renamed on the server; the reply is only logged and
                // never blocks the submit.
                com.evroria.crm.data.ApiClient.getInstance(this).put("/leads/" + leadId, body,
                    new com.evroria.crm.data.ApiClient.ApiCallback() {
                        @Override public void onSuccess(org.json.JSONObject response) { Log.d(TAG, "Lead name updated in CRM: " + newName); }
                        @Override public void onError(String error) { Log.w(TAG, "Lead name update failed: " + error); }
                    });
            }
        } catch (Exception e) { Log.e(TAG, "applyNameDecisionOnSubmit error: " + e.getMessage()); }
    }

    // Manual name edit: toggle the editor, save the typed name locally
    private void setupNameEditListeners() {
        // Toggles the editor. Opening it pre-fills the current name, or leaves it empty when the
        // name is just the number.
        if (btnEditName != null) btnEditName.setOnClickListener(v -> {
            if (nameEditContainer == null) return;
            boolean isVisible = nameEditContainer.getVisibility() == View.VISIBLE;
            nameEditContainer.setVisibility(isVisible ? View.GONE : View.VISIBLE);
            if (!isVisible && etEditName != null) {
                etEditName.setText(leadName != null && !leadName.equals(phoneNumber) ? leadName : "");
                etEditName.requestFocus();
            }
        });
        if (btnSaveName != null) btnSaveName.setOnClickListener(v -> {
            if (etEditName == null) return;
            // Blank input is refused with a toast; nothing is saved.
            String newName = etEditName.getText().toString().trim();
            if (newName.isEmpty()) {
                Toast.makeText(this, "Please enter a name", Toast.LENGTH_SHORT).show();
                return;
            }
            // Saved only in local storage. The lead on the server is not renamed here.
            ContactNameResolver.saveUserName(this, phoneNumber, newName);
            leadName = newName;
            if (tvLeadName != null) tvLeadName.setText(newName);
            refreshHeroSubtitle();
            if (tvNameSource != null) { tvNameSource.setText("Saved"); tvNameSource.setVisibility(View.VISIBLE); }
            if (nameEditContainer != null) nameEditContainer.setVisibility(View.GONE);
            Toast.makeText(this, "Name saved", Toast.LENGTH_SHORT).show();
        });
    }

    // Re-reads the call log every 2 s while the talk time is 0 and heals the
    // duration on screen once a row shows talk time. Retries only until a
    // matching row is seen, at most 900 attempts.
    private void selfHealZeroDuration(final int attempt) {
        try {
            // Each guard ends the loop: talk time already known, a VoIP call, a missed or rejected
            // call (whose zero is genuine), or no number to match.
            if (callDuration > 0) return;
            if (callType != null && "voip".equals(callType)) return;
            if ("missed".equals(callType) || "rejected".equals(callType)) return; // zeros truthful
            if (phoneNumber == null || phoneNumber.isEmpty()) return;

            // Each attempt waits 2 seconds on the main looper before reading the call log.
            new android.os.Handler(getMainLooper()).postDelayed(() -> {
                try {
                    // Stops if the form is closing or another path already filled the duration.
                    if (isFinishing() || callDuration > 0) return;
                    int osDur = queryAndroidCallLogDuration(phoneNumber);
                    // Found talk time: the call is treated as connected and the chips, clock and
                    // badge are rebuilt to match.
                    if (osDur > 0) {
                        callDuration = osDur;
                        wasConnected = true;
                        // Switching to connected chips rebuilds the flow and wipes any selection
                        // made on the not-connected chips.
                        outcomeConnectedMode = true;   // heal also flips the outcome list to "Connected"
                        buildOutcomeFlow();
                        if (tvDuration != null) tvDuration.setText(formatClock(callDuration));
                        renderStatusBadge();
                        Log.d(TAG, "Self-heal: corrected talk time to " + osDur + "s");
                    } else if (rowDateMs == 0 && attempt < 900) {
                        selfHealZeroDuration(attempt + 1); // no row yet → try again
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Self-heal error: " + e.getMessage());
                }
            }, 2000);
        } catch (Exception ignore) {}
    }

    private void displayCallDetails() {
        // The name set by extractCallData is shown now; background resolution or the lookup may
        // replace it later.
        if (tvLeadName != null) tvLeadName.setText(leadName);
        refreshHeroSubtitle();

        // Talk time clock
        if (tvDuration != null) {
            tvDuration.setText(formatClock(callDuration));
        }

        renderStatusBadge();

        // Call-type line under the name (VoIP call: app + direction if known)
        if (tvCallType != null) {
            // A VoIP call shows the app label plus a direction when known, for example "<label> ·
            // incoming". An empty direction shows the label alone.
            String ct = isVoipCall
                    ? (voipAppLabel() + (isInbound() ? " · incoming"
                            : ("outgoing".equals(voipDirection) ? " · outgoing" : "")))
                    : callTypeLabel(callType);
            tvCallType.setText(ct);
            tvCallType.setVisibility(ct.isEmpty() ? View.GONE : View.VISIBLE);
        }
        // Headline by call kind
        if (tvHeroOverline != null) {
            // "missed" wins first, then declined, then inbound, where an unconnected inbound call
            // is also shown as missed.
            String headline;
            if ("missed".equals(callType)) headline = "Missed call";
            else if (isDeclined()) headline = "Declined call";
            else if (isInbound()) headline = wasConnected ? "Incoming call" : "Missed call";
            else headline = "Call ended";
            tvHeroOverline.setText(headline);
        }
    }

    // Subtitle under the name: a bound lead without a name is still a lead;
    // unknown numbers say they're not in the leads.
    private void refreshHeroSubtitle() {
        if (tvPhoneNumber == null) return;
        boolean hasLead = leadId != null && !leadId.isEmpty();
        // A name equal to the number, empty, or "Unknown" is treated as no name for the subtitle.
        boolean nameIsNumber = leadName == null || leadName.isEmpty()
                || leadName.equals(phoneNumber) || leadName.equals("Unknown");
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            if (nameIsNumber) {
                // With a bound lead this says the lead has no name yet; otherwise it says the
                // number is unknown and not in the leads.
                tvPhoneNumber.setText(hasLead ? "Lead · no name saved yet"
                        : (isInbound() ? "Unknown caller · not in your leads"
                                : "Unknown number · not in your leads"));
            } else {
                tvPhoneNumber.setText(phoneNumber);
            }
        } else {
            // No number at all: VoIP calls say the contact was not detected, other calls say
            // unknown number.
            tvPhoneNumber.setText(isVoipCall ? "Contact not detected" : "Unknown number");
        }
    }

    private void renderStatusBadge() {
        if (tvStatusBadge == null) return;
        String label;
        // Inbound labels separate declined from missed; outbound labels only separate connected
        // from not.
        if (isInbound()) {
            label = wasConnected ? "Answered" : (isDeclined() ? "Declined" : "Missed");
        } else {
            label = wasConnected ? "Connected" : "Not connected";
        }
        tvStatusBadge.setText(label);
        // Green when connected, amber otherwise, for both the background pill and the text colour.
        tvStatusBadge.setBackgroundResource(wasConnected ? R.drawable.bg_pill_green : R.drawable.bg_pill_amber);
        tvStatusBadge.setTextColor(getColor(wasConnected ? R.color.status_green_dark : R.color.status_amber_dark));
    }

    private static String formatClock(int seconds) {
        // Negative input is clamped, so the clock never shows a minus sign.
        if (seconds < 0) seconds = 0;
        int h = seconds / 3600, m = (seconds % 3600) / 60, s = seconds % 60;
        // Hours appear only when non-zero. For example 3725 s gives "1:02:05" and 65 s gives
        // "01:05".
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    private static String callTypeLabel(String type) {
        // Matching ignores case and surrounding spaces. Unknown types are shown trimmed as they
        // are, and blank types give an empty label.
        if (type == null) return "";
        switch (type.trim().toLowerCase(Locale.US)) {
            case "incoming":
            case "inbound": return "Incoming call";
            case "outgoing":
            case "outbound": return "Outgoing call";
            case "missed": return "Missed call";
            case "rejected": return "Rejected call";
            case "voip": return "VoIP call";
            case "whatsapp": return "WhatsApp call";
            default: return type.trim().isEmpty() ? "" : type.trim();
        }
    }

    /**
     * Converts dp to pixels with rounding. For example, at density 2.75, dp(10) = 27.5, which
     * rounds to 28.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    private void setupListeners() {
        // Submit needs an outcome unless the personal checkbox is ticked.
        if (btnSubmit != null) btnSubmit.setOnClickListener(v -> {
            boolean isPersonal = cbPersonalCall != null && cbPersonalCall.isChecked();
            if (selectedDispositionId == null && !isPersonal) {
                Toast.makeText(this, "Please select a call outcome", Toast.LENGTH_SHORT).show();
                return;
            }
            // Continue mode posts with "next" unless a dial-back was chosen; everything else posts
            // with "submit", which closes the form.
            submitCallData((fromDialer && hasLeadNow() && !dialBackAfterSave) ? "next" : "submit");
        });
        if (btnSaveStop != null) btnSaveStop.setOnClickListener(v -> {
            boolean isPersonal = cbPersonalCall != null && cbPersonalCall.isChecked();
            if (selectedDispositionId == null && !isPersonal) {
                Toast.makeText(this, "Please select a call outcome", Toast.LENGTH_SHORT).show();
                return;
            }
            // "stop" saves and ends the dialer session instead of moving to the next lead.
            submitCallData("stop");
        });

        if (cbScheduleFollowup != null) cbScheduleFollowup.setOnCheckedChangeListener((btn, isChecked) -> {
            // A required follow-up cannot be unticked. The box is re-ticked and a toast explains
            // why.
            if (!isChecked && isFollowupRequired()) {
                // Re-ticking fires this listener again with true, and that second call shows the
                // date/time row and the follow-up notes.
                btn.setChecked(true);   // required by the selected outcome
                Toast.makeText(this, "A follow-up time is needed for this outcome",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if (followupDatetimeContainer != null) followupDatetimeContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            if (etFollowupNotes != null) etFollowupNotes.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });

        if (btnSelectDate != null) btnSelectDate.setOnClickListener(v -> showDatePicker());
        if (btnSelectTime != null) btnSelectTime.setOnClickListener(v -> showTimePicker());
        // Ticking or unticking personal toggles the free-text lead-name field.
        if (cbPersonalCall != null) cbPersonalCall.setOnCheckedChangeListener((b, ch) -> updateLeadNameFieldVisibility());

        // Tap-to-dictate the note via the system speech-to-text dialog.
        if (btnVoiceNote != null) btnVoiceNote.setOnClickListener(v -> startVoiceNote());

        // WhatsApp / SMS template picker; pauses a running countdown first.
        if (btnWhatsApp != null) btnWhatsApp.setOnClickListener(v -> {
            try {
                // A running countdown is paused first so the form does not move to the next lead
                // while the picker is open.
                if (autoReturnTimer != null && !countdownPaused) toggleCountdownPause();
                String nm = leadName;
                // A placeholder name is replaced by any name typed in the lead-name field, and
                // null is passed when that is blank too.
                if (nm == null || nm.isEmpty() || nm.equals(phoneNumber) || nm.equals("Unknown")) {
                    String typed = etLeadName != null ? etLeadName.getText().toString().trim() : "";
                    nm = typed.isEmpty() ? null : typed;
                }
                com.evroria.crm.utils.TemplatePicker.show(this, phoneNumber, nm);
            } catch (Exception e) { Log.e(TAG, "WhatsApp picker error: " + e.getMessage()); Toast.makeText(this, "Could not open WhatsApp templates", Toast.LENGTH_SHORT).show(); }
        });

        // Countdown controls: pause/resume, call now
        if (btnCountdownPause != null) btnCountdownPause.setOnClickListener(v -> toggleCountdownPause());
        // Works only while a countdown exists; otherwise the tap does nothing.
        if (btnCountdownNow != null) btnCountdownNow.setOnClickListener(v -> { if (autoReturnTimer != null) skipCountdownAndGoNext(); });
    }

    // Open the system voice-input dialog; the spoken text is appended to the note.
    private static final int REQ_VOICE = 4101;
    /**
     * Asks the system recogniser for one free-form result, with "en-IN" as the language.
     */
    private void startVoiceNote() {
        try {
            Intent it = new Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            it.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL, android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            it.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, "en-IN");
            it.putExtra(android.speech.RecognizerIntent.EXTRA_PROMPT, "Speak your note");
            it.putExtra(android.speech.RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            // The answer arrives in onActivityResult under REQ_VOICE.
            startActivityForResult(it, REQ_VOICE);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(this, "Voice input not available on this phone", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "Voice input error: " + e.getMessage());
            Toast.makeText(this, "Voice input not available on this phone", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are ignored; only the voice-note request is handled here.
        if (requestCode != REQ_VOICE) return;
        if (resultCode != RESULT_OK || data == null || etNotes == null) return;
        try {
            java.util.ArrayList<String> results =
                    data.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS);
            // Only the first, best result is used; a missing or blank result changes nothing.
            if (results == null || results.isEmpty() || results.get(0) == null) return;
            String spoken = results.get(0).trim();
            if (spoken.isEmpty()) return;
            String current = etNotes.getText() != null ? etNotes.getText().toString() : "";
            // Appends with one space between. For example "called" + "later" gives "called later",
            // and "called " + "later" gives "called later" without a double space.
            String merged = current.trim().isEmpty() ? spoken
                    : (current.endsWith(" ") ? current + spoken : current + " " + spoken);
            etNotes.setText(merged);
            // Moves the cursor to the end so the agent can keep typing after the dictated text.
            etNotes.setSelection(merged.length());
        } catch (Exception e) {
            Log.e(TAG, "Voice result error: " + e.getMessage());
        }
    }

    private void loadDispositions() {
        // A fresh call: the outcome cards follow the call's connected state.
        outcomeConnectedMode = wasConnected;
        buildOutcomeFlow();
        if (loadingDispositions != null) loadingDispositions.setVisibility(View.GONE);
    }

    // Cards for this call: the lead's pipeline outcomes when there are any,
    // else the built-in set.
    private java.util.List<PipelineOutcomes.Outcome> outcomeList(boolean connected) {
        try {
            // Pipeline chips are used only with a bound lead whose pipeline is cached.
            org.json.JSONObject p = leadPipeline();
            if (p != null) {
                // The pipeline's chips are filtered by direction, connected state and the lead's
                // current stage.
                java.util.List<PipelineOutcomes.Outcome> pl = PipelineOutcomes.fromPipeline(p,
                        PipelineOutcomes.callType(isInbound(), connected),
                        leadMeta != null ? leadMeta.optString("stage_key", "") : "");
                // An empty or failed pipeline result falls back to the built-in set below.
                if (pl != null && !pl.isEmpty()) return pl;
            }
        } catch (Throwable t) { android.util.Log.w(TAG, "pipeline outcomes: " + t.getMessage()); }
        // Each built-in row becomes an Outcome through PipelineOutcomes.builtIn, using its legacy
        // id, label, emoji and colour.
        java.util.List<PipelineOutcomes.Outcome> b = new java.util.ArrayList<>();
        for (String[] bo : outcomeSet(connected)) {
            b.add(PipelineOutcomes.builtIn(bo[0], bo[1], bo[2], bo[3]));
        }
        return b;
    }

    // [legacyId, label, emoji, colorHex] — built-in card set by call direction
    // + connection; "Personal" only when no lead is bound.
    private String[][] outcomeSet(boolean connected) {
        java.util.List<String[]> s = new java.util.ArrayList<>();
        // Four sets: inbound connected, inbound unanswered, outbound connected and outbound not
        // connected.
        if (isInbound()) {
            if (connected) {
                s.add(new String[]{"default_new_enquiry", "New enquiry", "🆕", "#2563EB"});
                s.add(new String[]{"default_follow_up", "Follow-up", "📅", "#F59E0B"});
                s.add(new String[]{"default_support", "Existing client / support", "🤝", "#0EA5E9"});
                s.add(new String[]{"default_sale_closed", "Sale closed", "💰", "#059669"});
                s.add(new String[]{"default_not_interested", "Not interested now", "⏸️", "#F97316"});
                s.add(new String[]{"default_dnc", "Don't call me", "🚫", "#991B1B"});
                s.add(new String[]{"default_wrong_number", "Wrong number / Spam", "⚠️", "#6B7280"});
            } else {
                s.add(new String[]{"default_callback_now", "Call back now", "📞", "#059669"});
                s.add(new String[]{"default_callback", "Call back later", "⏰", "#F59E0B"});
                s.add(new String[]{"default_no_action", "No action needed", "✔️", "#6B7280"});
                s.add(new String[]{"default_wrong_number", "Wrong number / Spam", "⚠️", "#6B7280"});
            }
        } else if (connected) {
            s.add(new String[]{"default_follow_up", "Follow-up", "📅", "#F59E0B"});
            s.add(new String[]{"default_sale_closed", "Sale closed", "💰", "#059669"});
            s.add(new String[]{"default_not_interested", "Not interested now", "⏸️", "#F97316"});
            s.add(new String[]{"default_dnc", "Don't call me", "🚫", "#991B1B"});
            s.add(new String[]{"default_language_barrier", "Language Barrier", "🗣", "#3B82F6"});
            s.add(new String[]{"default_wrong_number", "Wrong number", "⚠️", "#6B7280"});
        } else {
            s.add(new String[]{"default_busy", "Busy", "📵", "#F97316"});
            s.add(new String[]{"default_npc", "NPC", "☎️", "#6B7280"});
            s.add(new String[]{"default_switched_off", "Switched Off", "🔌", "#6B7280"});
            s.add(new String[]{"default_not_reachable", "Not Reachable", "📡", "#6B7280"});
            s.add(new String[]{"default_invalid", "Invalid number", "✖️", "#6B7280"});
        }
        // "Personal" is offered only while no lead is bound; binding a lead later drops it on the
        // next rebuild.
        if (!hasLeadNow()) s.add(new String[]{"default_personal", "Personal", "👤", "#64748B"});
        return s.toArray(new String[0][]);
    }

    private void buildOutcomeFlow() {
        if (dispositionContainer == null) return;
        dispositionContainer.setVisibility(View.VISIBLE);
        // A full rebuild: the old chips, banner and dismiss link are removed before new ones are
        // added.
        dispositionContainer.removeAllViews();
        outcomeCards.clear();
        // Every rebuild clears the selection and the sub-form state. Callers such as the switch
        // link and the lead lookup rely on this.
        selectedDispositionId = null; selectedDispositionLabel = null;
        selectedOutcome = null;
        notInterestedChoice = null; langNotSure = false; dialBackAfterSave = false;
        // Keeps the personal checkbox in step with the cleared selection.
        if (cbPersonalCall != null) cbPersonalCall.setChecked(false);
        updateLeadNameFieldVisibility();
        refreshSubmitButtons();

        // The sub-form container sits right after the outcome cards
        if (subFormContainer == null) {
            subFormContainer = new LinearLayout(this);
            subFormContainer.setOrientation(LinearLayout.VERTICAL);
            if (dispositionContainer.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) dispositionContainer.getParent();
                parent.addView(subFormContainer, parent.indexOfChild(dispositionContainer) + 1);
            }
        }
        // The previous outcome's sub-form is removed because no chip is selected after a rebuild.
        subFormContainer.removeAllViews();

        // "State · Wasn't answered?" row
        LinearLayout topRow = new LinearLayout(this);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        topRow.setPadding(0, 0, 0, dp(10));

        TextView stateTv = new TextView(this);
        String stateText;
        // The pill states the mode currently shown, which the agent may have flipped from the
        // phone's evidence.
        if (isInbound()) stateText = outcomeConnectedMode ? "📞  Incoming call · answered"
                : (isDeclined() ? "⛔  You declined this call" : "📵  Missed call");
        else stateText = outcomeConnectedMode ? "✅  Call connected" : "❌  Not connected";
        stateTv.setText(stateText);
        stateTv.setTextSize(12);
        stateTv.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        stateTv.setTextColor(getColor(outcomeConnectedMode ? R.color.status_green_dark : R.color.text_secondary));
        stateTv.setBackgroundResource(outcomeConnectedMode ? R.drawable.bg_pill_green : R.drawable.bg_pill_gray);
        stateTv.setPadding(dp(10), dp(4), dp(10), dp(4));
        topRow.addView(stateTv);

        android.view.View spacer = new android.view.View(this);
        topRow.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1f));

        TextView switchLink = new TextView(this);
        // The toggle is offered only where CallSessionRules allows it
        boolean phoneLogUnanswered = isPhoneLogUnanswered();
        // The link text offers the opposite mode, worded for inbound or outbound calls.
        switchLink.setText(isInbound()
                ? (outcomeConnectedMode ? "Wasn't answered?" : "Actually answered?")
                : (outcomeConnectedMode ? "Didn't connect?" : "Actually connected?"));
        switchLink.setTextSize(12);
        switchLink.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        switchLink.setTextColor(getColor(R.color.primary));
        switchLink.setPadding(dp(8), dp(6), 0, dp(6));
        // Flipping the mode rebuilds the chips, then dims and disables Submit until a new chip is
        // picked.
        switchLink.setOnClickListener(v -> {
            outcomeConnectedMode = !outcomeConnectedMode;
            buildOutcomeFlow();
            if (btnSubmit != null) { btnSubmit.setEnabled(false); btnSubmit.setAlpha(0.5f); }
        });
        // The link is left out entirely when the toggle is not allowed, so the mode stays fixed.
        if (!phoneLogUnanswered) topRow.addView(switchLink);
        // Red banner when the lead list reports one (e.g. Do Not Call); tagged
        // so it can be found later.
        String banner = currentBanner();
        // The banner is tagged "dnc_banner" so it can be found later by tag.
        if (banner != null) {
            TextView bn = new TextView(this);
            bn.setTag("dnc_banner");
            bn.setText("🚫  " + banner);
            bn.setTextSize(13);
            bn.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            bn.setTextColor(getColor(R.color.white));
            bn.setBackgroundColor(android.graphics.Color.parseColor("#B91C1C"));
            bn.setPadding(dp(12), dp(10), dp(12), dp(10));
            LinearLayout.LayoutParams bnp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            bnp.setMargins(0, 0, 0, dp(10));
            dispositionContainer.addView(bn, bnp);
        }
        // Added after the banner, so the banner sits above the state row.
        dispositionContainer.addView(topRow);

        java.util.List<PipelineOutcomes.Outcome> set = outcomeList(outcomeConnectedMode);
        // Single-choice Material ChipGroup; each chip tagged {id, label, color, key}
        com.google.android.material.chip.ChipGroup group =
                new com.google.android.material.chip.ChipGroup(this);
        // Single selection with selection required means a checked chip cannot be unchecked by
        // tapping it again.
        group.setSingleSelection(true);
        group.setSelectionRequired(true);
        group.setChipSpacingHorizontal(dp(8));
        group.setChipSpacingVertical(dp(8));
        group.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The checked colour is listed first because a ColorStateList uses the first state set
        // that matches; the empty set catches everything else.
        ColorStateList chipBg = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{getColor(R.color.primary_dark), getColor(R.color.surface)});
        ColorStateList chipText = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{getColor(R.color.white), getColor(R.color.text_primary)});
        ColorStateList chipStroke = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{getColor(R.color.primary_dark), getColor(R.color.hairline)});
        for (PipelineOutcomes.Outcome oc : set) {
            String id = oc.legacy, label = oc.label, emoji = oc.emoji;
            // An unparseable colour falls back to opaque grey instead of failing the whole
            // rebuild.
            int c; try { c = android.graphics.Color.parseColor(oc.color); } catch (Exception e) { c = 0xFF888888; }
            // The tag carries legacy id, label, parsed colour and outcome key, in that order.
            Object[] tag = {id, label, c, oc.key};
            com.google.android.material.chip.Chip chip =
                    new com.google.android.material.chip.Chip(this);
            chip.setId(View.generateViewId());
            chip.setText(emoji + "  " + label);
            chip.setTextSize(13);
            chip.setCheckable(true);
            chip.setCheckedIconVisible(false);
            chip.setCloseIconVisible(false);
            chip.setChipIconVisible(false);
            chip.setChipBackgroundColor(chipBg);
            chip.setTextColor(chipText);
            chip.setChipStrokeColor(chipStroke);
            chip.setChipStrokeWidth(dp(1));
            chip.setChipCornerRadius(dp(18));
            chip.setChipMinHeight(dp(40));
            chip.setChipStartPadding(dp(8));
            chip.setChipEndPadding(dp(8));
            chip.setEnsureMinTouchTargetSize(false);
            chip.setTag(tag);
            // Passes the concrete Outcome, so pipeline details such as the target stage and
            // follow-up rule reach the sub-form and submit.
            chip.setOnClickListener(v -> selectOutcome(chip, oc));
            group.addView(chip);
            outcomeCards.add(chip);
        }
        dispositionContainer.addView(group);

        // VoIP/WhatsApp only — dismiss a detection that wasn't a real call
        if (isVoipCall) {
            // The VoIP dismiss link is recreated on every rebuild, because the container was
            // emptied above.
            voipDismissLink = new TextView(this);
            voipDismissLink.setText("Not a real call? Dismiss");
            voipDismissLink.setTextSize(12);
            voipDismissLink.setTextColor(getColor(R.color.text_secondary));
            voipDismissLink.setPadding(0, dp(10), 0, 0);
            // Closes the form without posting anything for this call.
            voipDismissLink.setOnClickListener(v -> { Toast.makeText(this, "Dismissed — nothing was logged", Toast.LENGTH_SHORT).show(); finish(); });
            dispositionContainer.addView(voipDismissLink);
        }
    }

    // Remembers the concrete Outcome, then selects by its legacy id + label.
    private void selectOutcome(View selected, PipelineOutcomes.Outcome oc) {
        // Stored before delegating, because the follow-up rule and the sub-form read
        // selectedOutcome.
        selectedOutcome = oc;
        selectOutcome(selected, oc.legacy, oc.label, 0);
    }

    /**
     * Overload that takes plain values; the colour argument is not read here.
     */
    private void selectOutcome(View selected, String id, String label, int color) {
        // The Personal checkbox follows the "Personal" card.
        selectedDispositionId = id;
        selectedDispositionLabel = label;
        // For example, label "Sale closed" with id "default_sale_closed" gives "sale closed
        // default_sale_closed".
        selectedDispositionLabelLower = (label + " " + id).toLowerCase();
        // Ticks the personal checkbox exactly when the "Personal" chip is chosen, and unticks it
        // otherwise.
        if (cbPersonalCall != null) cbPersonalCall.setChecked("default_personal".equals(id));
        updateLeadNameFieldVisibility();
        // "Call back now" turns Submit into "Save & call back", and handleSuccess then dials after
        // the save.
        dialBackAfterSave = "default_callback_now".equals(id);
        refreshSubmitButtons();
        // Only the selected chip stays checked
        for (View card : outcomeCards) {
            // Unchecks every other chip so that only the tapped chip stays checked.
            if (card instanceof com.google.android.material.chip.Chip)
                ((com.google.android.material.chip.Chip) card).setChecked(card == selected);
        }
        // Builds the follow-up state and the outcome's own fields; this also shows or hides the
        // amount field.
        showOutcomeSubForm(id); // contextual description + conditional fields
        // A valid pick re-enables Submit, which a mode flip or rebuild may have disabled.
        if (btnSubmit != null) { btnSubmit.setEnabled(true); btnSubmit.setAlpha(1.0f); }
    }

    // Outcome sub-form, keyed by the stable legacy id (also what gets posted),
    // never by the display label.
    private void showOutcomeSubForm(String outcomeId) {
        if (subFormContainer == null) return;
        subFormContainer.removeAllViews();
        // Every field reference and choice is reset, so values from the previous outcome never
        // reach submit.
        etRequirement = null; etLanguage = null; etDncReason = null; etSalePlan = null; saleMode = "upi"; saleExpectedAt = null; salePlanMonths = 0;
        notInterestedChoice = null; langNotSure = false;

        boolean isCallbackLater = "default_callback".equals(outcomeId);
        // Read after selectedOutcome is set, so pipeline chips use their own follow-up rule.
        boolean isFollowup = isFollowupRequired();
        // po is non-null only for pipeline chips; built-in chips keep their default texts.
        PipelineOutcomes.Outcome po = (selectedOutcome != null && selectedOutcome.isPipeline())
                ? selectedOutcome : null;

        // Required follow-up: force the checkbox on and show the date/time row
        if (cbScheduleFollowup != null) {
            // A required follow-up is forced on and locked; an optional one is unticked and
            // unlocked.
            cbScheduleFollowup.setChecked(isFollowup);
            cbScheduleFollowup.setEnabled(!isFollowup);
            cbScheduleFollowup.setText(isFollowup
                    ? "Schedule a follow-up (required)" : "Schedule a follow-up");
        }
        if (followupDatetimeContainer != null)
            followupDatetimeContainer.setVisibility(isFollowup ? View.VISIBLE : View.GONE);
        // "Call back later" pre-selects the one-hour quick pick unless a date was already chosen.
        if (isCallbackLater && !followupDateChosen) {
            applyQuickPick("1h");
            try { if (quickFollowupGroup != null) quickFollowupGroup.check(R.id.chip_fu_1h); } catch (Exception ignore) {}
        }

        // Must run after the selection fields are set, because it decides from selectedOutcome and
        // the lower-cased label.
        updateConversionAmountVisibility();   // amount only on Sale closed

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setBackgroundResource(R.drawable.bg_input_premium);
        form.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        flp.setMargins(0, dp(10), 0, 0); form.setLayoutParams(flp);

        // Shared by the optional follow-up hints below.
        String scheduleNote = "Schedule the next call below if you like.";
        // Branches on the legacy id, so pipeline chips that map to a built-in id reuse that form.
        switch (outcomeId) {
            case "default_follow_up":
                // A pipeline card whose follow-up is optional gets its own title plus an
                // optional-scheduling hint.
                if (po != null && !isFollowup) {
                    // pipeline card with an optional follow-up
                    form.addView(subTitle(po.emoji + "  " + po.label));
                    form.addView(subHint(stageHint(po) + scheduleNote));
                    break;
                }
                form.addView(subTitle(po != null ? po.emoji + "  " + po.label
                        : "📅  Schedule the next call"));
                form.addView(subHint((po != null ? stageHint(po) : "")
                        + "Pick when to call next below (one tap on a quick chip) — the app reminds you 2 hours before, with your note."));
                break;
            // Sale form: plan name, optional plan length, payment mode and expected date. The
            // amount itself is entered in the separate field above.
            case "default_sale_closed":
                form.addView(subTitle("💰  Sale closed — payment details"));
                form.addView(subHint("Enter the agreed amount in the ₹ field above. The lead shows as \"Payment expected\" until the payment is confirmed by your admin — only then it counts as Converted."));
                etSalePlan = makeInput("Plan / product sold (e.g. Premium 3 months)");
                form.addView(etSalePlan);
                form.addView(subHint("Plan length (optional)"));
                // plan length chips
                final java.util.List<TextView> planChips = new java.util.ArrayList<>();
                LinearLayout planRow = new LinearLayout(this); planRow.setOrientation(LinearLayout.HORIZONTAL);
                android.widget.HorizontalScrollView planScroll = new android.widget.HorizontalScrollView(this);
                planScroll.setHorizontalScrollBarEnabled(false); planScroll.addView(planRow);
                // One chip per value in LeadPlaybook.PLAN_MONTHS, tagged "plan_<months>" so the
                // taps can find it.
                for (final int m : LeadPlaybook.PLAN_MONTHS) {
                    TextView mb = makeChoiceChip(LeadPlaybook.planMonthsLabel(m));
                    mb.setTag("plan_" + m);
                    mb.setOnClickListener(v -> {
                        // Tapping the chosen length again clears it. For example, choosing 3 sets
                        // 3, and a second tap on 3 sets 0, meaning no specific length.
                        salePlanMonths = (salePlanMonths == m) ? 0 : m;   // tap again deselects
                        for (TextView t : planChips) {
                            // Only the chip whose tag equals the current months turns dark; with 0
                            // every chip is light.
                            boolean sel = salePlanMonths > 0 && ("plan_" + salePlanMonths).equals(t.getTag());
                            if (t.getBackground() != null) t.getBackground().mutate().setTint(getColor(sel ? R.color.status_green_dark : R.color.tint_green));
                            t.setTextColor(getColor(sel ? R.color.white : R.color.status_green_dark));
                        }
                    });
                    if (mb.getBackground() != null) mb.getBackground().mutate().setTint(getColor(R.color.tint_green));
                    mb.setTextColor(getColor(R.color.status_green_dark));
                    planChips.add(mb); planRow.addView(mb);
                }
                form.addView(planScroll);
                form.addView(subHint("Payment mode"));
                // mode pick
                final java.util.List<TextView> modeChips = new java.util.ArrayList<>();
                // Each row pairs the code that is posted with the text shown on the chip.
                String[][] modes = {{"upi", "UPI"}, {"bank", "Bank transfer"}, {"cash", "Cash"}, {"link", "Payment link"}, {"other", "Other"}};
                LinearLayout modeRow = new LinearLayout(this); modeRow.setOrientation(LinearLayout.HORIZONTAL);
                android.widget.HorizontalScrollView modeScroll = new android.widget.HorizontalScrollView(this);
                modeScroll.setHorizontalScrollBarEnabled(false); modeScroll.addView(modeRow);
                for (final String[] mo : modes) {
                    TextView mc = makeChoiceChip(mo[1]);
                    mc.setTag(mo[0]);
                    mc.setOnClickListener(v -> {
                        saleMode = mo[0];
                        for (TextView t : modeChips) {
                            boolean sel = t == mc;
                            if (t.getBackground() != null) t.getBackground().mutate().setTint(getColor(sel ? R.color.status_green_dark : R.color.tint_green));
                            t.setTextColor(getColor(sel ? R.color.white : R.color.status_green_dark));
                        }
                    });
                    // The chip matching the current mode, "upi" by default, starts highlighted.
                    boolean selectedMode = mo[0].equals(saleMode);
                    if (mc.getBackground() != null) mc.getBackground().mutate().setTint(getColor(selectedMode ? R.color.status_green_dark : R.color.tint_green));
                    mc.setTextColor(getColor(selectedMode ? R.color.white : R.color.status_green_dark));
                    modeChips.add(mc); modeRow.addView(mc);
                }
                form.addView(modeScroll);
                // expected-payment "when" pick
                form.addView(subHint("Payment expected"));
                final java.util.List<TextView> whenChips = new java.util.ArrayList<>();
                // The first value is a day offset from today, for example "3" means three days
                // ahead.
                String[][] whens = {{"0", "Already paid"}, {"1", "Tomorrow"}, {"3", "In 3 days"}, {"7", "In a week"}};
                LinearLayout whenRow = new LinearLayout(this); whenRow.setOrientation(LinearLayout.HORIZONTAL);
                android.widget.HorizontalScrollView whenScroll = new android.widget.HorizontalScrollView(this);
                whenScroll.setHorizontalScrollBarEnabled(false); whenScroll.addView(whenRow);
                for (final String[] w : whens) {
                    TextView wc = makeChoiceChip(w[1]);
                    wc.setOnClickListener(v -> {
                        // The offset is added to today. For example "1" gives tomorrow's calendar
                        // day.
                        Calendar c = Calendar.getInstance(); c.add(Calendar.DAY_OF_YEAR, Integer.parseInt(w[0]));
                        saleExpectedAt = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(c.getTime());
                        for (TextView t : whenChips) {
                            boolean sel = t == wc;
                            if (t.getBackground() != null) t.getBackground().mutate().setTint(getColor(sel ? R.color.status_green_dark : R.color.tint_green));
                            t.setTextColor(getColor(sel ? R.color.white : R.color.status_green_dark));
                        }
                    });
                    if (wc.getBackground() != null) wc.getBackground().mutate().setTint(getColor(R.color.tint_green));
                    wc.setTextColor(getColor(R.color.status_green_dark));
                    whenChips.add(wc); whenRow.addView(wc);
                }
                form.addView(whenScroll);
                // default selection: the first chip ("Already paid")
                if (!whenChips.isEmpty()) whenChips.get(0).performClick();
                break;
            case "default_not_interested":
                // pipeline "not now" card: no reason asked
                if (po != null && "not_now".equals(po.next)) {
                    notInterestedChoice = "Not now";
                    form.addView(subTitle(po.emoji + "  " + po.label));
                    // The hint depends on whether the lead's pipeline recycles leads.
                    form.addView(subHint(PipelineOutcomes.isRecycle(leadPipeline())
                            ? "Not interested right now — we call again later with a fresh pitch. If they asked never to be called, choose “Don't call me”."
                            : "Closed for now — the lead comes back for a recall later."));
                    break;
                }
                // Built-in card: the reason is optional, so the choice starts as "Not now".
                if (po == null) {
                    // Built-in card: the reason is optional
                    notInterestedChoice = "Not now";
                    form.addView(subTitle("⏸️  Not interested now"));
                    form.addView(subHint("Not interested right now — the lead comes back for another call later. If they asked never to be called, choose “Don't call me”."));
                    form.addView(subHint("Why? (optional)"));
                    List<TextView> optChips = new ArrayList<>();
                    for (final String c : new String[]{"Related to our campaign", "Not related", "Uncertain"}) {
                        TextView chip = makeChoiceChip(c);
                        chip.setOnClickListener(v -> {
                            // single-select; tapping the selected one deselects → "Not now"
                            notInterestedChoice = c.equals(notInterestedChoice) ? "Not now" : c;
                            for (TextView t : optChips) {
                                // Highlights the tapped chip only if it is still the current
                                // choice after the toggle above.
                                boolean sel = c.equals(notInterestedChoice) && t == chip;
                                if (t.getBackground() != null) t.getBackground().mutate().setTint(getColor(
                                        sel ? R.color.status_amber_dark : R.color.tint_amber));
                                t.setTextColor(getColor(
                                        sel ? R.color.white : R.color.status_amber_dark));
                            }
                        });
                        if (chip.getBackground() != null) chip.getBackground().mutate().setTint(getColor(R.color.tint_amber));
                        chip.setTextColor(getColor(R.color.status_amber_dark));
                        optChips.add(chip);
                        form.addView(chip);
                    }
                    break;
                }
                // pipeline card: a required reason from the pipeline's lost
                // reasons (without the "not now" ones), else the default list
                form.addView(subTitle("🙅  " + po.label + " — why?"));
                // Default reasons, replaced by the pipeline's lost reasons when there are any.
                String[] choices = {"Related to our campaign", "Not related", "Uncertain"};
                if (po != null) {
                    java.util.List<String> lr = PipelineOutcomes.lostReasons(leadPipeline());
                    java.util.List<String> keep = new java.util.ArrayList<>();
                    for (String r : lr) {
                        // Reasons starting with "not now" in any letter case are left out. For
                        // example "Not now - busy" is dropped.
                        if (!r.toLowerCase(java.util.Locale.US).startsWith("not now")) keep.add(r);
                    }
                    // If filtering leaves nothing, the default three reasons stay.
                    if (!keep.isEmpty()) choices = keep.toArray(new String[0]);
                }
                List<TextView> chips = new ArrayList<>();
                for (final String c : choices) {
                    TextView chip = makeChoiceChip(c);
                    chip.setOnClickListener(v -> {
                        // No deselect here. The choice starts null, so submit blocks until one
                        // reason is tapped.
                        notInterestedChoice = c;
                        for (TextView t : chips) {
                            boolean sel = t == chip;
                            if (t.getBackground() != null) t.getBackground().mutate().setTint(getColor(sel ? R.color.status_red : R.color.tint_red));
                            t.setTextColor(getColor(sel ? R.color.white : R.color.status_red));
                        }
                    });
                    chips.add(chip); form.addView(chip);
                }
                break;
            case "default_language_barrier":
                form.addView(subTitle("🗣  Which language does the client speak?"));
                etLanguage = makeInput("Language name (e.g. Tamil, Telugu...)");
                form.addView(etLanguage);
                // "Not sure" is a toggle; turning it on empties the typed language.
                TextView notSure = makeChoiceChip("Not sure"); notSure.setOnClickListener(v -> {
                    langNotSure = !langNotSure;
                    if (notSure.getBackground() != null) notSure.getBackground().mutate().setTint(getColor(langNotSure ? R.color.status_blue : R.color.tint_blue));
                    notSure.setTextColor(getColor(langNotSure ? R.color.white : R.color.status_blue));
                    // Clearing the field means submit posts "Language: Not sure".
                    if (langNotSure && etLanguage != null) etLanguage.setText("");
                });
                if (notSure.getBackground() != null) notSure.getBackground().mutate().setTint(getColor(R.color.tint_blue));
                notSure.setTextColor(getColor(R.color.status_blue));
                form.addView(notSure);
                break;
            case "default_dnc":
                form.addView(subTitle("🚫  Don't call me — Do Not Call"));
                form.addView(subHint("They asked never to be called again. The number is blocked for everyone in the company. Only “not interested right now”? Choose “Not interested now” instead."));
                {
                    // Submit refuses this outcome while this field is blank.
                    etDncReason = makeInput("Reason for DNC (required)");
                    final EditText reasonField = etDncReason;
                    for (final String dncR : DNC_QUICK_REASONS) {
                        TextView rc = makeChoiceChip(dncR);
                        // A quick reason overwrites the field and puts the cursor at its end.
                        rc.setOnClickListener(v -> { reasonField.setText(dncR); reasonField.setSelection(dncR.length()); });
                        form.addView(rc);
                    }
                    form.addView(etDncReason);
                }
                break;
            case "default_new_enquiry":
                form.addView(subTitle(po != null ? po.emoji + "  " + po.label : "🆕  New enquiry"));
                etRequirement = makeInput("What are they looking for? (optional)"); etRequirement.setMinLines(2);
                form.addView(etRequirement);
                // Pipeline cards show the stage move and a required or optional scheduling hint.
                // Built-in cards instead say whether the lead is marked or a new lead is saved.
                form.addView(subHint(po != null
                        ? (stageHint(po) + (isFollowup
                                ? "Pick when to call next below." : scheduleNote))
                    : (hasLeadNow()
                        ? "The lead is marked Interested."
                        : "This number is saved as a new lead (add a name above). Schedule the next call below if needed.")));
                break;
            case "default_support":
                form.addView(subTitle("🤝  Existing client / support"));
                form.addView(subHint("Logged on the client's timeline. Add what they needed in the notes."));
                break;
            case "default_wrong_number":
                form.addView(subTitle("⚠️  Wrong number / spam"));
                form.addView(subHint(hasLeadNow() ? "The lead is marked Wrong Number."
                        : "Logged only — no lead is created for this number."));
                break;
            case "default_callback_now":
                form.addView(subTitle("📞  Call back now"));
                // The number is named in the hint when known.
                form.addView(subHint("Saving this missed call dials "
                        + (phoneNumber != null ? phoneNumber : "the number")
                        + " straight away (one return call a day)."));
                break;
            case "default_callback":
                form.addView(subTitle("⏰  Call back later"));
                form.addView(subHint("Pick when to call back below — you get a reminder before it."));
                break;
            case "default_no_action":
                form.addView(subTitle("✔️  No action needed"));
                form.addView(subHint("Logged on the timeline. The lead's status does not change."));
                break;
            case "default_personal":
                form.addView(subTitle("👤  Personal call"));
                form.addView(subHint("Kept out of your talk time and reports. No lead is created."));
                break;
            case "default_invalid":
                form.addView(subTitle("✖️  Invalid number"));
                form.addView(subHint("Logged as an invalid number (does not exist / not in service)."));
                break;
            default:
                // Any other id gets a generic note, titled by the pipeline card when there is one.
                form.addView(subTitle(po != null ? po.emoji + "  " + po.label : "⏱  Noted"));
                form.addView(subHint("Noted — the lead comes back for another try automatically."));
                break;
        }
        subFormContainer.addView(form);
    }

    // "Moves the lead to <stage>. " for a card with a target stage
    private String stageHint(PipelineOutcomes.Outcome o) {
        // Non-pipeline chips and cards without a target stage add no text.
        if (o == null || o.toStage == null) return "";
        String lbl = PipelineOutcomes.stageLabel(leadPipeline(), o.toStage);
        // For example, target stage label "Demo" gives "Moves the lead to Demo. "; an unknown
        // stage gives "".
        return lbl.isEmpty() ? "" : "Moves the lead to " + lbl + ". ";
    }

    /**
     * Bold title with a small bottom gap, used at the top of each sub-form.
     */
    private TextView subTitle(String t) {
        TextView tv = new TextView(this); tv.setText(t); tv.setTextSize(14); tv.setTypeface(null, Typeface.BOLD); tv.setTextColor(getColor(R.color.text_primary)); tv.setPadding(0, 0, 0, dp(6)); return tv;
    }
    /**
     * Smaller secondary-coloured text for hints and section headings.
     */
    private TextView subHint(String t) {
        TextView tv = new TextView(this); tv.setText(t); tv.setTextSize(12); tv.setTextColor(getColor(R.color.text_secondary)); tv.setPadding(0, 0, 0, dp(6)); return tv;
    }
    private EditText makeInput(String hint) {
        EditText et = new EditText(this);
        et.setHint(hint); et.setTextSize(14); et.setTextColor(getColor(R.color.text_primary)); et.setHintTextColor(getColor(R.color.text_hint));
        et.setBackgroundResource(R.drawable.bg_pill_soft);          // rounded input
        // mutate() gives this view its own drawable copy, so tinting it white does not change
        // other views that share the resource.
        if (et.getBackground() != null) et.getBackground().mutate().setTint(getColor(R.color.white));
        et.setPadding(dp(14), dp(10), dp(14), dp(10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(4), 0, dp(4)); et.setLayoutParams(lp);
        return et;
    }
    private TextView makeChoiceChip(String text) {
        TextView t = new TextView(this);
        t.setText(text); t.setTextSize(13); t.setTypeface(null, Typeface.BOLD); t.setGravity(android.view.Gravity.CENTER);
        t.setPadding(dp(14), dp(10), dp(14), dp(10));
        t.setBackgroundResource(R.drawable.bg_pill_soft);          // rounded chip
        // Starts red-tinted; the sub-forms that want other colours retint each chip right after
        // creating it.
        if (t.getBackground() != null) t.getBackground().mutate().setTint(getColor(R.color.tint_red));
        t.setTextColor(getColor(R.color.status_red));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(3), 0, dp(3)); t.setLayoutParams(lp);
        return t;
    }

    // Built-in fallback disposition set.
    private org.json.JSONArray getDefaultDispositions() throws org.json.JSONException {
        org.json.JSONArray a = new org.json.JSONArray();
        String[][] d = {{"npc","NPC (No Party Contact)"},{"switched_off","Switched Off"},{"busy","Busy"},
            {"not_reachable","Not Reachable"},{"connected","Connected"},{"callback","Call Back"},
            {"not_interested","Not Interested"},{"wrong_number","Wrong Number"},{"rnr","RNR (Ringing No Response)"},{"interested","Interested"}};
        for (String[] x : d) { org.json.JSONObject o = new org.json.JSONObject(); o.put("id","default_"+x[0]); o.put("label",x[1]); o.put("value", "default_"+x[0]); o.put("color",""); a.put(o); }
        return a;
    }

    // 2-column equal-width grid — each button has its own text colour and
    // selects like a radio (only one active at a time).
    private void displayDispositionGrid(org.json.JSONArray dispositions) throws org.json.JSONException {
        if (dispositionContainer == null) return;
        dispositionContainer.setVisibility(View.VISIBLE);
        dispositionContainer.removeAllViews();
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(2);
        grid.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        for (int i = 0; i < dispositions.length(); i++) {
            org.json.JSONObject dispo = dispositions.getJSONObject(i);
            final String dispoId = dispo.optString("id", "");
            final String label = dispo.optString("label", "");
            dispo.optString("color", "");
            dispositionsMap.put(dispoId, dispo);

            final Button btn = new Button(this);
            btn.setText(label);
            btn.setAllCaps(false);
            btn.setTextSize(13);
            // Colour the TEXT with a light neutral fill; selection inverts fill/text.
            int chipColor = dispoChipColor(label, dispoId);
            dispoColorMap.put(dispoId, chipColor);
            btn.setTextColor(chipColor);
            btn.setBackgroundResource(R.drawable.btn_primary_ripple);
            btn.setBackgroundColor(getColor(R.color.surface_lighter));
            btn.setPadding(16, 20, 16, 20);
            btn.setTag(dispoId);

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = 0;                                   // equal-width column
            params.height = GridLayout.LayoutParams.WRAP_CONTENT;
            params.columnSpec = GridLayout.spec(i % 2, 1, 1f);
            params.rowSpec = GridLayout.spec(i / 2);
            params.setMargins(4, 4, 4, 4);
            btn.setLayoutParams(params);

            btn.setOnClickListener(v -> selectDisposition(dispoId, label, btn));
            grid.addView(btn);
        }
        dispositionContainer.addView(grid);
    }

    private void selectDisposition(String dispoId, String label, Button selectedBtn) {
        selectedDispositionId = dispoId;
        selectedDispositionLabel = label;
        selectedDispositionLabelLower = ((label != null ? label : "") + " " + (dispoId != null ? dispoId : "")).toLowerCase();
        updateConversionAmountVisibility();
        // Selected button gets a colour fill; the others stay neutral
        if (dispositionContainer != null && dispositionContainer.getChildCount() > 0) {
            View c0 = dispositionContainer.getChildAt(0);
            if (c0 instanceof GridLayout) {
                GridLayout g = (GridLayout) c0;
                for (int i = 0; i < g.getChildCount(); i++) {
                    View v = g.getChildAt(i);
                    if (v instanceof Button) {
                        Button b = (Button) v;
                        Integer tc = dispoColorMap.get(String.valueOf(b.getTag()));
                        int chipColor = tc != null ? tc : getColor(R.color.accent);
                        if (b == selectedBtn) {
                            b.setBackgroundColor(chipColor);            // selected → colour fill
                            b.setTextColor(getColor(R.color.white));
                        } else {
                            b.setBackgroundColor(getColor(R.color.surface_lighter)); // neutral
                            b.setTextColor(chipColor);
                        }
                    }
                }
            }
        }
        if (btnSubmit != null) { btnSubmit.setEnabled(true); btnSubmit.setAlpha(1.0f); }
    }

    /**
     * Leaves the chips on screen but forgets the pick, then dims and disables Submit until the
     * agent chooses again.
     */
    private void resetDispositionSelection() {
        selectedDispositionId = null; selectedOutcome = null; selectedDispositionLabel = null;
        if (btnSubmit != null) { btnSubmit.setEnabled(false); btnSubmit.setAlpha(0.5f); }
    }

    private void showDatePicker() {
        Calendar c = Calendar.getInstance();
        // The picker opens on today's date, not on the date already stored.
        new DatePickerDialog(this, (view, year, month, day) -> {
            // Only the date fields change; any time already chosen is kept.
            followupDateTime.set(year, month, day);
            followupDateChosen = true;
            // Unchecking the quick chips shows the date no longer comes from a quick pick.
            clearQuickPickSelection();   // manual pick replaces the quick pick
            updateFollowupDisplay();
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void showTimePicker() {
        Calendar c = Calendar.getInstance();
        // Changes hour and minute only; false selects a 12-hour picker.
        new TimePickerDialog(this, (view, hour, min) -> {
            followupDateTime.set(Calendar.HOUR_OF_DAY, hour);
            followupDateTime.set(Calendar.MINUTE, min);
            followupTimeChosen = true;
            clearQuickPickSelection();   // manual pick replaces the quick pick
            updateFollowupDisplay();
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false).show();
    }

    private void clearQuickPickSelection() {
        try { if (quickFollowupGroup != null) quickFollowupGroup.clearCheck(); } catch (Exception ignore) {}
    }

    private void updateFollowupDisplay() {
        if (tvSelectedDatetime != null) {
            // Shown with the pattern "MMM dd, yyyy HH:mm" in the device locale, prefixed with
            // "Scheduled: ".
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault());
            tvSelectedDatetime.setText("Scheduled: " + sdf.format(followupDateTime.getTime()));
            tvSelectedDatetime.setVisibility(View.VISIBLE);
        }
    }

    // ——— CORRECT DURATION FROM ANDROID CallLog ———

    /**
     * Talk time from the Android CallLog.
     *
     * Priority:
     *   1. Live capture mode: the captured call record.
     *   2. Exact row by id.
     *   3. Number match — within ±60s of the recorded call start when known,
     *      else the newest matching row.
     *
     * Sets rowDateMs for the matched row. Returns talk-seconds, or 0 if not
     * found / missed / rejected.
     */
    private int queryAndroidCallLogDuration(String phone) {
        try {
            if (phone == null || phone.isEmpty()) return 0;
            // These guards return 0 even when a row exists, so missed, rejected and VoIP calls
            // never gain talk time here.
            if ("missed".equals(callType) || "rejected".equals(callType)) return 0;
            if (isVoipCall) return 0;
            // In live capture mode the captured record is the only source; a missing record
            // returns 0 without querying the call log.
            if (com.evroria.crm.capture.CaptureMode.isLive(this)) {
                com.evroria.crm.capture.CallRecord r =
                        com.evroria.crm.capture.CallLogSync.recordOf(this, callLogRowIdExtra);
                if (r == null) return 0;
                rowDateMs = r.date;
                return r.talk();
            }

            // exact row by id
            if (callLogRowIdExtra != null && !callLogRowIdExtra.isEmpty()) {
                // try-with-resources closes the cursor whatever the result.
                try (Cursor rc = getContentResolver().query(
                        android.provider.CallLog.Calls.CONTENT_URI,
                        new String[]{
                                android.provider.CallLog.Calls.DURATION,
                                android.provider.CallLog.Calls.DATE,
                                android.provider.CallLog.Calls.TYPE },
                        android.provider.CallLog.Calls._ID + " = ?",
                        new String[]{ callLogRowIdExtra }, null)) {
                    if (rc != null && rc.moveToFirst()) {
                        // Column indexes follow the projection: 0 duration, 1 date, 2 type. The
                        // row date is stored even when the row turns out to be missed.
                        rowDateMs = rc.getLong(1);
                        String ct = com.evroria.crm.utils.CallTextRules.directionForLogType(rc.getInt(2));
                        // a missed/rejected row is not a talked call
                        if ("missed".equals(ct) || "rejected".equals(ct)) return 0;
                        // Negative durations are clamped to 0.
                        return Math.max(0, rc.getInt(0));
                    }
                } catch (Exception e) {
                    Log.w(TAG, "row by id: " + e.getMessage());
                }
            }

            // number + time match over recent rows
            String phone10 = phone.replaceAll("[^0-9]", "");
            // Compares only the last 10 digits. For example "+1 555 010 0199" becomes
            // "15550100199" and then "5550100199".
            if (phone10.length() > 10) phone10 = phone10.substring(phone10.length() - 10);

            // With a known start, rows from 5 s before it are read. Otherwise it looks back the
            // talk time plus 3 minutes; for example 45 s gives now − 225,000 ms.
            long windowStart = callStartExtra > 0
                    ? callStartExtra - 5000
                    : System.currentTimeMillis() - ((long) Math.max(0, callDuration) * 1000 + 3 * 60 * 1000);

            Cursor c = getContentResolver().query(
                    android.provider.CallLog.Calls.CONTENT_URI,
                    new String[]{
                            android.provider.CallLog.Calls.DURATION,
                            android.provider.CallLog.Calls.NUMBER,
                            android.provider.CallLog.Calls.DATE,
                            android.provider.CallLog.Calls.TYPE
                    },
                    android.provider.CallLog.Calls.DATE + " > ?",
                    new String[]{ String.valueOf(windowStart) },
                    android.provider.CallLog.Calls.DATE + " DESC");

            // A null cursor means no access or no provider, treated as 0.
            if (c == null) return 0;
            try {
                int bestDur = -1;
                long bestDate = 0;
                long bestDiff = Long.MAX_VALUE;
                // Rows come newest first, so without a start time the first number match is the
                // newest row.
                while (c.moveToNext()) {
                    String num = c.getString(c.getColumnIndexOrThrow(android.provider.CallLog.Calls.NUMBER));
                    int dur = c.getInt(c.getColumnIndexOrThrow(android.provider.CallLog.Calls.DURATION));
                    long date = c.getLong(c.getColumnIndexOrThrow(android.provider.CallLog.Calls.DATE));
                    if (num == null) continue;
                    String num10 = num.replaceAll("[^0-9]", "");
                    if (num10.length() > 10) num10 = num10.substring(num10.length() - 10);
                    if (!num10.equals(phone10)) continue;

                    if (callStartExtra > 0) {
                        long timeDiffMs = Math.abs(date - callStartExtra);
                        // Only rows within 60 s of the start count, and the closest wins. For
                        // example, with start 1,000,000, a row at 995,000 (diff 5,000) beats one
                        // at 1,030,000 (diff 30,000).
                        if (timeDiffMs <= 60_000 && timeDiffMs < bestDiff) {
                            bestDiff = timeDiffMs; bestDur = dur; bestDate = date;
                        }
                    } else {
                        // No start time: the first matching row is taken immediately.
                        rowDateMs = date;
                        Log.d(TAG, "CallLog duration for " + phone + ": " + dur + "s");
                        return Math.max(0, dur);
                    }
                }
                // -1 means no row fell inside the 60 s window.
                if (bestDur >= 0) {
                    rowDateMs = bestDate;
                    Log.d(TAG, "CallLog row for " + phone + " @" + bestDate + ": " + bestDur + "s");
                    return Math.max(0, bestDur);
                }
            } finally {
                // The cursor is closed in finally on every path, including the early return.
                c.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error querying CallLog: " + e.getMessage());
        }
        return 0;
    }

    // Colour for a disposition button: green = sale/interested/connected,
    // amber = callback/follow-up, red = not interested/DNC/wrong, else grey.
    private int dispoChipColor(String label, String id) {
        String l = ((label != null ? label : "") + " " + (id != null ? id : "")).toLowerCase();
        if (l.contains("convert") || l.contains("sale")) return getColor(R.color.status_green_dark);
        if (l.contains("interest") && !l.contains("not")) return getColor(R.color.status_green);
        if (l.contains("connect")) return getColor(R.color.status_green);
        if (l.contains("callback") || l.contains("call back") || l.contains("follow")) return getColor(R.color.status_amber);
        if (l.contains("not_interest") || l.contains("not interest") || l.contains("dnc") || l.contains("dnd") || l.contains("wrong")) return getColor(R.color.status_red);
        return getColor(R.color.status_gray);
    }
    // Quick follow-up picks → set followupDateTime and show the summary
    private void setupQuickFollowupPicks() {
        // Each chip gets its own click handler; the group is kept so the selection can be set or
        // cleared elsewhere.
        try {
            quickFollowupGroup = findViewById(R.id.fu_quick_group);
            View c1h = findViewById(R.id.chip_fu_1h);
            View cTom = findViewById(R.id.chip_fu_tomorrow);
            View c3d = findViewById(R.id.chip_fu_3d);
            if (c1h != null) c1h.setOnClickListener(v -> applyQuickPick("1h"));
            if (cTom != null) cTom.setOnClickListener(v -> applyQuickPick("tomorrow"));
            if (c3d != null) c3d.setOnClickListener(v -> applyQuickPick("3d"));
        } catch (Exception e) { Log.e(TAG, "quick picks error: " + e.getMessage()); }
    }

    private void applyQuickPick(String which) {
        Calendar c = Calendar.getInstance();
        switch (which) {
            // "1h" adds one hour to now. "tomorrow" means 10:00 the next day. Any other value
            // falls through to three days ahead.
            case "1h": c.add(Calendar.HOUR_OF_DAY, 1); break;
            case "tomorrow": c.add(Calendar.DAY_OF_YEAR, 1); c.set(Calendar.HOUR_OF_DAY, 10); c.set(Calendar.MINUTE, 0); break;
            case "3d": default: c.add(Calendar.DAY_OF_YEAR, 3); break;
        }
        // Seconds and milliseconds are zeroed so the posted time is a whole minute.
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        followupDateTime.setTime(c.getTime());
        // A quick pick counts as both date and time chosen, which satisfies the submit check.
        followupDateChosen = true; followupTimeChosen = true;
        updateFollowupDisplay();
    }

    // Show an Amount (₹) field when a sale/converted outcome is chosen.
    private void updateConversionAmountVisibility() {
        try {
            boolean conv;
            // Pipeline cards show the amount only for the sale id, so a label that merely contains
            // "sale" does not trigger it.
            if (selectedOutcome != null && selectedOutcome.isPipeline()) {
                // pipeline cards: only the sale outcome, never by label
                conv = "default_sale_closed".equals(selectedDispositionId);
            } else {
                // Built-in picks match on text. For example "sale closed default_sale_closed"
                // contains "sale", so the field appears.
                conv = selectedDispositionLabelLower.contains("convert") || selectedDispositionLabelLower.contains("sale");
            }
            // Created once, at the first sale pick. The sub-form container, inserted at the same
            // spot earlier, moves down, so the amount sits between the chips and the sub-form.
            if (conv && etConversionAmount == null) {
                etConversionAmount = new EditText(this);
                etConversionAmount.setHint("Amount agreed with client (₹)");
                etConversionAmount.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
                etConversionAmount.setTextSize(14);
                etConversionAmount.setTextColor(getColor(R.color.text_primary));
                etConversionAmount.setHintTextColor(getColor(R.color.text_hint));
                etConversionAmount.setBackgroundResource(R.drawable.bg_input_premium);
                etConversionAmount.setPadding(dp(14), dp(12), dp(14), dp(12));
                LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                alp.setMargins(0, dp(10), 0, 0); etConversionAmount.setLayoutParams(alp);
                // insert just after the disposition container
                if (dispositionContainer != null && dispositionContainer.getParent() instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) dispositionContainer.getParent();
                    int idx = parent.indexOfChild(dispositionContainer);
                    parent.addView(etConversionAmount, idx + 1);
                }
            }
            // Hidden but kept for other outcomes; submit sends the amount only while it is
            // visible.
            if (etConversionAmount != null) etConversionAmount.setVisibility(conv ? View.VISIBLE : View.GONE);
        } catch (Exception e) { Log.e(TAG, "conversion amount UI error: " + e.getMessage()); }
    }

    /**
     * Checks the required fields first and returns on the first problem. Then it builds one JSON
     * call log and sends it online or queues it.
     */
    private void submitCallData(String action) {
        // A Sale closed outcome needs an amount before we submit.
        if ("default_sale_closed".equals(selectedDispositionId)) {
            // A missing field, blank text or non-number all parse as 0. For example "abc" or "0"
            // is refused and focus moves to the amount.
            String amt = etConversionAmount != null ? etConversionAmount.getText().toString().trim() : "";
            double amtVal = 0;
            try { amtVal = Double.parseDouble(amt); } catch (Exception ignore) {}
            if (amtVal <= 0) {
                Toast.makeText(this, "Enter the amount agreed with the client (₹)", Toast.LENGTH_LONG).show();
                if (etConversionAmount != null) etConversionAmount.requestFocus();
                // Each refusal re-enables the buttons so the agent can correct the field and
                // submit again.
                isSubmitting = false;
                if (btnSubmit != null) btnSubmit.setEnabled(true);
                if (btnSaveStop != null) btnSaveStop.setEnabled(true);
                return;
            }
        }
        // Required sub-form fields
        if ("default_dnc".equals(selectedDispositionId)) {
            // The DNC outcome needs a typed or tapped reason.
            String reason = etDncReason != null ? etDncReason.getText().toString().trim() : "";
            if (reason.isEmpty()) {
                Toast.makeText(this, "Tap a reason or type why they don't want calls", Toast.LENGTH_LONG).show();
                isSubmitting = false;
                if (btnSubmit != null) btnSubmit.setEnabled(true);
                if (btnSaveStop != null) btnSaveStop.setEnabled(true);
                return;
            }
        }
        if ("default_language_barrier".equals(selectedDispositionId)) {
            // A language must be typed unless "Not sure" is on.
            String lang = etLanguage != null ? etLanguage.getText().toString().trim() : "";
            if (lang.isEmpty() && !langNotSure) {
                Toast.makeText(this, "Enter the client's language or tap 'Not sure'", Toast.LENGTH_LONG).show();
                isSubmitting = false;
                if (btnSubmit != null) btnSubmit.setEnabled(true);
                if (btnSaveStop != null) btnSaveStop.setEnabled(true);
                return;
            }
        }
        // Null means no reason chosen. Cards that offer no reason or an optional one start with
        // "Not now", so only required-reason cards are stopped here.
        if ("default_not_interested".equals(selectedDispositionId) && notInterestedChoice == null) {
            Toast.makeText(this, "Select why the client is not interested", Toast.LENGTH_LONG).show();
            isSubmitting = false;
            if (btnSubmit != null) btnSubmit.setEnabled(true);
            if (btnSaveStop != null) btnSaveStop.setEnabled(true);
            return;
        }
        // Follow-up date AND time are needed if the agent ticked the box OR
        // the outcome requires one
        boolean followupRequired = isFollowupRequired();
        // The follow-up check applies when the box is ticked or the outcome requires it.
        if ((cbScheduleFollowup != null && cbScheduleFollowup.isChecked()) || followupRequired) {
            // Both the date and the time must have been chosen; a quick pick sets both.
            if (!followupDateChosen || !followupTimeChosen) {
                Toast.makeText(this, followupRequired
                        ? "Pick when to call next (tap a quick chip or choose a date and time)"
                        : "Select the follow-up date AND time first", Toast.LENGTH_LONG).show();
                isSubmitting = false;
                if (btnSubmit != null) btnSubmit.setEnabled(true);
                if (btnSaveStop != null) btnSaveStop.setEnabled(true);
                return;
            }
            // A quick pick made earlier may already be in the past
            if (!PipelineRules.isFutureEnough(followupDateTime.getTimeInMillis(),
                    System.currentTimeMillis())) {
                // The "far enough in the future" rule is delegated to PipelineRules.
                Toast.makeText(this, "Follow-up time must be in the future", Toast.LENGTH_LONG).show();
                isSubmitting = false;
                if (btnSubmit != null) btnSubmit.setEnabled(true);
                if (btnSaveStop != null) btnSaveStop.setEnabled(true);
                return;
            }
        }
        // Runs once validation has passed, so the name decision is recorded only for a submit that
        // goes ahead.
        applyNameDecisionOnSubmit();
        // Guard against a double submit
        if (isSubmitting) return;
        // Set before building the JSON; every failure path below clears it again.
        isSubmitting = true;
        if (btnSubmit != null) btnSubmit.setEnabled(false);
        if (btnSaveStop != null) btnSaveStop.setEnabled(false);

        // Personal: the checkbox or the "Personal" card
        boolean markedPersonal = (cbPersonalCall != null && cbPersonalCall.isChecked())
                || "default_personal".equals(selectedDispositionId);
        // Collects every posted field; a JSON error below unlocks the form and drops the submit.
        JSONObject callLog = new JSONObject();
        try {
            // Missing values are posted as JSON null instead of empty strings.
            callLog.put("lead_id", (leadId != null && !leadId.isEmpty()) ? leadId : JSONObject.NULL);
            callLog.put("lead_name", (leadName != null && !leadName.isEmpty()) ? leadName : JSONObject.NULL);
            // No lead: a name typed in the lead-name field goes with the call
            if ((leadId == null || leadId.isEmpty()) && !markedPersonal && etLeadName != null) {
                // With no lead and not personal, a typed name replaces the placeholder name in the
                // post.
                String typed = etLeadName.getText() != null
                        ? etLeadName.getText().toString().trim() : "";
                if (!typed.isEmpty()) {
                    callLog.put("lead_name", typed);
                }
            }
            // The process id comes from saved preferences, and JSON null is posted when it is
            // absent.
            String procId = PrefsManager.getInstance(this).getProcessId();
            callLog.put("process_id", (procId != null && !procId.isEmpty()) ? procId : JSONObject.NULL);

            // Built-in cards post their id as "outcome" plus a readable note;
            // they never send a disposition_id.
            String safeDispoId = selectedDispositionId;
            String extraNote = null;
            // A Personal pick posts no disposition id; only a "Personal call" note is added.
            if ("default_personal".equals(safeDispoId)) {
                extraNote = "Personal call";
                safeDispoId = null;
            } else if (safeDispoId != null && safeDispoId.startsWith("default_")) {
                // Uses the label, else the id with its prefix removed and underscores as spaces.
                // For example "default_wrong_number" becomes "wrong number".
                String reason = selectedDispositionLabel != null ? selectedDispositionLabel :
                        safeDispoId.replace("default_", "").replace("_", " ");
                // The built-in id is posted as "outcome", and disposition_id becomes null.
                extraNote = "Disposition: " + reason;
                callLog.put("outcome", safeDispoId);
                safeDispoId = null;
            }
            // Pipeline cards also carry their outcome key
            if (selectedOutcome != null && selectedOutcome.isPipeline()) {
                // Pipeline chips also send their outcome key next to the legacy outcome.
                callLog.put("outcome_key", selectedOutcome.key);
            }
            callLog.put("disposition_id", (safeDispoId != null) ? safeDispoId : JSONObject.NULL);

            callLog.put("direction", isInbound() ? "inbound" : "outbound");
            if (isVoipCall && !voipDirection.isEmpty()) {
                callLog.put("voip_direction", voipDirection);
            }
            // Detector confidence — "manual" when the agent flipped the connected state
            if (isVoipCall) {
                // Flipping the connected state by hand posts "manual" in place of the detector's
                // confidence.
                String conf = outcomeConnectedMode != wasConnected ? "manual" : waConfidence;
                if (conf != null && !conf.isEmpty()) callLog.put("wa_confidence", conf);
            }
            // Prefer the OS CallLog talk time over the app timer
            int finalDuration = callDuration;
            // Also sets rowDateMs from the matched row. The start-time calculation below depends
            // on this running first.
            if (!isVoipCall && phoneNumber != null && !phoneNumber.isEmpty()) {
                int osDuration = queryAndroidCallLogDuration(phoneNumber);
                if (osDuration > 0) {
                    finalDuration = osDuration;
                    Log.d(TAG, "PostCallActivity: using OS CallLog duration " + osDuration
                            + "s (app timer was " + callDuration + "s)");
                }
            }
            // The call log's talk time wins when it is positive; otherwise the app's own value is
            // kept.
            callLog.put("duration", finalDuration);

            // call_status from the phone evidence, the agent's toggle and the
            // selected disposition
            boolean evidenceConnected = finalDuration > 0 || (isVoipCall && wasConnected);
            // True when the agent's mode differs from the phone's evidence.
            boolean manualActual = outcomeConnectedMode != wasConnected;
            String dispoValue = null;
            // Looked up in the dispositions map, which the chip flow does not fill, so the value
            // stays null unless an entry exists for this id.
            JSONObject selDispo = selectedDispositionId != null ? dispositionsMap.get(selectedDispositionId) : null;
            String dispoLabel = selectedDispositionId;
            if (selDispo != null) dispoValue = selDispo.optString("value", "");
            // The final status rule is delegated to CallStatusRules, using the evidence, the
            // manual flag and the disposition.
            callLog.put("call_status", com.evroria.crm.utils.CallStatusRules.decide(
                    evidenceConnected, manualActual, dispoLabel, dispoValue));
            // Chooses the start from the matched row time, the extras and the duration, as decided
            // by CallStatusRules.
            long startMs = com.evroria.crm.utils.CallStatusRules.bestStart(rowDateMs, callStartExtra, callEndExtra, finalDuration);
            String calledIso = com.evroria.crm.utils.CallStatusRules.isoLocal(startMs);
            if (calledIso != null) callLog.put("called_at", calledIso);
            // Uses the given end time when known; otherwise start plus talk time. For example
            // start 1,000,000 ms and 30 s gives 1,030,000 ms.
            long endMs = callEndExtra > 0 ? callEndExtra : (startMs > 0 ? startMs + (long) finalDuration * 1000 : 0);
            String endedIso = com.evroria.crm.utils.CallStatusRules.isoLocal(endMs);
            if (endedIso != null) callLog.put("call_ended_at", endedIso);

            // Idempotency key of this call
            callLog.put("client_call_id",
                    clientCallId != null ? clientCallId : java.util.UUID.randomUUID().toString());
            // id of the exact call_log row this outcome answers
            if (callLogRowIdExtra != null && !callLogRowIdExtra.isEmpty()) {
                // Posted only when known, so the server can tie the outcome to one exact call-log
                // row.
                callLog.put("calllog_row_id", callLogRowIdExtra);
            }

            // Starts from the agent's typed notes, trimmed.
            StringBuilder finalNotes = new StringBuilder(etNotes != null ? etNotes.getText().toString().trim() : "");
            if (extraNote != null) {
                // For example notes "asked for brochure" plus a built-in "Busy" pick becomes
                // "asked for brochure | Disposition: Busy".
                finalNotes = new StringBuilder(finalNotes.toString().isEmpty() ? extraNote : finalNotes + " | " + extraNote);
            }

            // The outcome-specific detail goes in front of the notes
            String detail = null;
            // Only a requirement field, when one exists, adds a detail for these two outcomes.
            if ("default_sale_closed".equals(selectedDispositionId) || "default_new_enquiry".equals(selectedDispositionId)) {
                if (etRequirement != null) {
                    String r = etRequirement.getText().toString().trim();
                    if (!r.isEmpty()) detail = "Requirement: " + r;
                }
            } else if ("default_not_interested".equals(selectedDispositionId) && notInterestedChoice != null) {
                String why;
                if (selectedOutcome != null && selectedOutcome.isPipeline()) {
                    why = selectedOutcome.label;
                } else {
                    why = "Not interested now";
                }
                // For a built-in card, choice "Not related" gives "Not interested now — Not
                // related". "Not now", or a choice equal to the title, gives the title alone.
                detail = (!notInterestedChoice.equalsIgnoreCase(why) && !"Not now".equalsIgnoreCase(notInterestedChoice))
                        ? why + " — " + notInterestedChoice : why;
            } else if ("default_language_barrier".equals(selectedDispositionId)) {
                String lang = etLanguage != null ? etLanguage.getText().toString().trim() : "";
                detail = "Language: " + (lang.isEmpty() ? "Not sure" : lang);
            } else if ("default_dnc".equals(selectedDispositionId) && etDncReason != null) {
                detail = "DNC reason: " + etDncReason.getText().toString().trim();
            }
            if (detail != null) {
                // The outcome detail goes first, giving "detail | notes | disposition note".
                finalNotes = new StringBuilder(finalNotes.toString().isEmpty() ? detail : detail + " | " + finalNotes);
            }
            if (enrichInfo != null && !enrichInfo.isEmpty()) {
                // Enrichment text from the intent is appended last.
                finalNotes = new StringBuilder(finalNotes.toString().isEmpty() ? enrichInfo : finalNotes + " | " + enrichInfo);
            }
            callLog.put("notes", finalNotes.toString());

            // Follow-up: sent only when date and time were both chosen
            if (((cbScheduleFollowup != null && cbScheduleFollowup.isChecked()) || followupRequired)
                    && followupDateChosen && followupTimeChosen) {
                // Posted only when a date and a time were actually chosen.
                callLog.put("followup_at", PipelineRules.iso(followupDateTime.getTimeInMillis()));
                callLog.put("followup_note", etFollowupNotes != null ? etFollowupNotes.getText().toString().trim() : "");
            }
            // A hidden amount field is not posted, even if it still holds text from an earlier
            // sale pick.
            if (etConversionAmount != null && etConversionAmount.getVisibility() == View.VISIBLE) {
                String amt = etConversionAmount.getText().toString().trim();
                if (!amt.isEmpty()) callLog.put("conversion_amount", amt);
            }
            // Sale closed → structured sale object
            if ("default_sale_closed".equals(selectedDispositionId)) {
                // Parsed again for the structured sale object; validation above already ensured it
                // is positive.
                String amountText = etConversionAmount != null ? etConversionAmount.getText().toString().trim() : "";
                double amtVal = 0;
                try { amtVal = Double.parseDouble(amountText); } catch (Exception ignore) {}
                org.json.JSONObject sale = new org.json.JSONObject();
                sale.put("amount", amtVal);
                if (etSalePlan != null && !etSalePlan.getText().toString().trim().isEmpty())
                    sale.put("plan_name", etSalePlan.getText().toString().trim());
                // Adding the plan length is delegated to LeadPlaybook; 0 means no specific length.
                LeadPlaybook.putPlanMonths(sale, salePlanMonths);
                sale.put("mode", saleMode);
                if (saleExpectedAt != null) sale.put("expected_at", saleExpectedAt);
                callLog.put("sale", sale);
            }
            callLog.put("phone_number", phoneNumber);
            if ("default_dnc".equals(selectedDispositionId) && etDncReason != null)
                callLog.put("dnc_reason", etDncReason.getText().toString().trim());
            // Deriving the lost reason from the pick, the not-interested choice and the DNC reason
            // is delegated to PipelineRules; null means none is posted.
            String lostReason = PipelineRules.lostReasonFor(selectedDispositionId, notInterestedChoice,
                    etDncReason != null ? etDncReason.getText().toString() : null);
            if (lostReason != null) callLog.put("lost_reason", lostReason);
            callLog.put("call_type", callType != null ? callType : "outbound");
            // Posted as 1 or 0, and a personal mark also sets personal_confirmed.
            callLog.put("is_personal", markedPersonal ? 1 : 0);
            // A personal mark is the agent's own decision
            if (markedPersonal) callLog.put("personal_confirmed", 1);
            // The dialer session id is posted only when the intent carried one.
            if (sessionId != null && !sessionId.isEmpty()) callLog.put("session_id", sessionId);
        } catch (JSONException e) {
            // A JSON failure re-enables the buttons so the agent can try again.
            isSubmitting = false;
            if (btnSubmit != null) btnSubmit.setEnabled(true);
            if (btnSaveStop != null) btnSaveStop.setEnabled(true);
            return;
        }
        // CallGuardUi may attach a repeat-call reason to the body before it is sent.
        com.evroria.crm.utils.CallGuardUi.attachRepeatReason(this, callLog);

        // This check only picks the first path; an online failure can still end in the offline
        // queue.
        if (com.evroria.crm.utils.NetworkUtils.isNetworkAvailable(this)) {
            submitOnline(callLog, action);
        } else {
            submitOffline(callLog, action);
        }
    }

    // Calls with a record key (live capture) save their outcome by key.
    private boolean outcomeByKey() {
        // Keyed saving needs both a record key and live capture mode.
        return recordKey != null && com.evroria.crm.capture.CaptureMode.isLive(this);
    }

    // Live capture without a record key (and not VoIP): the outcome is filed
    // as a call attempt.
    private boolean noCallOutcome() {
        // Live capture without a record key, and not VoIP, is filed as a call attempt.
        return recordKey == null && !isVoipCall
                && com.evroria.crm.capture.CaptureMode.isLive(this);
    }

    // Extra fields for a call attempt outcome
    private void putNoCallFields(JSONObject callLog) {
        try {
            // Whether the call was placed is decided by RecordKeys from the dial flag and the
            // matched row time.
            callLog.put("placed", com.evroria.crm.capture.RecordKeys.placed(dialPlaced, rowDateMs) ? 1 : 0);
            // Falls back to now when the intent gave no start time.
            long at = callStartExtra > 0 ? callStartExtra : System.currentTimeMillis();
            callLog.put("attempted_at", at);
            // Offset and device id are added only when known.
            Long off = com.evroria.crm.utils.CallKeys.offset(this);
            if (off != null) callLog.put("clock_offset_ms", off.longValue());
            String dev = com.evroria.crm.capture.CallLogSync.deviceIdFor(this);
            if (dev != null) callLog.put("device_id", dev);
            if (sessionId != null && !sessionId.isEmpty())
                callLog.put("dialer_session_id", sessionId);
        } catch (Exception e) { android.util.Log.w(TAG, "no-call fields: " + e.getMessage()); }
    }

    private void submitOnline(JSONObject callLog, String action) {
        // Keyed saving takes priority; the attempt path is used only when keyed saving does not
        // apply.
        boolean byKey = outcomeByKey();
        boolean noCall = !byKey && noCallOutcome();
        if (noCall) putNoCallFields(callLog);
        // Keyed calls post to their own outcome URL, attempts to the no-call endpoint, and
        // everything else to the plain call log.
        String endpoint = byKey
                ? "/mobile/calls/" + com.evroria.crm.capture.RecordKeys.urlPart(recordKey) + "/outcome"
                : noCall ? "/mobile/calls/no-call-outcome" : "/mobile/call/log";
        com.evroria.crm.data.ApiClient.getInstance(this).post(
                endpoint, callLog,
                new com.evroria.crm.data.ApiClient.ApiCallback() {
                    @Override public void onSuccess(JSONObject response) {
                        // The server's call id is used to attach a recording; it stays empty if
                        // the reply has none.
                        String callId = "";
                        try {
                            JSONObject data = response.optJSONObject("data");
                            callId = data != null ? data.optString("call_id", "") : "";
                            // Clears the pending markers before any UI reaction, so the call is
                            // not offered again even if a later step fails.
                            onOutcomeSaved(callLog);
                            uploadRecordingIfAny(callId);
                            // Plain call-log saves are remembered for reconciliation
                            if (!byKey && !noCall && !isVoipCall) {
                                try {
                                    // Plain call-log saves are remembered with their start, talk
                                    // time and direction, and reconciliation runs at once.
                                    long cs = com.evroria.crm.utils.CallStatusRules.bestStart(
                                            rowDateMs, callStartExtra, callEndExtra, callDuration);
                                    com.evroria.crm.utils.CallLogReconciler.remember(PostCallActivity.this,
                                        callId, phoneNumber, cs, callDuration,
                                        isInbound() ? "incoming" : "outgoing");
                                    com.evroria.crm.utils.CallLogReconciler.run(PostCallActivity.this);
                                } catch (Throwable ignored) {}
                            }
                            // remember this call as handled so it isn't offered again
                            com.evroria.crm.utils.HandledCalls.mark(PostCallActivity.this, popupKey);
                        } catch (Exception ignore) {}
                        // Server result → extra line on the success toast
                        try {
                            // successExtra is reset and then rebuilt from the reply, with this
                            // precedence: DNC lifted, dead-client notice, payment confirmation or
                            // auto follow-up, engine hint.
                            JSONObject data = response.optJSONObject("data");
                            successExtra = null;
                            if ("default_sale_closed".equals(selectedDispositionId)
                                    && PipelineRules.sentForPaymentConfirmation(data)) {
                                successExtra = "Sent for payment confirmation";
                            } else if (!callLog.has("followup_at")) {
                                successExtra = PipelineRules.autoFollowupMessage(
                                        data, System.currentTimeMillis());
                            }
                            // The reply is stored as the lead's latest answer for later pipeline
                            // use.
                            PipelineStore.rememberAnswer(PostCallActivity.this, leadId, data);
                            if (PipelineOutcomes.dncLifted(data)) {
                                successExtra = "Do Not Call lifted — they called us";
                            } else if (PipelineOutcomes.deadClientNotice(data) != null) {
                                successExtra = PipelineOutcomes.deadClientNotice(data);
                            } else if (successExtra == null) {
                                successExtra = PipelineOutcomes.engineHint(data);
                            }
                        } catch (Throwable ignore) {}
                        // Payment link: when the sheet is shown, success is handled
                        // after it closes.
                        try {
                            JSONObject data = response.optJSONObject("data");
                            JSONObject pl = data != null ? data.optJSONObject("payment_link") : null;
                            // When the payment-link sheet is shown, handleSuccess runs only after
                            // it closes, so returning here avoids a second call.
                            if (pl != null && com.evroria.crm.utils.PaymentLinkSheet.show(
                                    PostCallActivity.this, pl,
                                    () -> handleSuccess(action))) {
                                return;
                            }
                            // Without a link, the server's reason text, if any, is shown as a
                            // toast.
                            String why = data != null
                                    ? com.evroria.crm.utils.PaymentLinkSheet
                                            .reasonText(data.optString("payment_link_reason", ""))
                                    : "";
                            if (!why.isEmpty()) Toast.makeText(PostCallActivity.this, why, Toast.LENGTH_LONG).show();
                        } catch (Throwable ignore) {}
                        // Reached when no payment sheet took over success handling.
                        handleSuccess(action);
                    }
                    @Override public void onError(String error) {
                        // -1 marks a failure without an HTTP status.
                        onSubmitError(-1, error);
                    }
                    @Override public void onHttpError(int code, String error) {
                        onSubmitError(code, error);
                    }
                    // Transient failures queue the outcome offline; permanent
                    // rejections unlock the form.
                    private void onSubmitError(int code, String err) {
                        String e = err != null ? err.toLowerCase(Locale.US) : "";
                        // Without a status, these phrases in the error text mark a transient
                        // failure.
                        boolean offlineish = e.contains("network") || e.contains("timeout")
                                || e.contains("timed out") || e.contains("unable to resolve")
                                || e.contains("failed to connect") || e.contains("connection")
                                || e.contains("server error") || e.contains("too long")
                                || e.contains("reach server") || e.contains("find server")
                                || e.contains("invalid response");
                        // With a status: retryable codes, 2xx, or offline-like text on a
                        // non-permanent code are all queued offline.
                        if (code >= 0) {
                            offlineish = com.evroria.crm.utils.PipelineRules.isRetryable(code)
                                    || (code >= 200 && code < 300)
                                    || (offlineish && !com.evroria.crm.utils.PipelineRules.isPermanentRejection(code));
                        }
                        // by-key outcome: 404 / 503 are retried later
                        if (byKey && (code == 404 || code == 503)) offlineish = true;
                        // call attempt outcome: 503 is retried later
                        if (noCall && code == 503) offlineish = true;
                        // A transient failure falls back to the offline path, which completes the
                        // save and runs handleSuccess.
                        if (offlineish) {
                            Toast.makeText(PostCallActivity.this,
                                    "No connection — the outcome will be sent automatically",
                                    Toast.LENGTH_LONG).show();
                            submitOffline(callLog, action);
                            return;
                        }
                        // Non-retryable error — unlock so the agent can retry.
                        isSubmitting = false;
                        if (btnSubmit != null) btnSubmit.setEnabled(true);
                        if (btnSaveStop != null) btnSaveStop.setEnabled(true);
                        Toast.makeText(PostCallActivity.this, "Error: " + err, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    // Outcome stored (sent or queued): clear pending markers for this call.
    private void onOutcomeSaved(JSONObject callLog) {
        try {
            // The client call id is the key for both the pending-outcome and auto-log markers.
            String cid = callLog.optString("client_call_id", "");
            com.evroria.crm.utils.PendingOutcomes.complete(this, cid);
            com.evroria.crm.utils.CallAutoLog.markSent(this, cid);
            // row id from the body, else derived from the client call id
            String rid = callLog.optString("calllog_row_id", "");
            // Without a row id in the body, one is derived from the client call id; an empty id is
            // passed on if none can be derived.
            if (rid.isEmpty()) { String r = com.evroria.crm.utils.CallSessionRules.rowIdFromCid(cid); if (r != null) rid = r; }
            com.evroria.crm.utils.CallAutoLog.markRow(this, rid);
            // confirmed personal call → drop its queued recording
            if (callLog.optInt("personal_confirmed", 0) == 1)
                com.evroria.crm.utils.RecordingQueue.discardForCall(this, cid);
        } catch (Throwable t) { android.util.Log.w(TAG, "outcome saved: " + t.getMessage()); }
    }

    // Attach this call's recording: a tagged queue item when there is one,
    // else a file matched to this call's own time window.
    private void uploadRecordingIfAny(String callId) {
        // Keyed saves upload by tagging the queued recording with the record key; the server call
        // id is not used.
        if (outcomeByKey()) {
            // A call with no talk time that never connected has no recording to attach.
            if (callDuration <= 0 && !wasConnected) return;   // no real call → no upload
            if ("default_personal".equals(selectedDispositionId)) return;   // personal calls are never uploaded
            // Flushes only when tagging matched at least one queued item.
            if (clientCallId != null
                    && com.evroria.crm.utils.RecordingQueue.tagKey(this, clientCallId, recordKey) > 0) {
                com.evroria.crm.utils.RecordingQueue.flush(this);
            }
            return;
        }
        // Non-keyed paths need the server call id. The offline path passes "" and so stops here
        // unless keyed.
        if (callId == null || callId.isEmpty()) return;

        // Not connected and no talk time → no recording to attach
        if (callDuration <= 0 && !wasConnected) return;
        if ("default_personal".equals(selectedDispositionId)) return;   // personal calls are never uploaded

        // Tagged recording for this client call id
        if (clientCallId != null
                && com.evroria.crm.utils.RecordingQueue.pinServerId(this, clientCallId, callId) > 0) {
            // A recording already tagged with this client call id is pinned to the server id and
            // sent.
            com.evroria.crm.utils.RecordingQueue.flush(this);
            return;
        }

        // No tag → match a file by this call's own time window
        Intent in = getIntent();
        // Reads the times from the current intent for the fallback time-window match.
        long cs = in != null ? in.getLongExtra("call_start", 0) : 0;
        long ce = in != null ? in.getLongExtra("call_end", 0) : 0;
        // A missing end time means the call is taken to have ended now.
        if (ce == 0) ce = System.currentTimeMillis();
        if (cs == 0) {
            // no start time → window of the talk time plus 2 minutes, at least 1 minute
            long tail = 2 * 60 * 1000L + (long) callDuration * 1000L;
            // The window reaches back the talk time plus 2 minutes. For example 90 s gives 210,000
            // ms; 0 s gives 120,000 ms, above the 60,000 ms minimum.
            cs = ce - Math.max(60 * 1000L, tail);
        }
        // Only the newest file inside the window is used; no match means no upload.
        java.io.File match = com.evroria.crm.utils.CallRecorder.latestFileFor(this, cs, ce);
        if (match == null) return;
        com.evroria.crm.utils.RecordingQueue.attachCall(this, match, callId, phoneNumber);
        com.evroria.crm.utils.RecordingQueue.flush(this);
    }

    private void submitOffline(JSONObject callLog, String action) {
        // Keyed and attempt outcomes go into the upload queue; everything else goes into the
        // offline call queue.
        if (outcomeByKey() || noCallOutcome()) {
            // Queue the outcome in the upload queue
            try {
                // Attempt outcomes get their extra fields here if the online path had not already
                // added them.
                boolean noCall = !outcomeByKey();
                if (noCall && !callLog.has("placed")) {
                    putNoCallFields(callLog);
                }
                // Attempts are queued under a key derived from the client call id; keyed saves use
                // the record key.
                UploadQueue.enqueueOutcome(this,
                        noCall
                                ? com.evroria.crm.capture.RecordKeys.attempt(callLog.optString("client_call_id", clientCallId))
                                : recordKey, callLog);
                // Queuing counts as saved, so the pending markers are cleared at once.
                onOutcomeSaved(callLog);
                // Only the keyed path acts here, because the empty id stops the server-id branch.
                uploadRecordingIfAny("");
                com.evroria.crm.utils.HandledCalls.mark(this, popupKey);
                // An offline save carries no server message, so the success toast stays short.
                successExtra = null;
                handleSuccess(action);
            } catch (Exception e) {
                isSubmitting = false;
                if (btnSubmit != null) btnSubmit.setEnabled(true);
                if (btnSaveStop != null) btnSaveStop.setEnabled(true);
                Toast.makeText(this, "Error saving: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        try {
            long result = OfflineQueue.queueCall(this, callLog);
            // -1 from the queue means the local save failed, and the form unlocks.
            if (result != -1) {
                // Stored locally; the sync service sends it later
                onOutcomeSaved(callLog);
                com.evroria.crm.utils.HandledCalls.mark(this, popupKey);
                successExtra = null;
                try {
                    // Nudges the sync service to try sending now; a failure to start it is only
                    // logged.
                    com.evroria.crm.services.SyncService.enqueueWork(PostCallActivity.this, new Intent());
                } catch (Exception e) {
                    Log.e(TAG, "Error triggering SyncService", e);
                }
                handleSuccess(action);
            } else {
                isSubmitting = false;
                if (btnSubmit != null) btnSubmit.setEnabled(true);
                if (btnSaveStop != null) btnSaveStop.setEnabled(true);
                Toast.makeText(this, "Failed to save offline", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            isSubmitting = false;
            if (btnSubmit != null) btnSubmit.setEnabled(true);
            if (btnSaveStop != null) btnSaveStop.setEnabled(true);
            Toast.makeText(this, "Error saving: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Filled by the online reply and reset to null by the offline paths; withExtra reads it.
     */
    private String successExtra = null;

    // Success message plus the server's extra line, when there is one.
    private String withExtra(String base) {
        // For example base "Call logged!" with extra "X" gives "Call logged! · X"; null or empty
        // extra gives the base alone.
        return (successExtra == null || successExtra.isEmpty()) ? base : base + " · " + successExtra;
    }

    private void handleSuccess(String action) {
        // Coach signal: CRM action taken; never affects the save.
        try {
            // The coach signal is wrapped so it can never affect the save.
            JSONObject s = new JSONObject();
            s.put("what", "disposition");
            if (leadId != null && !leadId.isEmpty()) s.put("lead_id", leadId);
            if (selectedDispositionId != null && !selectedDispositionId.isEmpty()) s.put("disposition_id", selectedDispositionId);
            com.evroria.crm.coach.CoachEngine.get(this).signal("crm_action", s);
        } catch (Throwable ignore) {}
        // Dial-back goes through the call guard: an allowed call dials and closes, a blocked one
        // just closes with the log message.
        if (dialBackAfterSave) {              // Save & call back → place the call now
            // The call back goes through the call guard first.
            com.evroria.crm.utils.CallGuardUi.check(this, "PostCall.callBackNow", phoneNumber,
                    hasLeadNow() ? leadId : null, null, 0L,
                    reason -> {
                        Toast.makeText(this, withExtra("Saved — calling back…"), Toast.LENGTH_SHORT).show();
                        dialBackNow(); finish();
                    },
                    () -> { Toast.makeText(this, withExtra("Call logged!"), Toast.LENGTH_SHORT).show(); finish(); });
            return;
        }
        // No lead or a plain Submit ends here, with a longer toast when the server added a
        // message.
        if (!hasLeadNow() || "submit".equals(action)) {
            // no lead, or a plain Submit → close the form
            Toast.makeText(this, withExtra("Call logged!"),
                    successExtra == null ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
            finish(); return;
        }
        if ("next".equals(action)) {
            // Uses the saved delay in seconds; values below 1 fall back to 3.
            int delay = PrefsManager.getInstance(this).getCallDelay();   // seconds, default 3
            if (delay < 1) delay = 3;
            Toast.makeText(this, withExtra("Saved! Next call in " + delay + "s..."),
                    successExtra == null ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();

            // countdown banner with pause / call-now controls
            if (tvCountdown != null) { tvCountdown.setText("Next call in " + delay + "s"); tvCountdown.setVisibility(View.VISIBLE); }
            if (countdownBanner != null) countdownBanner.setVisibility(View.VISIBLE);
            countdownPaused = false;
            if (btnCountdownPause != null) btnCountdownPause.setText("Pause");

            // The pending-next flag is written before the timer starts, so the dialer knows a next
            // lead is due even if this screen is killed.
            writePendingNextFlag();
            startAutoReturnTimer(delay);
        } else {
            // Action: STOP
            writePendingStopFlag();
            Toast.makeText(this, withExtra("Saved! Session stopped."),
                    successExtra == null ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void startAutoReturnTimer(int delaySeconds) {
        // A floor of one second keeps the timer from running with zero or a negative length.
        if (delaySeconds < 1) delaySeconds = 1; // safety floor
        countdownRemainingSecs = delaySeconds;
        // A running timer is cancelled first, so pause/resume never leaves two timers counting.
        if (autoReturnTimer != null) autoReturnTimer.cancel();
        autoReturnTimer = new CountDownTimer((long) delaySeconds * 1000, 1000) {
            @Override public void onTick(long millisUntilFinished) {
                // Adds 1 so the first tick shows the full count. For example about 2,999 ms left
                // shows 3.
                int secs = (int)(millisUntilFinished / 1000) + 1;
                countdownRemainingSecs = secs;
                if (tvCountdown != null) tvCountdown.setText("Next call in " + secs + "s");
            }
            @Override public void onFinish() {
                // The broadcast goes out before finishing, so the next lead starts even though
                // this screen closes.
                sendNextLeadBroadcast();
                finish();
            }
        };
        autoReturnTimer.start();
    }

    // Pause cancels the timer; resume restarts it for the remaining seconds.
    private void toggleCountdownPause() {
        // Does nothing when no countdown is running.
        if (autoReturnTimer == null) return;
        if (!countdownPaused) {
            // Cancelling keeps the timer object, so Back and "Call now" still see a countdown.
            autoReturnTimer.cancel();
            countdownPaused = true;
            if (btnCountdownPause != null) btnCountdownPause.setText("Resume");
            // Shows the last ticked second, never below 1.
            if (tvCountdown != null) tvCountdown.setText("Paused · " + Math.max(1, countdownRemainingSecs) + "s left");
        } else {
            countdownPaused = false;
            if (btnCountdownPause != null) btnCountdownPause.setText("Pause");
            // Restarts a new timer with the remaining seconds.
            startAutoReturnTimer(Math.max(1, countdownRemainingSecs));
        }
    }

    // "Call now" — cancel the countdown and jump straight to the next lead.
    private void skipCountdownAndGoNext() {
        // Cancelled first so onFinish cannot send a second broadcast.
        if (autoReturnTimer != null) autoReturnTimer.cancel();
        sendNextLeadBroadcast();
        finish();
    }

    private void writePendingNextFlag() {
        try {
            // Both flags are written together in one apply(); the next flag is set and the
            // call-ended flag cleared.
            android.content.SharedPreferences sp = getSharedPreferences("dialer_state_prefs", MODE_PRIVATE);
            sp.edit()
                    .putBoolean("pending_next_lead", true)
                    .putBoolean("call_ended_pending", false)
                    .apply();
        } catch (Exception e) { Log.e(TAG, "Error writing next flag", e); }
    }

    private void writePendingStopFlag() {
        try {
            // Stop clears both flags, so no next lead is pending.
            android.content.SharedPreferences sp = getSharedPreferences("dialer_state_prefs", MODE_PRIVATE);
            sp.edit()
                    .putBoolean("pending_next_lead", false)
                    .putBoolean("call_ended_pending", false)
                    .apply();
        } catch (Exception e) { Log.e(TAG, "Error writing stop flag", e); }
    }

    private void sendNextLeadBroadcast() {
        Intent nextIntent = new Intent(ACTION_NEXT_LEAD);
        // setPackage limits delivery to receivers in this app.
        nextIntent.setPackage(getPackageName());
        sendBroadcast(nextIntent);
        Log.d(TAG, "ACTION_NEXT_LEAD broadcast sent");
    }

    @Override
    protected void onDestroy() {
        // Cleared before the superclass call; the timer is cancelled so it cannot fire after the
        // activity is gone.
        isShowing = false;
        super.onDestroy();
        if (autoReturnTimer != null) { autoReturnTimer.cancel(); autoReturnTimer = null; }
    }

    @Override
    public void onBackPressed() {
        // If the next-call countdown is running, Back means "call now".
        if (autoReturnTimer != null) { skipCountdownAndGoNext(); return; }
        // During a submit, Back closes the form normally.
        if (isSubmitting) { super.onBackPressed(); return; }
        // Otherwise Back is consumed and only a toast explains what is still needed.
        if (selectedDispositionId == null) {
            Toast.makeText(this, "Please select a call outcome before closing", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Please tap Submit to log the call", Toast.LENGTH_SHORT).show();
        }
    }
}
