/*
 * Drives the home dashboard screen. It binds the layout's views once, wires their click handlers,
 * and then refreshes on every resume. A refresh reconciles the call log, re-inserts the work-queue
 * card and the banner strip under the hero header, and updates the call-tracking banner. It then
 * sends separate requests for dashboard counts, talk time, the daily report and the leaderboard,
 * each painting its own section when it returns. currentPeriod and leaderboardPeriod hold the
 * selected filters, and two request counters make sure only the newest response of each kind is
 * drawn. The Co-Pilot card follows the shared coach engine through a listener and a 30-second
 * main-thread ticker; both are attached on resume or show and detached on pause or hide.
 */
package com.evroria.crm.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.evroria.crm.MainActivity;
import com.evroria.crm.PendingOutcomesActivity;
import com.evroria.crm.R;
import com.evroria.crm.coach.CoachEngine;
import com.evroria.crm.data.ApiClient;
import com.evroria.crm.data.PrefsManager;
import com.evroria.crm.utils.CallLogReconciler;
import com.evroria.crm.utils.CompanySwitcher;
import com.evroria.crm.utils.DateUtils;
import com.evroria.crm.utils.TalkSplit;
import com.evroria.crm.utils.TrackingSetup;
import com.evroria.crm.v25.PanelActivity;
import com.evroria.crm.v25.SetupActivity;
import com.evroria.crm.v25.Ui;
import com.evroria.crm.v25.V25State;
import com.evroria.crm.views.TargetRingView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DashboardFragment — the home surface.
 *
 * Hero ring + pills → What-needs-you-now strip → period chips →
 * quick actions → stat strip → segmented leaderboard → action cards →
 * Co-Pilot card + report card + v2.5 banner strip.
 *
 * Data sources:
 *  - /mobile/dashboard?period=...    → counts + target + pending (ring/pills/
 *                                      Needs strip + stats)
 *  - /mobile/talktime?period=...     → personal talk time + SIM/WA split
 *  - /mobile/leaderboard?period=...  → leaderboard (tab-driven)
 *  - /coach/my-report                → daily RED/AMBER/GREEN report card
 */
public class DashboardFragment extends Fragment {
    /**
     * Log tag used by most of this class's log calls.
     */
    private static final String TAG = "DashboardFragment";

    // UI refs
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Every view field below comes from findViewById and stays null when the inflated layout lacks
     * that id, so each later use checks for null first.
     */
    private TextView tvGreeting, tvHeroDate, tvLastSync, tvHeroMotivation, tvRingCaption;
    private TargetRingView targetRing;
    private View heroPills;
    private TextView pillStreak, pillRank;
    private TextView tvNeedsTitle, tvNeedsClear;
    private View needsScroll, needsOverdue, needsDueSoon, needsNotCalled, needsPending;
    private TextView tvNeedsOverdue, tvNeedsDueSoon, tvNeedsNotCalled, tvNeedsPending;
    private View callTrackBanner, callTrackDot;
    private TextView callTrackStatus;
    private MaterialButton btnSetupTracking;
    private View quickDialer, quickLeads, quickFollowups;
    private Chip chipToday, chipYesterday, chip7Days, chip30Days;
    // Stat strip
    private TextView statOverallCalls, statOutbound, statInbound;
    private TextView statConnectedValue, statConnectedPct;
    private TextView statNotConnectedValue, statNotConnectedPct;
    private TextView statConnectionRate, statAvgTalkTime, statTalkTimeValue;
    private TextView statLeadsValue, statNotCalledValue, tvPendingFollowups;
    private ProgressBar progressConnected;
    // Personal talk time / split
    private TextView statMyTalktime, statMyTotalCalls;
    private TextView statPersonalCalls, statPersonalTalktime, statTalkSplit;
    // Leaderboard
    private View leaderboardCard;
    private TextView tvLeaderboardTitle, tvLeaderboardMore;
    private TextView segLbToday, segLbWeek, segLbMonth;
    private LinearLayout leaderboardRows;
    // Action cards
    private View actionCardLeads, actionCardNotCalled, actionCardFollowups;
    // Co-Pilot card
    private View coachCard;
    private TextView tvCoachState, tvCoachTitle, tvCoachBody;
    private MaterialButton btnCoachAction, btnCoachBreak, btnCoachSeeAll;
    // Report
    private View reportCard;

    private PrefsManager prefsManager;
    private ApiClient apiClient;

    /**
     * Sent as the dashboard request's period parameter and remapped for the talk-time request.
     * Changed only by the period chips. When it is "today", updateDashboardUI may also treat the
     * period totals as today's call count for the ring.
     */
    private String currentPeriod = "today"; // today, yesterday, 7days, 30days
    /**
     * Independent of currentPeriod: the leaderboard segments change only this value and never
     * reload the dashboard counts.
     */
    private String leaderboardPeriod = LB_TODAY; // today | week | month
    /**
     * Each loadLeaderboard increments this and its callbacks compare their captured copy. Example:
     * tapping Week (seq 2) then Month (seq 3) quickly means a late Week reply carries 2, differs
     * from 3, and is dropped.
     */
    private int leaderboardRequestSeq = 0; // drop stale (out-of-order) leaderboard responses
    /**
     * Only loadDashboardData increments this. loadTalktimeData captures it without incrementing,
     * so a dashboard reply and its talk-time reply from the same load share one generation, and
     * both are dropped once a newer load starts.
     */
    private int dashboardRequestSeq = 0; // drop stale (out-of-order) dashboard responses

    /** Cap on leaderboard rows rendered (the rest summarized as "and N more"). */
    private static final int MAX_LEADERBOARD_ROWS = 8;

    /**
     * These values are sent as the leaderboard period parameter and compared against
     * leaderboardPeriod to style the segments and pick the title.
     */
    private static final String LB_TODAY = "today";
    private static final String LB_WEEK = "week";
    private static final String LB_MONTH = "month";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);

        // Both singletons must be set before initViews, because initViews binds the company chip,
        // and that reads prefsManager.
        prefsManager = PrefsManager.getInstance(requireContext());
        apiClient = ApiClient.getInstance(requireContext());

        // The setup calls rely on the fields assigned by initViews, so initViews runs first. They
        // only attach listeners and defaults; the first data load happens in onResume.
        initViews(view);
        setupHero();
        setupChips();
        setupQuickActions();
        setupNeedsCards();
        setupActionCards();
        setupLeaderboardSegments();
        setupCoachCard();

        // Pull-to-refresh reloads the dashboard counts (which also reloads the report and talk
        // time), the leaderboard and the coach suggestions. Only the dashboard callbacks turn the
        // spinner off.
        if (swipeRefresh != null) {
            swipeRefresh.setColorSchemeColors(color(R.color.primary));
            swipeRefresh.setOnRefreshListener(() -> {
                loadDashboardData();
                loadLeaderboard();
                refreshCoachSuggestions();
            });
        }

        return view;
    }

    private void initViews(View view) {
        // Lookups are made once per created view; later methods reuse these references rather than
        // searching the tree again.
        swipeRefresh = view.findViewById(R.id.dashboard_refresh);

        // ── Hero ─────────────────────────────────────────────────────
        tvGreeting = view.findViewById(R.id.dashboard_greeting);
        // The chip is a local variable, so the lambda below captures this exact view and can
        // rebind it later.
        TextView chip = view.findViewById(R.id.tv_company_chip);
        if (chip != null) {
            // Paint the chip from current preferences immediately, then again if CompanySwitcher
            // reports fresh data. The callback checks isAdded so a detached fragment's chip is
            // left alone.
            bindCompanyChip(chip);
            CompanySwitcher.refreshIfMissing(requireContext(), () -> { if (isAdded()) bindCompanyChip(chip); });
        }
        tvHeroDate = view.findViewById(R.id.tv_hero_date);
        tvLastSync = view.findViewById(R.id.tv_last_sync);
        tvHeroMotivation = view.findViewById(R.id.tv_hero_motivation);
        tvRingCaption = view.findViewById(R.id.tv_ring_caption);
        targetRing = view.findViewById(R.id.target_ring);
        heroPills = view.findViewById(R.id.hero_pills);
        pillStreak = view.findViewById(R.id.pill_streak);
        pillRank = view.findViewById(R.id.pill_rank);

        // ── What needs you now ───────────────────────────────────────
        tvNeedsTitle = view.findViewById(R.id.tv_needs_title);
        tvNeedsClear = view.findViewById(R.id.tv_needs_clear);
        needsScroll = view.findViewById(R.id.needs_scroll);
        needsOverdue = view.findViewById(R.id.needs_overdue);
        needsDueSoon = view.findViewById(R.id.needs_due_soon);
        needsNotCalled = view.findViewById(R.id.needs_not_called);
        needsPending = view.findViewById(R.id.needs_pending);
        tvNeedsOverdue = view.findViewById(R.id.tv_needs_overdue);
        tvNeedsDueSoon = view.findViewById(R.id.tv_needs_due_soon);
        tvNeedsNotCalled = view.findViewById(R.id.tv_needs_not_called);
        tvNeedsPending = view.findViewById(R.id.tv_needs_pending);

        // Call-tracking banner
        callTrackBanner = view.findViewById(R.id.call_track_banner);
        callTrackDot = view.findViewById(R.id.call_track_dot);
        callTrackStatus = view.findViewById(R.id.call_track_status);
        btnSetupTracking = view.findViewById(R.id.btn_setup_tracking);

        // Quick actions
        quickDialer = view.findViewById(R.id.quick_action_dialer);
        quickLeads = view.findViewById(R.id.quick_action_leads);
        quickFollowups = view.findViewById(R.id.quick_action_followups);

        // Period chips
        chipToday = view.findViewById(R.id.chip_today);
        chipYesterday = view.findViewById(R.id.chip_yesterday);
        chip7Days = view.findViewById(R.id.chip_7days);
        chip30Days = view.findViewById(R.id.chip_30days);

        // ── Stat strip ───────────────────────────────────────────────
        statOverallCalls = view.findViewById(R.id.stat_overall_calls);
        statOutbound = view.findViewById(R.id.stat_outbound);
        statInbound = view.findViewById(R.id.stat_inbound);
        statConnectedValue = view.findViewById(R.id.stat_connected_value);
        statConnectedPct = view.findViewById(R.id.stat_connected_pct);
        statNotConnectedValue = view.findViewById(R.id.stat_not_connected_value);
        statNotConnectedPct = view.findViewById(R.id.stat_not_connected_pct);
        statConnectionRate = view.findViewById(R.id.stat_connection_rate);
        progressConnected = view.findViewById(R.id.progress_connected);
        statAvgTalkTime = view.findViewById(R.id.stat_avg_talk_time);
        statTalkTimeValue = view.findViewById(R.id.stat_talk_time_value);
        statLeadsValue = view.findViewById(R.id.stat_leads_value);
        statNotCalledValue = view.findViewById(R.id.stat_not_called_value);
        tvPendingFollowups = view.findViewById(R.id.tv_pending_followups);

        // Personal talk time / split
        statMyTalktime = view.findViewById(R.id.stat_my_talktime);
        statMyTotalCalls = view.findViewById(R.id.stat_my_total_calls);
        statPersonalCalls = view.findViewById(R.id.stat_personal_calls);
        statPersonalTalktime = view.findViewById(R.id.stat_personal_talktime);
        statTalkSplit = view.findViewById(R.id.stat_talk_split);

        // Leaderboard
        leaderboardCard = view.findViewById(R.id.leaderboard_card);
        tvLeaderboardTitle = view.findViewById(R.id.tv_leaderboard_title);
        tvLeaderboardMore = view.findViewById(R.id.tv_leaderboard_more);
        segLbToday = view.findViewById(R.id.seg_lb_today);
        segLbWeek = view.findViewById(R.id.seg_lb_week);
        segLbMonth = view.findViewById(R.id.seg_lb_month);
        leaderboardRows = view.findViewById(R.id.leaderboard_rows);

        // Action cards
        actionCardLeads = view.findViewById(R.id.action_card_leads);
        actionCardNotCalled = view.findViewById(R.id.action_card_not_called);
        actionCardFollowups = view.findViewById(R.id.action_card_followups);

        // Co-Pilot
        coachCard = view.findViewById(R.id.coach_card);

        // Report
        reportCard = view.findViewById(R.id.report_card);

        // Co-Pilot card contents
        tvCoachState = view.findViewById(R.id.coach_card_state);
        tvCoachTitle = view.findViewById(R.id.coach_card_title);
        tvCoachBody = view.findViewById(R.id.coach_card_body);
        btnCoachAction = view.findViewById(R.id.coach_card_action);
        btnCoachBreak = view.findViewById(R.id.coach_card_break);
        btnCoachSeeAll = view.findViewById(R.id.coach_card_see_all);
    }

    /**
     * Produces the header label with a trailing "▾" only when the user can switch companies.
     */
    private void bindCompanyChip(android.widget.TextView chip) {
        // The switch ability is computed once here and captured by the click lambda, so it only
        // changes when the chip is bound again.
        boolean can = CompanySwitcher.canSwitch(prefsManager);
        chip.setText(CompanySwitcher.headerLabel(prefsManager) + (can ? "  ▾" : ""));
        // Tapping either opens the company picker (switching allowed) or shows a one-company
        // toast. Both paths need a host activity.
        chip.setOnClickListener(v -> { if (can && getActivity() != null) CompanySwitcher.showPicker(getActivity()); else if (getActivity() != null) Toast.makeText(getActivity(), "You belong to one company", Toast.LENGTH_SHORT).show(); });
    }

    // ── Hero + ring + pills ──────────────────────────────────────────

    private void setupHero() {
        // Fills the hero with local data only (name, date, last-sync line) and neutral ring
        // defaults. Server numbers replace these when /mobile/dashboard answers.
        String userName = prefsManager.getUserName();
        String firstName = firstNameOf(userName);

        // The first name is appended only when one exists. Example: a stored name "  ab cd "
        // yields first name "Ab", so ", Ab" follows the greeting; a blank or "null" name leaves
        // the greeting bare.
        String greeting = DateUtils.getGreeting();
        if (!firstName.isEmpty()) greeting += ", " + firstName;
        if (tvGreeting != null) tvGreeting.setText(greeting);

        if (tvHeroDate != null) {
            // The pattern gives the abbreviated weekday, the unpadded day number and the
            // abbreviated month, in the device locale.
            tvHeroDate.setText(new SimpleDateFormat("EEE, d MMM", Locale.getDefault()).format(new Date()));
        }

        updateLastSyncText();

        // Ring defaults (real values arrive from /mobile/dashboard)
        if (targetRing != null) {
            // The ring starts at "0" with no progress and no animation, and the pills stay hidden
            // until updateHeroPills finds data.
            targetRing.setColors(0x40FFFFFF,
                    color(R.color.status_green),
                    color(R.color.text_on_dark));
            targetRing.setCenterText("0");
            targetRing.setProgress(0f, false);
        }
        if (tvRingCaption != null) tvRingCaption.setText("calls today");
        if (heroPills != null) heroPills.setVisibility(View.GONE);
    }

    /**
     * Null, blank or the literal text "null" gives "". Otherwise the first whitespace-separated
     * word is returned with its first character upper-cased.
     */
    private static String firstNameOf(String fullName) {
        if (fullName == null) return "";
        String trimmed = fullName.trim();
        if (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed)) return "";
        String[] parts = trimmed.split("\\s+");
        String first = parts.length > 0 ? parts[0] : trimmed;
        // Words of a single character are returned unchanged. Example: "a b" gives "a", while "ab
        // cd" gives "Ab".
        if (first.length() > 1) {
            first = first.substring(0, 1).toUpperCase(Locale.getDefault()) + first.substring(1);
        }
        return first;
    }

    /**
     * A stored timestamp of zero or less means no successful dashboard load has ever been
     * recorded. It is called from setupHero and again after every rendered dashboard response.
     */
    private void updateLastSyncText() {
        if (tvLastSync == null || prefsManager == null) return;
        long lastSync = prefsManager.getLastSyncTimestamp();
        if (lastSync <= 0) {
            tvLastSync.setText("Not synced yet");
            return;
        }
        String rel = DateUtils.formatLastSyncTime(lastSync);
        // The helper's "Just now" is lowered so it reads naturally after "Synced".
        if ("Just now".equalsIgnoreCase(rel)) rel = "just now";
        tvLastSync.setText("Synced " + rel);
    }

    /**
     * Feed the target ring + hero caption/motivation from the dashboard payload.
     * {@code target <= 0} means "no target set": show the raw count in the
     * centre with an unfilled ring.
     */
    private void updateTargetRing(int calls, int target) {
        // A negative count from the server is treated as 0 for the ring, the caption and the
        // motivation line.
        int safeCalls = Math.max(0, calls);
        if (targetRing != null) {
            if (target > 0) {
                // Progress is capped at 1. Example: 12 calls of a 40 target gives 0.3 and the
                // centre reads "12/40"; 50 calls gives 1.0 while the centre still reads "50/40".
                float progress = Math.min(1f, (float) safeCalls / (float) target);
                targetRing.setColors(0x40FFFFFF,
                        color(R.color.status_green),
                        color(R.color.text_on_dark));
                targetRing.setCenterText(safeCalls + "/" + target);
                targetRing.setProgress(progress, true);
            } else {
                // With no target the ring uses a different track colour value, shows only the raw
                // count and stays empty without animating.
                targetRing.setColors(0x59FFFFFF,
                        color(R.color.status_green),
                        color(R.color.text_on_dark));
                targetRing.setCenterText(String.valueOf(safeCalls));
                targetRing.setProgress(0f, false);
            }
            // The accessibility description carries the same count and target as the visible
            // centre text.
            targetRing.setContentDescription(target > 0
                    ? safeCalls + " of " + target + " calls today"
                    : safeCalls + " calls today, no target set");
        }
        // Caption precedence: no target first, then reached or exceeded, otherwise the default
        // caption.
        if (tvRingCaption != null) {
            if (target <= 0) {
                tvRingCaption.setText("No target set");
            } else if (safeCalls >= target) {
                tvRingCaption.setText("Target reached");
            } else {
                tvRingCaption.setText("calls today");
            }
        }
        if (tvHeroMotivation != null) {
            tvHeroMotivation.setText(motivationLine(safeCalls, target));
        }
    }

    /** Hero motivation line for the given call count and target (none when target <= 0). */
    private static String motivationLine(int calls, int target) {
        // Branches run in this order: reached or over, zero calls, five or fewer left, then past
        // halfway. The first match wins.
        if (target > 0) {
            // Example with target 40: 45 calls gives "Target smashed — 5 over", 40 gives "Target
            // hit", 0 gives "Fresh start. 40 calls…", 36 leaves 4 and gives "Almost there", 25
            // leaves 15 and gives "Past halfway", and 10 gives "30 more calls…".
            int remaining = target - calls;
            if (remaining <= 0) {
                return calls > target
                        ? "Target smashed — " + (calls - target) + " over. Keep the momentum."
                        : "Target hit. Every extra call is a bonus.";
            }
            if (calls == 0) return "Fresh start. " + remaining + " calls to today's target.";
            // This check comes before the percentage, so with a small target such as 8, four calls
            // already shows "Almost there" rather than "Past halfway".
            if (remaining <= 5) return "Almost there — just " + remaining + " more to go.";
            // Rounded percent of the target. Example: 19 of 40 is 47.5, which rounds to 48 and
            // stays below halfway; 20 of 40 gives exactly 50 and counts as past halfway.
            int pct = Math.round(calls * 100f / target);
            if (pct >= 50) return "Past halfway. " + remaining + " more to hit today's target.";
            return remaining + " more calls to hit today's target.";
        }
        // Without a target, the line depends only on the count: 0 calls, fewer than 20, or 20 and
        // more.
        if (calls == 0) return "Every call moves the day forward.";
        return calls < 20 ? "Good start — keep dialling." : "Strong pace. Keep it going.";
    }

    /** Streak + rank pills — shown only when data exists. */
    private void updateHeroPills(int streakDays, int rank, int teamSize) {
        // A pill counts as shown only when its value is positive and its view exists; the
        // container is visible when at least one pill is shown.
        boolean showStreak = streakDays > 0 && pillStreak != null;
        boolean showRank = rank > 0 && pillRank != null;
        if (pillStreak != null) {
            if (showStreak) {
                pillStreak.setText("🔥 " + streakDays + "-day streak");
                pillStreak.setVisibility(View.VISIBLE);
            } else {
                pillStreak.setVisibility(View.GONE);
            }
        }
        if (pillRank != null) {
            if (showRank) {
                // Example: rank 3 with team size 12 gives "#3 of 12 today"; a team size of 0 gives
                // "#3 today".
                String text = teamSize > 0 ? "#" + rank + " of " + teamSize : "#" + rank;
                pillRank.setText(text + " today");
                pillRank.setVisibility(View.VISIBLE);
            } else {
                pillRank.setVisibility(View.GONE);
            }
        }
        if (heroPills != null) {
            heroPills.setVisibility((showStreak || showRank) ? View.VISIBLE : View.GONE);
        }
    }

    // ── Needs-you-now strip ──────────────────────────────────────────

    private void setupNeedsCards() {
        // The overdue, due-soon and pending cards open the follow-ups tab; the not-called card
        // opens the dialer tab.
        if (needsOverdue != null) needsOverdue.setOnClickListener(v -> switchToTab(R.id.nav_followups));
        if (needsDueSoon != null) needsDueSoon.setOnClickListener(v -> switchToTab(R.id.nav_followups));
        if (needsNotCalled != null) needsNotCalled.setOnClickListener(v -> switchToTab(R.id.nav_dialer));
        if (needsPending != null) needsPending.setOnClickListener(v -> switchToTab(R.id.nav_followups));
    }

    /** Show only the non-zero cards; show the all-clear pill when all four are 0. */
    private void updateNeedsStrip(int overdue, int dueSoon, int notCalled, int pending) {
        // Each card is bound on its own first, then the strip-level visibility and title are
        // derived from the same four counts.
        bindNeedCard(needsOverdue, tvNeedsOverdue, overdue);
        bindNeedCard(needsDueSoon, tvNeedsDueSoon, dueSoon);
        bindNeedCard(needsNotCalled, tvNeedsNotCalled, notCalled);
        bindNeedCard(needsPending, tvNeedsPending, pending);
        // Counts of zero or below count as nothing to do. Example: (0, 2, 0, 0) shows only the
        // due-soon card, keeps the scroll row visible and titles it "Needs you now"; all zeros
        // hide the row and show the all-clear text.
        boolean any = overdue > 0 || dueSoon > 0 || notCalled > 0 || pending > 0;
        if (needsScroll != null) needsScroll.setVisibility(any ? View.VISIBLE : View.GONE);
        if (tvNeedsClear != null) tvNeedsClear.setVisibility(any ? View.GONE : View.VISIBLE);
        if (tvNeedsTitle != null) tvNeedsTitle.setText(any ? "Needs you now" : "All clear");
    }

    /**
     * The text clamps negatives to 0, while the card itself is visible only for a positive count.
     */
    private static void bindNeedCard(View card, TextView value, int count) {
        if (value != null) value.setText(String.valueOf(Math.max(0, count)));
        if (card != null) card.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    // ── Period chips + numeric wiring ────────────────────────────────

    private void setupChips() {
        // A single listener serves all four chips. It checks only the tapped chip and unchecks the
        // rest, so exactly one period reads as selected.
        View.OnClickListener chipClick = v -> {
            int id = v.getId();
            if (chipToday != null) chipToday.setChecked(id == R.id.chip_today);
            if (chipYesterday != null) chipYesterday.setChecked(id == R.id.chip_yesterday);
            if (chip7Days != null) chip7Days.setChecked(id == R.id.chip_7days);
            if (chip30Days != null) chip30Days.setChecked(id == R.id.chip_30days);

            // This listener is attached only to the four chips below, so one of these branches
            // always matches and sets the period.
            if (id == R.id.chip_today) currentPeriod = "today";
            else if (id == R.id.chip_yesterday) currentPeriod = "yesterday";
            else if (id == R.id.chip_7days) currentPeriod = "7days";
            else if (id == R.id.chip_30days) currentPeriod = "30days";

            // Each chip tap starts a new dashboard generation, so replies still in flight for the
            // previous period are ignored.
            loadDashboardData();
        };

        if (chipToday != null) chipToday.setOnClickListener(chipClick);
        if (chipYesterday != null) chipYesterday.setOnClickListener(chipClick);
        if (chip7Days != null) chip7Days.setOnClickListener(chipClick);
        if (chip30Days != null) chip30Days.setOnClickListener(chipClick);
    }

    private void setupQuickActions() {
        // Quick actions only switch bottom-navigation tabs; they load nothing themselves.
        if (quickDialer != null) quickDialer.setOnClickListener(v -> switchToTab(R.id.nav_dialer));
        if (quickLeads != null) quickLeads.setOnClickListener(v -> switchToTab(R.id.nav_leads));
        if (quickFollowups != null) quickFollowups.setOnClickListener(v -> switchToTab(R.id.nav_followups));
    }

    private void setupActionCards() {
        // Leads and not-called cards open Leads; the follow-ups card opens Follow-ups.
        if (actionCardLeads != null) actionCardLeads.setOnClickListener(v -> switchToTab(R.id.nav_leads));
        // The not-called card opens Leads here, while the not-called card in the needs strip opens
        // the dialer.
        if (actionCardNotCalled != null) actionCardNotCalled.setOnClickListener(v -> switchToTab(R.id.nav_leads));
        if (actionCardFollowups != null) actionCardFollowups.setOnClickListener(v -> switchToTab(R.id.nav_followups));
    }

    /**
     * Does nothing unless the host is MainActivity, so the fragment never assumes a particular
     * host when navigating.
     */
    private void switchToTab(int navId) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).switchToTab(navId);
        }
    }

    /** Replaces the work queue card placed right below the hero header. */
    private void refreshWorkQueueCard() { View v = getView(); if (v == null || !isAdded()) return; View hero = v.findViewById(R.id.hero_header); if (hero == null || !(hero.getParent() instanceof ViewGroup)) return; ViewGroup parent = (ViewGroup) hero.getParent(); View old = parent.findViewWithTag("yk_work_queue_card"); if (old != null) parent.removeView(old); View card = PendingOutcomesActivity.workQueueCard(requireContext()); if (card != null) parent.addView(card, parent.indexOfChild(hero) + 1); }

    @Override
    public void onResume() {
        // Every step below sits in its own try block, so a failure in one (for example the
        // call-log reconcile) does not stop the data loads after it.
        super.onResume();
        try {
            // Call-log reconciliation runs before the dashboard loads in this resume pass. Any
            // throwable it raises is swallowed without logging.
            CallLogReconciler.run(requireContext());
        } catch (Throwable ignored) {}
        // The work-queue card is looked up by tag, removed and inserted again just after the hero
        // header, so repeated resumes replace it instead of stacking copies.
        try { refreshWorkQueueCard(); } catch (Throwable t) { Log.w("DashboardFragment", "work queue card: " + t.getMessage()); }
        try {
            // Draw the strip from cached state right away, then redraw when V25State.refresh calls
            // back, provided the fragment is still attached.
            renderV25Strip();
            V25State.refresh(requireContext(), () -> { if (isAdded()) renderV25Strip(); });
        } catch (Throwable t) { Log.w("DashboardFragment", "v25 strip: " + t.getMessage()); }
        try {
            // The tracking banner is recomputed on every resume so steps completed in other
            // screens show up when the user returns.
            updateCallTrackBanner();
        } catch (Exception e) {
            Log.e(TAG, "Error updating call track banner", e);
        }
        try {
            // Besides the counts, this also starts the report and talk-time requests for the
            // current period.
            loadDashboardData();
        } catch (Exception e) {
            Log.e(TAG, "Error loading dashboard data", e);
        }
        try {
            // Always uses the remembered leaderboard tab, not the dashboard period chip.
            loadLeaderboard();
        } catch (Exception e) {
            Log.e(TAG, "Error loading leaderboard", e);
        }
        try {
            // Attaches the coach listener, repaints from the engine's snapshot, asks for fresh
            // suggestions and restarts the 30-second ticker.
            coachResume();
        } catch (Throwable t) {
            Log.e(TAG, "Error resuming coach card: " + t.getMessage());
        }
    }

    @Override
    public void onPause() {
        // Stop ticking while off-screen.
        try {
            // Detaching the listener and the ticker before super.onPause means no coach repaint is
            // queued for a screen that is off view.
            coachPause();
        } catch (Throwable t) {
            Log.w(TAG, "Error pausing coach card: " + t.getMessage());
        }
        super.onPause();
    }

    /** Pause the coach card while hidden; re-attach and restart the tick when shown again. */
    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding or showing a fragment does not trigger onPause or onResume, so this hook repeats
        // the pause and resume coach steps. Showing again repaints and restarts the ticker but
        // does not request new suggestions.
        super.onHiddenChanged(hidden);
        try {
            if (hidden) {
                coachPause();
            } else {
                CoachEngine e = coachEngine();
                if (e != null) e.addListener(coachListener);
                bindCoachCard(coachSnapshot());
                // Removing before posting keeps at most one ticker queued, even if show and resume
                // both fire.
                coachHandler.removeCallbacks(coachTicker);
                coachHandler.postDelayed(coachTicker, COACH_UI_TICK_MS);
            }
        } catch (Throwable t) {
            Log.w(TAG, "Error toggling coach card: " + t.getMessage());
        }
    }

    // ── Co-Pilot card ──────────────────────────────────────────────────
    // Shows the top suggestion from the shared CoachEngine. The engine's
    // listener rebinds the card on updates; a 30s tick rebinds it in between.
    // If the engine is missing, disabled or has no config, the card stays hidden.

    /** Live timer refresh cadence. */
    private static final long COACH_UI_TICK_MS = 30_000L;

    /**
     * Bound to the main looper, so the ticker and listener updates posted from other threads
     * always touch views on the UI thread.
     */
    private final Handler coachHandler = new Handler(Looper.getMainLooper());
    /** Action key of the current card's action button ("none" when there is none). */
    private String coachAction = "none";

    // Dashboard-only ticker: re-binds the card from the engine's snapshot.
    private final Runnable coachTicker = new Runnable() {
        // Repaints from the latest snapshot, then reposts itself 30 seconds later. Once the
        // fragment is detached or its view is gone it returns without reposting, which ends the
        // loop.
        @Override public void run() {
            if (!isAdded() || getView() == null) return;          // lifecycle-safe stop
            bindCoachCard(coachSnapshot());
            coachHandler.postDelayed(this, COACH_UI_TICK_MS);
        }
    };

    /**
     * The engine may call this from any thread. Updates that arrive off the main thread are posted
     * to coachHandler before binding.
     */
    private final CoachEngine.Listener coachListener = snapshot -> {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bindCoachCard(snapshot);
        } else {
            coachHandler.post(() -> bindCoachCard(snapshot));
        }
    };

    /** The shared co-pilot engine (from the context, else the running one), or null. */
    private CoachEngine coachEngine() {
        // Uses the context-based lookup while attached and falls back to peek() when there is no
        // context. Any throwable becomes null, which callers treat as "no engine", and that keeps
        // the card hidden.
        try {
            Context ctx = getContext();
            return ctx != null
                    ? CoachEngine.get(ctx)
                    : CoachEngine.peek();
        } catch (Throwable t) { return null; }
    }

    /** The engine's current snapshot, or null. */
    private org.json.JSONObject coachSnapshot() {
        // Null when there is no engine or reading the snapshot throws; bindCoachCard hides the
        // card for null.
        try {
            CoachEngine e = coachEngine();
            return e != null ? e.snapshot() : null;
        } catch (Throwable t) { return null; }
    }

    /**
     * Without the card in the layout, nothing is wired and every later coach bind returns early.
     */
    private void setupCoachCard() {
        if (coachCard == null) return;                 // card not in this layout → feature off
        coachCard.setVisibility(View.GONE);            // hidden until a snapshot says it's enabled

        // The action button reads coachAction at click time, so it always follows the most recent
        // bind. A nav id of 0 means the action has no tab, so nothing happens.
        if (btnCoachAction != null) btnCoachAction.setOnClickListener(v -> {
            int navId = CoachFragment.actionNavId(coachAction);
            if (navId != 0) switchToTab(navId);
        });
        // One button toggles the break. While on break it ends the break at once and repaints;
        // otherwise it opens the break sheet, whose callback repaints.
        if (btnCoachBreak != null) btnCoachBreak.setOnClickListener(v -> {
            CoachEngine e = coachEngine();
            if (e == null) return;
            if (e.isOnBreak()) {
                e.endBreak();
                bindCoachCard(coachSnapshot());
                if (isAdded()) Toast.makeText(requireContext(), "Break ended. Back to work.", Toast.LENGTH_SHORT).show();
            } else {
                CoachFragment.showBreakSheet(getActivity(), () -> bindCoachCard(coachSnapshot()));
            }
        });
        if (btnCoachSeeAll != null) btnCoachSeeAll.setOnClickListener(v -> openCoachScreen());
    }

    /** Open the full in-app Co-Pilot screen as a sub-screen (not a tab). */
    private void openCoachScreen() {
        // Opened as a sub-screen through MainActivity; for any other host the tap does nothing.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).openSubScreen(new CoachFragment(), "Coach");
        }
    }

    /**
     * Order matters: the listener is attached before the first paint, so an update arriving during
     * the refresh is not missed, and the ticker starts last.
     */
    private void coachResume() {
        CoachEngine e = coachEngine();
        if (e != null) e.addListener(coachListener);
        bindCoachCard(coachSnapshot());                               // paint from engine's last-known state
        refreshCoachSuggestions();
        // Re-derive the live timer between refreshes.
        coachHandler.removeCallbacks(coachTicker);
        coachHandler.postDelayed(coachTicker, COACH_UI_TICK_MS);
    }

    /** Cancel dashboard-local callbacks only — the engine itself keeps running. */
    private void coachPause() {
        // Uses peek() instead of the context lookup, so pausing only detaches from an engine that
        // is already running.
        CoachEngine e = CoachEngine.peek();
        if (e != null) e.removeListener(coachListener);
        coachHandler.removeCallbacks(coachTicker);
    }

    /** Ask the engine for fresh suggestions and rebind the card when they arrive. */
    private void refreshCoachSuggestions() {
        // No engine means no request. The completion callback repaints only while the fragment is
        // attached.
        CoachEngine e = coachEngine();
        if (e == null) return;
        e.refreshSuggestions(() -> {
            if (isAdded()) bindCoachCard(coachSnapshot());
        });
    }

    /** Render one suggestion card from the engine snapshot (main thread). */
    private void bindCoachCard(final org.json.JSONObject snap) {
        // Every path into this method (listener, ticker, break button, refresh callback) passes
        // through this guard, so a detached fragment never touches its views.
        if (coachCard == null || !isAdded() || getView() == null) return;
        try {
            // Show only when the engine is enabled and its config is loaded.
            if (snap == null
                    || !snap.optBoolean("enabled", false)
                    || !snap.optBoolean("config_loaded", false)) {
                coachCard.setVisibility(View.GONE);
                return;
            }

            // The state chip is painted before the suggestion so it reflects the snapshot even
            // when the suggestion falls back.
            CoachFragment.applyStateChip(tvCoachState, snap);

            // Top suggestion from the engine; falls back to one derived from the snapshot.
            CoachEngine engine = coachEngine();
            // Prefers the top of the engine's last suggestion list; with no engine the list is
            // null and the fallback built from the snapshot is used.
            org.json.JSONObject top = CoachFragment.topSuggestion(
                    engine != null ? engine.lastSuggestions() : null);
            if (top == null) top = CoachFragment.fallbackSuggestion(snap);

            String tagline = top.optString("title", "");
            String reason = top.optString("body", "");
            String action = top.optString("action", "none");
            // A blank title or the literal text "null" is replaced with "You're on track", so the
            // title line is never empty.
            if (tagline == null || tagline.trim().isEmpty() || "null".equalsIgnoreCase(tagline)) {
                tagline = "You're on track";                        // safe default — never blank/null
            }
            // A body of the literal text "null" becomes empty, and an empty or whitespace body
            // hides the body view.
            if (reason == null || "null".equalsIgnoreCase(reason)) reason = "";

            if (tvCoachTitle != null) tvCoachTitle.setText(tagline);
            if (tvCoachBody != null) {
                tvCoachBody.setText(reason);
                tvCoachBody.setVisibility(reason.trim().isEmpty() ? View.GONE : View.VISIBLE);
            }

            // Normalised before storage. Example: " Dial " becomes "dial", which is what the
            // action button click and the label lookup both see.
            coachAction = action != null ? action.trim().toLowerCase(java.util.Locale.US) : "none";
            // A null label hides the action button entirely rather than showing a button with no
            // target.
            String label = CoachFragment.actionLabel(coachAction);  // null → no action button
            if (btnCoachAction != null) {
                if (label == null) btnCoachAction.setVisibility(View.GONE);
                else {
                    btnCoachAction.setText(label);
                    btnCoachAction.setVisibility(View.VISIBLE);
                }
            }
            if (btnCoachBreak != null) {
                // The break button's text and colour follow the snapshot's on_break flag, matching
                // the toggle in setupCoachCard.
                boolean onBreak = snap.optBoolean("on_break", false);
                btnCoachBreak.setText(onBreak ? "End break" : "Take a break");
                btnCoachBreak.setTextColor(color(onBreak ? R.color.primary : R.color.text_secondary));
            }

            coachCard.setVisibility(View.VISIBLE);
        } catch (Throwable t) {
            Log.e(TAG, "Error binding coach card: " + t.getMessage());
            // Any failure while binding hides the card instead of leaving it partly updated.
            coachCard.setVisibility(View.GONE);
        }
    }

    /**
     * Update the call-tracking banner state.
     * Green status dot + "Call tracking on" when nothing is missing;
     * amber status dot + "Set up call tracking · N steps left" + button
     * when steps remain.
     */
    private void updateCallTrackBanner() {
        // Tracking counts as on only when TrackingSetup reports no missing steps. The banner's own
        // visibility is not changed here.
        if (!isAdded() || callTrackBanner == null) return;
        List<String> missingSteps = TrackingSetup.missing(requireContext());
        boolean enabled = missingSteps.isEmpty();

        if (callTrackDot != null) {
            // The dot's background is mutated before tinting so the colour change does not spread
            // to other views sharing the same drawable state.
            Drawable bg = callTrackDot.getBackground();
            if (bg != null) {
                bg = bg.mutate();
                bg.setTint(color(enabled ? R.color.status_green : R.color.status_amber));
                callTrackDot.setBackground(bg);
            }
        }

        // The step count picks singular or plural. Example: one missing step gives "· 1 step
        // left"; three give "· 3 steps left".
        if (callTrackStatus != null) {
            callTrackStatus.setText(enabled
                    ? "Call tracking on"
                    : "Set up call tracking · " + missingSteps.size()
                            + (missingSteps.size() == 1 ? " step left" : " steps left"));
        }

        if (btnSetupTracking != null) {
            btnSetupTracking.setVisibility(enabled ? View.GONE : View.VISIBLE);
            // The click recomputes the missing list rather than using the one above, toasts the
            // label of the first step still missing, then opens the next step.
            btnSetupTracking.setOnClickListener(v -> {
                if (!isAdded()) return;
                List<String> m = TrackingSetup.missing(requireContext());
                if (!m.isEmpty()) {
                    Toast.makeText(requireContext(),
                            TrackingSetup.label(m.get(0)),
                            Toast.LENGTH_LONG).show();
                }
                TrackingSetup.openNext(requireContext());
            });
        }
    }

    /**
     * GET /coach/my-report → render the daily report card (today's or yesterday's);
     * hidden when there is no activity.
     */
    private void loadMyReport() {
        // Without the report card in the layout no request is sent. This request is separate from
        // the dashboard sequence counter, so it is not dropped on period changes.
        if (reportCard == null) return;
        apiClient.get("/coach/my-report", new ApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject response) {
                if (!isAdded() || reportCard == null) return;
                try {
                    JSONObject d = response.optJSONObject("data");
                    JSONObject me = d == null ? null : d.optJSONObject("me");
                    // The card is hidden when there is no "me" block, or when both calls and
                    // follow-ups due are 0.
                    if (me == null || (me.optInt("calls", 0) == 0 && me.optInt("followups_due", 0) == 0)) {
                        reportCard.setVisibility(View.GONE); return;
                    }
                    // The server's day string is compared with the device's date in yyyy-MM-dd
                    // form; any other value is titled as yesterday's report.
                    String day = d.optString("day", "");
                    String rating = me.optString("rating", "amber");

                    TextView tTitle = reportCard.findViewById(R.id.report_card_title);
                    TextView tRating = reportCard.findViewById(R.id.report_card_rating);
                    TextView tHead = reportCard.findViewById(R.id.report_card_headline);
                    TextView tBody = reportCard.findViewById(R.id.report_card_body);
                    TextView tNote = reportCard.findViewById(R.id.report_card_note);

                    String today = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new Date());
                    tTitle.setText(day.equals(today) ? "Today's report" : "Yesterday's report");
                    // Only the first letter is upper-cased. Example: "green" becomes "Green".
                    // Ratings other than green or red get the amber pill.
                    tRating.setText(rating.substring(0, 1).toUpperCase() + rating.substring(1));
                    if ("green".equals(rating)) { tRating.setBackgroundResource(R.drawable.bg_pill_green); tRating.setTextColor(getResources().getColor(R.color.status_green_dark)); }
                    else if ("red".equals(rating)) { tRating.setBackgroundResource(R.drawable.bg_pill_red); tRating.setTextColor(getResources().getColor(R.color.status_red_dark)); }
                    else { tRating.setBackgroundResource(R.drawable.bg_pill_amber); tRating.setTextColor(getResources().getColor(R.color.status_amber_dark)); }

                    int talk = me.optInt("talk_time", 0);
                    // Talk seconds are shown in whole minutes from 60 upwards. Example: 125 gives
                    // "2m" and 45 gives "45s".
                    String talkStr = talk>=60 ? (talk/60)+"m" : talk+"s";
                    // Example headline: "30 calls · 12 connected · 2m talk · rank 3 of 10".
                    tHead.setText(me.optInt("calls",0)+" calls · "+me.optInt("connected",0)+" connected · "+talkStr+" talk · rank "+me.optInt("rank",0)+" of "+d.optInt("team_size",0));

                    // The body has up to three lines: wins prefixed "✓", reasons prefixed "!"
                    // (only when not green), and a conversions line. Each line is separated by a
                    // newline only when text already exists.
                    StringBuilder b = new StringBuilder();
                    JSONArray wins = me.optJSONArray("wins"); JSONArray reasons = me.optJSONArray("reasons");
                    if (wins != null) for (int i=0;i<wins.length();i++) b.append(i==0?"✓ ":" · ").append(wins.optString(i));
                    if (reasons != null && reasons.length()>0 && !"green".equals(rating)) { if (b.length()>0) b.append("\n"); for (int i=0;i<reasons.length();i++) b.append(i==0?"! ":" · ").append(reasons.optString(i)); }
                    // Pluralised by count. Example: 1 gives "🎉 1 conversion" and 2 gives "🎉 2
                    // conversions".
                    if (me.optInt("conversions",0)>0) { if (b.length()>0) b.append("\n"); b.append("🎉 ").append(me.optInt("conversions")).append(" conversion").append(me.optInt("conversions")>1?"s":""); }
                    tBody.setText(b.toString());
                    tBody.setVisibility(b.length()>0 ? View.VISIBLE : View.GONE);

                    // An empty note or the literal text "null" hides the note line.
                    String note = me.optString("admin_note", "");
                    if (!note.isEmpty() && !"null".equals(note)) { tNote.setText("📝 "+note); tNote.setVisibility(View.VISIBLE); }
                    else tNote.setVisibility(View.GONE);

                    reportCard.setVisibility(View.VISIBLE);
                    reportCard.setOnClickListener(v -> {
                        if (getActivity() instanceof MainActivity && prefsManager.isManagerOrAdmin()) {
                            // The static preset is set before TeamFragment is created so it opens
                            // in report mode. Only managers and admins get this navigation; for
                            // others the tap does nothing.
                            TeamFragment.PRESET_MODE = "report";
                            ((MainActivity) getActivity()).openSubScreen(new TeamFragment(), "Team");
                        }
                    });
                } catch (Exception e) { Log.w(TAG, "my-report: " + e.getMessage()); }
            }
            @Override public void onError(String error) { Log.d(TAG, "my-report: " + error); }
        });
    }

    /** Compact banner strip (licence banner / read-only message / setup prompt)
     *  inserted right below hero_header. Tagged so re-renders update in place;
     *  hidden when it has no banners. */
    private void renderV25Strip() {
        // Needs both the view and a context; the strip sits just after hero_header inside the same
        // parent.
        View v = getView();
        if (v == null || getContext() == null) return;
        View hero = v.findViewById(R.id.hero_header);
        if (hero == null || !(hero.getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) hero.getParent();
        Context c = requireContext();
        // Found by its tag so each render reuses one strip. The first render creates it full width
        // with 16 dp side margins and an 8 dp top margin (m / 2).
        LinearLayout strip = parent.findViewWithTag("v25_strip");
        if (strip == null) {
            strip = Ui.column(c, 0);
            strip.setTag("v25_strip");
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            int m = Ui.dp(c, 16);
            lp.setMargins(m, m / 2, m, 0);
            parent.addView(strip, parent.indexOfChild(hero) + 1, lp);
        }
        // The strip is cleared and rebuilt on every render, so banners that no longer apply
        // disappear.
        strip.removeAllViews();
        JSONObject lic = V25State.licence(c);
        JSONObject banner = lic.optJSONObject("banner");
        // The licence banner takes priority: the read-only message is shown only when no licence
        // banner text exists.
        String ro = prefsManager.getString("v25_read_only_msg", "");
        if (banner != null && !banner.optString("text").isEmpty()) {
            TextView b = Ui.banner(c, banner.optString("text"), banner.optString("level", "blue"));
            // Only admins can tap the licence banner, which opens the plan screen.
            if (V25State.isAdmin(c)) b.setOnClickListener(x ->
                    startActivity(new Intent(c, PanelActivity.class).putExtra("screen", "plan")));
            strip.addView(b, Ui.matchWrap(4, c));
        } else if (ro != null && !ro.isEmpty()) {
            strip.addView(Ui.banner(c, ro, "red"), Ui.matchWrap(4, c));
        }
        // The setup prompt is independent of the two banners above, so admins with unfinished
        // setup may see two banners stacked.
        if (V25State.isAdmin(c) && !V25State.setupDone(c)) {
            TextView s = Ui.banner(c, "Finish your setup — 2 minutes. Tell us what you sell and who you sell to; we add the right lead details, stages and messages. Tap to start.", "blue");
            s.setOnClickListener(x -> startActivity(new Intent(c, SetupActivity.class).putExtra("mode", "rerun")));
            strip.addView(s, Ui.matchWrap(6, c));
        }
        // The strip is hidden whenever nothing was added.
        strip.setVisibility(strip.getChildCount() == 0 ? View.GONE : View.VISIBLE);
    }

    // ── Data load ───────────────────────────────────────────────────

    private void loadDashboardData() {
        // The report request is sent before the counts and has no stale check of its own.
        loadMyReport(); // independent call

        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }

        // Fetch dashboard data from API, scoped to the process when one is set
        String processId = prefsManager.getProcessId();
        // Example: period "7days" with a process id of 42 gives
        // "/mobile/dashboard?period=7days&process_id=42"; with no process id the parameter is left
        // out.
        String endpoint = "/mobile/dashboard?period=" + currentPeriod;
        if (processId != null && !processId.isEmpty()) {
            endpoint += "&process_id=" + processId;
        }
        // Pre-incremented so this request's token is the newest; any older reply will no longer
        // match.
        final int seq = ++dashboardRequestSeq;
        
        apiClient.get(endpoint, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Stale replies return before the try, so they never clear the spinner; the newer
                // request's reply does that.
                if (seq != dashboardRequestSeq) return; // stale (period switched)
                try {
                    if (!isAdded()) return;

                    // A failed response shows the server's error, then its message, then a generic
                    // text, whichever is found first.
                    if (!response.optBoolean("success", false)) {
                        Toast.makeText(requireContext(),
                                response.optString("error", response.optString("message", "Error loading data")),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    JSONObject data = response.optJSONObject("data");
                    if (data == null) return;
                    // The sync time is saved before rendering so the last-sync line drawn at the
                    // end of updateDashboardUI shows this load.
                    prefsManager.setLastSyncTimestamp(System.currentTimeMillis());

                    updateDashboardUI(data);

                } catch (Exception e) {
                    Log.e(TAG, "Error parsing dashboard data", e);
                } finally {
                    // Clears the spinner for every current reply, including parse failures and
                    // missing data.
                    if (isAdded() && swipeRefresh != null) swipeRefresh.setRefreshing(false);
                }
            }

            @Override
            public void onError(String error) {
                if (isAdded()) {
                    Toast.makeText(requireContext(), "Failed to load dashboard: " + error, Toast.LENGTH_SHORT).show();
                }
                // The spinner is cleared on error too, but only while the fragment is attached.
                if (isAdded() && swipeRefresh != null) swipeRefresh.setRefreshing(false);
            }
        });

        // Also load talk time data
        loadTalktimeData();
    }

    /**
     * Talk-time periods are only today, 7days or 30days, so the dashboard's "yesterday" period
     * sends "today" here.
     */
    private void loadTalktimeData() {
        // Map the dashboard period to the talktime period (anything else → today)
        String talktimePeriod = "today";
        if ("7days".equals(currentPeriod)) talktimePeriod = "7days";
        else if ("30days".equals(currentPeriod)) talktimePeriod = "30days";
        // Read after loadDashboardData has incremented the counter, so this request joins the same
        // generation as that dashboard request.
        final int seq = dashboardRequestSeq;
        
        apiClient.get("/mobile/talktime?period=" + talktimePeriod, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (seq != dashboardRequestSeq) return; // stale (period switched)
                try {
                    if (!isAdded()) return;

                    JSONObject data = response.optJSONObject("data");
                    if (data == null) return;

                    updateTalktimeUI(data);

                } catch (Exception e) {
                    Log.e(TAG, "Error parsing talktime data", e);
                }
            }

            @Override
            public void onError(String error) {
                // Talk-time errors are only logged; the section keeps whatever values it already
                // shows.
                Log.e(TAG, "Failed to load talktime: " + error);
            }
        });
    }
    
    /**
     * Update the Personal Talk Time section from the /mobile/talktime response.
     *
     * Mapping:
     *  stat_my_talktime      ← effective_talktime
     *  stat_my_total_calls   ← total_calls
     *  stat_personal_calls   ← personal_calls
     *  stat_personal_talktime ← personal_talktime
     */
    private void updateTalktimeUI(JSONObject data) {
        // Missing fields read as 0 and format as "0m 0s" or "0".
        int effectiveTalktime = data.optInt("effective_talktime", 0);
        int totalCalls        = data.optInt("total_calls", 0);
        int personalCalls     = data.optInt("personal_calls", 0);
        int personalTalktime  = data.optInt("personal_talktime", 0);

        if (statMyTalktime != null)
            statMyTalktime.setText(formatTalkTime(effectiveTalktime));
        if (statMyTotalCalls != null)
            statMyTotalCalls.setText(String.valueOf(totalCalls));
        if (statPersonalCalls != null)
            statPersonalCalls.setText(String.valueOf(personalCalls));
        if (statPersonalTalktime != null)
            statPersonalTalktime.setText(formatTalkTime(personalTalktime));
        // Per-source split — only shown when the API returns it.
        if (statTalkSplit != null) {
            // The split line appears if either key is present; the absent one is passed as 0 and a
            // missing confidence as an empty string.
            if (data.has("sim_talktime") || data.has("wa_talktime")) {
                statTalkSplit.setText(TalkSplit.line(
                        data.optInt("sim_talktime", 0),
                        data.optInt("wa_talktime", 0),
                        data.optString("wa_confidence", "")));
                statTalkSplit.setVisibility(View.VISIBLE);
            } else {
                statTalkSplit.setVisibility(View.GONE);
            }
        }
    }

    // ── Stats UI ─────────────────────────────────────────────────────

    /** Maps /mobile/dashboard fields onto the hero, needs strip and stat strip. */
    private void updateDashboardUI(JSONObject data) {
        // Field fallbacks: calls_today, then total_calls; outbound defaults to the total;
        // connected_today, then connected_calls.
        int totalCalls = data.optInt("calls_today", data.optInt("total_calls", 0));
        int outbound = data.optInt("outbound_calls", totalCalls);
        int inbound = data.optInt("inbound_calls", 0);
        int connected = data.optInt("connected_today", data.optInt("connected_calls", 0));
        int missed = Math.max(0, data.optInt("missed_calls", 0));
        // Example: total 50, connected 20 and missed 5 give 25 not connected. A result below zero
        // is clamped to 0.
        int notConnected = Math.max(0, totalCalls - connected - missed);
        int totalTalkTime = data.optInt("total_talk_time", 0);
        int pendingFollowups = data.optInt("pending_followups", 0);
        int leadsAssigned = data.optInt("leads_assigned", 0);
        int leadsNotCalled = data.optInt("leads_not_called", 0);
        int overdueFollowups = data.optInt("overdue_followups", 0);
        int dueSoonFollowups = data.optInt("due_soon_followups", 0);

        // Optional hero fields:
        //   daily_call_target  — target for the ring (0 = none)
        //   today_calls        — today's call count, independent of the period
        //   rank/team_size     — rank pill inputs
        //   streak_days        — streak pill input
        int target = data.optInt("daily_call_target", 0);
        // Today's count for the ring is taken from today_calls when present and not null, from the
        // totals when the period is "today", and is otherwise unknown.
        int todayCalls;
        if (data.has("today_calls") && !data.isNull("today_calls")) {
            todayCalls = data.optInt("today_calls", 0);
        } else if ("today".equals(currentPeriod)) {
            todayCalls = totalCalls; // TODAY period counts are today's counts
        } else {
            todayCalls = -1; // unknown — never label a 7D/30D total as "today"
        }
        // With an unknown count the ring keeps its previous values instead of showing a multi-day
        // total.
        if (todayCalls >= 0) {
            updateTargetRing(todayCalls, target);
        }
        // Absent streak or rank fields read as 0, which hides the matching pill.
        updateHeroPills(data.optInt("streak_days", 0),
                data.optInt("rank", 0),
                data.optInt("team_size", 0));
        updateNeedsStrip(overdueFollowups, dueSoonFollowups, leadsNotCalled, pendingFollowups);

        // Rates are over dialled calls (total minus missed).
        int dialled = Math.max(0, totalCalls - missed);
        // Rates use dialled calls (total minus missed). Example: 50 total and 5 missed give 45
        // dialled; 20 connected gives 20×100/45 = 44.4, which rounds to 44%, clamped to 0–100.
        int connectionRate = Math.min(100, Math.max(0, dialled > 0
                ? Math.round(connected * 100f / dialled) : 0));
        // Not connected is the remainder, 56% in that example, and 0 when nothing was dialled.
        int notConnectedPct = Math.max(0, dialled > 0 ? 100 - connectionRate : 0);
        // Whole-second average over connected calls. Example: 3600 s over 20 connected gives 180,
        // shown as "3m 0s".
        int avgTalkTime = connected > 0 ? totalTalkTime / connected : 0;

        // Call numbers
        if (statOverallCalls != null) statOverallCalls.setText(String.valueOf(totalCalls));
        if (statOutbound != null) statOutbound.setText("Out " + outbound);
        // The missed suffix appears only when missed is positive. Example: "In 4 · 5 missed".
        if (statInbound != null) statInbound.setText("In " + inbound
                + (missed > 0 ? " · " + missed + " missed" : ""));

        // Connection rate
        if (statConnectionRate != null) statConnectionRate.setText(connectionRate + "%");
        if (progressConnected != null) progressConnected.setProgress(connectionRate);

        // Break-down: Connected + Not connected
        if (statConnectedValue != null) statConnectedValue.setText(String.valueOf(connected));
        if (statConnectedPct != null) statConnectedPct.setText(connectionRate + "%");
        if (statNotConnectedValue != null) statNotConnectedValue.setText(String.valueOf(notConnected));
        if (statNotConnectedPct != null) statNotConnectedPct.setText(notConnectedPct + "%");

        // Effort — talk time
        if (statAvgTalkTime != null) statAvgTalkTime.setText(formatTalkTime(avgTalkTime));
        if (statTalkTimeValue != null) statTalkTimeValue.setText(formatTalkTime(totalTalkTime));

        // Follow-up loop
        if (statLeadsValue != null) statLeadsValue.setText(String.valueOf(leadsAssigned));
        if (statNotCalledValue != null) statNotCalledValue.setText(String.valueOf(leadsNotCalled));
        if (tvPendingFollowups != null) tvPendingFollowups.setText(String.valueOf(pendingFollowups));

        // Keep the last-sync subline current after each refresh.
        updateLastSyncText();
    }

    // ── Leaderboard ──────────────────────────────────────────────────

    private void setupLeaderboardSegments() {
        // Only stores the tab and reloads; it never touches the dashboard period.
        if (segLbToday != null) segLbToday.setOnClickListener(v -> selectLeaderboardPeriod(LB_TODAY));
        if (segLbWeek != null) segLbWeek.setOnClickListener(v -> selectLeaderboardPeriod(LB_WEEK));
        if (segLbMonth != null) segLbMonth.setOnClickListener(v -> selectLeaderboardPeriod(LB_MONTH));
        // Initial styling so the default "today" tab looks selected before any tap.
        styleLeaderboardSegments();
    }

    /**
     * A null period is ignored. Tapping the tab that is already selected still restyles and
     * reloads.
     */
    private void selectLeaderboardPeriod(String period) {
        if (period == null) return;
        leaderboardPeriod = period;
        styleLeaderboardSegments();
        loadLeaderboard();
    }

    /** Selected segment = "on" pill background + primary text; others no background + secondary text. */
    private void styleLeaderboardSegments() {
        // Exactly one segment matches leaderboardPeriod. The title defaults to "Team today" for
        // any value other than week or month.
        styleSegment(segLbToday, LB_TODAY.equals(leaderboardPeriod));
        styleSegment(segLbWeek, LB_WEEK.equals(leaderboardPeriod));
        styleSegment(segLbMonth, LB_MONTH.equals(leaderboardPeriod));
        if (tvLeaderboardTitle != null) {
            if (LB_WEEK.equals(leaderboardPeriod)) tvLeaderboardTitle.setText("Team this week");
            else if (LB_MONTH.equals(leaderboardPeriod)) tvLeaderboardTitle.setText("Team this month");
            else tvLeaderboardTitle.setText("Team today");
        }
    }

    /**
     * Skips when detached, because color() would otherwise fall back to black. A background
     * resource of 0 clears the pill.
     */
    private void styleSegment(TextView seg, boolean selected) {
        if (seg == null || !isAdded()) return;
        seg.setBackgroundResource(selected ? R.drawable.bg_segment_on : 0);
        seg.setTextColor(color(selected ? R.color.text_primary : R.color.text_secondary));
    }

    /**
     * Fetches /mobile/leaderboard for the selected tab and renders up to
     * MAX_LEADERBOARD_ROWS. The card stays hidden unless at least 2 rows come
     * back. Tab switches abandon in-flight responses via the sequence token.
     */
    private void loadLeaderboard() {
        // Without the card in the layout, no request is sent.
        if (leaderboardCard == null) return;

        final int seq = ++leaderboardRequestSeq;
        // The period is captured so the URL reflects the tab at request time, even if the field
        // changes before the reply arrives.
        final String requestedPeriod = leaderboardPeriod;
        apiClient.get("/mobile/leaderboard?period=" + requestedPeriod, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!isAdded() || seq != leaderboardRequestSeq) return; // stale (tab switched)
                try {
                    // A missing success flag counts as success here, unlike the dashboard request,
                    // which requires it.
                    if (!response.optBoolean("success", true)) {
                        leaderboardCard.setVisibility(View.GONE);
                        return;
                    }
                    // Tolerate data.board, data.leaderboard and a bare data array.
                    JSONArray board = null;
                    // Lookup order: data.board, then data.leaderboard, then data as a bare array.
                    // A null result hides the card in renderLeaderboard.
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        board = data.optJSONArray("board");
                        if (board == null) board = data.optJSONArray("leaderboard");
                    }
                    if (board == null) board = response.optJSONArray("data");

                    renderLeaderboard(board);
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing leaderboard", e);
                    // Parse failures hide the card rather than leaving the previous tab's rows on
                    // screen.
                    leaderboardCard.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String error) {
                Log.w(TAG, "Leaderboard unavailable: " + error);
                // Errors from superseded requests are ignored, so they cannot hide a card the
                // newer request has filled.
                if (isAdded() && seq == leaderboardRequestSeq && leaderboardCard != null) {
                    leaderboardCard.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Needs the card, the rows container and a context; otherwise nothing changes.
     */
    private void renderLeaderboard(JSONArray board) {
        if (leaderboardCard == null || leaderboardRows == null) return;
        Context ctx = getContext();
        if (ctx == null) return;

        // A board with fewer than two entries hides the card, since ranking one person is not
        // shown.
        if (board == null || board.length() <= 1) {
            leaderboardRows.removeAllViews();
            leaderboardCard.setVisibility(View.GONE);
            return;
        }

        leaderboardRows.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(ctx);
        // An empty id never matches a row, so without preferences only the row's own is_me flag
        // can mark the user's row.
        String myUserId = prefsManager != null ? prefsManager.getUserId() : "";

        // At most MAX_LEADERBOARD_ROWS entries are read. Example: 12 entries means 8 are processed
        // and "and 4 more" is shown.
        int shown = Math.min(board.length(), MAX_LEADERBOARD_ROWS);
        int added = 0;
        for (int i = 0; i < shown; i++) {
            JSONObject row = board.optJSONObject(i);
            // Non-object entries are skipped but still use up a slot within the cap.
            if (row == null) continue;
            View item = inflater.inflate(R.layout.item_leaderboard, leaderboardRows, false);
            bindLeaderboardRow(item, row, i + 1, myUserId);
            leaderboardRows.addView(item);
            added++;
        }
        // If one row or none could be bound, the card is hidden even though the board had more
        // entries.
        if (added <= 1) {
            leaderboardCard.setVisibility(View.GONE);
            return;
        }
        // The overflow count is based on board length, not on rows actually bound.
        int more = board.length() - shown;
        if (tvLeaderboardMore != null) {
            if (more > 0) {
                tvLeaderboardMore.setText("and " + more + " more");
                tvLeaderboardMore.setVisibility(View.VISIBLE);
            } else {
                tvLeaderboardMore.setVisibility(View.GONE);
            }
        }
        leaderboardCard.setVisibility(View.VISIBLE);
    }

    /**
     * Fills one inflated row from its JSON entry; position is the 1-based index used when the
     * entry has no usable rank.
     */
    private void bindLeaderboardRow(View v, JSONObject row, int position, String myUserId) {
        TextView tvRank = v.findViewById(R.id.lb_rank);
        TextView tvAvatar = v.findViewById(R.id.lb_avatar);
        TextView tvName = v.findViewById(R.id.lb_name);
        TextView tvYou = v.findViewById(R.id.lb_you_pill);
        TextView tvDesignation = v.findViewById(R.id.lb_designation);
        View subRow = v.findViewById(R.id.lb_sub_row);
        TextView tvCalls = v.findViewById(R.id.lb_calls);
        TextView tvConnected = v.findViewById(R.id.lb_connected);
        TextView tvTalk = v.findViewById(R.id.lb_talk);

        // A missing rank, or one of zero or below, falls back to position. Example: the third
        // entry without a rank shows 3.
        int rank = row.optInt("rank", position);
        if (rank <= 0) rank = position;
        // safeStr turns blank or "null" names into "Unknown" and blank designations into "".
        String name = safeStr(row.optString("name", ""), "Unknown");
        String designation = safeStr(row.optString("designation", ""), "");
        int calls = row.optInt("calls", 0);
        int connected = row.optInt("connected", 0);
        int talkSeconds = row.optInt("talk_time", 0);
        // A JSON null user_id becomes "", so it can neither match the current user nor act as the
        // avatar colour key.
        String rowUserId = row.isNull("user_id") ? "" : row.optString("user_id", "");

        // The row counts as the user's own if the server sets a truthy is_me flag, or its user_id
        // equals the stored non-empty user id.
        boolean isMe = optFlag(row, "is_me")
                || (myUserId != null && !myUserId.isEmpty() && myUserId.equals(rowUserId));

        // Rank chip: gold / silver / bronze for 1–3, grey neutral after.
        if (tvRank != null) {
            // Ranks 1 to 3 get special colours; every other rank, including ranks above 3 from the
            // server, gets the neutral colours.
            tvRank.setText(String.valueOf(rank));
            int bg, fg;
            switch (rank) {
                case 1: bg = color(R.color.tint_amber); fg = color(R.color.status_amber_dark); break; // gold
                case 2: bg = 0xFFE2E8F0; fg = 0xFF475569; break;                                      // silver
                case 3: bg = 0xFFFDE5D4; fg = 0xFF9A3412; break;                                      // bronze
                default: bg = color(R.color.tint_gray); fg = color(R.color.text_secondary); break;
            }
            // A tint list is used so the chip keeps its shaped background while changing colour.
            tvRank.setBackgroundTintList(ColorStateList.valueOf(bg));
            tvRank.setTextColor(fg);
        }

        // Initials avatar tinted from a fixed palette keyed by user id (or name).
        if (tvAvatar != null) {
            // Initials come from the cleaned name, so a nameless row shows "U" for "Unknown".
            tvAvatar.setText(initialsOf(name));
            int[][] palette = {
                    {R.color.tint_blue, R.color.status_blue_dark},
                    {R.color.tint_green, R.color.status_green_dark},
                    {R.color.tint_amber, R.color.status_amber_dark},
                    {R.color.tint_purple, R.color.status_purple},
                    {R.color.tint_red, R.color.status_red_dark},
            };
            // The colour key is the user id when present, else the name, so the same person keeps
            // the same colour across refreshes and tabs.
            String key = rowUserId.isEmpty() ? name : rowUserId;
            // The key's hash picks one of the five palette pairs; the background uses the tint and
            // the text uses the darker partner.
            int idx = Math.abs(key.hashCode()) % palette.length;
            tvAvatar.setBackgroundTintList(ColorStateList.valueOf(color(palette[idx][0])));
            tvAvatar.setTextColor(color(palette[idx][1]));
        }

        // "You" replaces the name only when this is the user's row and the server sent no usable
        // name.
        if (tvName != null) tvName.setText(isMe && name.equals("Unknown") ? "You" : name);
        if (tvYou != null) tvYou.setVisibility(isMe ? View.VISIBLE : View.GONE);

        if (tvDesignation != null) {
            tvDesignation.setText(designation);
            tvDesignation.setVisibility(designation.isEmpty() ? View.GONE : View.VISIBLE);
        }
        // The sub-row holds the "You" pill and the designation, so it is hidden only when neither
        // applies.
        if (subRow != null) subRow.setVisibility(isMe || !designation.isEmpty() ? View.VISIBLE : View.GONE);

        if (tvCalls != null) tvCalls.setText(String.valueOf(Math.max(0, calls)));
        if (tvConnected != null) tvConnected.setText(String.valueOf(Math.max(0, connected)));

        // Talk cell: SIM + WA on two lines when the row carries a WA share.
        if (tvTalk != null) {
            // Two lines only when sim_talk is present and wa_talk is positive. Example: sim 125
            // and wa 61 give "02:05" and "WA≈01:01".
            if (row.has("sim_talk") && row.optInt("wa_talk", 0) > 0) {
                tvTalk.setMaxLines(2);
                tvTalk.setText(formatMmSs(row.optInt("sim_talk", 0))
                        + "\nWA≈" + formatMmSs(row.optInt("wa_talk", 0)));
            } else {
                // Otherwise sim_talk is used when present (even without a WA share), else the
                // generic talk_time.
                tvTalk.setText(formatMmSs(row.has("sim_talk")
                        ? row.optInt("sim_talk", 0) : talkSeconds));
            }
        }

        // The user's row gets a tinted segment background, with a fixed tint in night mode and
        // primary_soft otherwise. Other rows have their background cleared.
        if (isMe) {
            v.setBackgroundResource(R.drawable.bg_segment);
            v.setBackgroundTintList(ColorStateList.valueOf(
                    isNightMode() ? 0x331D4ED8 : color(R.color.primary_soft)));
        } else {
            v.setBackground(null);
        }
    }

    /**
     * Resolves a colour resource against the current context; when detached it returns opaque
     * black instead of throwing.
     */
    private int color(int res) {
        Context ctx = getContext();
        return ctx != null ? ContextCompat.getColor(ctx, res) : 0xFF000000;
    }

    /**
     * True only when attached and the configuration's night bits report night mode.
     */
    private boolean isNightMode() {
        Context ctx = getContext();
        return ctx != null && (ctx.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Trims the value; null, empty or the text "null" in any case gives the fallback.
     */
    private static String safeStr(String value, String fallback) {
        if (value == null) return fallback;
        String v = value.trim();
        return (v.isEmpty() || "null".equalsIgnoreCase(v)) ? fallback : v;
    }

    /** Lenient flag: true, a non-zero number, or "1" / "true" / "yes". */
    private static boolean optFlag(JSONObject obj, String key) {
        // Booleans pass through and numbers are true when non-zero. A JSON null becomes the string
        // "null", and any text other than "1", "true" or "yes" is false.
        Object raw = obj.opt(key);
        if (raw == null) return false;
        if (raw instanceof Boolean) return (Boolean) raw;
        if (raw instanceof Number) return ((Number) raw).intValue() != 0;
        String s = String.valueOf(raw).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s);
    }

    /** Initials of the first two words; single word → first letter; blank → "?". */
    private static String initialsOf(String name) {
        // Example: "ab cd ef" gives "AC", "ab" gives "A", and an all-blank name gives "?".
        String trimmed = name.trim();
        if (trimmed.isEmpty()) return "?";
        String[] parts = trimmed.split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (!p.isEmpty()) {
                sb.append(Character.toUpperCase(p.charAt(0)));
                // Stops after two letters, so only the first two words count.
                if (sb.length() == 2) break;
            }
        }
        if (sb.length() == 0) sb.append(Character.toUpperCase(trimmed.charAt(0)));
        return sb.toString();
    }

    /** Compact mm:ss used for the leaderboard talk cell. */
    private static String formatMmSs(int totalSeconds) {
        // Negative input is clamped to 0. Minutes do not roll into hours. Example: 125 gives
        // "02:05" and 3725 gives "62:05".
        int s = Math.max(0, totalSeconds);
        return String.format(java.util.Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    /** Format talk time from seconds to human-readable format */
    private String formatTalkTime(int totalSeconds) {
        // Zero or negative gives "0m 0s". Example: 3725 gives "1h 2m 5s" and 125 gives "2m 5s".
        if (totalSeconds <= 0) return "0m 0s";
        
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        
        // The hours part appears only from 3600 seconds upwards; below that the format is minutes
        // and seconds.
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%dh %dm %ds", hours, minutes, seconds);
        } else {
            return String.format(Locale.getDefault(), "%dm %ds", minutes, seconds);
        }
    }
}
