/*
 * Shows a manager the agents under them in three views picked from a chip row: a live view from
 * the team overview endpoint, a daily report for one date, and a week or month performance report.
 * load() is the entry point; it uses up the one-shot PRESET_MODE, then either fetches the live
 * overview or hands off to loadReport or loadPeriodReport, depending on mode and reportPeriod.
 * Each fetch stores its JSON in a field and calls the matching render method, which clears the
 * chips and list and rebuilds both. Chip callbacks change mode, reportPeriod, teamFilter or
 * reportDay and then fetch again or re-render. reportDay is shared by the daily and period views,
 * and card actions open dialogs that post notes, awards or coaching modes, or open
 * CallLogsFragment after setting its static presets.
 */
package com.evroria.crm.fragments;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evroria.crm.MainActivity;
import com.evroria.crm.R;
import com.evroria.crm.data.ApiClient;
import com.evroria.crm.utils.CompanySwitcher;
import com.evroria.crm.utils.DateUtils;
import com.evroria.crm.utils.TalkSplit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manager's view of the people under them — counts, live status, daily
 * reports and week / month performance.
 */
public class TeamFragment extends ManagerScreenFragment {

    /** Set before opening to jump straight into "report" or "live" mode. */
    public static String PRESET_MODE = null;

    /**
     * Agent objects from the last successful live overview; render() filters and totals them. Each
     * successful fetch replaces the array as a whole, and a missing array becomes an empty one.
     */
    private JSONArray agents = new JSONArray();

    /** Teams for the filter chips; teamFilter holds the selected team id, empty = all teams */
    private JSONArray teams = new JSONArray();
    /**
     * Compared with each agent's reports_to value in render(), so a selected team's id must equal
     * the id that its agents report to.
     */
    private String teamFilter = "";
    /**
     * Either "live" or "report"; load() only tests for "report", so any other value loads the live
     * overview.
     */
    private String mode = "live";
    /**
     * The data object of the last successful daily report; renderReport() reads it without a null
     * check, so renderReport() is only called right after this is assigned.
     */
    private JSONObject report;

    /**
     * Date as yyyy-MM-dd, shared by the daily and period reports and used as the day of a sent
     * note. It stays null until the first report load, which picks a default, and a date chosen in
     * one report view carries over to the other.
     */
    private String reportDay = null;
    /**
     * Chooses the report loader: "day" goes to loadReport(), and any other value goes to
     * loadPeriodReport(), which sends the value as the period parameter.
     */
    private String reportPeriod = "day"; // day | week | month
    /**
     * Assigned from the response before the null check, so a response without data leaves this
     * null and skips renderPeriod().
     */
    private JSONObject periodReport;

    @Override protected String title() { return "Team live"; }
    @Override protected String subtitle() { return prefs.getCompanyName(); }

    /**
     * Does nothing while the base class loading flag is set. Otherwise it routes to one of the
     * three fetches.
     */
    @Override protected void load() {
        if (loading) return;
        // Read once and then cleared, so a preset affects only the next load; after that the mode
        // field decides.
        if (PRESET_MODE != null) { mode = PRESET_MODE; PRESET_MODE = null; }
        if ("report".equals(mode)) {
            // Report mode never calls the overview endpoint. Because reportPeriod is kept, going
            // back to Report reopens whichever of day, week or month was last chosen.
            if ("day".equals(reportPeriod)) loadReport(); else loadPeriodReport();
            return;
        }
        setLoading(true);
        apiClient.get("/mobile/team/overview", new ApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject response) {
                if (!isAdded()) return;
                setLoading(false);
                JSONObject d = response.optJSONObject("data");
                // Needs both the success flag and a data object. On failure it shows the server
                // message and leaves the cards from the previous load on screen.
                if (!response.optBoolean("success", false) || d == null) {
                    Toast.makeText(requireContext(),
                            response.optString("message", "Could not load team"), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Missing arrays become empty arrays so that render() can call length() without
                // null checks.
                agents = d.optJSONArray("agents") != null ? d.optJSONArray("agents") : new JSONArray();
                teams = d.optJSONArray("teams") != null ? d.optJSONArray("teams") : new JSONArray();
                totals = d.optJSONObject("totals");
                render();
            }
            @Override public void onError(String error) {
                if (!isAdded()) return;
                setLoading(false);
                Toast.makeText(requireContext(), "Team: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private JSONObject totals;

    /**
     * Rebuilds chips, summary, subtitle and cards from the stored agents, teams and teamFilter
     * without any network call. Team chips call this directly, so switching teams filters locally.
     */
    private void render() {
        chips.removeAllViews();
        list.removeAllViews();
        // Live is shown as selected and does nothing; Report sets the mode and calls load(), which
        // picks the day or period loader.
        chips.addView(chip("Live", true, () -> {}));
        chips.addView(chip("Report", false, () -> { mode = "report"; load(); }));
        ((View) chips.getParent()).setVisibility(View.VISIBLE);
        // With zero or one team only the Live and Report chips appear; the team chips, including
        // All teams, need at least two.
        if (teams.length() > 1) {
            chips.addView(chip("All teams", teamFilter.isEmpty(), () -> { teamFilter = ""; render(); }));
            for (int i = 0; i < teams.length(); i++) {
                final JSONObject t = teams.optJSONObject(i);
                if (t == null) continue;
                final String id = t.optString("id", "");
                // The label shows the server's online and agent counts for that team, for example
                // name · 3/5 when 3 of its 5 agents are online.
                String label = t.optString("name", "Team") + " · " + t.optInt("online", 0) + "/" + t.optInt("agents", 0);
                chips.addView(chip(label, id.equals(teamFilter), () -> { teamFilter = id; render(); }));
            }
        }

        List<JSONObject> shown = new ArrayList<>();
        // These totals cover only the agents that pass the team filter. split turns true as soon
        // as any shown agent has a sim_talk_today key.
        int online = 0, calls = 0, connected = 0, talk = 0, overdue = 0, simT = 0, waT = 0; boolean split = false;
        for (int i = 0; i < agents.length(); i++) {
            JSONObject a = agents.optJSONObject(i);
            if (a == null) continue;
            // An empty filter keeps every agent; otherwise only agents whose reports_to equals the
            // selected team id are kept.
            if (!teamFilter.isEmpty() && !teamFilter.equals(a.optString("reports_to", ""))) continue;
            shown.add(a);
            String st = a.optString("status", "");
            // Every status except offline, not_logged_in and checked_out counts as online,
            // including break and any status not listed. For example, on_call, break and offline
            // give 2 online.
            if (!st.equals("offline") && !st.equals("not_logged_in") && !st.equals("checked_out")) online++;
            calls += a.optInt("calls_today", 0);
            connected += a.optInt("connected_today", 0);
            talk += a.optInt("talk_time_today", 0);
            overdue += a.optInt("overdue_followups", 0);
            // Only agents that carry the split keys add to simT and waT. When split is true, the
            // summary shows these sums in place of the combined talk total.
            if (a.has("sim_talk_today")) { split = true; simT += a.optInt("sim_talk_today", 0); waT += a.optInt("wa_talk_today", 0); }
        }
        // Example: 2 of 3 online, 40 calls, 12 connected, the talk text, and " · 4 overdue" only
        // when overdue is above zero.
        tvSummary.setText(online + " of " + shown.size() + " online · "
                + calls + " calls · " + connected + " connected · "
                + (split ? TalkSplit.line(simT, waT, "") : talk(talk) + " talk")
                + (overdue > 0 ? " · " + overdue + " overdue" : ""));
        tvSubtitle.setText(prefs.getCompanyName() + " · " + shown.size()
                + (shown.size() == 1 ? " agent" : " agents"));

        // The empty check comes after the summary and subtitle are set, so a team with no matching
        // agents still shows "0 of 0 online".
        if (shown.isEmpty()) {
            empty("Nobody reports to you yet.\nAsk the admin to set \"Reports to\" on the Team page.");
            return;
        }
        // Busiest / most active first
        Collections.sort(shown, (x, y) -> {
            // Sorts by status rank in ascending order, then by calls_today in descending order.
            // For example, two idle agents with 5 and 9 calls are listed as 9 then 5.
            int ox = rank(x.optString("status", ""));
            int oy = rank(y.optString("status", ""));
            if (ox != oy) return ox - oy;
            return y.optInt("calls_today", 0) - x.optInt("calls_today", 0);
        });
        for (JSONObject a : shown) list.addView(agentCard(a));
    }

    // ===================== Daily report =====================

    private void loadReport() {
        setLoading(true);
        // The default date is set only while reportDay is null. Before 19:00 local time it is the
        // previous day, and from 19:00 it is today; for example, 10:00 loads yesterday and 20:00
        // loads today.
        if (reportDay == null) {
            Calendar c = Calendar.getInstance();
            if (c.get(Calendar.HOUR_OF_DAY) < 19) c.add(Calendar.DAY_OF_YEAR, -1); // last completed day
            reportDay = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
        }
        // The date is formatted with Locale.US so the query string always carries ASCII digits in
        // yyyy-MM-dd form.
        apiClient.get("/coach/daily-report?date=" + reportDay, new ApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject response) {
                if (!isAdded()) return;
                setLoading(false);
                if (!response.optBoolean("success", false) || response.optJSONObject("data") == null) {
                    Toast.makeText(requireContext(), response.optString("message", "Could not load report"), Toast.LENGTH_SHORT).show();
                    return;
                }
                report = response.optJSONObject("data");
                renderReport();
            }
            @Override public void onError(String error) {
                if (!isAdded()) return;
                setLoading(false);
                Toast.makeText(requireContext(), "Report: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Moves reportDay by the given number of days and reloads. A move that would land after the
     * current moment is dropped, and a parse failure is swallowed, so in both cases the date stays
     * as it was and nothing reloads.
     */
    private void shiftDay(int days) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Calendar c = Calendar.getInstance();
            c.setTime(f.parse(reportDay));
            c.add(Calendar.DAY_OF_YEAR, days);
            // The parsed date is midnight, so today is before now and allowed, while tomorrow's
            // midnight is after now and rejected.
            if (c.getTime().after(new Date())) return; // no future days
            reportDay = f.format(c.getTime());
            loadReport();
        } catch (Exception ignored) {}
    }

    private void renderReport() {
        chips.removeAllViews();
        list.removeAllViews();
        ((View) chips.getParent()).setVisibility(View.VISIBLE);
        // Live switches the mode and goes through load(). Week and Month set reportPeriod and
        // fetch directly. The arrows step one day through shiftDay().
        chips.addView(chip("Live", false, () -> { mode = "live"; load(); }));
        chips.addView(chip("Day", true, () -> {}));
        chips.addView(chip("Week", false, () -> { reportPeriod = "week"; loadPeriodReport(); }));
        chips.addView(chip("Month", false, () -> { reportPeriod = "month"; loadPeriodReport(); }));
        chips.addView(chip("‹", false, () -> shiftDay(-1)));
        chips.addView(chip("›", false, () -> shiftDay(1)));

        JSONObject team = report.optJSONObject("team");
        JSONArray agents = report.optJSONArray("agents");
        if (agents == null) agents = new JSONArray();

        // Falls back to the raw yyyy-MM-dd text if parsing fails. The friendly form uses the
        // device locale for day and month names.
        String niceDay = reportDay;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            niceDay = new SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(f.parse(reportDay));
        } catch (Exception ignored) {}
        tvSubtitle.setText(prefs.getCompanyName() + " · report for " + niceDay);

        // The summary is updated only when a team object is present; otherwise tvSummary keeps
        // whatever text it already had.
        if (team != null) {
            tvSummary.setText(team.optInt("calls") + " calls · "
                    + team.optInt("connected") + " connected (" + team.optInt("connect_rate") + "%) · "
                    + talk(team.optInt("talk_time")) + " talk · "
                    + team.optInt("new_interested") + " interested · "
                    + team.optInt("conversions") + " conv · "
                    + team.optInt("green") + " green / " + team.optInt("amber") + " amber / " + team.optInt("red") + " red");
        }
        if (agents.length() == 0) { empty("No agents in your team."); return; }
        // Cards appear in the order the server sends them; null entries are skipped.
        for (int i = 0; i < agents.length(); i++) {
            JSONObject a = agents.optJSONObject(i);
            if (a != null) list.addView(reportCard(a, agents.length()));
        }
    }

    /**
     * Builds one daily-report card: a header with rank, name and rating pill, two rows of stats, a
     * line explaining the rating, any admin note, and the Send note and Calls actions.
     */
    private View reportCard(JSONObject a, int teamSize) {
        LinearLayout c = card();
        // A missing rating counts as amber, and any value other than green or red shows the Amber
        // pill.
        String rating = a.optString("rating", "amber");

        LinearLayout top = row();
        TextView name = text("#" + a.optInt("rank", 0) + "  " + a.optString("name", "Agent"), 15, R.color.text_primary, true);
        name.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        top.addView(name);
        if ("green".equals(rating)) top.addView(pill("Green", R.drawable.bg_pill_green, R.color.status_green_dark));
        else if ("red".equals(rating)) top.addView(pill("Red", R.drawable.bg_pill_red, R.color.status_red_dark));
        else top.addView(pill("Amber", R.drawable.bg_pill_amber, R.color.status_amber_dark));
        c.addView(top);

        LinearLayout stats = row();
        stats.setPadding(0, dp(10), 0, 0);
        int target = a.optInt("target_calls", 0);
        // Calls show as "12/40" when a target above zero exists, and as "12" otherwise.
        stats.addView(stat(a.optInt("calls") + (target > 0 ? "/" + target : ""), "calls"));
        stats.addView(stat(a.optInt("connected") + " · " + a.optInt("connect_rate") + "%", "connected"));
        // If the sim_talk key is present, SIM talk replaces the combined talk stat. WhatsApp talk
        // is added with a ≈ prefix only when it is above zero.
        if (a.has("sim_talk")) {
            stats.addView(stat(talk(a.optInt("sim_talk")), "SIM talk"));
            if (a.optInt("wa_talk") > 0) stats.addView(stat("≈" + talk(a.optInt("wa_talk")), "WhatsApp"));
        } else {
            stats.addView(stat(talk(a.optInt("talk_time")), "talk"));
        }
        stats.addView(stat(a.optInt("followups_done") + "/" + a.optInt("followups_due"), "follow-ups"));
        c.addView(stats);

        LinearLayout stats2 = row();
        stats2.setPadding(0, dp(8), 0, 0);
        stats2.addView(stat(String.valueOf(a.optInt("new_interested")), "interested"));
        stats2.addView(stat(String.valueOf(a.optInt("conversions")), "conversions",
                a.optInt("conversions") > 0 ? R.color.status_green_dark : R.color.text_primary));
        int od = a.optInt("followups_overdue");
        stats2.addView(stat(String.valueOf(od), "overdue", od > 0 ? R.color.danger : R.color.text_primary));
        Object ai = a.opt("ai_score");
        // A missing or JSON-null ai_score shows a dash, so a real score of 0 still shows as "0".
        stats2.addView(stat(ai == null || ai == JSONObject.NULL ? "—" : String.valueOf(a.optInt("ai_score")), "AI score"));
        c.addView(stats2);

        // Why this rating
        StringBuilder why = new StringBuilder();
        JSONArray wins = a.optJSONArray("wins"), reasons = a.optJSONArray("reasons");
        // Wins are joined on one line, starting with ✓ and separated by " · "; for example, two
        // wins A and B give "✓ A · B".
        if (wins != null) for (int i = 0; i < wins.length(); i++) why.append(i == 0 ? "✓ " : " · ").append(wins.optString(i));
        // Reasons appear only when the rating is not green, on a new line if wins came first,
        // starting with "!".
        if (reasons != null && reasons.length() > 0 && !"green".equals(rating)) {
            if (why.length() > 0) why.append("\n");
            for (int i = 0; i < reasons.length(); i++) why.append(i == 0 ? "! " : " · ").append(reasons.optString(i));
        }
        if (why.length() > 0) {
            TextView w = text(why.toString(), 12,
                    "red".equals(rating) ? R.color.status_red_dark : R.color.text_secondary, false);
            w.setPadding(0, dp(8), 0, 0);
            c.addView(w);
        }
        String note = a.optString("admin_note", "");
        // Hides both an empty note and the literal text "null".
        if (!note.isEmpty() && !"null".equals(note)) {
            TextView n = text("📝 " + note, 12, R.color.text_primary, false);
            n.setPadding(0, dp(6), 0, 0);
            c.addView(n);
        }

        LinearLayout actions = row();
        actions.setPadding(0, dp(10), 0, 0);
        TextView noteBtn = text("Send note", 13, R.color.primary, true);
        noteBtn.setPadding(0, dp(6), dp(18), dp(6));
        noteBtn.setOnClickListener(v -> promptNote(a));
        actions.addView(noteBtn);
        TextView callsBtn = text("Calls", 13, R.color.primary, true);
        callsBtn.setPadding(0, dp(6), dp(18), dp(6));
        callsBtn.setOnClickListener(v -> {
            CallLogsFragment.PRESET_AGENT_ID = a.optString("user_id", "");
            // Opens call logs filtered to today when the report date is today's date, and to the
            // week otherwise.
            CallLogsFragment.PRESET_FILTER = reportDay.equals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())) ? "today" : "week";
            // Navigates only when the host is MainActivity; otherwise the presets are set but no
            // screen opens.
            if (getActivity() instanceof MainActivity)
                ((MainActivity) getActivity()).openSubScreen(new CallLogsFragment(), "Call Logs");
        });
        actions.addView(callsBtn);
        c.addView(actions);
        return c;
    }

    // ===================== Performance (week / month) =====================

    private void loadPeriodReport() {
        setLoading(true);
        // The period view defaults to today, not the 19:00 rule of the daily view. A date already
        // chosen in the day view is kept.
        if (reportDay == null) reportDay = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // The period ("week" or "month") and the anchor date go as query parameters; the server
        // returns the range it covered as from and to.
        apiClient.get("/performance/report?period=" + reportPeriod + "&date=" + reportDay, new ApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject response) {
                if (!isAdded()) return;
                setLoading(false);
                periodReport = response.optJSONObject("data");
                if (periodReport == null) {
                    Toast.makeText(requireContext(), response.optString("message", "Could not load"), Toast.LENGTH_SHORT).show();
                    return;
                }
                renderPeriod();
            }
            @Override public void onError(String error) {
                if (!isAdded()) return;
                setLoading(false);
                Toast.makeText(requireContext(), "Report: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Steps by n weeks (n × 7 days), or by n calendar months in month view, and drops any step
     * that lands after now. Calendar.add with MONTH clamps the day to the target month's length,
     * for example the 31st becomes the 30th.
     */
    private void shiftPeriod(int n) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Calendar c = Calendar.getInstance();
            c.setTime(f.parse(reportDay));
            if ("month".equals(reportPeriod)) c.add(Calendar.MONTH, n);
            else c.add(Calendar.DAY_OF_YEAR, n * 7);
            if (c.getTime().after(new Date())) return;
            reportDay = f.format(c.getTime());
            loadPeriodReport();
        } catch (Exception ignored) {}
    }

    private void renderPeriod() {
        chips.removeAllViews();
        list.removeAllViews();
        ((View) chips.getParent()).setVisibility(View.VISIBLE);
        chips.addView(chip("Live", false, () -> { mode = "live"; load(); }));
        // The Day chip loads directly without touching mode, which is already "report" here.
        chips.addView(chip("Day", false, () -> { reportPeriod = "day"; loadReport(); }));
        chips.addView(chip("Week", "week".equals(reportPeriod), () -> { reportPeriod = "week"; loadPeriodReport(); }));
        chips.addView(chip("Month", "month".equals(reportPeriod), () -> { reportPeriod = "month"; loadPeriodReport(); }));
        chips.addView(chip("‹", false, () -> shiftPeriod(-1)));
        chips.addView(chip("›", false, () -> shiftPeriod(1)));

        JSONObject team = periodReport.optJSONObject("team");
        // Shows the server's from → to range and adds " (live)" unless the report is marked final.
        tvSubtitle.setText(prefs.getCompanyName() + " · " + periodReport.optString("from") + " → " + periodReport.optString("to")
                + (periodReport.optBoolean("final") ? "" : " (live)"));
        if (team != null) {
            tvSummary.setText("Team score " + team.optDouble("avg_score") + " · "
                    + team.optInt("A") + "A " + team.optInt("B") + "B " + team.optInt("C") + "C " + team.optInt("D") + "D · "
                    + team.optInt("calls") + " calls · " + team.optInt("connected") + " connected · "
                    + team.optInt("conversions") + " conv");
        }

        // Employee of the Month block (monthly only)
        JSONArray sl = periodReport.optJSONArray("shortlist");
        JSONArray confirmed = periodReport.optJSONArray("confirmed");
        // eomDone is true if any confirmed award has the code employee_of_month; the block then
        // lists those winners in place of the shortlist.
        boolean eomDone = false;
        if (confirmed != null) for (int i = 0; i < confirmed.length(); i++) {
            if ("employee_of_month".equals(confirmed.optJSONObject(i).optString("code"))) eomDone = true;
        }
        // The award block appears only in month view and only when the shortlist has at least one
        // entry.
        if ("month".equals(reportPeriod) && sl != null && sl.length() > 0) {
            LinearLayout c = card();
            c.addView(text("🏆 Employee of the Month", 15, R.color.text_primary, true));
            if (eomDone) {
                for (int i = 0; i < confirmed.length(); i++) {
                    JSONObject x = confirmed.optJSONObject(i);
                    if ("employee_of_month".equals(x.optString("code")))
                        c.addView(text("✅ " + x.optString("name") + " — " + x.optString("reason"), 13, R.color.status_green_dark, false));
                }
            } else {
                // The hint text depends on final. Confirm buttons are also added only for a final
                // report, so a live month cannot be awarded.
                c.addView(text(periodReport.optBoolean("final")
                        ? "Shortlist — tap Confirm to award (certificate + team notice)."
                        : "Live shortlist — confirm after the month ends.", 12, R.color.text_secondary, false));
                for (int i = 0; i < sl.length(); i++) {
                    JSONObject x = sl.optJSONObject(i);
                    if (x == null) continue;
                    LinearLayout r = row(); r.setPadding(0, dp(8), 0, 0);
                    // The medal follows list position: index 0 gets gold, index 1 silver, and
                    // index 2 and every later entry bronze.
                    TextView n = text((i == 0 ? "🥇 " : i == 1 ? "🥈 " : "🥉 ") + x.optString("name")
                            + " · " + x.optDouble("score") + " (" + x.optString("grade") + ")", 14, R.color.text_primary, true);
                    n.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                    r.addView(n);
                    if (periodReport.optBoolean("final")) {
                        TextView b = text("Confirm", 13, R.color.primary, true);
                        b.setPadding(dp(8), dp(4), 0, dp(4));
                        b.setOnClickListener(v -> confirmAward(x));
                        r.addView(b);
                    }
                    c.addView(r);
                    TextView cit = text(x.optString("citation"), 12, R.color.text_secondary, false);
                    c.addView(cit);
                }
            }
            list.addView(c);
        }

        JSONArray agents = periodReport.optJSONArray("agents");
        if (agents == null || agents.length() == 0) { empty("No agents in your team."); return; }
        for (int i = 0; i < agents.length(); i++) {
            JSONObject a = agents.optJSONObject(i);
            if (a != null) list.addView(periodCard(a));
        }
    }

    /**
     * Builds one performance card: rank or a new-agent sprout, a grade and score pill, the pillar
     * scores, activity stats, badges, flags, and the Spot award and Coaching mode actions.
     */
    private View periodCard(JSONObject a) {
        LinearLayout c = card();
        LinearLayout top = row();
        Object rk = a.opt("rank");
        // With no rank or a JSON-null rank, new agents get 🌱 and others no prefix; ranked agents
        // get "#n  ".
        String lead = rk == null || rk == JSONObject.NULL ? (a.optBoolean("is_new") ? "🌱 " : "") : "#" + a.optInt("rank") + "  ";
        TextView n = text(lead + a.optString("name"), 15, R.color.text_primary, true);
        n.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        top.addView(n);
        // A is green, B is blue, and D is red; C, any other value and a missing grade (which
        // counts as C) show amber.
        String g = a.optString("grade", "C");
        int bg = "A".equals(g) ? R.drawable.bg_pill_green : "B".equals(g) ? R.drawable.bg_pill_blue
                : "D".equals(g) ? R.drawable.bg_pill_red : R.drawable.bg_pill_amber;
        int col = "A".equals(g) ? R.color.status_green_dark : "B".equals(g) ? R.color.primary
                : "D".equals(g) ? R.color.status_red_dark : R.color.status_amber_dark;
        top.addView(pill(g + " · " + a.optDouble("score"), bg, col));
        c.addView(top);

        JSONObject pl = a.optJSONObject("pillars");
        if (pl != null) {
            c.addView(text("Results " + pl.optInt("results") + " · Effort " + pl.optInt("effort")
                    + " · Quality " + pl.optInt("quality") + " · Discipline " + pl.optInt("discipline"), 11, R.color.text_hint, false));
        }
        LinearLayout s1 = row(); s1.setPadding(0, dp(10), 0, 0);
        s1.addView(stat(a.optInt("calls") + "", "calls"));
        s1.addView(stat(a.optInt("connected") + " · " + a.optInt("connect_rate") + "%", "connected"));
        s1.addView(stat(a.optInt("conversions") + "", "conv", a.optInt("conversions") > 0 ? R.color.status_green_dark : R.color.text_primary));
        s1.addView(stat(a.optInt("active_days") + "/" + a.optInt("working_days"), "days"));
        c.addView(s1);

        // Badges + flags + actions
        JSONArray badges = a.optJSONArray("badges");
        if (badges != null && badges.length() > 0) {
            StringBuilder b = new StringBuilder();
            // Each badge shows as its icon, a space and its label, with two spaces between badges.
            for (int i = 0; i < badges.length(); i++) b.append(i > 0 ? "  " : "")
                    .append(badges.optJSONObject(i).optString("icon")).append(" ")
                    .append(badges.optJSONObject(i).optString("label"));
            TextView bt = text(b.toString(), 12, R.color.text_primary, true);
            bt.setPadding(0, dp(8), 0, 0);
            c.addView(bt);
        }
        JSONArray flags = a.optJSONArray("flags");
        if (flags != null && flags.length() > 0) {
            // Flags go on one red line that starts with "! " and uses " · " between flags.
            StringBuilder f = new StringBuilder("! ");
            for (int i = 0; i < flags.length(); i++) f.append(i > 0 ? " · " : "").append(flags.optString(i));
            TextView ft = text(f.toString(), 12, R.color.status_red_dark, false);
            ft.setPadding(0, dp(6), 0, 0);
            c.addView(ft);
        }
        LinearLayout actions = row(); actions.setPadding(0, dp(10), 0, 0);
        TextView spot = text("Spot award", 13, R.color.primary, true);
        spot.setPadding(0, dp(6), dp(18), dp(6));
        spot.setOnClickListener(v -> spotAward(a));
        actions.addView(spot);
        TextView modeBtn = text("Coaching mode", 13, R.color.primary, true);
        modeBtn.setPadding(0, dp(6), dp(18), dp(6));
        modeBtn.setOnClickListener(v -> pickMode(a));
        actions.addView(modeBtn);
        c.addView(actions);
        return c;
    }

    /**
     * On Confirm, posts an employee_of_month award for the shortlisted user with the current
     * report's period_key and no amount or note.
     */
    private void confirmAward(JSONObject x) {
        new AlertDialog.Builder(requireContext())
            .setTitle("Employee of the Month")
            .setMessage("Name " + x.optString("name") + "? A certificate is issued and the team is told.\n\n"
                + x.optString("citation"))
            .setPositiveButton("Confirm", (d, w) -> postAward(x.optString("user_id"), "employee_of_month",
                    periodReport.optString("period_key"), null, null))
            .setNegativeButton("Cancel", null).show();
    }

    /**
     * The amount field takes only digits. A blank amount is left out of the request, and a blank
     * reason is left out too.
     */
    private void spotAward(JSONObject a) {
        EditText amt = new EditText(requireContext());
        amt.setHint("Amount in ₹ (0 = certificate only)");
        amt.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        EditText why = new EditText(requireContext());
        why.setHint("Reason the agent will see");
        LinearLayout wrap = new LinearLayout(requireContext());
        wrap.setOrientation(LinearLayout.VERTICAL);
        int p = dp(16); wrap.setPadding(p, dp(8), p, 0);
        wrap.addView(amt); wrap.addView(why);
        new AlertDialog.Builder(requireContext())
            .setTitle("Spot award — " + a.optString("name"))
            .setView(wrap)
            .setPositiveButton("Give", (d, w) -> postAward(a.optString("user_id"), "spot",
                    periodReport.optString("period_key"),
                    amt.getText().toString().trim(), why.getText().toString().trim()))
            .setNegativeButton("Cancel", null).show();
    }

    /**
     * Builds the award body and posts it. The amount is sent as a double only when it is
     * non-empty, and a parse failure shows a toast with the exception message. After any response
     * that reaches onSuccess, the period report reloads so the screen shows the current award
     * state.
     */
    private void postAward(String uid, String code, String pk, String amount, String note) {
        try {
            JSONObject body = new JSONObject();
            body.put("user_id", uid); body.put("code", code); body.put("period_key", pk);
            if (amount != null && !amount.isEmpty()) body.put("amount", Double.parseDouble(amount));
            if (note != null && !note.isEmpty()) body.put("note", note);
            // Loading is turned on only after the body is built, so an exception while building it
            // never leaves the loading state on.
            setLoading(true);
            apiClient.post("/performance/award", body, new ApiClient.ApiCallback() {
                @Override public void onSuccess(JSONObject response) {
                    if (!isAdded()) return; setLoading(false);
                    Toast.makeText(requireContext(),
                        response.optBoolean("success") ? "Award confirmed 🏆" : response.optString("message", "Failed"),
                        Toast.LENGTH_SHORT).show();
                    loadPeriodReport();
                }
                @Override public void onError(String error) {
                    if (!isAdded()) return; setLoading(false);
                    Toast.makeText(requireContext(), error, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) { Toast.makeText(requireContext(), e.getMessage(), Toast.LENGTH_SHORT).show(); }
    }

    /**
     * The modes array lines up by index with the dialog labels, since w is the tapped row index;
     * the two lists must keep the same order.
     */
    private void pickMode(JSONObject a) {
        String[] modes = {"auto", "learn", "grow", "pro", "off"};
        new AlertDialog.Builder(requireContext())
            .setTitle("Coaching mode — " + a.optString("name"))
            .setItems(new String[]{"Auto (by grade & tenure)", "Learn — tips, morning note, 2 nudges",
                    "Grow — 1 nudge, weekly focus", "Pro — no coaching, AI works for them",
                    "Off — reports only"}, (d, w) -> {
                try {
                    JSONObject body = new JSONObject();
                    body.put("user_id", a.optString("user_id")); body.put("mode", modes[w]);
                    apiClient.put("/performance/coaching", body, new ApiClient.ApiCallback() {
                        @Override public void onSuccess(JSONObject response) {
                            if (isAdded())
                                Toast.makeText(requireContext(), "Coaching mode: " + modes[w], Toast.LENGTH_SHORT).show();
                        }
                        @Override public void onError(String error) {
                            if (isAdded()) Toast.makeText(requireContext(), error, Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception ignored) {}
            }).show();
    }

    /**
     * Prefills the existing admin note, clearing the literal text "null", and posts the trimmed
     * text for reportDay. An empty note is still sent, and a response that reaches onSuccess
     * reloads the daily report.
     */
    private void promptNote(JSONObject a) {
        EditText et = new EditText(requireContext());
        // The hint uses the first space-separated word of the name; an empty name leaves a blank
        // there.
        et.setHint("Short note " + a.optString("name", "").split(" ")[0] + " will see on their card");
        String existing = a.optString("admin_note", "");
        et.setText("null".equals(existing) ? "" : existing);
        int p = dp(16);
        android.widget.FrameLayout wrap = new android.widget.FrameLayout(requireContext());
        wrap.setPadding(p, dp(8), p, 0);
        wrap.addView(et);
        new AlertDialog.Builder(requireContext())
            .setTitle("Note to " + a.optString("name", "agent"))
            .setView(wrap)
            .setPositiveButton("Send", (d, w) -> {
                try {
                    JSONObject body = new JSONObject();
                    body.put("user_id", a.optString("user_id"));
                    body.put("day", reportDay);
                    body.put("note", et.getText().toString().trim());
                    setLoading(true);
                    apiClient.post("/coach/daily-report/note", body, new ApiClient.ApiCallback() {
                        @Override public void onSuccess(JSONObject response) {
                            if (!isAdded()) return;
                            setLoading(false);
                            Toast.makeText(requireContext(), "Note sent", Toast.LENGTH_SHORT).show();
                            loadReport();
                        }
                        @Override public void onError(String error) {
                            if (!isAdded()) return;
                            setLoading(false);
                            Toast.makeText(requireContext(), error, Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception ignored) {}
            })
            .setNegativeButton("Cancel", null).show();
    }

    /**
     * A lower number sorts earlier in the live list. not_logged_in and any unlisted status get 6,
     * after checked_out.
     */
    private static int rank(String st) {
        switch (st) {
            case "on_call": return 0;
            case "wrapping_up": return 1;
            case "idle": return 2;
            case "break": return 3;
            case "offline": return 4;
            case "checked_out": return 5;
            default: return 6; // not logged in
        }
    }

    /**
     * Builds one live card: name and status pill, a role line, today's stats, an activity line,
     * and an optional recording row. Tapping it opens today's call logs, keyed by this object's id
     * field, whereas the report card uses user_id.
     */
    private View agentCard(JSONObject a) {
        LinearLayout c = card();

        LinearLayout top = row();
        TextView name = text(a.optString("name", "Agent"), 15, R.color.text_primary, true);
        name.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        top.addView(name);
        String s = "";
        top.addView(statusPill(a.optString("status", "")));
        c.addView(top);

        // Real job title (designation), falling back to the access role
        String role = a.optString("designation", "");
        // Uses the designation unless it is empty or the text "null"; otherwise it falls back to
        // the label for the access role, with "agent" as the default.
        if (role.isEmpty() || "null".equals(role)) role = CompanySwitcher.roleLabel(a.optString("role", "agent"));
        String rt = a.optString("reports_to_name", "");
        String sub = role + (rt.isEmpty() || "null".equals(rt) ? "" : " · reports to " + rt);
        TextView subT = text(sub, 12, R.color.text_secondary, false);
        subT.setPadding(0, dp(2), 0, dp(8));
        c.addView(subT);

        LinearLayout stats = row();
        int target = a.optInt("daily_call_target", 0);
        stats.addView(stat(a.optInt("calls_today", 0) + (target > 0 ? "/" + target : ""), "calls"));
        stats.addView(stat(String.valueOf(a.optInt("connected_today", 0)), "connected"));
        if (a.has("sim_talk_today")) {
            stats.addView(stat(talk(a.optInt("sim_talk_today", 0)), "SIM talk"));
            if (a.optInt("wa_talk_today", 0) > 0)
                stats.addView(stat("≈" + talk(a.optInt("wa_talk_today", 0)), "WhatsApp"));
        } else {
            stats.addView(stat(talk(a.optInt("talk_time_today", 0)), "talk"));
        }
        int od = a.optInt("overdue_followups", 0);
        stats.addView(stat(String.valueOf(od), "overdue", od > 0 ? R.color.danger : R.color.text_primary));
        c.addView(stats);

        // Coaching / activity line
        StringBuilder note = new StringBuilder();
        // Each part is added only when its value is above zero, joined by " · "; for example, idle
        // 12, breaks 0 and warnings 2 give "Idle 12m · Warnings 2".
        int idle = a.optInt("coach_idle_minutes", 0), brk = a.optInt("coach_break_minutes", 0);
        int warn = a.optInt("coach_warnings", 0);
        if (idle > 0) note.append("Idle ").append(idle).append("m");
        if (brk > 0) note.append(note.length() > 0 ? " · " : "").append("Breaks ").append(brk).append("m");
        if (warn > 0) note.append(note.length() > 0 ? " · " : "").append("Warnings ").append(warn);
        String last = a.optString("last_call_at", "");
        if (!last.isEmpty() && !"null".equals(last))
            note.append(note.length() > 0 ? " · " : s).append("Last call ").append(DateUtils.formatTime(last));
        if (note.length() > 0) {
            TextView n = text(note.toString(), 11, R.color.text_hint, false);
            n.setPadding(0, dp(8), 0, 0);
            c.addView(n);
        }

        View recRow = recordingRow(a.optJSONObject("recording"));
        if (recRow != null) c.addView(recRow);

        c.setOnClickListener(v -> {
            CallLogsFragment.PRESET_AGENT_ID = a.optString("id", "");
            CallLogsFragment.PRESET_FILTER = "today";
            if (getActivity() instanceof com.evroria.crm.MainActivity)
                ((com.evroria.crm.MainActivity) getActivity()).openSubScreen(new CallLogsFragment(), "Call Logs");
        });
        return c;
    }

    /**
     * Recording health line. Null when the agent has no recording status.
     */
    private View recordingRow(JSONObject rec) {
        if (rec == null) return null;
        String state = rec.optString("state", "unknown");
        // talk_calls is the number of calls that had talk time, and recorded is how many of those
        // were recorded; both default to 0.
        int talk = rec.optInt("talk_calls", 0);
        int done = rec.optInt("recorded", 0);

        LinearLayout r = row();
        r.setPadding(0, dp(8), 0, 0);
        TextView p;
        switch (state) {
            case "ok":              p = pill("Rec on", R.drawable.bg_pill_green, R.color.status_green_dark); break;
            case "uploads_pending": p = pill("Rec uploading", R.drawable.bg_pill_blue, R.color.primary); break;
            case "off":             p = pill("Rec off", R.drawable.bg_pill_gray, R.color.text_secondary); break;
            case "no_permission":   p = pill("Rec no mic", R.drawable.bg_pill_amber, R.color.status_amber_dark); break;
            case "failing":         p = pill("Rec failing", R.drawable.bg_pill_amber, R.color.status_amber_dark); break;
            default:                p = pill("Rec ?", R.drawable.bg_pill_gray, R.color.text_secondary); break;
        }
        r.addView(p);

        String detail = rec.optString("detail", "");
        // For example, 4 recorded of 5 gives "4/5 talk calls recorded", plus " · detail" when a
        // detail is present. Zero talk calls gives "no talk calls yet".
        String txt = (talk > 0 ? (done + "/" + talk + " talk calls recorded") : "no talk calls yet")
                + (detail.isEmpty() ? "" : " · " + detail);
        // The text is muted for ok and uploads_pending, and amber for every other state, including
        // unknown.
        TextView t = text(txt, 11,
                "ok".equals(state) || "uploads_pending".equals(state) ? R.color.text_hint : R.color.status_amber_dark,
                false);
        t.setPadding(dp(8), 0, 0, 0);
        t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        r.addView(t);
        return r;
    }

    /**
     * "offline" has no case of its own, so it shares the default Offline pill with any
     * unrecognised status.
     */
    private TextView statusPill(String st) {
        switch (st) {
            case "on_call": return pill("On call", R.drawable.bg_pill_green, R.color.status_green_dark);
            case "wrapping_up": return pill("Wrapping up", R.drawable.bg_pill_blue, R.color.primary);
            case "idle": return pill("Idle", R.drawable.bg_pill_amber, R.color.status_amber_dark);
            case "break": return pill("On break", R.drawable.bg_pill_purple, R.color.text_primary);
            case "checked_out": return pill("Checked out", R.drawable.bg_pill_gray, R.color.text_secondary);
            case "not_logged_in": return pill("Not logged in", R.drawable.bg_pill_gray, R.color.text_secondary);
            default: return pill("Offline", R.drawable.bg_pill_gray, R.color.text_secondary);
        }
    }
}
