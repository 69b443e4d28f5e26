/*
 * Builds a manager's approvals screen from one GET of /mobile/approvals, whose data object holds
 * six row arrays, rule numbers, an agent list and a payment-confirm flag. load stores that object,
 * and render redraws the tab chips, a summary line and the cards for the current tab. Payments,
 * transfers and AI suggestions are acted on card by card, while review, idle and overdue rows feed
 * a shared selection set that the bottom action bar sends in bulk. Every action is sent through
 * post, which reloads the whole screen after a successful reply, so counts refresh and the
 * selection empties after each change.
 */
package com.evroria.crm.fragments;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.evroria.crm.LeadDetailActivity;
import com.evroria.crm.R;
import com.evroria.crm.data.ApiClient;
import com.evroria.crm.utils.DateUtils;
import com.evroria.crm.utils.PipelineRules;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The manager's approvals desk: payments, transfer requests, AI suggestions,
 * leads waiting for review, idle customers and overdue follow-ups, each with
 * its own actions. Lead review → release / reassign / dead; overdue
 * follow-ups → reassign / reschedule / close.
 */
public class ApprovalsFragment extends ManagerScreenFragment {

    /**
     * Tab keys are compared with equals in render and updateActionBar and are never sent in a
     * request; render maps them to the JSON array names separately.
     */
    private static final String TAB_PAYMENTS  = "payments";
    private static final String TAB_AI        = "ai";
    private static final String TAB_REVIEW    = "review";
    private static final String TAB_TRANSFERS = "transfers";
    private static final String TAB_IDLE      = "idle";
    private static final String TAB_OVERDUE   = "overdue";

    /**
     * Last data object from /mobile/approvals. It stays null until the first successful load, and
     * while it is null arr returns empty arrays, so every count shows 0.
     */
    private JSONObject data;
    /**
     * The screen opens on the review tab; later changes go through switchTab so the selection
     * never carries over.
     */
    private String tab = TAB_REVIEW;
    /**
     * Ids of the rows ticked on the review, idle or overdue tab. A LinkedHashSet drops repeated
     * ids and keeps tick order, which is the order reviewAction and followupAction send them in.
     * It is cleared on each load and tab switch because review and idle rows carry lead ids while
     * overdue rows carry follow-up ids.
     */
    private final Set<String> selected = new LinkedHashSet<>();

    @Override protected String title() { return "Approvals"; }
    @Override protected String subtitle() { return prefs.getCompanyName(); }

    @Override
    protected void load() {
        // The loading guard drops a second call while one is in flight. The selection is cleared
        // before the request so ids from rows that may vanish on reload cannot be sent later.
        if (loading) return;
        setLoading(true);
        selected.clear();
        // One request fills all six tabs at once, so switching tabs afterwards needs no network
        // call.
        apiClient.get("/mobile/approvals", new ApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject response) {
                // The reply can arrive after the fragment has left its activity, where
                // requireContext would throw, so the callback stops here.
                if (!isAdded()) return;
                setLoading(false);
                // A reply without success true or without a data object leaves the previous data
                // and screen as they were and only shows the server message.
                if (!response.optBoolean("success", false) || response.optJSONObject("data") == null) {
                    Toast.makeText(requireContext(), response.optString("message", "Could not load approvals"), Toast.LENGTH_SHORT).show();
                    return;
                }
                data = response.optJSONObject("data");
                render();
            }
            @Override public void onError(String error) {
                if (!isAdded()) return;
                setLoading(false);
                Toast.makeText(requireContext(), "Approvals: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Never returns null: a missing data object or key yields a fresh empty array, so callers can
     * count and loop without checks.
     */
    private JSONArray arr(String k) { JSONArray a = data == null ? null : data.optJSONArray(k); return a == null ? new JSONArray() : a; }

    /**
     * Rebuilds the chips and the list from scratch on every call, which is also how Select all
     * shows its effect. The payments, transfers and AI tabs are drawn by their own methods and
     * return early; review, idle and overdue share the summary, the select-all row and the card
     * loop below.
     */
    private void render() {
        chips.removeAllViews();
        list.removeAllViews();

        // All six counts are taken whichever tab is showing, because every chip label carries its
        // tab's count.
        int nR = arr("review").length();
        int nI = arr("idle_customers").length();
        int nO = arr("overdue_followups").length();
        int nA = arr("ai_suggestions").length();
        int nP = arr("payments").length();
        int nT = arr("transfers").length();

        // Each chip is highlighted when its key equals the current tab, and a tap goes through
        // switchTab.
        chips.addView(chip("Payments · " + nP, tab.equals(TAB_PAYMENTS), () -> switchTab(TAB_PAYMENTS)));
        chips.addView(chip("Transfers · " + nT, tab.equals(TAB_TRANSFERS), () -> switchTab(TAB_TRANSFERS)));
        chips.addView(chip("AI · " + nA, tab.equals(TAB_AI), () -> switchTab(TAB_AI)));
        chips.addView(chip("Review · " + nR, tab.equals(TAB_REVIEW), () -> switchTab(TAB_REVIEW)));
        chips.addView(chip("Idle customers · " + nI, tab.equals(TAB_IDLE), () -> switchTab(TAB_IDLE)));
        chips.addView(chip("Overdue follow-ups · " + nO, tab.equals(TAB_OVERDUE), () -> switchTab(TAB_OVERDUE)));

        // Both rule numbers fall back to 0 when absent, so the summary can read "after 0 cycles".
        JSONObject rules = data == null ? null : data.optJSONObject("rules");
        int cycles = rules == null ? 0 : rules.optInt("review_cycles", 0);
        int idleDays = rules == null ? 0 : rules.optInt("idle_customer_days", 0);

        // These three tabs hide the action bar themselves and never use the selection.
        if (tab.equals(TAB_AI)) { renderAi(nA); return; }
        if (tab.equals(TAB_PAYMENTS)) { renderPayments(nP); return; }
        if (tab.equals(TAB_TRANSFERS)) { renderTransfers(nT); return; }

        if (tab.equals(TAB_REVIEW)) {
            // Plural "s" is added for any count but one, e.g. 1 → "1 lead", 3 → "3 leads".
            tvSummary.setText(nR == 0
                    ? "Nothing waiting. Leads land here after " + cycles + " cycles without a conversation."
                    : nR + " lead" + (nR != 1 ? "s" : "") + " reached " + cycles + " no-conversation cycles — decide: release, reassign or dead.");
        } else if (tab.equals(TAB_IDLE)) {
            tvSummary.setText(nI == 0
                    ? "Every customer was spoken to in the last " + idleDays + " days."
                    : nI + " customer" + (nI != 1 ? "s" : "") + " had no conversation for " + idleDays + "+ days — hand them to someone who will call.");
        } else {
            // Any tab not matched above is the overdue tab.
            tvSummary.setText(nO == 0 ? "No follow-up is more than a day late."
                    : nO + " follow-up" + (nO == 1 ? " is" : "s are") + " over a day late.");
        }

        // Maps the tab to its array: review → "review", idle → "idle_customers", anything else →
        // "overdue_followups".
        JSONArray rows = arr(tab.equals(TAB_REVIEW) ? "review" : tab.equals(TAB_IDLE) ? "idle_customers" : "overdue_followups");
        // The bar is still refreshed here so its visibility and buttons follow the current tab
        // even with no rows.
        if (rows.length() == 0) { empty("All clear ✅"); updateActionBar(); return; }

        LinearLayout sa = row();
        sa.setPadding(dp(4), 0, dp(4), dp(8));
        // The label comes from a size comparison: with 3 rows and 3 ids selected it reads "Clear
        // selection"; with 2 of 3 it reads "Select all 3".
        TextView all = text(selected.size() == rows.length() ? "Clear selection" : "Select all " + rows.length(), 13, R.color.primary, true);
        all.setOnClickListener(v -> {
            // A tap clears when every row is selected; otherwise it adds each row id (ids already
            // in the set are ignored) and redraws so the checkboxes and the label update.
            if (selected.size() == rows.length()) selected.clear();
            else for (int i = 0; i < rows.length(); i++) { JSONObject r = rows.optJSONObject(i); if (r != null) selected.add(r.optString("id", "")); }
            render();
        });
        sa.addView(all);
        list.addView(sa);

        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            // Overdue rows are follow-ups with their own card; review and idle rows are leads.
            if (r != null) list.addView(tab.equals(TAB_OVERDUE) ? followupCard(r) : leadCard(r));
        }
        updateActionBar();
    }

    /**
     * Clearing here keeps ids picked on one tab from being sent with another tab's action.
     */
    private void switchTab(String t) { tab = t; selected.clear(); render(); }

    // ── AI suggestions ───────────────────────────────────────────────────────

    private void renderAi(int nA) {
        // Suggestions are handled per card or through Accept all, so the bulk bar is hidden.
        actionBar.setVisibility(View.GONE);
        JSONArray sug = arr("ai_suggestions");
        // Changes already applied are listed in a second section with Undo instead of Accept and
        // Reject.
        JSONArray applied = arr("ai_applied");
        tvSummary.setText(nA == 0
                ? "Nothing waiting. The Team Lead only asks when it is not sure; confident corrections show below with Undo."
                : nA + " suggestion" + (nA == 1 ? "" : "s") + " from the AI Team Lead — accept applies the change, reject keeps the agent's choice.");

        if (sug.length() > 0) {
            // Accept all appears only when at least one suggestion is pending.
            TextView all = text("Accept all " + sug.length(), 13, R.color.primary, true);
            all.setPadding(dp(4), 0, dp(4), dp(8));
            // Collects the id of every pending suggestion in list order and sends them in one
            // accept request.
            all.setOnClickListener(v -> {
                List<String> ids = new ArrayList<>();
                for (int i = 0; i < sug.length(); i++) ids.add(sug.optJSONObject(i).optString("id"));
                aiAction("accept", ids);
            });
            list.addView(all);
            for (int i = 0; i < sug.length(); i++) {
                JSONObject x = sug.optJSONObject(i);
                if (x != null) list.addView(aiCard(x, false));
            }
        }
        // The applied section is drawn even when nothing is pending.
        if (applied.length() > 0) {
            TextView h = text("Changed by the Team Lead (last 7 days) — tap Undo to reverse", 12, R.color.text_hint, true);
            h.setPadding(dp(4), dp(14), dp(4), dp(6));
            list.addView(h);
            for (int i = 0; i < applied.length(); i++) {
                JSONObject x = applied.optJSONObject(i);
                if (x != null) list.addView(aiCard(x, true));
            }
        }
        // The empty message appears only when both sections are empty.
        if (sug.length() == 0 && applied.length() == 0) empty("All clear ✅");
    }

    /**
     * Builds one suggestion card; applied chooses the Undo control over Accept and Reject, and
     * Open lead is added only when lead_id is set.
     */
    private View aiCard(JSONObject x, boolean applied) {
        LinearLayout c = card();
        String name = x.optString("lead_name", "");
        // optString can yield the text "null" for a JSON null, so that text is treated like an
        // empty name and the mobile number is shown, or "Lead" when that is absent too.
        if (name.isEmpty() || "null".equals(name)) name = x.optString("mobile_number", "Lead");
        LinearLayout top = row();
        TextView n = text(name, 15, R.color.text_primary, true);
        n.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        top.addView(n);
        String grade = x.optString("lead_grade", "").replace('_', ' ');
        // Confidence is read as a fraction and turned into a rounded percent: 0.874 → 87.4 → 87.
        int pct = (int) Math.round(x.optDouble("confidence", 0) * 100);
        // Only hot and warm get the green pill; any other grade, including an empty one, gets
        // gray.
        boolean good = grade.equals("hot") || grade.equals("warm");
        top.addView(pill(grade.toUpperCase() + " " + pct + "%", good ? R.drawable.bg_pill_green : R.drawable.bg_pill_gray,
                good ? R.color.status_green_dark : R.color.text_secondary));
        c.addView(top);
        // Removing "null" blanks a null timestamp; the substring keeps at most 16 characters, and
        // Math.min stops a shorter string from throwing.
        String created = x.optString("created_at", "").replace("null", "");
        c.addView(text(x.optString("agent_name", "") + " · "
                + created.substring(0, Math.min(16, created.length())), 12, R.color.text_secondary, false));

        String sum = x.optString("summary", "");
        if (!sum.isEmpty() && !"null".equals(sum)) {
            TextView t = text(sum, 13, R.color.text_primary, false);
            t.setPadding(0, dp(6), 0, 0);
            c.addView(t);
        }
        // Only the first quote is shown, in italics.
        JSONArray q = x.optJSONArray("key_quotes");
        if (q != null && q.length() > 0) {
            TextView t = text("“" + q.optString(0) + "”", 12, R.color.text_secondary, false);
            t.setTypeface(null, android.graphics.Typeface.ITALIC);
            t.setPadding(0, dp(4), 0, 0);
            c.addView(t);
        }
        JSONObject before = x.optJSONObject("before"), after = x.optJSONObject("after");
        StringBuilder ch = new StringBuilder();
        if (before != null && after != null) {
            // A status line appears only when after has a status that differs from before's; a
            // status missing from before compares as empty text.
            if (after.has("status") && !after.optString("status").equals(before.optString("status")))
                ch.append("Status ").append(before.optString("status")).append(" → ").append(after.optString("status"));
        }
        // The follow-up time is read from after alone, joined with " · " when a status change is
        // already written, and cut to 16 characters like created_at.
        if (after != null && !after.optString("follow_up_at", "").isEmpty() && !"null".equals(after.optString("follow_up_at")))
            ch.append(ch.length() > 0 ? " · " : "").append("Follow-up ").append(after.optString("follow_up_at").substring(0, Math.min(16, after.optString("follow_up_at").length())));
        if (ch.length() > 0) {
            TextView t = text(ch.toString(), 12, R.color.primary, true);
            t.setPadding(0, dp(6), 0, 0);
            c.addView(t);
        }

        LinearLayout actions = row();
        actions.setPadding(0, dp(10), 0, 0);
        // A one-element list lets the per-card buttons share aiAction with Accept all.
        List<String> one = java.util.Collections.singletonList(x.optString("id"));
        if (applied) {
            TextView u = text("Undo", 13, R.color.danger, true);
            u.setPadding(0, dp(6), dp(18), dp(6));
            u.setOnClickListener(v -> aiAction("undo", one));
            actions.addView(u);
        } else {
            TextView a = text("Accept", 13, R.color.status_green_dark, true);
            a.setPadding(0, dp(6), dp(18), dp(6));
            a.setOnClickListener(v -> aiAction("accept", one));
            actions.addView(a);
            TextView r = text("Reject", 13, R.color.danger, true);
            r.setPadding(0, dp(6), dp(18), dp(6));
            r.setOnClickListener(v -> aiAction("reject", one));
            actions.addView(r);
        }
        // Open lead is offered only when the suggestion names a lead.
        String leadId = x.optString("lead_id", "");
        if (!leadId.isEmpty() && !"null".equals(leadId)) {
            TextView o = text("Open lead", 13, R.color.primary, true);
            o.setPadding(0, dp(6), 0, dp(6));
            o.setOnClickListener(v -> {
                Intent i = new Intent(requireContext(), LeadDetailActivity.class);
                i.putExtra("lead_id", leadId); startActivity(i);
            });
            actions.addView(o);
        }
        c.addView(actions);
        return c;
    }

    // ── Payment confirmations ────────────────────────────────────────────────

    private void renderPayments(int nP) {
        // Payment rows are acted on card by card, so the bulk bar is hidden.
        actionBar.setVisibility(View.GONE);
        // Only confirmers can act; everyone else just sees what is waiting.
        boolean canConfirm = data != null && data.optBoolean("can_confirm_payments", false);
        JSONArray rows = arr("payments");
        tvSummary.setText(nP == 0 ? "No sale is waiting for payment confirmation."
                : nP + " sale" + (nP == 1 ? "" : "s") + " recorded by agents — "
                + (canConfirm ? "confirm when the money is in; only confirmed payments count as conversions."
                   : "only an admin (or someone granted Payments → confirm) can confirm these."));
        if (rows.length() == 0) { empty("All clear ✅"); return; }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject x = rows.optJSONObject(i);
            if (x != null) list.addView(paymentCard(x, canConfirm));
        }
    }

    /**
     * Confirm and Not received are added only when canConfirm is true; other viewers still get
     * Open lead when the row has a lead_id.
     */
    private View paymentCard(JSONObject x, boolean canConfirm) {
        LinearLayout c = card();
        String name = x.optString("lead_name", "");
        if (name.isEmpty() || "null".equals(name)) name = x.optString("mobile_number", "Lead");
        LinearLayout top = row();
        TextView n = text(name, 15, R.color.text_primary, true);
        n.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        top.addView(n);
        // The amount pill goes through fmtAmt, so 1499.5 is shown as 1,500.
        top.addView(pill("₹" + fmtAmt(x.optDouble("amount", 0)), R.drawable.bg_pill_green, R.color.status_green_dark));
        c.addView(top);
        String plan = x.optString("plan_name", ""), mode = x.optString("mode", ""), exp = x.optString("expected_at", "");
        c.addView(text("by " + x.optString("claimed_by_name", "agent")
                + (!plan.isEmpty() && !"null".equals(plan) ? " · " + plan : "")
                + (!mode.isEmpty() && !"null".equals(mode) ? " · " + mode.toUpperCase() : "")
                + (!exp.isEmpty() && !"null".equals(exp) ? " · expected " + exp : ""), 12, R.color.text_secondary, false));
        String note = x.optString("note", "");
        if (!note.isEmpty() && !"null".equals(note)) {
            TextView t = text(note, 13, R.color.text_primary, false);
            t.setPadding(0, dp(6), 0, 0);
            c.addView(t);
        }
        LinearLayout actions = row();
        actions.setPadding(0, dp(10), 0, 0);
        // Captured once so the reject callback posts to this row's path even though the dialog
        // answers later.
        final String pid = x.optString("id", "");
        if (canConfirm) {
            TextView a = text("Confirm received", 13, R.color.status_green_dark, true);
            a.setPadding(0, dp(6), dp(18), dp(6));
            a.setOnClickListener(v -> confirmPayment(x));
            actions.addView(a);
            TextView r = text("Not received", 13, R.color.danger, true);
            r.setPadding(0, dp(6), dp(18), dp(6));
            // The reject request goes out only after OK, carrying the trimmed reason, which may be
            // empty.
            r.setOnClickListener(v -> askReason("Why is this payment not confirmed?", reason -> {
                try {
                    JSONObject b = new JSONObject();
                    b.put("reason", reason);
                    post("/payments/" + pid + "/reject", b);
                } catch (Exception ignored) {}
            }));
            actions.addView(r);
        }
        String leadId = x.optString("lead_id", "");
        if (!leadId.isEmpty() && !"null".equals(leadId)) {
            TextView o = text("Open lead", 13, R.color.primary, true);
            o.setPadding(0, dp(6), 0, dp(6));
            o.setOnClickListener(v -> {
                Intent i = new Intent(requireContext(), LeadDetailActivity.class);
                i.putExtra("lead_id", leadId); startActivity(i);
            });
            actions.addView(o);
        }
        c.addView(actions);
        return c;
    }

    /** Confirm dialog — amount (prefilled) and an optional UTR/reference.
     *  Converts the lead + credits the owner. */
    private void confirmPayment(JSONObject x) {
        // The long cast drops any fraction in the prefill: 1499.9 shows as 1499, while the field
        // itself still accepts decimals.
        android.widget.EditText amt = new android.widget.EditText(requireContext());
        amt.setHint("Amount received (₹)");
        amt.setText(String.valueOf((long) x.optDouble("amount", 0)));
        amt.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        android.widget.EditText ref = new android.widget.EditText(requireContext());
        ref.setHint("UTR / reference (optional)");
        LinearLayout wrap = new LinearLayout(requireContext());
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(dp(20), dp(8), dp(20), 0);
        wrap.addView(amt);
        wrap.addView(ref);
        new AlertDialog.Builder(requireContext())
                .setTitle("Confirm payment received")
                .setMessage("This marks the lead Converted and credits the sale to its current owner.")
                .setView(wrap)
                .setPositiveButton("Confirm", (d, w) -> {
                    // Amount and reference are sent as the trimmed text typed, so an emptied
                    // amount field sends an empty string. If building the JSON fails, the error is
                    // swallowed and nothing is posted.
                    try {
                        JSONObject b = new JSONObject();
                        b.put("amount", amt.getText().toString().trim());
                        b.put("reference", ref.getText().toString().trim());
                        post("/payments/" + x.optString("id") + "/confirm", b);
                    } catch (Exception ignored) {}
                })
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Shows a one-field dialog; OK hands the trimmed text to cb, and Cancel closes without calling
     * it.
     */
    private void askReason(String title, ReasonCb cb) {
        android.widget.EditText et = new android.widget.EditText(requireContext());
        et.setHint("Reason");
        LinearLayout wrap = new LinearLayout(requireContext());
        wrap.setPadding(dp(20), dp(8), dp(20), 0);
        wrap.addView(et);
        new AlertDialog.Builder(requireContext()).setTitle(title).setView(wrap)
                .setPositiveButton("OK", (d, w) -> cb.run(et.getText().toString().trim()))
                .setNegativeButton("Cancel", null).show();
    }

    private interface ReasonCb { void run(String reason); }

    /**
     * Rounds to the nearest whole rupee before formatting, e.g. 1499.5 → 1500, then groups digits
     * by the en-IN locale.
     */
    private static String fmtAmt(double v) { return java.text.NumberFormat.getInstance(new java.util.Locale("en", "IN")).format(Math.round(v)); }

    // ── Transfer requests ────────────────────────────────────────────────────

    private void renderTransfers(int nT) {
        // Transfer requests are approved or declined per card, so the bulk bar is hidden.
        actionBar.setVisibility(View.GONE);
        JSONArray rows = arr("transfers");
        tvSummary.setText(nT == 0 ? "No transfer request is waiting."
                : nT + " agent request" + (nT == 1 ? "" : "s") + " to hand a lead to a colleague — approve or decline.");
        if (rows.length() == 0) { empty("All clear ✅"); return; }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject x = rows.optJSONObject(i);
            if (x != null) list.addView(transferCard(x));
        }
    }

    /**
     * Builds one transfer card: Approve posts at once with an empty body, while Decline first asks
     * for a reason.
     */
    private View transferCard(JSONObject x) {
        LinearLayout c = card();
        String name = x.optString("lead_name", "");
        if (name.isEmpty() || "null".equals(name)) name = x.optString("mobile_number", "Lead");
        c.addView(text(name, 15, R.color.text_primary, true));
        // from_name falls back to "unassigned" and the other names to empty text.
        c.addView(text(x.optString("from_name", "unassigned") + "  →  " + x.optString("to_name", "")
                + " · asked by " + x.optString("requested_by_name", ""), 12, R.color.text_secondary, false));
        String reason = x.optString("reason", "");
        if (!reason.isEmpty() && !"null".equals(reason)) {
            TextView t = text("“" + reason + "”", 13, R.color.text_primary, false);
            t.setTypeface(null, android.graphics.Typeface.ITALIC);
            t.setPadding(0, dp(6), 0, 0);
            c.addView(t);
        }
        LinearLayout actions = row();
        actions.setPadding(0, dp(10), 0, 0);
        // Captured so both button callbacks post to this request's path.
        final String tid = x.optString("id", "");

        TextView a = text("Approve", 13, R.color.status_green_dark, true);
        a.setPadding(0, dp(6), dp(18), dp(6));
        a.setOnClickListener(v -> post("/transfers/" + tid + "/approve", new JSONObject()));
        actions.addView(a);

        TextView r = text("Decline", 13, R.color.danger, true);
        r.setPadding(0, dp(6), dp(18), dp(6));
        r.setOnClickListener(v -> askReason("Why decline?", declineNote -> {
            try {
                JSONObject b = new JSONObject();
                b.put("note", declineNote);
                // The reason goes to the server under the "note" key.
                post("/transfers/" + tid + "/decline", b);
            } catch (Exception ignored) {}
        }));
        actions.addView(r);

        // Open lead is shown only when the request names a lead.
        String leadId = x.optString("lead_id", "");
        if (!leadId.isEmpty() && !"null".equals(leadId)) {
            TextView o = text("Open lead", 13, R.color.primary, true);
            o.setPadding(0, dp(6), 0, dp(6));
            o.setOnClickListener(v -> {
                Intent i = new Intent(requireContext(), LeadDetailActivity.class);
                i.putExtra("lead_id", leadId); startActivity(i);
            });
            actions.addView(o);
        }
        c.addView(actions);
        return c;
    }

    /**
     * Sends one request for any number of suggestion ids, with verb accept, reject or undo; a JSON
     * build error is shown as a toast and nothing is posted.
     */
    private void aiAction(String verb, List<String> ids) {
        try {
            JSONObject body = new JSONObject();
            body.put("action", verb);
            body.put("ids", new JSONArray(ids));
            post("/mobile/approvals/ai", body);
        } catch (Exception e) { Toast.makeText(requireContext(), e.getMessage(), Toast.LENGTH_SHORT).show(); }
    }

    // ── Cards ────────────────────────────────────────────────────────────────

    private View leadCard(JSONObject l) {
        // Lead card for the review and idle tabs. Its checkbox writes straight into selected and
        // refreshes only the action bar, not the list.
        LinearLayout c = card();
        final String id = l.optString("id", "");
        LinearLayout top = row();

        CheckBox cb = new CheckBox(requireContext());
        // The tick is restored from the set because render rebuilds every card.
        cb.setChecked(selected.contains(id));
        cb.setOnCheckedChangeListener((b, on) -> { if (on) selected.add(id); else selected.remove(id); updateActionBar(); });
        top.addView(cb);

        LinearLayout body = new LinearLayout(requireContext());
        body.setOrientation(LinearLayout.VERTICAL);
        body.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        String name = l.optString("name", "");
        if (name.isEmpty() || "null".equals(name)) name = l.optString("mobile_number", "Lead");
        body.addView(text(name, 15, R.color.text_primary, true));
        String agent = l.optString("agent_name", "");
        if ("null".equals(agent)) agent = "";
        // Underscores in the status become spaces for display.
        String st = l.optString("status", "").replace('_', ' ');
        String line = (agent.isEmpty() ? "Unassigned" : agent) + " · " + st + " · " + l.optInt("call_count", 0) + " calls";
        // The cycle count is added only on the review tab; idle rows omit it.
        if (tab.equals(TAB_REVIEW)) line += " · " + l.optInt("cycle_count", 0) + " cycles";
        body.addView(text(line, 12, R.color.text_secondary, false));
        // The last-call line is skipped when the time is empty or "null".
        String last = l.optString("last_called_at", "");
        if (!last.isEmpty() && !"null".equals(last))
            body.addView(text("Last call " + DateUtils.formatDate(last), 11, R.color.text_hint, false));
        top.addView(body);

        TextView open = text("Open", 12, R.color.primary, true);
        open.setPadding(dp(8), dp(6), dp(4), dp(6));
        open.setOnClickListener(v -> {
            Intent i = new Intent(requireContext(), LeadDetailActivity.class);
            i.putExtra("lead_id", id); startActivity(i);
        });
        top.addView(open);

        c.addView(top);
        return c;
    }

    /**
     * Follow-up card: its id is the follow-up's own, so ticks feed followupAction, while Open uses
     * the separate lead_id and appears only when that is set.
     */
    private View followupCard(JSONObject f) {
        LinearLayout c = card();
        final String id = f.optString("id", "");
        LinearLayout top = row();

        CheckBox cb = new CheckBox(requireContext());
        cb.setChecked(selected.contains(id));
        cb.setOnCheckedChangeListener((b, on) -> { if (on) selected.add(id); else selected.remove(id); updateActionBar(); });
        top.addView(cb);

        LinearLayout body = new LinearLayout(requireContext());
        body.setOrientation(LinearLayout.VERTICAL);
        body.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        String name = f.optString("lead_name", "");
        if (name.isEmpty() || "null".equals(name)) name = f.optString("mobile_number", "Lead");
        body.addView(text(name, 15, R.color.text_primary, true));

        // hours_overdue defaults to 0 when absent, giving "0 h late".
        int h = f.optInt("hours_overdue", 0);
        // Under 48 hours the lateness is shown in hours; from 48 on it is whole days by integer
        // division, e.g. 47 → "47 h late", 50 → "2 days late", 71 → "2 days late".
        String late = h >= 48 ? (h / 24) + " days late" : h + " h late";
        body.addView(text(f.optString("agent_name", "") + " · due " + DateUtils.formatDate(f.optString("scheduled_at", ""))
                + " · " + late, 12, R.color.danger, false));
        String note = f.optString("note", "");
        if (!note.isEmpty() && !"null".equals(note)) body.addView(text(note, 12, R.color.text_secondary, false));
        top.addView(body);

        String leadId = f.optString("lead_id", "");
        if (!leadId.isEmpty() && !"null".equals(leadId)) {
            TextView open = text("Open", 12, R.color.primary, true);
            open.setPadding(dp(8), dp(6), dp(4), dp(6));
            open.setOnClickListener(v -> {
                Intent i = new Intent(requireContext(), LeadDetailActivity.class);
                i.putExtra("lead_id", leadId); startActivity(i);
            });
            top.addView(open);
        }
        c.addView(top);
        return c;
    }

    // ── Bulk actions ─────────────────────────────────────────────────────────

    private void updateActionBar() {
        // Runs after every tick, render and tab switch, binding both buttons anew each time, so
        // the count n captured in their dialogs matches the selection at the moment of the tap.
        int n = selected.size();
        // The bar is shown only while at least one row is ticked.
        actionBar.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
        tvActionCount.setText(n + " selected");

        if (tab.equals(TAB_OVERDUE)) {
            btnPrimary.setText("Reassign");
            btnPrimary.setOnClickListener(v -> pickAgent(to -> followupAction("reassign", to, null)));
            btnSecondary.setText("More");
            btnSecondary.setOnClickListener(v -> new android.app.AlertDialog.Builder(requireContext())
                    .setTitle(n + " follow-up" + (n == 1 ? "" : "s"))
                    .setItems(new String[]{"Reschedule to tomorrow 10:00", "Reschedule to +3 days 10:00", "Close (cancel)"}, (d, w) -> {
                        if (w == 2) confirm("Close " + n + " follow-up" + (n == 1 ? "" : "s") + "? The lead stays with the agent.",
                                () -> followupAction("close", null, null));
                        else {
                            Calendar cal = Calendar.getInstance();
                            // Moves by calendar days in local time and then pins the clock to
                            // 10:00:00, so a pick at 18:30 for "+3 days" gives 10:00 three days
                            // later.
                            cal.add(Calendar.DAY_OF_YEAR, w == 0 ? 1 : 3);
                            cal.set(Calendar.HOUR_OF_DAY, 10); cal.set(Calendar.MINUTE, 0); cal.set(Calendar.SECOND, 0);
                            followupAction("reschedule", null, PipelineRules.iso(cal.getTime()));
                        }
                    }).show());
        } else {
            // On the idle tab the primary button reassigns through the agent picker; on review it
            // releases after a yes/no confirm.
            btnPrimary.setText(tab.equals(TAB_IDLE) ? "Reassign" : "Release");
            btnPrimary.setOnClickListener(v -> {
                if (tab.equals(TAB_IDLE)) pickAgent(to -> reviewAction("reassign", to));
                else confirm("Put " + n + " lead" + (n == 1 ? "" : "s") + " back into the calling cycle now?",
                        () -> reviewAction("release", null));
            });
            btnSecondary.setText("More");
            btnSecondary.setOnClickListener(v -> new android.app.AlertDialog.Builder(requireContext())
                    .setTitle(n + " lead" + (n == 1 ? "" : "s"))
                    .setItems(tab.equals(TAB_IDLE)
                            ? new String[]{"Keep with current agent (release)"}
                            : new String[]{"Reassign to…", "Mark dead"}, (d, w) -> {
                        // The idle menu has a single item, so any tap releases; on review, index 0
                        // reassigns through the picker and index 1 marks dead after confirmation.
                        if (tab.equals(TAB_IDLE)) reviewAction("release", null);
                        else if (w == 0) pickAgent(to -> reviewAction("reassign", to));
                        else confirm("Mark " + n + " lead" + (n == 1 ? "" : "s") + " dead? Only you can revive them later (web Lead Review → Dead).",
                                () -> reviewAction("dead", null));
                    }).show());
        }
    }

    private interface AgentPick { void picked(String agentId); }

    /**
     * Agent choices come from the same payload. A null entry maps to id "" and label "?" so the
     * two arrays stay aligned with the dialog's indexes.
     */
    private void pickAgent(AgentPick cb) {
        JSONArray agents = arr("agents");
        // With no agents, nothing is shown but a toast, and the callback is never called.
        if (agents.length() == 0) { Toast.makeText(requireContext(), "No agents in your team", Toast.LENGTH_SHORT).show(); return; }
        String[] names = new String[agents.length()];
        String[] ids = new String[agents.length()];
        for (int i = 0; i < agents.length(); i++) {
            JSONObject a = agents.optJSONObject(i);
            ids[i] = a == null ? "" : a.optString("id", "");
            names[i] = a == null ? "?" : a.optString("name", "?") + "   (" + a.optInt("open_leads", 0) + " leads · "
                    + a.optInt("conversions_90d", 0) + " won/90d)";
        }
        // The tapped index w selects the matching id for the callback.
        new android.app.AlertDialog.Builder(requireContext()).setTitle("Hand to")
                .setItems(names, (d, w) -> cb.picked(ids[w])).setNegativeButton("Cancel", null).show();
    }

    /**
     * Yes runs ok; Cancel closes without running it.
     */
    private void confirm(String msg, Runnable ok) {
        new android.app.AlertDialog.Builder(requireContext()).setMessage(msg)
                .setPositiveButton("Yes", (d, w) -> ok.run()).setNegativeButton("Cancel", null).show();
    }

    /**
     * Sends the whole current selection as lead_ids; assigned_to is added only when an agent id is
     * passed, as for reassign.
     */
    private void reviewAction(String action, String assignedTo) {
        try {
            JSONObject body = new JSONObject();
            body.put("action", action);
            body.put("lead_ids", new JSONArray(selected));
            if (assignedTo != null) body.put("assigned_to", assignedTo);
            post("/leads/review/action", body);
        } catch (Exception e) { Toast.makeText(requireContext(), e.getMessage(), Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Sends the selection as followup_ids; to_user_id is added only for reassign and scheduled_at
     * only for reschedule, so close sends neither.
     */
    private void followupAction(String action, String toUserId, String scheduledAt) {
        try {
            JSONObject body = new JSONObject();
            body.put("action", action);
            body.put("followup_ids", new JSONArray(selected));
            if (toUserId != null) body.put("to_user_id", toUserId);
            if (scheduledAt != null) body.put("scheduled_at", scheduledAt);
            post("/mobile/approvals/followups", body);
        } catch (Exception e) { Toast.makeText(requireContext(), e.getMessage(), Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Loading is cleared before load() because load returns at once while loading is set. After
     * any reply the screen reloads, even when the server reported failure, and that empties the
     * selection. On a network error nothing reloads, so the ticks remain for another try.
     */
    private void post(String path, JSONObject body) {
        setLoading(true);
        apiClient.post(path, body, new ApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject response) {
                if (!isAdded()) return;
                setLoading(false);
                // A reply without success true shows the server's message, or "Failed" if it has
                // none.
                Toast.makeText(requireContext(), response.optBoolean("success", false) ? "Done ✓" : response.optString("message", "Failed"), Toast.LENGTH_SHORT).show();
                load();
            }
            @Override public void onError(String error) {
                if (!isAdded()) return;
                setLoading(false);
                Toast.makeText(requireContext(), error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
