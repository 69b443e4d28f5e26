/*
 * Shows the executive's follow-ups as a filterable list and runs the per-row actions against the
 * CRM API. onCreateView binds the views and wires the adapter's row callbacks and the chip
 * listener; onResume then starts loadFollowUps and loadCounts, so the list is fetched again every
 * time the screen becomes visible. currentFilter picks the endpoint, and the loadSequence counter
 * lets only the newest list response reach the adapter. countToday and countOverdue are written by
 * both the list callback and the two count requests and read by updateSubtitle, so the header
 * shows whichever total arrived last.
 */
package com.evroria.crm.fragments;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.chip.Chip;
import com.google.android.material.snackbar.Snackbar;
import com.evroria.crm.LeadDetailActivity;
import com.evroria.crm.MainActivity;
import com.evroria.crm.R;
import com.evroria.crm.adapters.FollowUpAdapter;
import com.evroria.crm.coach.CoachEngine;
import com.evroria.crm.data.ApiClient;
import com.evroria.crm.data.PrefsManager;
import com.evroria.crm.services.CallTrackingService;
import com.evroria.crm.utils.CallGuardUi;
import com.evroria.crm.utils.PermissionUtils;
import com.evroria.crm.utils.PipelineRules;
import com.evroria.crm.utils.SimUtils;
import com.evroria.crm.utils.WhatsAppLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Follow-ups screen for the executive.
 *
 * Loads {@code /mobile/followups?today=1&perPage=50} by default with filter chips for
 * Today / Upcoming / Overdue / Completed. Per-card actions:
 *  - Card tap / "Open lead" → {@link LeadDetailActivity}
 *  - Call  → {@link #makeCall(String, String, String)} (existing call-tracking path)
 *  - WhatsApp → opens {@code https://wa.me/<digits>} via {@link #openWhatsApp(JSONObject)}
 *  - Done  → POST {@code /mobile/followups/complete} {@code {followup_id}}
 *  - Overflow → popup menu: Reschedule, Open lead
 */
public class FollowUpsFragment extends Fragment {

    /**
     * Tag used by every Log call in this fragment.
     */
    private static final String TAG = "FollowUpsFragment";
    /**
     * Request code used when the guard continuation in callFollowUp asks for CALL_PHONE; makeCall
     * asks for its own permission set with a separate code, 100.
     */
    private static final int PERMISSION_REQUEST_CALL = 101;

    /**
     * Item ids for the overflow PopupMenu built in showMoreMenu; its click listener matches on
     * these values, so they must stay distinct.
     */
    private static final int MENU_RESCHEDULE = 1;
    private static final int MENU_OPEN_LEAD = 2;

    private ApiClient apiClient;
    private PrefsManager prefs;
    private FollowUpAdapter adapter;
    private View rootView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout emptyState;
    private TextView emptyMessage;
    private TextView emptySubtitle;
    private TextView subtitle;
    private ProgressBar loadingBar;
    private Chip chipToday;
    private Chip chipUpcoming;
    private Chip chipOverdue;
    private Chip chipCompleted;

    /** Currently active filter — one of "today", "upcoming", "overdue", "done". */
    private String currentFilter = "today";
    private boolean isLoading = false;

    /** Latest server totals so the subtitle can describe what the user is looking at. */
    private int countToday = -1;
    /**
     * Both totals start at -1, meaning not known yet; updateSubtitle shows a neutral line until at
     * least one becomes non-negative, and then treats a still-negative one as zero.
     */
    private int countOverdue = -1;

    private final SimpleDateFormat apiFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Locale.US keeps weekday and month names in English whatever the device locale; this format
     * is used for the reschedule confirmation snackbar.
     */
    private final SimpleDateFormat prettyFormat = new SimpleDateFormat("EEE d MMM, h:mm a", Locale.US);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_followups, container, false);
        // Kept as the Snackbar anchor; showSnack does nothing while it is null.
        rootView = view;

        // requireContext throws if the fragment is not attached, which holds here because
        // onCreateView runs after attach.
        apiClient = ApiClient.getInstance(requireContext());
        prefs = PrefsManager.getInstance(requireContext());

        recyclerView = view.findViewById(R.id.followups_list);
        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        emptyState = view.findViewById(R.id.empty_state);
        emptyMessage = view.findViewById(R.id.empty_message);
        emptySubtitle = view.findViewById(R.id.empty_subtitle);
        subtitle = view.findViewById(R.id.followups_subtitle);
        loadingBar = view.findViewById(R.id.loading_bar);
        chipToday = view.findViewById(R.id.chip_today);
        chipUpcoming = view.findViewById(R.id.chip_upcoming);
        chipOverdue = view.findViewById(R.id.chip_overdue);
        chipCompleted = view.findViewById(R.id.chip_completed);

        // The re-call button is optional in the layout; when present it opens RecallFragment only
        // if the host is MainActivity, and otherwise the tap does nothing.
        View recallBtn = view.findViewById(R.id.btn_recall_list);
        if (recallBtn != null) {
            recallBtn.setOnClickListener(v -> {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).openSubScreen(new RecallFragment(), "Re-call list");
                }
            });
        }

        // The adapter must exist before any load, because the list callbacks write straight into
        // it; onResume, which starts the first load, always comes after onCreateView.
        setupRecyclerView();
        setupFilterChips();

        // Pull-to-refresh reloads both the list and the header counts; finishLoading stops the
        // swipe indicator when the list request ends.
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(this::refreshFollowUps);
            swipeRefresh.setColorSchemeResources(R.color.primary, R.color.accent);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume fetches again, so coming back from lead detail, a call or WhatsApp shows
        // fresh rows and totals.
        if (isAdded()) {
            loadFollowUps();
            loadCounts();
            // We may just have come back from a WhatsApp chat opened via openWhatsApp
            // below; let WhatsAppLog handle any pending send and reload afterwards.
            WhatsAppLog.offerIfPending(requireContext(), apiClient, this::loadFollowUps);
        }
    }

    /**
     * Each adapter callback hands a row's JSON object (and, for overflow, the anchor view) to one
     * action method here; the adapter holds the rows and this fragment keeps no copy.
     */
    private void setupRecyclerView() {
        adapter = new FollowUpAdapter(requireContext());
        adapter.setOnFollowUpClickListener(this::openLead);
        adapter.setOnCallClickListener(this::callFollowUp);
        adapter.setOnWhatsAppClickListener(this::openWhatsApp);
        adapter.setOnDoneClickListener(this::markDone);
        adapter.setOnMoreClickListener(this::showMoreMenu);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
    }

    private void setupFilterChips() {
        // One listener serves all four chips; it maps the tapped view id to a filter key, and any
        // other id is treated as today.
        View.OnClickListener chipClickListener = v -> {
            int viewId = v.getId();
            String next;
            if (viewId == R.id.chip_overdue) {
                next = "overdue";
            } else if (viewId == R.id.chip_upcoming) {
                next = "upcoming";
            } else if (viewId == R.id.chip_completed) {
                next = "done";
            } else {
                next = "today";
            }

            // Every chip's checked state is set explicitly so the tapped chip ends up checked and
            // the rest unchecked, even when the tapped chip was already the active one.
            if (chipToday != null) {
                chipToday.setChecked(viewId == R.id.chip_today);
            }
            if (chipOverdue != null) {
                chipOverdue.setChecked(viewId == R.id.chip_overdue);
            }
            if (chipUpcoming != null) {
                chipUpcoming.setChecked(viewId == R.id.chip_upcoming);
            }
            if (chipCompleted != null) {
                chipCompleted.setChecked(viewId == R.id.chip_completed);
            }

            // Tapping the active chip only restores its check mark; no request is made and the
            // scroll position is kept.
            if (next.equals(currentFilter)) {
                return;
            }
            currentFilter = next;
            if (recyclerView != null) {
                // The old scroll position referred to the previous filter's rows, so the list
                // starts from the top.
                recyclerView.scrollToPosition(0);
            }
            loadFollowUps();
        };

        if (chipToday != null) {
            chipToday.setOnClickListener(chipClickListener);
        }
        if (chipUpcoming != null) {
            chipUpcoming.setOnClickListener(chipClickListener);
        }
        if (chipOverdue != null) {
            chipOverdue.setOnClickListener(chipClickListener);
        }
        if (chipCompleted != null) {
            chipCompleted.setOnClickListener(chipClickListener);
        }
    }

    /**
     * Maps a filter key to its query; every list asks for at most 50 rows, and "done" means
     * completed in the last 30 days. Unknown keys fall back to today.
     */
    private String endpointForFilter(String filter) {
        switch (filter) {
            case "overdue":
                return "/mobile/followups?overdue=1&perPage=50";
            case "upcoming":
                return "/mobile/followups?upcoming=1&perPage=50";
            case "done":
                return "/mobile/followups?completed_days=30&perPage=50";
            case "today":
            default:
                return "/mobile/followups?today=1&perPage=50";
        }
    }

    private void loadFollowUps() {
        if (!isAdded()) {
            return;
        }
        // Each call takes a new ticket and the callbacks return early when theirs is no longer the
        // latest. Example: tap Overdue (seq 1), then Upcoming (seq 2); if the overdue reply
        // arrives last, 1 != 2, so it is dropped and the upcoming rows stay.
        final int seq = ++loadSequence;
        // The filter is captured now, so the callback labels rows and totals with the filter that
        // was actually requested even if currentFilter changes before the reply.
        final String filter = currentFilter;
        isLoading = true;
        if (loadingBar != null) {
            loadingBar.setVisibility(View.VISIBLE);
        }

        apiClient.get(endpointForFilter(filter), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!isAdded() || seq != loadSequence) {
                    return;
                }
                finishLoading();

                List<JSONObject> list = new ArrayList<>();
                // Anything other than success true with a data object leaves the list empty, so
                // the adapter is cleared and the non-error empty state for the filter appears.
                if (response != null && response.optBoolean("success", false)) {
                    JSONObject dataObj = response.optJSONObject("data");
                    if (dataObj != null) {
                        JSONArray arr = dataObj.optJSONArray("data");
                        if (arr != null) {
                            // Entries that are not JSON objects are skipped rather than failing
                            // the whole load.
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject o = arr.optJSONObject(i);
                                if (o != null) {
                                    list.add(o);
                                }
                            }
                        }
                        // Paginated envelope:
                        // { success: true, data: { data: [...], total | pagination: {total,...} } }
                        int total = readTotal(dataObj, list.size());
                        // Only the today and overdue lists feed the header totals; upcoming and
                        // done totals are not kept.
                        if ("today".equals(filter)) {
                            countToday = total;
                        } else if ("overdue".equals(filter)) {
                            countOverdue = total;
                        }
                        updateSubtitle();
                    }
                }

                adapter.setFollowUps(list, filter);
                showEmptyStateIfNeeded(list.isEmpty(), false);
            }

            @Override
            public void onError(String error) {
                // Same guard as on success, so an error from a superseded request cannot blank the
                // newer list.
                if (!isAdded() || seq != loadSequence) {
                    return;
                }
                finishLoading();
                Log.e(TAG, "Error loading follow-ups: " + error);
                // On failure the old rows are cleared rather than kept, and the error variant of
                // the empty state tells the user to pull down to retry.
                adapter.setFollowUps(new ArrayList<>(), filter);
                showEmptyStateIfNeeded(true, true);
                showSnack(error != null && !error.isEmpty() ? error : "Could not load follow-ups");
            }
        });
    }

    /** Sequence gate so a fast double-tap on chips doesn't paint stale results. */
    private int loadSequence = 0;

    /**
     * Shared by the success and error paths of the list load; it hides both the inline bar and the
     * swipe indicator, whichever of them started the load.
     */
    private void finishLoading() {
        isLoading = false;
        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
        }
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Extract a "total" integer from the paginator wrapper. Prefer the explicit
     * top-level {@code total} field, fall back to {@code pagination.total}, then
     * to {@code fallback} (typically {@code data.length()}).
     */
    private int readTotal(JSONObject dataObj, int fallback) {
        // Example: {total: 73, data: [50 rows]} returns 73; {pagination: {total: 12}} returns 12;
        // with neither, the caller's fallback (the row count) is used. optInt also returns the
        // fallback when total is present but not numeric.
        if (dataObj == null) {
            return fallback;
        }
        // has() is checked first, so a top-level total wins even when a pagination object is also
        // present.
        if (dataObj.has("total")) {
            return dataObj.optInt("total", fallback);
        }
        JSONObject pagination = dataObj.optJSONObject("pagination");
        if (pagination != null) {
            return pagination.optInt("total", fallback);
        }
        return fallback;
    }

    /**
     * Two cheap GETs (perPage=10) used only to populate the subtitle counts. The full
     * list call above is the source of truth for the visible rows; this just gives the
     * header a quick "X due today · Y overdue" summary without waiting in serial.
     */
    private void loadCounts() {
        if (!isAdded()) {
            return;
        }
        // The two requests run in parallel and each updates the subtitle as it arrives; unlike the
        // list load they do not check the success flag, only whether a data object exists.
        apiClient.get("/mobile/followups?today=1&perPage=10", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // There is no sequence gate here, so a later reply simply overwrites countToday,
                // including a value just written by loadFollowUps.
                if (!isAdded()) {
                    return;
                }
                JSONObject data = response != null ? response.optJSONObject("data") : null;
                if (data != null) {
                    JSONArray arr = data.optJSONArray("data");
                    // With perPage=10 the array holds at most 10 rows, so the fallback can
                    // undercount when the server sends no total; readTotal prefers the server's
                    // figure.
                    countToday = readTotal(data, arr != null ? arr.length() : 0);
                    updateSubtitle();
                }
            }

            @Override
            public void onError(String error) {
                // Failures are only logged, so the header keeps whatever totals it already had.
                Log.w(TAG, "today count failed: " + error);
            }
        });
        apiClient.get("/mobile/followups?overdue=1&perPage=10", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!isAdded()) {
                    return;
                }
                JSONObject data = response != null ? response.optJSONObject("data") : null;
                if (data != null) {
                    JSONArray arr = data.optJSONArray("data");
                    // Same derivation as the today count, feeding the overdue half of the
                    // subtitle.
                    countOverdue = readTotal(data, arr != null ? arr.length() : 0);
                    updateSubtitle();
                }
            }

            @Override
            public void onError(String error) {
                Log.w(TAG, "overdue count failed: " + error);
            }
        });
    }

    private void updateSubtitle() {
        if (subtitle == null || getContext() == null) {
            return;
        }
        // Example: countToday 3 with countOverdue -1 gives "3 due today · 0 overdue" in the
        // secondary colour; countToday 0 with countOverdue 2 gives "0 due today · 2 overdue" in
        // dark red.
        if (countToday < 0 && countOverdue < 0) {
            subtitle.setText("Your schedule at a glance");
            return;
        }
        int t = Math.max(countToday, 0);
        int o = Math.max(countOverdue, 0);
        // Reached only when at least one total is known and both clamp to zero.
        if (t == 0 && o == 0) {
            subtitle.setText("All clear · nothing due today");
            subtitle.setTextColor(ContextCompat.getColor(getContext(), R.color.text_secondary));
            return;
        }
        String text = t + " due today · " + o + " overdue";
        subtitle.setText(text);
        subtitle.setTextColor(ContextCompat.getColor(getContext(),
                o > 0 ? R.color.status_red_dark : R.color.text_secondary));
    }

    /**
     * Used by pull-to-refresh and after a successful reschedule; the list and both count requests
     * start together without waiting for each other.
     */
    private void refreshFollowUps() {
        loadFollowUps();
        loadCounts();
    }

    // ─── Card actions ───────────────────────────────────────────────────────

    private void openLead(JSONObject followUp) {
        if (followUp == null || !isAdded()) {
            return;
        }
        String leadId = FollowUpAdapter.safeStr(followUp.optString("lead_id", ""), "");
        // A row without lead_id cannot open the detail screen, so the user gets a snackbar
        // instead.
        if (leadId.isEmpty()) {
            showSnack("This follow-up has no linked lead");
            return;
        }
        Intent intent = new Intent(getActivity(), LeadDetailActivity.class);
        // LeadDetailActivity receives the id as a String under the lead_id extra.
        intent.putExtra("lead_id", leadId);
        startActivity(intent);
    }

    private void callFollowUp(JSONObject followUp) {
        if (followUp == null || !isAdded()) {
            return;
        }
        String phone = FollowUpAdapter.safeStr(followUp.optString("lead_phone", ""), "");
        String leadId = FollowUpAdapter.safeStr(followUp.optString("lead_id", ""), "");
        String leadName = FollowUpAdapter.safeStr(followUp.optString("lead_name", ""), "");

        // Without a phone number the guard is never consulted; a Toast is shown and nothing else
        // happens.
        if (phone.isEmpty()) {
            Toast.makeText(requireContext(), "No phone number available", Toast.LENGTH_SHORT).show();
            return;
        }

        // CallGuardUi.check receives the row's can_call object and whether a follow-up with this
        // person falls today at the current time; the lambda is the continuation that goes on to
        // dial, and it checks isAdded again because it may run later.
        CallGuardUi.check(requireActivity(), "FollowUps.call", phone, leadId, followUp.optJSONObject("can_call"),
                CallGuardUi.personFollowupToday(followUp, System.currentTimeMillis()), reason -> {
                    if (!isAdded()) return;
                    // When CALL_PHONE is missing the continuation only requests it; this method
                    // does not dial afterwards, so the user taps Call again once it is granted.
                    if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(requireActivity(),
                                new String[]{Manifest.permission.CALL_PHONE},
                                PERMISSION_REQUEST_CALL);
                    } else {
                        makeCall(phone, leadId, leadName);
                    }
                });
    }

    private void makeCall(String phone, String leadId, String leadName) {
        if (!isAdded()) {
            return;
        }
        // Dialing needs both the call and phone-state permissions; if either is missing, the app's
        // permission set is requested with code 100 and no call is placed.
        if (!PermissionUtils.hasCallPermission(requireContext())
                || !PermissionUtils.hasPhoneStatePermission(requireContext())) {
            PermissionUtils.requestAppPermissions(requireActivity(), 100);
            return;
        }

        try {
            // The tracking service is started before the dial, carrying phone, lead id and name,
            // so it is already running when the call begins; if it fails to start, the method
            // returns without calling.
            Intent serviceIntent = new Intent(requireContext(), CallTrackingService.class);
            serviceIntent.putExtra("phone_number", phone);
            serviceIntent.putExtra("lead_id", leadId);
            serviceIntent.putExtra("lead_name", leadName);

            try {
                ContextCompat.startForegroundService(requireContext(), serviceIntent);
            } catch (Exception e) {
                Log.e(TAG, "Error starting foreground service", e);
                if (isAdded()) {
                    Toast.makeText(requireContext(), "Error starting call tracking", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            // The call goes out on the SIM slot that SimUtils reports as preferred.
            int preferredSim = SimUtils.getPreferredSimSlot(requireContext());
            SimUtils.makeCallWithSim(requireContext(), phone, preferredSim);
        } catch (Exception e) {
            Log.e(TAG, "Error making call", e);
            if (isAdded()) {
                Toast.makeText(requireContext(), "Error making call", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Normalise the lead's phone into the digits-only form used by a wa.me link.
     * A bare 10-digit number gets a "91" prefix, longer numbers pass through as-is,
     * and anything shorter yields an empty string.
     */
    @NonNull
    private static String toWhatsAppNumber(@Nullable String raw) {
        if (raw == null) {
            return "";
        }
        // Example: "0 12345 67890" becomes 01234567890, which has 11 digits and a leading 0, so it
        // drops to 1234567890 and then gains 91, giving 911234567890. A 7-digit input returns
        // empty, which openWhatsApp reports as no valid number.
        String digits = raw.replaceAll("[^0-9]", "");
        if (digits.length() == 11 && digits.startsWith("0")) {
            // Leading 0 trunk prefix → strip it.
            digits = digits.substring(1);
        }
        if (digits.length() == 10) {
            // Default to India (+91) for bare 10-digit numbers.
            return "91" + digits;
        }
        // An 11-digit number without a leading 0, or anything longer, is passed through unchanged
        // as if it already carried a country code.
        if (digits.length() > 10) {
            return digits;
        }
        return "";
    }

    private void openWhatsApp(JSONObject followUp) {
        if (followUp == null || !isAdded()) {
            return;
        }
        String phone = FollowUpAdapter.safeStr(followUp.optString("lead_phone", ""), "");
        String number = toWhatsAppNumber(phone);
        // Numbers under 10 digits produce no link at all rather than a broken chat.
        if (number.isEmpty()) {
            showSnack("No valid phone number for WhatsApp");
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://wa.me/" + number));
            // Remember who we opened WhatsApp for, plus the follow-up id unless it is
            // already completed, so it can be picked up again in onResume.
            WhatsAppLog.remember(
                    followUp.optString("lead_id", ""),
                    followUp.optString("lead_name", ""),
                    "completed".equalsIgnoreCase(followUp.optString("status", ""))
                            ? null : followUp.optString("id", ""));
            // startActivity throws when nothing on the device can open the link, and the catch
            // turns that into a snackbar; WhatsAppLog.remember has already run by then.
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Unable to open WhatsApp", e);
            showSnack("Could not open WhatsApp");
        }
    }

    private void markDone(JSONObject followUp) {
        if (followUp == null || !isAdded()) {
            return;
        }
        // The completion request is keyed by followup_id, so a row without an id is rejected
        // before any network call.
        String id = FollowUpAdapter.safeStr(followUp.optString("id", ""), "");
        if (id.isEmpty()) {
            showSnack("Invalid follow-up");
            return;
        }

        JSONObject body = new JSONObject();
        try {
            // put on a fresh object with a String key; the catch only satisfies the checked
            // JSONException.
            body.put("followup_id", id);
        } catch (Exception ignored) {
        }

        // The inline bar is shown directly rather than through loadFollowUps; both callbacks below
        // hide it again.
        if (loadingBar != null) {
            loadingBar.setVisibility(View.VISIBLE);
        }
        apiClient.post("/mobile/followups/complete", body, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!isAdded()) {
                    return;
                }
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.GONE);
                }
                // A reply only counts as done when success is true; any other body goes to the
                // else branch, which shows the server's message.
                boolean ok = response != null && response.optBoolean("success", false);
                if (ok) {
                    // Feed the coach (best-effort; failures are swallowed).
                    try {
                        JSONObject meta = new JSONObject();
                        meta.put("what", "followup_done");
                        meta.put("followup_id", id);
                        String fuLead = FollowUpAdapter.safeStr(followUp.optString("lead_id", ""), "");
                        if (!fuLead.isEmpty()) meta.put("lead_id", fuLead);
                        // The coach receives meta such as {what: followup_done, followup_id,
                        // lead_id}, with lead_id only when the row has one; anything thrown here
                        // is swallowed so the UI updates still run.
                        CoachEngine.get(requireContext()).signal("crm_action", meta);
                    } catch (Throwable ignore) {
                        // best-effort
                    }
                    // Outside the Done filter the row is removed locally instead of refetching the
                    // list; in the Done filter the list is left as it is.
                    if (!"done".equals(currentFilter)) {
                        adapter.removeFollowUp(id);
                        if (adapter.isEmpty()) {
                            showEmptyStateIfNeeded(true, false);
                        }
                    }
                    // Surface any auto follow-up message derived from the response data.
                    String auto = null;
                    try {
                        // autoFollowupMessage reads the response data and the current time; a null
                        // result or any throw leaves the plain "Marked done" text.
                        auto = PipelineRules
                                .autoFollowupMessage(response.optJSONObject("data"), System.currentTimeMillis());
                    } catch (Throwable ignore) {
                        // best-effort
                    }
                    showSnack(auto != null ? "Marked done · " + auto : "Marked done");
                    // Only the header totals are refreshed here; the list itself is not reloaded.
                    loadCounts();
                } else {
                    String msg = null;
                    if (response != null) {
                        JSONObject data = response.optJSONObject("data");
                        // When a data object exists only data.message is read, even if a top-level
                        // message is also present; an empty result falls back to the default text.
                        msg = data != null
                                ? data.optString("message", "")
                                : response.optString("message", "");
                    }
                    showSnack(msg != null && !msg.isEmpty() ? msg : "Could not mark as done");
                }
            }

            @Override
            public void onError(String error) {
                if (!isAdded()) {
                    return;
                }
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.GONE);
                }
                showSnack(error != null && !error.isEmpty()
                        ? error
                        : "Could not mark as done");
            }
        });
    }

    private void showMoreMenu(@NonNull View anchor, JSONObject followUp) {
        // All three inputs must be present; the popup needs a view to anchor to.
        if (followUp == null || !isAdded() || anchor == null) {
            return;
        }
        PopupMenu popup = new PopupMenu(requireContext(), anchor);
        popup.getMenu().add(0, MENU_RESCHEDULE, 0, "Reschedule");
        popup.getMenu().add(0, MENU_OPEN_LEAD, 1, "Open lead");
        // Returning true marks the item handled; any other id returns false and the menu treats it
        // as not consumed.
        popup.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == MENU_RESCHEDULE) {
                reschedule(followUp);
                return true;
            }
            if (id == MENU_OPEN_LEAD) {
                openLead(followUp);
                return true;
            }
            return false;
        });
        popup.show();
    }

    private void reschedule(final JSONObject followUp) {
        if (followUp == null || !isAdded()) {
            return;
        }
        String id = FollowUpAdapter.safeStr(followUp.optString("id", ""), "");
        if (id.isEmpty()) {
            showSnack("Invalid follow-up");
            return;
        }

        // Pre-fill the date picker with the existing scheduled_at when it's still in
        // the future, otherwise default to "tomorrow at the same hour" (10:00 if unknown)
        // so we don't pop up a stale date.
        final Calendar cal = Calendar.getInstance();
        // The adapter parses scheduled_at, so the dialog starts from the same reading of the time
        // that the row displays.
        Date current = adapter.parseScheduledAt(followUp.optString("scheduled_at", ""));
        // Example: scheduled_at was yesterday 15:30 and it is now today 09:00; the time is past,
        // so cal keeps today's date, takes 15:30, then moves one day on, giving tomorrow 15:30. A
        // future value is used unchanged; an unparseable one gives tomorrow 10:00.
        if (current != null && current.getTime() > System.currentTimeMillis()) {
            cal.setTime(current);
        } else {
            Date fallback = current;
            if (fallback != null) {
                Calendar c = Calendar.getInstance();
                c.setTime(fallback);
                cal.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
            } else {
                cal.set(Calendar.HOUR_OF_DAY, 10);
                cal.set(Calendar.MINUTE, 0);
            }
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Seconds and milliseconds are cleared so the pre-filled time sits on a whole minute.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        DatePickerDialog datePicker = new DatePickerDialog(
                requireContext(),
                (dpView, year, month, day) -> {
                    if (!isAdded()) {
                        return;
                    }
                    // The picker's month is 0-based like Calendar.MONTH, so it is copied
                    // unchanged; cal is shared by both dialogs and holds the chosen date when the
                    // time picker opens.
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, month);
                    cal.set(Calendar.DAY_OF_MONTH, day);

                    // The time picker opens only after a date is chosen and starts at cal's hour
                    // and minute; the final false selects 12-hour mode.
                    TimePickerDialog timePicker = new TimePickerDialog(
                            requireContext(),
                            (tpView, hour, minute) -> {
                                if (!isAdded()) {
                                    return;
                                }
                                cal.set(Calendar.HOUR_OF_DAY, hour);
                                cal.set(Calendar.MINUTE, minute);
                                cal.set(Calendar.SECOND, 0);
                                // The date picker blocks only days before today, so a past time on
                                // today's date is caught here; on rejection nothing is sent and
                                // the user opens Reschedule again from the menu.
                                if (!PipelineRules.isFutureEnough(cal.getTimeInMillis(), System.currentTimeMillis())) {
                                    showSnack("Pick a time in the future");
                                    return;
                                }
                                submitReschedule(id, cal.getTime());
                            },
                            cal.get(Calendar.HOUR_OF_DAY),
                            cal.get(Calendar.MINUTE),
                            false);
                    timePicker.setTitle("Pick a time");
                    timePicker.show();
                },
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));
        // minDate is local midnight at the start of today, so today itself stays selectable.
        Calendar minDate = Calendar.getInstance();
        minDate.set(Calendar.HOUR_OF_DAY, 0);
        minDate.set(Calendar.MINUTE, 0);
        minDate.set(Calendar.SECOND, 0);
        minDate.set(Calendar.MILLISECOND, 0);
        datePicker.getDatePicker().setMinDate(minDate.getTimeInMillis());
        datePicker.setTitle("Reschedule follow-up");
        datePicker.show();
    }

    private void submitReschedule(String id, Date when) {
        if (!isAdded()) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("followup_id", id);
            // scheduled_at is formatted by PipelineRules.iso for the request, while the
            // confirmation snackbar below uses prettyFormat.
            body.put("scheduled_at",
                    PipelineRules.iso(when));
        } catch (Exception ignored) {
        }

        if (loadingBar != null) {
            loadingBar.setVisibility(View.VISIBLE);
        }
        apiClient.post("/mobile/followups/reschedule", body, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!isAdded()) {
                    return;
                }
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.GONE);
                }
                boolean ok = response != null && response.optBoolean("success", false);
                if (ok) {
                    showSnack("Rescheduled to " + prettyFormat.format(when));
                    // Both the list and the counts are reloaded because the new time can move the
                    // row into a different filter.
                    refreshFollowUps();
                } else {
                    String msg = null;
                    if (response != null) {
                        // The same message rule as in markDone: data.message when a data object
                        // exists, otherwise the top-level message.
                        JSONObject data = response.optJSONObject("data");
                        msg = data != null
                                ? data.optString("message", "")
                                : response.optString("message", "");
                    }
                    showSnack(msg != null && !msg.isEmpty() ? msg : "Could not reschedule");
                }
            }

            @Override
            public void onError(String error) {
                if (!isAdded()) {
                    return;
                }
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.GONE);
                }
                showSnack(error != null && !error.isEmpty()
                        ? error
                        : "Could not reschedule");
            }
        });
    }

    private void showSnack(@Nullable String message) {
        // Null messages are dropped; callers pass their own fallback text when the server supplies
        // none.
        if (!isAdded() || rootView == null || message == null) {
            return;
        }
        try {
            Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT).show();
        } catch (Exception ignored) {
            // Snackbar.make throws when it cannot find a suitable parent for rootView, so the same
            // message is shown as a Toast instead.
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Swaps between the list and the empty panel; the panel's text is only chosen when the list is
     * empty.
     */
    private void showEmptyStateIfNeeded(boolean isEmpty, boolean isError) {
        if (emptyState != null) {
            emptyState.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }
        if (!isEmpty) {
            return;
        }

        String title;
        String body;
        // An error takes precedence over the filter text; otherwise the text follows
        // currentFilter, and any unknown key gets the today wording.
        if (isError) {
            title = "Could not load follow-ups";
            body = "Pull down to retry.";
        } else {
            switch (currentFilter) {
                case "overdue":
                    title = "No overdue follow-ups";
                    body = "Nice — everything is on time.";
                    break;
                case "upcoming":
                    title = "Nothing scheduled";
                    body = "Follow-ups you set for the next 30 days will show up here.";
                    break;
                case "done":
                    title = "No completed follow-ups";
                    body = "Nothing marked done in the last 30 days.";
                    break;
                case "today":
                default:
                    title = "Nothing due today";
                    body = "You're clear. Take the next lead from the dialer.";
                    break;
            }
        }

        if (emptyMessage != null) {
            emptyMessage.setText(title);
        }
        if (emptySubtitle != null) {
            emptySubtitle.setText(body);
        }
    }
}
