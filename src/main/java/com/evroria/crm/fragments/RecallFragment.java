/*
 * Shows leads taken from past follow-ups in a date range, filtered by status and two extra flags,
 * and lets the agent call one lead, hand the whole list to the dialer, or export the range as CSV.
 * Each range, filter or sort change updates the fields and calls load, which builds the query URL
 * from them, refills rows and summary from the response, and then calls render. render clears and
 * rebuilds the chips, summary line and one card per row each time. from and to are yyyy-MM-dd
 * strings shared by loading, export, labels and the custom picker, so setRange runs before
 * anything reads them.
 */
package com.evroria.crm.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.evroria.crm.LeadDetailActivity;
import com.evroria.crm.MainActivity;
import com.evroria.crm.R;
import com.evroria.crm.data.ApiClient;
import com.evroria.crm.utils.CallGuardUi;
import com.evroria.crm.utils.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Re-call list — leads the agent should revisit, pulled from old follow-up rows
 * (scheduled / missed / done) in a date range.
 *
 *   - quick ranges + custom date picker
 *   - status segments + "never re-called" / "talked >= 1 min" filters
 *   - one-tap call of the whole list through MainActivity.startRecallSession
 *   - export this range as CSV
 */
public class RecallFragment extends ManagerScreenFragment {

    /**
     * API formats the dates sent to the server and held in from/to, pinned to Locale.US so the
     * digits stay fixed; NICE only builds on-screen labels, so it follows the device locale.
     */
    private static final SimpleDateFormat API = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static final SimpleDateFormat NICE = new SimpleDateFormat("d MMM", Locale.getDefault());

    /** 0 = custom. */
    private int quick = 90;
    /**
     * Kept as yyyy-MM-dd, a format whose text order matches date order, so plain string comparison
     * puts the two bounds in order.
     */
    private String from, to;
    /**
     * Sent both by load and by the CSV export.
     */
    private String status = "all"; // all|pending|missed|done
    /**
     * Sent as recalled=never when set and recalled=any otherwise.
     */
    private boolean neverOnly = false;
    /**
     * Sent as min_talk=60 when set and min_talk=0 otherwise.
     */
    private boolean talkedOnly = false;
    /**
     * Holds one of the keys offered in pickSort.
     */
    private String sort = "recent";
    /**
     * Set when load is called while a request is in flight; that request's callback then drops its
     * response and loads again with the current filters.
     */
    private boolean reloadPending = false;

    /**
     * Server counts keyed by leads, pending, missed, done and never_recalled; null until a
     * response carries them, and render and cnt fall back when it is null.
     */
    private JSONObject summary;
    /**
     * Emptied and refilled on each successful load; callList reads it to build the dialer batch.
     */
    private final List<JSONObject> rows = new ArrayList<>();

    @Override protected String title() { return "Re-call list"; }
    @Override protected String subtitle() { return "Old follow-ups by date — your warmest leads"; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Gives from and to real dates before the base view is built, so nothing reads a null
        // range.
        setRange(90);
        View v = super.onCreateView(inflater, container, savedInstanceState);
        actionBar.setVisibility(View.VISIBLE);
        btnSecondary.setText("Sort / Export");
        // Menu index 0 opens the sort picker; any other index starts the export.
        btnSecondary.setOnClickListener(x -> new AlertDialog.Builder(requireContext())
                .setItems(new String[]{"Sort…", "Export this range (CSV)"}, (d, i) -> {
                    if (i == 0) pickSort(); else exportCsv();
                }).show());
        btnPrimary.setText("Call this list");
        btnPrimary.setOnClickListener(x -> callList());
        return v;
    }

    /**
     * Moves the range to end today and start days earlier. Example: setRange(7) sets to from
     * today's date, then steps the calendar back seven days for from; adding to DAY_OF_YEAR rolls
     * over month and year ends.
     */
    private void setRange(int days) {
        quick = days;
        Calendar c = Calendar.getInstance();
        to = API.format(c.getTime());
        c.add(Calendar.DAY_OF_YEAR, -days);
        from = API.format(c.getTime());
    }

    @Override
    protected void load() {
        // Only one request runs at a time. A call made while one is running is queued and
        // fetched once that request ends.
        if (loading) { reloadPending = true; return; }
        // Cleared before the request so that only calls made after this point trigger a follow-up
        // reload.
        reloadPending = false;
        setLoading(true);
        // Every filter travels in the query string, so the server does all filtering and sorting,
        // and at most 200 rows come back in one page.
        String url = "/mobile/followups/history?from=" + from + "&to=" + to
                + "&status=" + status
                + "&recalled=" + (neverOnly ? "never" : "any")
                + "&min_talk=" + (talkedOnly ? 60 : 0)
                + "&sort=" + sort + "&perPage=200";
        apiClient.get(url, new ApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject response) {
                // Skips all work once the fragment is detached, since requireContext would throw
                // then.
                if (!isAdded()) return;
                setLoading(false);
                // The response matches filters that have since changed, so it is thrown away and a
                // fresh request is made.
                if (reloadPending) { load(); return; }
                rows.clear();
                JSONObject d = response.optJSONObject("data");
                if (d != null) {
                    summary = d.optJSONObject("summary");
                    JSONArray arr = d.optJSONArray("rows");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject o = arr.optJSONObject(i);
                            if (o != null) rows.add(o);
                        }
                    }
                }
                render();
            }
            @Override public void onError(String error) {
                if (!isAdded()) return;
                setLoading(false);
                // rows and summary keep their previous contents, so render redraws the last good
                // list under the error toast.
                Toast.makeText(requireContext(), error, Toast.LENGTH_SHORT).show();
                if (reloadPending) { load(); return; }
                render();
            }
        });
    }

    private void render() {
        // Range chips: 7 / 30 / 90 / 6m / 1y + custom
        chips.removeAllViews();
        list.removeAllViews();
        // Day counts for the preset chips; 182 and 365 stand for six months and one year, and the
        // chip whose count equals quick is shown as selected.
        int[] presets = {7, 30, 90, 182, 365};
        for (int preset : presets) {
            String lab = preset == 7 ? "7 days" : preset == 30 ? "30 days" :
                    preset == 90 ? "90 days" : preset == 182 ? "6 months" : "1 year";
            int days = preset;
            chips.addView(chip(lab, quick == days, () -> { setRange(days); load(); }));
        }
        // With a custom range (quick == 0) this chip shows the chosen dates and is selected;
        // otherwise it just offers the picker.
        chips.addView(chip(quick == 0 ? niceRange() : "Custom…", quick == 0, this::pickCustomRange));

        // Without a summary the lead count falls back to the number of loaded rows, and the
        // never-re-called note is hidden.
        int leads = summary != null ? summary.optInt("leads") : rows.size();
        int never = summary != null ? summary.optInt("never_recalled") : 0;
        tvSummary.setText(leads + " leads with a follow-up " + niceRange()
                + (never > 0 ? " · " + never + " never re-called" : ""));
        tvSummary.setVisibility(View.VISIBLE);

        // Status + extra filters, one scrollable row
        LinearLayout filters = row();
        filters.setPadding(0, 0, 0, dp(10));
        HorizontalScrollView sv = new HorizontalScrollView(requireContext());
        sv.setHorizontalScrollBarEnabled(false);
        LinearLayout inner = row();
        // Selected only when no status, never or talked filter is active; tapping it clears all
        // three at once.
        inner.addView(chip("All" + cnt("leads"), status.equals("all") && !neverOnly && !talkedOnly, () -> {
            status = "all"; neverOnly = false; talkedOnly = false; load(); }));
        // Tapping an active status chip switches back to "all", so each status chip works as a
        // toggle.
        inner.addView(chip("Scheduled" + cnt("pending"), status.equals("pending"), () -> {
            status = status.equals("pending") ? "all" : "pending"; load(); }));
        inner.addView(chip("Missed" + cnt("missed"), status.equals("missed"), () -> {
            status = status.equals("missed") ? "all" : "missed"; load(); }));
        inner.addView(chip("Done" + cnt("done"), status.equals("done"), () -> {
            status = status.equals("done") ? "all" : "done"; load(); }));
        inner.addView(chip("Never re-called" + cnt("never_recalled"), neverOnly,
                () -> { neverOnly = !neverOnly; load(); }));
        inner.addView(chip("Talked ≥ 1 min", talkedOnly,
                () -> { talkedOnly = !talkedOnly; load(); }));
        sv.addView(inner);
        filters.addView(sv);
        list.addView(filters);

        // While a request is in flight an empty list shows a loading text instead of the
        // no-results hint.
        if (rows.isEmpty()) {
            empty(loading ? "Loading…" :
                    "No follow-ups in this range.\nTry a wider range or clear the filters.");
        } else {
            for (JSONObject r : rows) list.addView(rowCard(r));
        }

        tvActionCount.setText(rows.size() + " on this list");
        // The primary button stays disabled while there is nothing to call.
        btnPrimary.setEnabled(!rows.isEmpty());
    }

    /**
     * Example: with summary {"missed":3}, cnt("missed") gives " · 3"; a missing key or a null
     * summary gives "", so chips show no count.
     */
    private String cnt(String k) {
        return summary != null && summary.has(k) ? " · " + summary.optInt(k) : "";
    }

    /**
     * If either bound does not parse, the raw yyyy-MM-dd strings are shown instead of the short
     * labels.
     */
    private String niceRange() {
        try {
            return NICE.format(API.parse(from)) + " – " + NICE.format(API.parse(to));
        } catch (Exception e) {
            return from + " – " + to;
        }
    }

    /**
     * Builds one card per row: name, phone, company and status, the follow-up time and note, the
     * last-call line with re-call badge, and the AI summary; tapping the card opens the lead.
     */
    private View rowCard(JSONObject r) {
        LinearLayout c = card();
        // name + status pill + call button
        LinearLayout top = row();
        LinearLayout names = new LinearLayout(requireContext());
        names.setOrientation(LinearLayout.VERTICAL);
        names.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        String name = r.optString("name", "");
        // org.json's optString returns the text "null" for a JSON null, so that is treated as
        // empty and the phone number, or else "Lead", is shown.
        if (name.isEmpty() || "null".equals(name)) name = r.optString("mobile_number", "Lead");
        names.addView(text(name, 15, R.color.text_primary, true));
        String company = r.optString("company_name", "");
        names.addView(text(r.optString("mobile_number", "")
                + (company.isEmpty() || "null".equals(company) ? "" : " · " + company), 12,
                R.color.text_secondary, false));
        top.addView(names);
        top.addView(pill(r.optString("status_label", "Lead"), R.drawable.bg_pill_soft, R.color.text_primary));
        ImageView call = new ImageView(requireContext());
        call.setImageResource(R.drawable.ic_phone);
        call.setBackgroundResource(R.drawable.bg_circle_soft);
        call.setColorFilter(ContextCompat.getColor(requireContext(), R.color.status_green_dark));
        int s = dp(36);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(s, s);
        lp.setMarginStart(dp(8));
        call.setLayoutParams(lp);
        call.setPadding(dp(8), dp(8), dp(8), dp(8));
        call.setContentDescription("Call " + name);
        // The phone icon handles its own tap, so it calls the lead instead of opening the card.
        call.setOnClickListener(v -> callOne(r));
        top.addView(call);
        c.addView(top);

        // Follow-up line: when (bucket) + note
        String bucket = r.optString("bucket", "done");
        String when = DateUtils.formatDate(r.optString("scheduled_at", ""))
                + " " + DateUtils.formatTime(r.optString("scheduled_at", ""));
        LinearLayout fu = row();
        fu.setPadding(0, dp(8), 0, 0);
        fu.addView(bucketPill(bucket));
        TextView whenT = text("  Follow-up " + when.trim(), 12, R.color.text_secondary, false);
        fu.addView(whenT);
        c.addView(fu);

        String note = r.optString("note", "");
        if (!note.isEmpty() && !"null".equals(note)) {
            TextView noteView = text(note, 12, R.color.text_hint, false);
            noteView.setMaxLines(2);
            noteView.setEllipsize(TextUtils.TruncateAt.END);
            noteView.setPadding(0, dp(2), 0, 0);
            c.addView(noteView);
        }

        // Last call + "re-called" badge
        JSONObject lc = r.optJSONObject("last_call");
        int best = r.optInt("best_talk", 0);
        StringBuilder lastLine = new StringBuilder();
        if (lc != null) {
            String outcome = lc.optString("outcome", "");
            // When outcome is empty or null the raw call_status is shown in its place.
            if (outcome.isEmpty() || "null".equals(outcome)) outcome = lc.optString("call_status", "");
            lastLine.append("Last call ").append(DateUtils.formatDate(lc.optString("called_at", "")))
                    .append(" · ").append(talk(lc.optInt("duration", 0)));
            if (!outcome.isEmpty()) lastLine.append(" · ").append(outcome);
        } else {
            lastLine.append("Never called");
        }
        // Best talk is appended only for 60 seconds or more, the same threshold as the talked
        // filter.
        if (best >= 60) lastLine.append("  ·  best talk ").append(talk(best));
        LinearLayout last = row();
        last.setPadding(0, dp(8), 0, 0);
        TextView lt = text(lastLine.toString(), 11, R.color.text_hint, false);
        lt.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        last.addView(lt);
        // A re-called row shows recalled_calls (1 if absent) followed by "since"; other rows get
        // an amber never-re-called badge.
        boolean recalled = r.optBoolean("recalled", false);
        last.addView(recalled
                ? pill(r.optInt("recalled_calls", 1) + " since", R.drawable.bg_pill_green, R.color.status_green_dark)
                : pill("Never re-called", R.drawable.bg_pill_amber, R.color.status_amber_dark));
        c.addView(last);

        // AI summary of the last call
        if (lc != null) {
            String ai = lc.optString("ai_summary", "");
            if (!ai.isEmpty() && !"null".equals(ai)) {
                TextView aiView = text("AI: " + ai, 11, R.color.text_secondary, false);
                aiView.setMaxLines(2);
                aiView.setEllipsize(TextUtils.TruncateAt.END);
                aiView.setPadding(0, dp(6), 0, 0);
                c.addView(aiView);
            }
        }
        // Opens the lead's detail screen, passing lead_id as a string extra.
        c.setOnClickListener(v -> {
            Intent i = new Intent(getActivity(), LeadDetailActivity.class);
            i.putExtra("lead_id", r.optString("lead_id", ""));
            startActivity(i);
        });
        return c;
    }

    /**
     * Maps the server bucket to a coloured pill; anything other than pending or missed is shown as
     * Done.
     */
    private TextView bucketPill(String b) {
        switch (b) {
            case "pending": return pill("Scheduled", R.drawable.bg_pill_blue, R.color.primary);
            case "missed": return pill("Missed", R.drawable.bg_pill_red, R.color.danger);
            default: return pill("Done", R.drawable.bg_pill_gray, R.color.text_secondary);
        }
    }

    /**
     * Calls one lead through CallGuardUi.check, passing the phone, lead id, the row's can_call
     * object and today's follow-up flag, plus a callback that starts a one-lead recall session.
     */
    private void callOne(JSONObject r) {
        if (r == null || !isAdded()) return;
        List<String> ids = new ArrayList<>();
        ids.add(r.optString("lead_id", ""));
        String phone = r.optString("mobile_number", "");
        // Falls back to lead_phone when mobile_number is empty or JSON null.
        if (phone.isEmpty() || "null".equals(phone))
            phone = r.optString("lead_phone", "");
        CallGuardUi.check(
                requireActivity(), "Recall.callOne", phone, r.optString("lead_id", ""),
                r.optJSONObject("can_call"),
                CallGuardUi.personFollowupToday(r, System.currentTimeMillis()),
                reason -> {
                    // The callback checks again that the fragment is attached before it reaches
                    // the activity.
                    if (!isAdded()) return;
                    if (getActivity() instanceof MainActivity)
                        ((MainActivity) getActivity()).startRecallSession(ids, r.optString("name", ""));
                });
    }

    /**
     * How many rows the server flagged as not callable today, using
     * "dialer_allowed" when present and "allowed" otherwise. Used to warn in the
     * "call this list" confirm box.
     */
    public static int notCallableToday(List<JSONObject> rows) {
        int n = 0;
        if (rows == null) return 0;
        for (JSONObject r : rows) {
            JSONObject cc = r != null ? r.optJSONObject("can_call") : null;
            if (cc == null) continue;
            // A non-null dialer_allowed always wins. Example: {dialer_allowed:true, allowed:false}
            // counts 0, while {dialer_allowed:null, allowed:false} counts 1 via allowed; missing
            // flags count as callable.
            if (cc.has("dialer_allowed") && !cc.isNull("dialer_allowed")) {
                if (!cc.optBoolean("dialer_allowed", true)) n++;
            } else if (cc.has("allowed") && !cc.optBoolean("allowed", true)) {
                n++;
            }
        }
        return n;
    }

    /** Hand the whole list to the dialer after a confirm box. */
    private void callList() {
        // The button is already disabled when rows is empty; this keeps the method a no-op if it
        // is called anyway.
        if (rows.isEmpty()) return;
        List<String> ids = leadIds(rows);
        int skip = notCallableToday(rows);
        // Adds a tag carrying the batch size to CallGuardUi.CHECKS before the confirm box is
        // shown.
        CallGuardUi.CHECKS.add("Recall.callList|" + ids.size());
        // The session only starts from the positive button; Cancel just closes the box.
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle("Call this list?")
                .setMessage("The auto-dialer will call these " + ids.size()
                        + " leads one after another (" + niceRange()
                        + (neverOnly ? ", never re-called" : "") + "). "
                        + "Leads on DNC or under review are skipped.\n\n"
                        + "Auto-dialer: numbers already called or spoken to today (by anyone) are skipped automatically"
                        + (skip > 0 ? " (" + skip + " on this list)." : "."))
                .setPositiveButton("Start calling", (d, w) -> {
                    if (getActivity() instanceof MainActivity)
                        ((MainActivity) getActivity()).startRecallSession(ids, "follow-ups " + niceRange());
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Distinct lead ids in row order — the batch handed to the dialer. */
    public static List<String> leadIds(List<JSONObject> rows) {
        List<String> ids = new ArrayList<>();
        for (JSONObject r : rows) {
            String id = r.optString("lead_id", "");
            // Skips empty ids and repeats, keeping the first position. Example: rows with ids A,
            // B, A, "" give [A, B]. contains makes this quadratic in list size.
            if (!id.isEmpty() && !ids.contains(id)) ids.add(id);
        }
        return ids;
    }

    /** Pull the whole range from the export endpoint and share it as a CSV. */
    private void exportCsv() {
        Toast.makeText(requireContext(), "Preparing export…", Toast.LENGTH_SHORT).show();
        // Only the range and status go to the export endpoint; the never, talked and sort settings
        // are not sent, so the file can hold rows the list hides.
        String url = "/followups/export?format=json&from=" + from + "&to=" + to + "&status=" + status;
        apiClient.get(url, new ApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject response) {
                if (!isAdded()) return;
                JSONObject d = response.optJSONObject("data");
                JSONArray arr = d != null ? d.optJSONArray("rows") : null;
                // A missing data object, a missing rows array and an empty array all end here with
                // a toast and no file.
                if (arr == null || arr.length() == 0) {
                    Toast.makeText(requireContext(), "Nothing to export in this range",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // The file goes under the app cache in an exports folder; the name depends
                    // only on the range, so exporting the same range again overwrites it.
                    File dir = new File(requireContext().getCacheDir(), "exports");
                    if (!dir.exists()) dir.mkdirs();
                    File f = new File(dir, "followups_" + from + "_" + to + ".csv");
                    String[] cols = {"scheduled_at", "bucket", "lead_name", "mobile_number",
                            "company_name", "agent_name", "type", "note", "outcome",
                            "lead_status_label", "call_count", "best_talk", "last_called_at",
                            "last_whatsapp_at"};
                    String[] heads = {"Scheduled", "Status", "Lead", "Phone", "Company", "Agent",
                            "Type", "Note", "Outcome", "Lead status", "Calls", "Best talk (s)",
                            "Last called", "Last WhatsApp"};
                    // Starts with a UTF-8 byte order mark so spreadsheet apps read non-ASCII names
                    // correctly.
                    StringBuilder sb = new StringBuilder("\ufeff");
                    for (int i = 0; i < heads.length; i++) {
                        if (i > 0) sb.append(',');
                        sb.append(heads[i]);
                    }
                    // Rows end with CRLF, the usual CSV line ending.
                    sb.append("\r\n");
                    for (int r = 0; r < arr.length(); r++) {
                        JSONObject o = arr.optJSONObject(r);
                        if (o == null) continue;
                        for (int i = 0; i < cols.length; i++) {
                            if (i > 0) sb.append(',');
                            // JSON nulls become empty cells rather than the text "null" that
                            // optString would give.
                            String v = o.isNull(cols[i]) ? "" : o.optString(cols[i], "");
                            sb.append(csvCell(v));
                        }
                        sb.append("\r\n");
                    }
                    // try-with-resources closes the stream even if the write throws; the outer
                    // catch then reports the failure.
                    try (FileOutputStream out = new FileOutputStream(f)) {
                        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    // The authority must match the FileProvider the app declares under package
                    // name plus ".files"; the read-grant flag below lets the chosen app open the
                    // file.
                    Uri uri = FileProvider.getUriForFile(
                            requireContext(), requireContext().getPackageName() + ".files", f);
                    Intent share = new Intent(Intent.ACTION_SEND)
                            .setType("text/csv")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .putExtra(Intent.EXTRA_SUBJECT, "Follow-ups " + from + " to " + to)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(share, "Share follow-up file (" + arr.length() + " rows)"));
                } catch (Exception e) {
                    Toast.makeText(requireContext(), "Export failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override public void onError(String error) {
                if (isAdded()) Toast.makeText(requireContext(), "Export failed: " + error,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Quotes only cells holding a comma, quote, CR or LF, and always doubles inner quotes.
     * Example: a,"b" becomes "a,""b""" while plain abc stays abc.
     */
    static String csvCell(String v) {
        if (v == null) return "";
        boolean q = v.contains(",") || v.contains("\"") || v.contains("\n") || v.contains("\r");
        String x = v.replace("\"", "\"\"");
        return q ? "\"" + x + "\"" : x;
    }

    private void pickSort() {
        String[] labels = {"Most recent follow-up", "Oldest first", "Longest conversation"};
        String[] keys = {"recent", "oldest", "talk"};
        int cur = 0;
        // Preselects the current sort; an unknown value falls back to the first entry.
        for (int i = 0; i < keys.length; i++) if (keys[i].equals(sort)) cur = i;
        // Choosing an item saves its key, closes the dialog and reloads, so the server returns the
        // new order.
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle("Sort by")
                .setSingleChoiceItems(labels, cur, (d, i) -> { sort = keys[i]; d.dismiss(); load(); })
                .show();
    }

    private void pickCustomRange() {
        Calendar c = Calendar.getInstance();
        // Opens on the current start date; if from does not parse, the calendar stays on today.
        try { c.setTime(API.parse(from)); } catch (Exception ignored) {}
        // DatePickerDialog gives a zero-based month, the same as Calendar.set, so no adjustment is
        // needed.
        DatePickerDialog fromDp = new DatePickerDialog(requireContext(), (v, y, m, d) -> {
            Calendar f = Calendar.getInstance(); f.set(y, m, d);
            String newFrom = API.format(f.getTime());
            Calendar t = Calendar.getInstance();
            try { t.setTime(API.parse(to)); } catch (Exception ignored) {}
            DatePickerDialog toDp = new DatePickerDialog(requireContext(), (v2, y2, m2, d2) -> {
                Calendar tt = Calendar.getInstance(); tt.set(y2, m2, d2);
                // The new start is only saved once an end date is picked; cancelling the second
                // picker leaves the range as it was.
                from = newFrom;
                to = API.format(tt.getTime());
                // Swaps reversed bounds. Example: picking 2024-05-10 then 2024-05-01 becomes from
                // 2024-05-01, to 2024-05-10.
                if (from.compareTo(to) > 0) { String x = from; from = to; to = x; }
                // quick = 0 marks the range as custom, so no preset chip is selected and the
                // custom chip shows the dates.
                quick = 0;
                load();
            }, t.get(Calendar.YEAR), t.get(Calendar.MONTH), t.get(Calendar.DAY_OF_MONTH));
            toDp.setTitle("To");
            toDp.show();
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        fromDp.show();
    }
}
