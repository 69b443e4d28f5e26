/*
 * Shows a paged list of call logs with four filter chips, a "mine"/"team" scope switch, a row of
 * team-member chips and inline recording playback. The filter, scope and agent fields feed
 * buildEndpoint. Every change to them stops playback and calls refreshCallLogs, which restarts
 * paging at page 1. Scrolling near the end fetches the next page and appends it. The call-log
 * response also switches the team feature on or off. Playback is driven through the shared
 * RecordingPlayer, whose listener callbacks push per-row state into the adapter. The static preset
 * fields must be set before the view is created, or they are not applied.
 */
package com.evroria.crm.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipDrawable;
import com.evroria.crm.LeadDetailActivity;
import com.evroria.crm.MainActivity;
import com.evroria.crm.R;
import com.evroria.crm.adapters.CallLogAdapter;
import com.evroria.crm.data.ApiClient;
import com.evroria.crm.data.PrefsManager;
import com.evroria.crm.utils.RecordingPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements RecordingPlayer.Listener because togglePlayback passes this fragment to the player,
 * so player events come back here and update the adapter's playback row.
 */
public class CallLogsFragment extends Fragment
        implements RecordingPlayer.Listener {

    private static final String TAG = "CallLogsFragment";

    /**
     * Both values are sent as the scope query parameter and are compared to choose the segment
     * styling and whether agent names are shown.
     */
    private static final String SCOPE_MINE = "mine";
    private static final String SCOPE_TEAM = "team";

    // Preset: when set before the fragment is created it is consumed once
    // and the fragment starts on that agent's team view.
    public static String PRESET_AGENT_ID = null;
    /**
     * Read only inside the PRESET_AGENT_ID branch of onCreateView, so a filter preset set without
     * an agent preset is not applied and stays set.
     */
    public static String PRESET_FILTER = null;

    // ── VIEWS ─────────────────────────────────────────────────────────────
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private LinearLayout emptyState;
    private ProgressBar loadingBar;
    private TextView tvTotalCount;
    private ImageView btnRefresh;

    // Scope segment + team member chips (hidden unless team is enabled)
    private LinearLayout segmentScope;
    private TextView segMine;
    private TextView segTeam;
    private HorizontalScrollView teamScroll;
    private LinearLayout teamChipContainer;

    // Chips
    private Chip chipAll;
    private Chip chipToday;
    private Chip chipConnected;
    private Chip chipNotConnected;

    // ── STATE ─────────────────────────────────────────────────────────────
    private CallLogAdapter adapter;
    private ApiClient apiClient;
    private PrefsManager prefsManager;

    /**
     * One of "all", "today", "connected" or "not_connected", matching the four chips; it is
     * appended as the filter parameter.
     */
    private String currentFilter = "all";
    private String currentScope = SCOPE_MINE;
    private String currentAgentId = "";   // "" = everyone in the team scope

    /**
     * One-based page number; loadNextPage increments it before requesting, and a failed page
     * request steps it back.
     */
    private int currentPage = 1;
    private static final int PAGE_SIZE = 30;
    /**
     * isLoading blocks overlapping requests, and hasMorePages stops scroll-triggered paging once
     * the server reports no more rows.
     */
    private boolean isLoading = false;
    private boolean hasMorePages = true;
    /**
     * Server-reported total; 0 means unknown, and updateTotalCount then counts the rows in the
     * adapter instead.
     */
    private int totalCallCount = 0;
    /**
     * Increased for each request; a callback whose captured serial no longer matches is a stale
     * response and is dropped.
     */
    private int requestSerial = 0;

    // Team support — discovered from the API
    private boolean teamEnabled = false;
    /**
     * A successful fetch of /mobile/team sets teamLoaded so the list is fetched only once;
     * teamLoading blocks a second fetch while one is in flight, and an error leaves teamLoaded
     * false so the next call retries.
     */
    private boolean teamLoaded = false;
    private boolean teamLoading = false;
    /**
     * Holds only members with a non-empty id that is not "null", in chip order after the
     * "Everyone" chip; selectAgent maps chip index i to entry i - 1.
     */
    private final List<JSONObject> teamMembers = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_call_logs, container, false);

        // Setup order matters: initViews fills the view fields used by every later step, and
        // setupRecyclerView creates the adapter before setupScope calls renderScope, which uses
        // the adapter to set the agent column.
        apiClient = ApiClient.getInstance(requireContext());
        prefsManager = PrefsManager.getInstance(requireContext());

        initViews(view);
        setupRecyclerView();
        setupChips();
        setupScope();
        setupSwipeRefresh();
        setupBackButton(view);

        // Preset applied (and consumed) before the first load in onResume
        boolean handled = false;
        // Clearing the static field consumes the preset, so a later recreation of the fragment
        // starts on the "mine" scope again.
        if (PRESET_AGENT_ID != null) {
            String preset = PRESET_AGENT_ID;
            PRESET_AGENT_ID = null;
            if (PRESET_FILTER != null) {
                currentFilter = PRESET_FILTER;
                PRESET_FILTER = null;
                // Sync the four filter chips with the preset filter
                if (chipAll != null) chipAll.setChecked("all".equals(currentFilter));
                if (chipToday != null) chipToday.setChecked("today".equals(currentFilter));
                if (chipConnected != null) chipConnected.setChecked("connected".equals(currentFilter));
                if (chipNotConnected != null) chipNotConnected.setChecked("not_connected".equals(currentFilter));
            }
            // No request is made here; the first load comes from onResume, so it is already scoped
            // to the team and the preset agent.
            currentScope = SCOPE_TEAM;
            currentAgentId = preset;
            handled = true;
            renderScope();
        }
        if (handled) {
            // Builds the member chips so that the chip whose id equals the preset agent is shown
            // checked.
            loadTeamMembers();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads from page 1, including a return from LeadDetailActivity.
        refreshCallLogs();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopPlayback();
    }

    @Override
    public void onDestroyView() {
        stopPlayback();
        // stopPlayback runs first, so the adapter's playback row is cleared before the player
        // obtained from getInstance is released.
        RecordingPlayer.getInstance().release();
        super.onDestroyView();
    }

    // ── INIT ──────────────────────────────────────────────────────────────
    private void initViews(View view) {
        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        recyclerView = view.findViewById(R.id.call_logs_list);
        emptyState = view.findViewById(R.id.empty_state);
        loadingBar = view.findViewById(R.id.loading_bar);
        tvTotalCount = view.findViewById(R.id.tv_total_count);
        btnRefresh = view.findViewById(R.id.btn_refresh);

        segmentScope = view.findViewById(R.id.segment_scope);
        segMine = view.findViewById(R.id.seg_mine);
        segTeam = view.findViewById(R.id.seg_team);
        teamScroll = view.findViewById(R.id.team_scroll);
        teamChipContainer = view.findViewById(R.id.team_chip_container);

        chipAll = view.findViewById(R.id.chip_all);
        chipToday = view.findViewById(R.id.chip_today_logs);
        chipConnected = view.findViewById(R.id.chip_connected_logs);
        chipNotConnected = view.findViewById(R.id.chip_not_connected_logs);

        if (btnRefresh != null) {
            btnRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A button press does not start SwipeRefreshLayout's indicator by itself; both
                    // load callbacks turn it off again.
                    if (swipeRefresh != null) swipeRefresh.setRefreshing(true);
                    refreshCallLogs();
                }
            });
        }
    }

    private void setupRecyclerView() {
        // A row tap opens the lead, and a play tap toggles that row's recording; the position is
        // ignored because playback is keyed by call id.
        adapter = new CallLogAdapter(new CallLogAdapter.OnCallLogClickListener() {
            @Override
            public void onCallLogClick(JSONObject callLog) {
                openLead(callLog);
            }
        });
        adapter.setOnPlayClickListener(new CallLogAdapter.OnPlayClickListener() {
            @Override
            public void onPlayClick(JSONObject callLog, int position) {
                togglePlayback(callLog);
            }
        });

        final LinearLayoutManager layoutManager =
                new LinearLayoutManager(requireContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        // Without change animations, rows that are re-bound for playback updates are redrawn in
        // place instead of cross-fading.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                // Only downward scrolls can trigger paging.
                if (dy <= 0) return;
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                // Loads when the last visible row is within 5 of the end; for example, 10 visible
                // rows from position 15 of 30 gives 10 + 15 + 5 = 30 ≥ 30, so it loads.
                if (!isLoading && hasMorePages &&
                        (visibleItemCount + firstVisibleItem + 5) >= totalItemCount) {
                    loadNextPage();
                }
            }
        });
    }

    private void openLead(JSONObject callLog) {
        if (!isAdded() || callLog == null) return;
        // optString yields the text "null" for a JSON null, so both an empty string and "null"
        // mean there is no lead.
        String leadId = callLog.optString("lead_id", "");
        android.content.Intent intent = new android.content.Intent(
                requireContext(), LeadDetailActivity.class);
        // With no lead, the phone number is taken from phone_number, then from phone, then left
        // empty.
        if (leadId.isEmpty() || "null".equalsIgnoreCase(leadId)) {
            // Unknown number — pass the phone number instead of a lead id
            intent.putExtra("unknown_phone",
                    callLog.optString("phone_number",
                            callLog.optString("phone", "")));
        } else {
            intent.putExtra("lead_id", leadId);
        }
        startActivity(intent);
    }

    private void setupChips() {
        // One listener for all four chips
        View.OnClickListener chipClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting all four checked states by hand makes the chips act as a single-choice
                // group, and re-checks a chip that a re-tap had just unchecked.
                int clickedId = v.getId();

                chipAll.setChecked(clickedId == R.id.chip_all);
                chipToday.setChecked(clickedId == R.id.chip_today_logs);
                chipConnected.setChecked(clickedId == R.id.chip_connected_logs);
                chipNotConnected.setChecked(clickedId == R.id.chip_not_connected_logs);

                String next = currentFilter;
                if (clickedId == R.id.chip_all) next = "all";
                else if (clickedId == R.id.chip_today_logs) next = "today";
                else if (clickedId == R.id.chip_connected_logs) next = "connected";
                else if (clickedId == R.id.chip_not_connected_logs) next = "not_connected";

                // A re-tap keeps the checked state restored above and skips the reload.
                if (next.equals(currentFilter)) return; // guard re-taps
                currentFilter = next;
                // Playback stops before the reload because the playing row may not be in the newly
                // filtered list.
                stopPlayback();
                refreshCallLogs();
            }
        };

        chipAll.setOnClickListener(chipClick);
        chipToday.setOnClickListener(chipClick);
        chipConnected.setOnClickListener(chipClick);
        chipNotConnected.setOnClickListener(chipClick);
    }

    // ── SCOPE (my calls / team calls) ─────────────────────────────────────
    private void setupScope() {
        if (segMine != null) {
            segMine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectScope(SCOPE_MINE);
                }
            });
        }
        if (segTeam != null) {
            segTeam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectScope(SCOPE_TEAM);
                }
            });
        }
        renderScope();
    }

    private void selectScope(String scope) {
        // Switching scope always resets the agent to "Everyone"; tapping the current scope does
        // nothing.
        if (scope.equals(currentScope)) return;
        currentScope = scope;
        currentAgentId = "";
        renderScope();
        // The member fetch runs at most once; later team selections only re-render chips from the
        // cached list.
        if (SCOPE_TEAM.equals(scope)) loadTeamMembers();
        stopPlayback();
        refreshCallLogs();
    }

    private void renderScope() {
        // Guards calls made from asynchronous callbacks after the fragment has been detached.
        if (!isAdded()) return;
        Context ctx = requireContext();
        boolean team = SCOPE_TEAM.equals(currentScope);

        if (segMine != null) {
            // A resource id of 0 removes the highlighted background from the segment that is not
            // selected.
            segMine.setBackgroundResource(team ? 0 : R.drawable.bg_segment_on);
            segMine.setTextColor(ContextCompat.getColor(ctx,
                    team ? R.color.text_secondary : R.color.text_primary));
        }
        if (segTeam != null) {
            segTeam.setBackgroundResource(team ? R.drawable.bg_segment_on : 0);
            segTeam.setTextColor(ContextCompat.getColor(ctx,
                    team ? R.color.text_primary : R.color.text_secondary));
        }

        if (segmentScope != null) {
            // teamEnabled starts false, so the first call from setupScope hides the segment until
            // a call-log response reports team_enabled true; the member row also requires the team
            // scope.
            segmentScope.setVisibility(teamEnabled ? View.VISIBLE : View.GONE);
        }
        if (teamScroll != null) {
            teamScroll.setVisibility(teamEnabled && team ? View.VISIBLE : View.GONE);
        }
        // Agent names appear on rows only in the team scope.
        if (adapter != null) adapter.setShowAgent(team);
    }

    // Loads the team members from /mobile/team once; if already loaded,
    // the chips are re-rendered from local state.
    private void loadTeamMembers() {
        if (teamLoaded || teamLoading) {
            if (teamLoaded) renderTeamChips();
            return;
        }
        teamLoading = true;
        // Renders right away from the current list, which shows just the "Everyone" chip on the
        // first fetch.
        renderTeamChips();

        apiClient.get("/mobile/team", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // teamLoading is reset before the isAdded check, so a detached fragment does not
                // block a later fetch.
                teamLoading = false;
                if (!isAdded()) return;

                teamMembers.clear();
                JSONObject data = response != null
                        ? response.optJSONObject("data") : null;
                if (data != null) {
                    JSONArray members = data.optJSONArray("members");
                    if (members != null) {
                        for (int i = 0; i < members.length(); i++) {
                            JSONObject m = members.optJSONObject(i);
                            if (m == null) continue;
                            String id = m.optString("id", "");
                            if (!id.isEmpty() && !"null".equalsIgnoreCase(id)) {
                                teamMembers.add(m);
                            }
                        }
                    }
                    // Defaults to true here, so the team is turned off only when the server sends
                    // an explicit false and no usable members are listed.
                    boolean serverEnabled = data.optBoolean("team_enabled", true);
                    if (!serverEnabled && teamMembers.isEmpty()) {
                        // No team: hide the feature and fall back to "mine"
                        teamEnabled = false;
                        currentScope = SCOPE_MINE;
                        currentAgentId = "";
                        renderScope();
                        // Reloads because the scope may have just changed from team to mine.
                        refreshCallLogs();
                        return;
                    }
                }

                // Also reached when the response has no data object, which marks the team as
                // loaded with an empty member list.
                teamLoaded = true;
                renderTeamChips();
            }

            @Override
            public void onError(String error) {
                teamLoading = false;
                if (!isAdded()) return;
                Log.e(TAG, "Team load failed: " + error);
                // teamLoaded stays false here, so the next loadTeamMembers call tries the fetch
                // again.
                renderTeamChips();
            }
        });
    }

    private void renderTeamChips() {
        if (! isAdded() || teamChipContainer == null) return;
        // The whole row is rebuilt each time; index 0 is always "Everyone", whose agent id is
        // empty.
        teamChipContainer.removeAllViews();
        Context ctx = requireContext();

        teamChipContainer.addView(buildTeamChip(
                ctx, "", "Everyone", currentAgentId.isEmpty(), true));

        for (JSONObject m : teamMembers) {
            String id = m.optString("id", "");
            String name = m.optString("name", "");
            // A missing or null name is shown as "Member", but the chip still carries the real id.
            if (name.isEmpty() || "null".equalsIgnoreCase(name)) name = "Member";
            teamChipContainer.addView(
                    buildTeamChip(ctx, id, name, id.equals(currentAgentId), false));
        }
    }

    private Chip buildTeamChip(Context ctx, String agentId, String label,
                               boolean checked, boolean first) {
        Chip chip = new Chip(ctx);
        // The drawable is built from the filter-chip style so code-built chips match the filter
        // chips in the layout.
        ChipDrawable drawable = ChipDrawable.createFromAttributes(
                ctx, null, 0, R.style.Chip_Evroria_Filter);
        chip.setChipDrawable(drawable);
        chip.setCheckable(true);
        chip.setCheckedIconVisible(false);
        chip.setText(label);
        chip.setTextColor(ContextCompat.getColorStateList(ctx, R.color.chip_text_selector));
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        chip.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Skips the extra padding that Chip adds to reach the minimum touch target, keeping the
        // row compact.
        chip.setEnsureMinTouchTargetSize(false);
        chip.setChecked(checked);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only chips after the first get a start margin, so the row starts flush.
        if (!first) {
            lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.space_sm));
        }
        chip.setLayoutParams(lp);

        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // agentId is fixed when the chip is built; it is "" for the "Everyone" chip.
                selectAgent(agentId);
            }
        });
        return chip;
    }

    private void selectAgent(String agentId) {
        // A null id is treated as "Everyone".
        String next = agentId == null ? "" : agentId;

        // Update the checked state of every chip directly; the first chip is "Everyone"
        if (teamChipContainer != null) {
            for (int i = 0; i < teamChipContainer.getChildCount(); i++) {
                View child = teamChipContainer.getChildAt(i);
                if (!(child instanceof Chip)) continue;
                boolean isEveryone = (i == 0);
                // Chip i is matched against teamMembers[i - 1]; for example, the chip at index 3
                // is checked only if the next id equals member 2's id.
                boolean shouldCheck = isEveryone
                        ? next.isEmpty()
                        : (!next.isEmpty() && next.equals(memberIdAt(i - 1)));
                ((Chip) child).setChecked(shouldCheck);
            }
        }

        // Checked states are corrected before this check, because a tapped Chip toggles itself;
        // re-tapping the current agent then returns without reloading.
        if (next.equals(currentAgentId)) return;
        currentAgentId = next;
        stopPlayback();
        refreshCallLogs();
    }

    private String memberIdAt(int index) {
        if (index < 0 || index >= teamMembers.size()) return "";
        return teamMembers.get(index).optString("id", "");
    }

    private void setupBackButton(View view) {
        TextView btnBack = view.findViewById(R.id.btn_back);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back does anything only when the host activity is MainActivity.
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).closeSubScreen();
                    }
                }
            });
        }
    }

    private void setupSwipeRefresh() {
        if (swipeRefresh != null) {
            swipeRefresh.setColorSchemeColors(
                    ContextCompat.getColor(requireContext(), R.color.primary),
                    ContextCompat.getColor(requireContext(), R.color.accent));
            swipeRefresh.setProgressBackgroundColorSchemeColor(
                    ContextCompat.getColor(requireContext(), R.color.surface));
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshCallLogs();
                }
            });
        }
    }

    // ── DATA LOADING ──────────────────────────────────────────────────────
    private void refreshCallLogs() {
        // Clearing isLoading lets a refresh start even while a page load is in flight; the serial
        // check then discards that older response.
        currentPage = 1;
        hasMorePages = true;
        totalCallCount = 0;
        isLoading = false;
        loadCallLogs(true);
    }

    private void loadNextPage() {
        // The page number is increased before the request, and both failure paths step it back.
        currentPage++;
        loadCallLogs(false);
    }

    private String buildEndpoint() {
        // For example, filter "today", page 1, team scope and agent 42 give
        // /mobile/call-logs?filter=today&page=1&per_page=30&scope=team&agent_id=42.
        StringBuilder endpoint = new StringBuilder("/mobile/call-logs?filter=")
                .append(currentFilter);
        endpoint.append("&page=").append(currentPage);
        endpoint.append("&per_page=").append(PAGE_SIZE);
        // Always pass the explicit scope
        endpoint.append("&scope=").append(currentScope);
        if (SCOPE_TEAM.equals(currentScope) && !currentAgentId.isEmpty()) {
            endpoint.append("&agent_id=").append(currentAgentId);
        }

        // process_id is added only when a stored id exists and is not empty or "null".
        String processId = prefsManager.getProcessId();
        if (processId != null && !processId.isEmpty()
                && !"null".equalsIgnoreCase(processId)) {
            endpoint.append("&process_id=").append(processId);
        }

        return endpoint.toString();
    }

    private void loadCallLogs(final boolean isRefresh) {
        if (isLoading) return;
        isLoading = true;
        final int serial = ++requestSerial;

        // The full loading bar shows only for a refresh into an empty list; otherwise the existing
        // rows stay on screen.
        if (isRefresh && loadingBar != null && adapter.getCallLogCount() == 0) {
            loadingBar.setVisibility(View.VISIBLE);
        }

        apiClient.get(buildEndpoint(), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!isAdded()) return;
                // A newer request owns isLoading and the spinners, so a stale response returns
                // before touching them.
                if (serial != requestSerial) return; // stale response

                isLoading = false;
                if (loadingBar != null) loadingBar.setVisibility(View.GONE);
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);

                try {
                    // A response counts as failed unless success is true; the toast text comes
                    // from message, then error, then a default.
                    if (response == null || !response.optBoolean("success", false)) {
                        String error = "Failed to load calls";
                        if (response != null) {
                            error = response.optString("message",
                                    response.optString("error", "Failed to load calls"));
                        }
                        Log.e(TAG, "Call logs API error: " + error);
                        Toast.makeText(requireContext(), error, Toast.LENGTH_SHORT).show();
                        if (!isRefresh) {
                            // For example, if page 3 fails, currentPage goes back to 2, so the
                            // next qualifying scroll asks for page 3 again; Math.max keeps it at 1
                            // or more.
                            currentPage = Math.max(1, currentPage - 1); // retry this page
                        }
                        updateEmptyState();
                        return;
                    }

                    JSONObject data = response.optJSONObject("data");
                    if (data == null) {
                        // With no data object, a refresh empties the list, while a failed append
                        // keeps the rows already shown.
                        if (isRefresh) adapter.setCallLogs(null);
                        hasMorePages = false;
                        updateTotalCount();
                        updateEmptyState();
                        return;
                    }

                    // Rows are looked up under "data", then "call_logs", then "logs".
                    JSONArray logs = data.optJSONArray("data");
                    if (logs == null) logs = data.optJSONArray("call_logs");
                    if (logs == null) logs = data.optJSONArray("logs");

                    totalCallCount = data.optInt("total",
                            data.optInt("total_count", 0));

                    // Stop paging when the server says so or returns an empty page
                    hasMorePages = data.optBoolean("has_more", false);
                    if (logs == null || logs.length() == 0) {
                        hasMorePages = false;
                    }

                    // Keep team discovery in sync with the server response
                    boolean serverEnabled = data.optBoolean("team_enabled", false);
                    if (serverEnabled != teamEnabled) {
                        teamEnabled = serverEnabled;
                        if (!teamEnabled && SCOPE_TEAM.equals(currentScope)) {
                            currentScope = SCOPE_MINE;
                            currentAgentId = "";
                        }
                        renderScope();
                    }

                    if (isRefresh) {
                        adapter.setCallLogs(logs);
                        // Checked only after a refresh, because appending a page cannot remove the
                        // row that is playing.
                        syncPlaybackState();
                    } else {
                        adapter.appendCallLogs(logs);
                    }

                    updateTotalCount();
                    updateEmptyState();

                } catch (Exception e) {
                    Log.e(TAG, "Error parsing call logs", e);
                    updateEmptyState();
                }
            }

            @Override
            public void onError(String error) {
                if (!isAdded()) return;
                if (serial != requestSerial) return;

                isLoading = false;
                if (loadingBar != null) loadingBar.setVisibility(View.GONE);
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);

                if (!isRefresh) {
                    // Same rollback as the failure branch above, so the failed page is asked for
                    // again on the next scroll.
                    currentPage = Math.max(1, currentPage - 1);
                }
                Toast.makeText(requireContext(), "Error: " + error,
                        Toast.LENGTH_SHORT).show();
                updateEmptyState();
            }
        });
    }

    // ── UI HELPERS ────────────────────────────────────────────────────────
    private void updateTotalCount() {
        if (tvTotalCount == null) return;
        // A server total of 0 falls back to the adapter's row count, for example 0 from the server
        // and 12 rows gives "12 calls".
        int count = totalCallCount > 0 ? totalCallCount
                : adapter.getCallLogCount();

        // Talk time is rounded to whole minutes; for example, 89 seconds gives 1 min and 90
        // seconds gives 2 min.
        long minutes = Math.round(adapter.getTotalDurationSeconds() / 60.0);
        String calls = count + (count == 1 ? " call" : " calls");
        tvTotalCount.setText(calls + " \u00b7 " + minutes + " min talk time");
    }

    private void updateEmptyState() {
        if (emptyState == null || recyclerView == null) return;

        boolean isEmpty = adapter.getCallLogCount() == 0;
        emptyState.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        // The list stays visible even when empty, so pull-to-refresh keeps working beside the
        // empty-state view.
        recyclerView.setVisibility(View.VISIBLE);
    }

    // ── PLAYBACK ──────────────────────────────────────────────────────────
    private void togglePlayback(JSONObject callLog) {
        if (!isAdded() || callLog == null) return;

        // The call id is the player key that the listener callbacks and positionOf use to find the
        // row.
        String id = CallLogAdapter.idOf(callLog);
        String url = callLog.optString("recording_url", "");

        // Playback needs both an id and a recording URL that is not empty or "null".
        if (id.isEmpty() || url.isEmpty() || "null".equalsIgnoreCase(url)) {
            Toast.makeText(requireContext(),
                    "Could not play recording", Toast.LENGTH_SHORT).show();
            return;
        }

        RecordingPlayer.getInstance().play(id, url, this);
    }

    private void stopPlayback() {
        RecordingPlayer player = RecordingPlayer.getInstance();
        // The player is stopped only when it has a current key, and the adapter is cleared only
        // when it shows a playing id.
        if (player.getCurrentKey() != null) {
            player.stop();
        }
        if (adapter != null && adapter.getPlaybackState().id != null) {
            adapter.clearPlaybackState();
        }
    }

    // Sync the adapter with the player after a (re)load, keyed by id
    private void syncPlaybackState() {
        RecordingPlayer player = RecordingPlayer.getInstance();
        String key = player.getCurrentKey();
        if (key == null) {
            if (adapter.getPlaybackState().id != null) {
                adapter.clearPlaybackState();
            }
            return;
        }
        // After a reload, if the row with the current key is not in the new list, the player is
        // stopped.
        if (adapter.positionOf(key) < 0) {
            // The playing row is no longer in the list
            player.stop();
        }
    }

    // ── RecordingPlayer.Listener ──────────────────────────────────────────
    @Override
    public void onBuffering(String key) {
        // Player events are applied to the adapter only while the fragment is attached.
        if (!isAdded() || adapter == null) return;
        adapter.setPlaybackState(key, true, false, 0, 0);
    }

    @Override
    public void onPlaying(String key, int positionMs, int durationMs) {
        if (!isAdded() || adapter == null) return;
        adapter.setPlaybackState(key, false, true, positionMs, durationMs);
    }

    @Override
    public void onPaused(String key, int positionMs, int durationMs) {
        if (!isAdded() || adapter == null) return;
        adapter.setPlaybackState(key, false, false, positionMs, durationMs);
    }

    @Override
    public void onProgress(String key, int positionMs, int durationMs) {
        if (!isAdded() || adapter == null) return;
        adapter.updatePlaybackProgress(key, positionMs, durationMs);
    }

    @Override
    public void onStopped(String key) {
        // Not guarded by isAdded, so the adapter is cleared even while the fragment is detached.
        if (adapter == null) return;
        if (adapter.getPlaybackState().id != null) adapter.clearPlaybackState();
    }

    @Override
    public void onError(String key) {
        if (adapter != null && adapter.getPlaybackState().id != null) {
            adapter.clearPlaybackState();
        }
        // The toast is shown only while the fragment has a context; the adapter is cleared either
        // way.
        if (isAdded() && getContext() != null) {
            Toast.makeText(getContext(),
                    "Could not play recording", Toast.LENGTH_SHORT).show();
        }
    }
}
