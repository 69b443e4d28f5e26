/*
 * Shows an agent's own performance, badges, rewards and a team leaderboard, using two chained API
 * calls. load fetches the agent's data into me, then the monthly leaderboard into board, and calls
 * render. render and its tab helpers only read those two cached objects, so switching tabs redraws
 * without fetching again. render clears the chip row and the list, rebuilds the three tab chips,
 * then either draws the week and month cards or hands off to renderRewards or renderTeam. Whether
 * grades, pillars, improvement and flags appear depends on settings.sees_rating, and each
 * leaderboard row shows a rank or a band depending on what that row carries.
 */
package com.evroria.crm.fragments;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evroria.crm.R;
import com.evroria.crm.data.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Agent's performance screen → {@code GET /performance/me} + {@code GET /performance/leaderboard}.
 * Three tabs: me (this week / this month) / badges &amp; rewards / team. The agent sees their own
 * grade, pillars and improvement arrow only when the company allows it, and teammates either
 * ranked or as bands only, depending on the company's toggles.
 */
public class MyPerformanceFragment extends ManagerScreenFragment {

    /**
     * Selected tab key; render only checks for "rewards" and "team", so any other value falls
     * through to the week and month layout.
     */
    private String tab = "me"; // me | rewards | team
    /**
     * Payload of the /performance/me call; it stays null until the first successful load, and
     * render shows "Could not load." while it is null.
     */
    private JSONObject me;
    /**
     * Monthly leaderboard payload; it stays null if that request fails, which makes the team tab
     * show "Leaderboard unavailable.".
     */
    private JSONObject board;

    @Override protected String title()    { return "My performance"; }
    @Override protected String subtitle() { return prefs.getCompanyName(); }

    @Override
    protected void load() {
        // Re-entry guard: a call made while the request chain is running is ignored, so two
        // overlapping request pairs cannot both render.
        if (loading) return;
        setLoading(true);
        // The leaderboard request starts only after this one succeeds, so board is never fetched
        // without me.
        apiClient.get("/performance/me", new ApiClient.ApiCallback() {
            public void onSuccess(JSONObject response) {
                // The fragment may have been detached while the request was in flight, and
                // requireContext would throw then, so the callback returns early.
                if (!isAdded()) return;
                me = response.optJSONObject("data");
                apiClient.get("/performance/leaderboard?period=month", new ApiClient.ApiCallback() {
                    public void onSuccess(JSONObject r) {
                        // Loading is cleared only when the second request finishes, so the loading
                        // state covers both calls.
                        if (!isAdded()) return; setLoading(false);
                        board = r.optJSONObject("data"); render();
                    }
                    public void onError(String message) {
                        // A failed leaderboard still renders the me and rewards tabs; only the
                        // team tab falls back to its unavailable message.
                        if (!isAdded()) return; setLoading(false); render();
                    }
                });
            }
            // When the me call fails nothing is rendered, so the previous screen stays as it was
            // and board is not refreshed.
            public void onError(String message) {
                if (!isAdded()) return; setLoading(false);
                Toast.makeText(requireContext(), "Performance: " + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void render() {
        // Every render starts from empty containers, so the chip actions can call render again
        // without stacking duplicate views.
        chips.removeAllViews(); list.removeAllViews(); actionBar.setVisibility(View.GONE);
        if (me == null) { empty("Could not load."); return; }
        chips.addView(chip("Me", tab.equals("me"), () -> { tab = "me"; render(); }));
        chips.addView(chip("Badges & rewards", tab.equals("rewards"), () -> { tab = "rewards"; render(); }));
        chips.addView(chip("Team", tab.equals("team"), () -> { tab = "team"; render(); }));

        JSONObject settings = me.optJSONObject("settings");
        // A missing settings object or a missing sees_rating key both count as allowed; only an
        // explicit false hides grades, pillars, improvement and flags.
        boolean sees = settings == null || settings.optBoolean("sees_rating", true);
        JSONObject coaching = me.optJSONObject("coaching");
        String mode = coaching == null ? "" : coaching.optString("mode", "");
        // The summary is set here for every tab, and renderTeam overwrites it. Mode "grow" gives
        // "Coaching mode: Grow — one nudge a day and a weekly focus"; no coaching object or an
        // empty mode leaves the summary blank.
        tvSummary.setText(mode.isEmpty() ? "" : "Coaching mode: " + modeLabel(mode)
                + " — " + modeHint(mode));

        if (tab.equals("rewards")) { renderRewards(); return; }
        if (tab.equals("team")) { renderTeam(); return; }

        // tab: me -> week + month blocks
        for (String period : new String[]{ "week", "month" }) {
            // Both periods come from the same me payload; each period object holds this agent's
            // figures under "me", plus from, to and team_size.
            JSONObject p = me.optJSONObject(period);
            JSONObject mine = p == null ? null : p.optJSONObject("me");
            LinearLayout card = card();
            LinearLayout t = row();
            TextView head = text(period.equals("week") ? "This week" : "This month", 15, R.color.text_primary, true);
            head.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            t.addView(head);
            // The grade pill needs all three: figures for the period, permission to see ratings,
            // and a grade key.
            if (mine != null && sees && mine.has("grade")) {
                t.addView(gradePill(mine.optString("grade", "C"), mine.optDouble("score", 0)));
            }
            card.addView(t);
            // The date range line appears whenever the period object exists, even if it has no
            // figures for this agent.
            if (p != null) card.addView(text(p.optString("from", "") + " → " + p.optString("to", ""),
                    11, R.color.text_hint, false));
            if (mine == null) {
                card.addView(text("No data yet for this period.", 13, R.color.text_secondary, false));
                // continue skips the stat rows but still adds the card, so both the week and the
                // month card appear.
                list.addView(card); continue;
            }
            LinearLayout s = row(); s.setPadding(0, dp(10), 0, 0);
            int calls = mine.optInt("calls"), target = mine.optInt("target_calls");
            s.addView(stat(calls + "", "calls"));
            // Connected count and connect rate share one stat; 12 and 40 render as "12 · 40%".
            s.addView(stat(mine.optInt("connected") + " · " + mine.optInt("connect_rate") + "%", "connected"));
            s.addView(stat(talk(mine.optInt("talk_time")), "talk"));
            s.addView(stat(mine.optInt("conversions") + "", "conversions",
                    mine.optInt("conversions") > 0 ? R.color.status_green_dark : R.color.text_primary));
            card.addView(s);

            LinearLayout s2 = row(); s2.setPadding(0, dp(8), 0, 0);
            s2.addView(stat(mine.optInt("new_interested") + "", "interested"));
            s2.addView(stat(mine.optInt("followups_done") + "/" + mine.optInt("followups_due"), "follow-ups"));
            s2.addView(stat(mine.optInt("green_days") + "/" + mine.optInt("active_days"), "green days"));
            // opt returns JSONObject.NULL for an explicit JSON null, so both cases are checked. A
            // present rank of 3 with team_size 12 shows "#3" over "rank of 12"; otherwise the band
            // label is shown over "band".
            Object rank = mine.opt("rank");
            s2.addView(stat(rank != null && rank != JSONObject.NULL ? "#" + mine.optInt("rank")
                    : bandLabel(mine.optString("band", "")),
                    rank != null && rank != JSONObject.NULL ? "rank of " + p.optInt("team_size") : "band"));
            card.addView(s2);

            // Pillars and improvement are both inside this permission check, so an agent without
            // sees_rating never sees them.
            if (sees && mine.has("pillars")) {
                JSONObject pi = mine.optJSONObject("pillars");
                if (pi != null) {
                    TextView how = text("How: Results " + pi.optInt("results") + " · Effort "
                            + pi.optInt("effort") + " · Quality " + pi.optInt("quality")
                            + " · Discipline " + pi.optInt("discipline")
                            + " → score " + mine.optDouble("score", 0), 11, R.color.text_hint, false);
                    how.setPadding(0, dp(8), 0, 0); card.addView(how);
                }
                // Improvement is drawn only when it is present and not JSON null. 2.5 gives a
                // green "▲ +2.5 vs previous week"; -1.5 gives a red "▼ -1.5", the minus coming
                // from the number itself; 0 counts as a gain and shows "▲ +0.0".
                Object imp = mine.opt("improvement");
                if (imp != null && imp != JSONObject.NULL) {
                    card.addView(text((mine.optDouble("improvement") >= 0 ? "▲ +" : "▼ ")
                            + mine.optDouble("improvement") + " vs previous " + period,
                            12, mine.optDouble("improvement") >= 0 ? R.color.status_green_dark : R.color.danger, true));
                }
            }
            // Period badges are shown whether or not ratings are visible, as icon-and-label pairs
            // on one line separated by three spaces; null entries are skipped.
            JSONArray badges = mine.optJSONArray("badges");
            if (badges != null && badges.length() > 0) {
                StringBuilder b = new StringBuilder();
                for (int j = 0; j < badges.length(); j++) {
                    JSONObject bb = badges.optJSONObject(j);
                    if (bb == null) continue;
                    b.append(j > 0 ? "   " : "").append(bb.optString("icon")).append(" ").append(bb.optString("label"));
                }
                TextView bt = text(b.toString(), 13, R.color.text_primary, true);
                bt.setPadding(0, dp(8), 0, 0); card.addView(bt);
            }
            JSONArray flags = mine.optJSONArray("flags");
            // Unlike badges, flags are hidden when ratings are hidden; flags "a" and "b" render as
            // "! a · b".
            if (flags != null && flags.length() > 0 && sees) {
                StringBuilder fl = new StringBuilder("! ");
                for (int j = 0; j < flags.length(); j++) fl.append(j > 0 ? " · " : "").append(flags.optString(j));
                TextView ft = text(fl.toString(), 12, R.color.status_amber_dark, false);
                ft.setPadding(0, dp(6), 0, 0); card.addView(ft);
            }
            list.addView(card);
        }
        // The note comes after both cards and explains why grades and pillars are missing.
        if (!sees) {
            TextView note = text("Your company shows scores to managers only; you see your numbers and badges.",
                    12, R.color.text_hint, false);
            note.setPadding(dp(4), dp(4), dp(4), 0); list.addView(note);
        }
    }

    private void renderRewards() {
        // These are the top-level badges and rewards arrays of the payload, separate from the
        // per-period badges on the me tab.
        JSONArray badges = me.optJSONArray("badges");
        JSONArray rewards = me.optJSONArray("rewards");
        // The empty message appears only when both arrays are missing or empty; one non-empty
        // array is enough to draw content.
        if ((badges == null || badges.length() == 0) && (rewards == null || rewards.length() == 0)) {
            empty("No badges yet — they are awarded every Monday and on the 1st.\n"
                    + "Green days, on-time follow-ups and conversions earn them."); return;
        }
        if (badges != null) for (int i = 0; i < badges.length(); i++) {
            JSONObject b = badges.optJSONObject(i); if (b == null) continue;
            LinearLayout card = card();
            LinearLayout t = row();
            TextView ic = text(b.optString("icon", "🏅"), 22, R.color.text_primary, false);
            ic.setPadding(0, 0, dp(10), 0); t.addView(ic);
            LinearLayout col = new LinearLayout(requireContext());
            col.setOrientation(LinearLayout.VERTICAL);
            col.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
            col.addView(text(b.optString("label"), 15, R.color.text_primary, true));
            // The subtitle is the period label plus the reason; a reason that is empty or the
            // literal text "null" is left out.
            col.addView(text(periodLabel(b.optString("period"), b.optString("period_key"))
                            + (b.optString("reason", "").isEmpty() || "null".equals(b.optString("reason")) ? "" : " · " + b.optString("reason")),
                    12, R.color.text_secondary, false));
            t.addView(col);
            // The button is withheld only for an employee_of_month badge whose confirmed_at is
            // empty or the text "null"; every other badge, confirmed or not, gets a Certificate
            // link.
            if (!(!b.optString("confirmed_at", "").isEmpty() && !"null".equals(b.optString("confirmed_at")))
                    && b.optString("code").equals("employee_of_month")) {
                // unconfirmed employee-of-the-month badge: no certificate button
            } else {
                TextView cert = text("Certificate", 13, R.color.primary, true);
                cert.setPadding(dp(8), dp(6), 0, dp(6));
                // Each listener captures its own badge, so each button fetches that badge's
                // certificate.
                cert.setOnClickListener(v -> openCertificate(b.optString("id")));
                t.addView(cert);
            }
            card.addView(t);
            list.addView(card);
        }
        // The rewards header and its cards are added after all badge cards.
        if (rewards != null && rewards.length() > 0) {
            TextView h = text("Rewards", 12, R.color.text_hint, true);
            h.setPadding(dp(4), dp(12), dp(4), dp(6)); list.addView(h);
            for (int i = 0; i < rewards.length(); i++) {
                JSONObject r = rewards.optJSONObject(i); if (r == null) continue;
                LinearLayout card = card();
                LinearLayout t = row();
                // badge_code "employee_of_month" with amount 500.75 renders "employee of month ·
                // ₹500", because the int cast drops the fraction; a zero or missing amount shows "
                // · certificate" instead.
                TextView ttl = text(r.optString("badge_code", "").replace('_', ' ')
                        + (r.optDouble("amount", 0) > 0 ? " · ₹" + (int) r.optDouble("amount") : " · certificate"),
                        14, R.color.text_primary, true);
                ttl.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
                t.addView(ttl);
                String st = r.optString("status", "");
                // Only "paid" gets the green pill. "approved" is labelled as pending payout, and
                // every other status, including empty, reads "Issued"; both use amber.
                t.addView(pill(st.equals("paid") ? "Paid" : st.equals("approved") ? "Approved · payout pending" : "Issued",
                        st.equals("paid") ? R.drawable.bg_pill_green : R.drawable.bg_pill_amber,
                        st.equals("paid") ? R.color.status_green_dark : R.color.status_amber_dark));
                card.addView(t);
                String at = r.optString("created_at", "");
                // Keeps the first ten characters of created_at, or the whole string when it is
                // shorter, so a short value does not make substring throw; the reason is appended
                // only when it is non-empty.
                card.addView(text(at.substring(0, Math.min(10, at.length())) + (r.optString("reason", "").isEmpty()
                        ? "" : " · " + r.optString("reason")), 12, R.color.text_secondary, false));
                list.addView(card);
            }
        }
    }

    private void renderTeam() {
        // The team tab depends on the second request; board is null if that request failed or
        // never ran.
        if (board == null) { empty("Leaderboard unavailable."); return; }
        JSONArray rows = board.optJSONArray("rows");
        // A missing public key counts as false; the flag only changes the heading, and each row
        // decides for itself between rank and band.
        boolean pub = board.optBoolean("public", false);
        tvSummary.setText(pub ? "Team leaderboard — this month"
                : "Your company shows bands, not ranks. You still see your own position.");
        if (rows == null || rows.length() == 0) { empty("No one scored yet this month."); return; }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i); if (r == null) continue;
            LinearLayout card = card();
            LinearLayout t = row();
            Object rank = r.opt("rank");
            // Ranks 1 to 3 get medal icons and higher ranks read "#4"; a row with a missing or
            // null rank gets a bullet, which is how band-only rows look.
            String lead = rank != null && rank != JSONObject.NULL
                    ? (r.optInt("rank") == 1 ? "🥇" : r.optInt("rank") == 2 ? "🥈"
                        : r.optInt("rank") == 3 ? "🥉" : "#" + r.optInt("rank")) : "•";
            // The agent's own row, flagged by the me key, gets "(you)" and the primary colour.
            TextView nm = text(lead + "  " + r.optString("name", "Teammate")
                            + (r.optBoolean("me") ? "  (you)" : ""), 15,
                    r.optBoolean("me") ? R.color.primary : R.color.text_primary, true);
            nm.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
            t.addView(nm);
            // A row with a non-null grade gets a coloured grade pill; otherwise it gets a gray
            // band pill, which reads "—" when the band is missing or unknown.
            if (r.has("grade") && !r.isNull("grade")) t.addView(gradePill(r.optString("grade"), r.optDouble("score", 0)));
            else t.addView(pill(bandLabel(r.optString("band", "")),
                    R.drawable.bg_pill_gray, R.color.text_secondary));
            card.addView(t);
            StringBuilder sub = new StringBuilder();
            // Calls and conversions appear only when the row includes calls; badge icons follow a
            // " · " with no separator between them.
            if (r.has("calls")) sub.append(r.optInt("calls")).append(" calls · ").append(r.optInt("conversions")).append(" conv");
            JSONArray badges = r.optJSONArray("badges");
            if (badges != null && badges.length() > 0) {
                if (sub.length() > 0) sub.append(" · ");
                for (int j = 0; j < badges.length(); j++) sub.append(badges.optJSONObject(j).optString("icon"));
            }
            // A row with neither calls nor badges shows only its name line.
            if (sub.length() > 0) card.addView(text(sub.toString(), 12, R.color.text_secondary, false));
            list.addView(card);
        }
    }

    private void openCertificate(String badgeId) {
        apiClient.get("/performance/certificate/" + badgeId, new ApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject response) {
                if (!isAdded()) return;
                JSONObject c = response.optJSONObject("data");
                // A success response without data shows the server's message, or "Not found" when
                // it has none.
                if (c == null) { Toast.makeText(requireContext(), response.optString("message", "Not found"), Toast.LENGTH_SHORT).show(); return; }
                // The dialog body has the badge line, the company and period, the recipient, the
                // reason and the verification value, separated by blank lines.
                String textBody = c.optString("icon", "🏅") + "  " + c.optString("label") + "\n"
                        + c.optString("company_name") + " · " + c.optString("period_label")
                        + "\n\nAwarded to " + c.optString("agent_name") + "\n\n"
                        + c.optString("reason", "") + "\n\nVerification " + c.optString("verification") + " · Recognised via Evroria CRM";
                new android.app.AlertDialog.Builder(requireContext())
                        .setTitle("Certificate").setMessage(textBody)
                        .setPositiveButton("Share", (d, w) -> {
                            Intent i = new Intent(Intent.ACTION_SEND); i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, "🏆 " + c.optString("agent_name") + " — "
                                    + c.optString("label") + " (" + c.optString("period_label") + ") at "
                                    + c.optString("company_name") + "\n" + c.optString("reason", "")
                                    + "\nVerification " + c.optString("verification") + " · via Evroria CRM");
                            startActivity(Intent.createChooser(i, "Share certificate"));
                        })
                        .setNegativeButton("Close", null).show();
            }
            @Override public void onError(String message) {
                if (isAdded()) Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private android.widget.TextView gradePill(String grade, double score) {
        // Amber is the starting value, so C and any unrecognised grade look alike; A turns green,
        // B blue and D red. The score is appended as a double, e.g. "B · 72.5".
        int bg = R.drawable.bg_pill_amber, col = R.color.status_amber_dark;
        if ("A".equals(grade)) { bg = R.drawable.bg_pill_green; col = R.color.status_green_dark; }
        else if ("B".equals(grade)) { bg = R.drawable.bg_pill_blue; col = R.color.primary; }
        else if ("D".equals(grade)) { bg = R.drawable.bg_pill_red; col = R.color.status_red_dark; }
        return pill(grade + " · " + score, bg, col);
    }
    /**
     * Used both by the me cards and by the team pills; an empty or unknown band shows "—".
     */
    private static String bandLabel(String band) {
        switch (band) {
            case "top": return "Top third"; case "middle": return "Middle";
            case "push": return "Needs a push"; case "rookie": return "Rookie";
            default: return "—";
        }
    }
    /**
     * An unrecognised mode is shown as received, so a new mode still appears as readable text.
     */
    private static String modeLabel(String mode) {
        switch (mode) {
            case "learn": return "Learn"; case "grow": return "Grow";
            case "pro": return "Pro"; case "off": return "Off"; default: return mode;
        }
    }
    /**
     * "off" and any unrecognised mode share the "reports only" hint.
     */
    private static String modeHint(String mode) {
        switch (mode) {
            case "learn": return "tips after calls, a morning note, 2 nudges a day";
            case "grow": return "one nudge a day and a weekly focus";
            case "pro": return "no coaching messages; the AI works for you (briefs, follow-ups)";
            default: return "reports only";
        }
    }
    /**
     * Month keys need at least seven characters: the year is read from characters 0–3 and the
     * month from 5–6, so "YYYY-03" gives "Mar YYYY". A non-numeric or out-of-range month throws,
     * is caught, and returns the raw key.
     */
    private static String periodLabel(String period, String key) {
        if ("month".equals(period) && key.length() >= 7) {
            String[] m = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
            try { return m[Integer.parseInt(key.substring(5, 7)) - 1] + " " + key.substring(0, 4); }
            catch (Exception e) { return key; }
        }
        // Every other key, including month keys shorter than seven characters, becomes "Week" plus
        // its last two characters; a key ending "W07" gives "Week 07", and a key under two
        // characters is used whole.
        return "Week " + (key.length() >= 2 ? key.substring(key.length() - 2) : key);
    }
}
