package com.evroria.crm.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evroria.crm.LeadDetailActivity;
import com.evroria.crm.MainActivity;
import com.evroria.crm.R;
import com.evroria.crm.data.ApiClient;
import com.evroria.crm.utils.CallGuard;
import com.evroria.crm.v25.Ui;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Month calendar of the agent's follow-ups (More → Calendar). The month grid marks the days
 * with follow-ups (red = overdue, blue = due, green = all done); tapping a day lists that day's
 * follow-ups, and a row opens the lead. Days are the server's wall-clock (IST) days.
 */
public class CalendarFragment extends Fragment {

    private static final String TAG = "CalendarFragment";

    /**
     * The follow-up lists that together make up the calendar: everything pending (today,
     * upcoming, overdue) plus what was completed in the last 30 days.
     */
    private static final String[] QUERIES = {
            "today=1", "upcoming=1", "overdue=1", "completed_days=30"};

    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private ApiClient apiClient;
    private TextView tvMonthYear, tvLegend, tvSelectedDate, tvEmpty;
    private LinearLayout weekdayRow, monthGrid, followupList;
    private ProgressBar loadingBar;

    /** First day of the month shown, in IST. */
    private final Calendar month = Calendar.getInstance(CallGuard.IST, Locale.US);
    private String selectedDay;
    /** Follow-ups by "yyyy-MM-dd", each day's list in time order. */
    private final Map<String, List<JSONObject>> byDay = new HashMap<>();
    private int requestSerial = 0;

    static {
        DAY.setTimeZone(CallGuard.IST);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendar, container, false);
        apiClient = ApiClient.getInstance(requireContext());

        tvMonthYear = view.findViewById(R.id.tv_month_year);
        tvLegend = view.findViewById(R.id.tv_grid_legend);
        tvSelectedDate = view.findViewById(R.id.tv_selected_date);
        tvEmpty = view.findViewById(R.id.tv_empty_message);
        weekdayRow = view.findViewById(R.id.weekday_row);
        monthGrid = view.findViewById(R.id.month_grid);
        followupList = view.findViewById(R.id.followup_list);
        loadingBar = view.findViewById(R.id.loading_bar);

        view.findViewById(R.id.btn_back).setOnClickListener(v -> {
            if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).closeSubScreen();
        });
        view.findViewById(R.id.btn_prev_month).setOnClickListener(v -> shiftMonth(-1));
        view.findViewById(R.id.btn_next_month).setOnClickListener(v -> shiftMonth(1));

        month.setTimeInMillis(System.currentTimeMillis());
        selectedDay = DAY.format(month.getTime());
        month.set(Calendar.DAY_OF_MONTH, 1);
        buildWeekdayRow();
        render();
        loadFollowUps();
        return view;
    }

    private void shiftMonth(int delta) {
        month.add(Calendar.MONTH, delta);
        // The chosen day moves to the 1st of the new month, or today when today is in it.
        String today = DAY.format(new java.util.Date());
        String first = DAY.format(month.getTime());
        selectedDay = today.substring(0, 7).equals(first.substring(0, 7)) ? today : first;
        render();
    }

    /**
     * Fetches the follow-up lists, merges them by id and re-renders once all have answered. A
     * newer load makes the answers of an older one stale.
     */
    private void loadFollowUps() {
        final int serial = ++requestSerial;
        final Map<String, JSONObject> merged = new LinkedHashMap<>();
        final int[] left = {QUERIES.length};
        final String[] firstError = {null};
        loadingBar.setVisibility(View.VISIBLE);
        for (String q : QUERIES) {
            apiClient.get("/mobile/followups?" + q + "&perPage=200", new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    JSONObject data = response.optJSONObject("data");
                    JSONArray rows = data != null ? data.optJSONArray("data") : null;
                    if (rows != null) {
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject f = rows.optJSONObject(i);
                            if (f != null) merged.put(f.optString("id", "row" + merged.size()), f);
                        }
                    }
                    done();
                }

                @Override
                public void onError(String error) {
                    Log.w(TAG, "followups: " + error);
                    if (firstError[0] == null) firstError[0] = error;
                    done();
                }

                private void done() {
                    if (--left[0] > 0 || serial != requestSerial || !isAdded()) return;
                    loadingBar.setVisibility(View.GONE);
                    byDay.clear();
                    for (JSONObject f : merged.values()) {
                        String key = dayOf(f.optString("scheduled_at", ""));
                        if (key.isEmpty()) continue;
                        List<JSONObject> l = byDay.get(key);
                        if (l == null) byDay.put(key, l = new ArrayList<>());
                        l.add(f);
                    }
                    // "yyyy-MM-dd HH:mm:ss" text sorts in time order.
                    for (List<JSONObject> l : byDay.values()) {
                        Collections.sort(l, (a, b) -> a.optString("scheduled_at", "")
                                .compareTo(b.optString("scheduled_at", "")));
                    }
                    render();
                    if (merged.isEmpty() && firstError[0] != null) {
                        tvEmpty.setText("Could not load follow-ups: " + firstError[0]);
                        tvEmpty.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /** The server day ("yyyy-MM-dd") of a scheduled_at text; "" when it has none. */
    static String dayOf(String scheduledAt) {
        String s = scheduledAt == null ? "" : scheduledAt.trim();
        if (s.length() < 10 || s.charAt(4) != '-' || s.charAt(7) != '-') return "";
        return s.substring(0, 10);
    }

    /** "done", "overdue", "due" or "other" (cancelled and the like). */
    public static String stateOf(JSONObject f, long nowMs) {
        String st = f.optString("status", "pending").toLowerCase(Locale.US);
        if (st.equals("completed") || st.equals("done")) return "done";
        if (st.equals("missed") || st.equals("overdue")) return "overdue";
        if (!st.equals("pending") && !st.equals("scheduled") && !st.isEmpty()) return "other";
        long at = CallGuard.parseServerTime(f.optString("scheduled_at", ""));
        return at > 0 && at < nowMs ? "overdue" : "due";
    }

    private void buildWeekdayRow() {
        weekdayRow.removeAllViews();
        String[] names = {"S", "M", "T", "W", "T", "F", "S"};
        for (String n : names) {
            TextView t = Ui.text(requireContext(), n, 12, R.color.text_secondary);
            t.setGravity(Gravity.CENTER);
            weekdayRow.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    private void render() {
        if (!isAdded()) return;
        tvMonthYear.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.getTime()));
        long now = System.currentTimeMillis();
        String today = DAY.format(new java.util.Date(now));

        monthGrid.removeAllViews();
        Calendar c = (Calendar) month.clone();
        int lead = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        int monthCount = 0, monthOverdue = 0;
        LinearLayout week = null;
        for (int cell = 0; cell < lead + days; cell++) {
            if (cell % 7 == 0) {
                week = new LinearLayout(requireContext());
                week.setOrientation(LinearLayout.HORIZONTAL);
                monthGrid.addView(week);
            }
            if (cell < lead) {
                week.addView(new View(requireContext()), new LinearLayout.LayoutParams(0, 1, 1f));
                continue;
            }
            c.set(Calendar.DAY_OF_MONTH, cell - lead + 1);
            String key = DAY.format(c.getTime());
            List<JSONObject> list = byDay.get(key);
            int n = list == null ? 0 : list.size();
            boolean anyOverdue = false, allDone = n > 0;
            for (int i = 0; i < n; i++) {
                String s = stateOf(list.get(i), now);
                if (s.equals("overdue")) anyOverdue = true;
                if (!s.equals("done")) allDone = false;
            }
            monthCount += n;
            if (anyOverdue) monthOverdue++;
            week.addView(dayCell(key, cell - lead + 1, n, anyOverdue, allDone, key.equals(today)),
                    new LinearLayout.LayoutParams(0, Ui.dp(requireContext(), 48), 1f));
        }
        // The last week is padded so its days keep the column width.
        int tail = (7 - (lead + days) % 7) % 7;
        for (int i = 0; i < tail && week != null; i++) {
            week.addView(new View(requireContext()), new LinearLayout.LayoutParams(0, 1, 1f));
        }
        tvLegend.setText(monthCount == 0 ? "No follow-ups this month"
                : monthCount + (monthCount == 1 ? " follow-up" : " follow-ups") + " this month"
                + (monthOverdue > 0 ? " · " + monthOverdue + (monthOverdue == 1 ? " day" : " days") + " with overdue" : "")
                + "\n● red overdue  ● blue due  ● green done");
        renderDay(now);
    }

    private View dayCell(String key, int dayOfMonth, int count, boolean overdue, boolean allDone, boolean isToday) {
        LinearLayout cell = new LinearLayout(requireContext());
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        if (key.equals(selectedDay)) cell.setBackgroundResource(R.drawable.bg_segment_on);
        TextView num = Ui.text(requireContext(), String.valueOf(dayOfMonth), 14,
                isToday ? R.color.primary : R.color.text_primary);
        if (isToday) num.setTypeface(Typeface.DEFAULT_BOLD);
        num.setGravity(Gravity.CENTER);
        cell.addView(num);
        TextView dots = Ui.text(requireContext(), count == 0 ? " " : count > 3 ? "●" + count : repeat(count),
                9, overdue ? R.color.status_red : allDone ? R.color.status_green : R.color.status_blue);
        dots.setGravity(Gravity.CENTER);
        cell.addView(dots);
        cell.setContentDescription(dayOfMonth + (count > 0 ? ", " + count + " follow-ups" : ""));
        cell.setOnClickListener(v -> { selectedDay = key; render(); });
        return cell;
    }

    private static String repeat(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append('●');
        return b.toString();
    }

    private void renderDay(long now) {
        followupList.removeAllViews();
        String label = selectedDay;
        try {
            SimpleDateFormat nice = new SimpleDateFormat("EEEE, d MMMM", Locale.getDefault());
            nice.setTimeZone(CallGuard.IST);
            label = nice.format(DAY.parse(selectedDay));
        } catch (Exception ignored) {}
        List<JSONObject> list = byDay.get(selectedDay);
        int n = list == null ? 0 : list.size();
        tvSelectedDate.setText(label + (n > 0 ? " · " + n : ""));
        tvEmpty.setText("No follow-ups on this day");
        tvEmpty.setVisibility(n == 0 && loadingBar.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
        for (int i = 0; i < n; i++) followupList.addView(followupRow(list.get(i), now));
    }

    private View followupRow(JSONObject f, long now) {
        LinearLayout inner = Ui.column(requireContext(), 14);
        inner.setBackgroundResource(R.drawable.bg_card_flat);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(requireContext(), 10);
        inner.setLayoutParams(lp);

        LinearLayout top = Ui.row(requireContext());
        String at = f.optString("scheduled_at", "");
        TextView time = Ui.text(requireContext(), at.length() >= 16 ? at.substring(11, 16) : "", 15, R.color.primary);
        time.setTypeface(Typeface.DEFAULT_BOLD);
        time.setPadding(0, 0, Ui.dp(requireContext(), 10), 0);
        top.addView(time);
        String name = f.optString("lead_name", "");
        if (name.isEmpty() || "null".equals(name)) name = f.optString("lead_phone", "Lead");
        TextView tvName = Ui.heading(requireContext(), name);
        top.addView(tvName, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        String state = stateOf(f, now);
        TextView pill = Ui.text(requireContext(),
                state.equals("done") ? "Done" : state.equals("overdue") ? "Overdue" : state.equals("due") ? "Due" : f.optString("status", ""),
                11, state.equals("done") ? R.color.status_green_dark : state.equals("overdue") ? R.color.status_red_dark
                        : R.color.status_blue_dark);
        pill.setBackgroundResource(state.equals("done") ? R.drawable.bg_pill_green
                : state.equals("overdue") ? R.drawable.bg_pill_red : state.equals("due") ? R.drawable.bg_pill_blue
                : R.drawable.bg_pill_gray);
        pill.setPadding(Ui.dp(requireContext(), 8), Ui.dp(requireContext(), 2), Ui.dp(requireContext(), 8), Ui.dp(requireContext(), 2));
        top.addView(pill);
        inner.addView(top);

        String type = f.optString("type", "call");
        String note = f.optString("note", f.optString("notes", ""));
        String phone = f.optString("lead_phone", "");
        StringBuilder meta = new StringBuilder(type.isEmpty() ? "call" : type);
        if (!phone.isEmpty() && !"null".equals(phone) && !phone.equals(name)) meta.append(" · ").append(phone);
        if (!note.isEmpty() && !"null".equals(note)) meta.append("\n").append(note);
        inner.addView(Ui.small(requireContext(), meta.toString()));

        String leadId = f.optString("lead_id", "");
        if (!leadId.isEmpty() && !"null".equals(leadId)) {
            inner.setOnClickListener(v -> {
                Intent i = new Intent(requireContext(), LeadDetailActivity.class);
                i.putExtra("lead_id", leadId);
                startActivity(i);
            });
        }
        return inner;
    }
}
