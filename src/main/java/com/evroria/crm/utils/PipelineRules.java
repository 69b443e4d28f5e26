/*
 * Pure rules with no Android dependency, used by the outcome flow. They check follow-up times,
 * format and parse server times, derive the lost reason, read flags from the outcome answer, sort
 * HTTP failures for retry, and style the stage chip. Every date format is pinned to Asia/Kolkata,
 * so the output does not depend on the device's zone. Status lookups take the synced lead statuses
 * as a JSON array string and match on key, else value, ignoring case.
 */
package com.evroria.crm.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Android-free rules of the outcome and follow-up path: which outcomes need a
 * follow-up time, server time formats, the lost reason, what the server's
 * answer says, which HTTP codes are worth a retry, and the stage chip style.
 */
public final class PipelineRules {

    /**
     * Every formatter in this class uses this zone, so a device set to another zone still sends
     * and shows IST times.
     */
    private static final TimeZone IST = TimeZone.getTimeZone("Asia/Kolkata");

    /** A follow-up must be at least this far ahead of now. */
    static final long MIN_LEAD_MS = 60_000L;

    private PipelineRules() {}

    /** True when the legacy outcome forces a follow-up date and time. */
    public static boolean requiresFollowupTime(String legacyOutcomeId) {
        return "default_follow_up".equals(legacyOutcomeId)
                || "default_callback".equals(legacyOutcomeId);
    }

    /** True when the time is at least a minute ahead of now. */
    public static boolean isFutureEnough(long whenMs, long nowMs) {
        // Example: a follow-up exactly 60_000 ms after now passes, and one 59_000 ms after fails.
        // A time in the past gives a negative difference and always fails.
        return whenMs - nowMs >= MIN_LEAD_MS;
    }

    /** ISO 8601 in IST, e.g. "2025-07-05T15:30:00+05:30". */
    public static String iso(long ms) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. XXX
        // prints the offset as +05:30.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        f.setTimeZone(IST);
        return f.format(new Date(ms));
    }

    public static String iso(Date d) {
        return iso(d.getTime());
    }

    /** A server time (IST "yyyy-MM-dd HH:mm:ss" or ISO with 'T'); null when absent or unparseable. */
    public static Date parseServerTime(String raw) {
        // CallGuard.parseServerTime signals failure with 0, so a 0 result always becomes null.
        long ms = CallGuard.parseServerTime(raw);
        return ms == 0L ? null : new Date(ms);
    }

    /**
     * The lost_reason sent with an outcome, or null for none. "Not now" is no
     * reason: the lead comes back later.
     */
    public static String lostReasonFor(String dispoId, String notInterestedChoice, String dncReasonRaw) {
        // Not-interested takes the agent's choice. A blank choice, or "Not now" in any case, gives
        // null, so no lost_reason is sent.
        if ("default_not_interested".equals(dispoId)) {
            String c = notInterestedChoice == null ? "" : notInterestedChoice.trim();
            return c.isEmpty() || "not now".equalsIgnoreCase(c) ? null : c;
        }
        if ("default_dnc".equals(dispoId)) {
            String r = dncReasonRaw == null ? "" : dncReasonRaw.trim();
            // DNC always sends a reason: the typed one, or else the fixed text.
            return r.isEmpty() ? "Do not call" : r;
        }
        if ("default_language_barrier".equals(dispoId)) return "Language barrier";
        return null;
    }

    /** True when the server put the sale's payment up for an admin's confirmation. */
    public static boolean sentForPaymentConfirmation(JSONObject data) {
        JSONObject p = data == null ? null : data.optJSONObject("payment");
        if (p == null) return false;
        String st = LeadPlaybook.str(p, "status").toLowerCase(Locale.US);
        // The status is lower-cased first, so either pending spelling matches in any case.
        return "pending".equals(st) || "pending_confirmation".equals(st);
    }

    /**
     * "Next follow-up today 4:30 PM" when the server created the next
     * follow-up by itself (data.auto_followup), else null.
     */
    public static String autoFollowupMessage(JSONObject data, long nowMs) {
        JSONObject af = data == null ? null : data.optJSONObject("auto_followup");
        if (af == null) return null;
        Date at = parseServerTime(LeadPlaybook.str(af, "scheduled_at"));
        // An auto follow-up without a readable time still gets a generic message instead of null.
        if (at == null) return "Next follow-up scheduled";
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        day.setTimeZone(IST);
        SimpleDateFormat time = new SimpleDateFormat("h:mm a", Locale.US);
        time.setTimeZone(IST);
        String d = day.format(at);
        String when;
        // Days are compared as IST yyyyMMdd strings: the same day as now gives today, and the day
        // 24 hours on gives tomorrow. Example: now 23:30 IST on the 4th and a follow-up at 09:00
        // on the 5th gives "tomorrow 9:00 AM". A follow-up on the 6th uses the EEE d MMM form.
        if (d.equals(day.format(new Date(nowMs)))) when = "today";
        else if (d.equals(day.format(new Date(nowMs + 86_400_000L)))) when = "tomorrow";
        else {
            SimpleDateFormat f = new SimpleDateFormat("EEE d MMM", Locale.US);
            f.setTimeZone(IST);
            when = f.format(at);
        }
        return "Next follow-up " + when + " " + time.format(at);
    }

    /** Timeouts, rate limits and server errors: the same request may succeed later. */
    public static boolean isRetryable(int httpCode) {
        // 408 request timeout, 425 too early, 429 too many requests, and every 5xx.
        return httpCode == 408 || httpCode == 425 || httpCode == 429
                || (httpCode >= 500 && httpCode < 600);
    }

    /** Client errors that a resend will not fix (401 is a sign-in matter, not the body's). */
    public static boolean isPermanentRejection(int httpCode) {
        // Example: 400, 404, 409 and 422 are permanent. 401, 408, 425 and 429 are not, and nothing
        // outside 4xx ever is.
        return httpCode >= 400 && httpCode < 500 && httpCode != 401 && !isRetryable(httpCode);
    }

    /** True when the status belongs to a won group in the synced lead statuses. */
    public static boolean isWon(String status, String leadStatusesJson) {
        JSONObject s = findStatus(status, leadStatusesJson);
        if (s == null) return false;
        // Either the is_won flag or a group of "won" makes the status won. A status not found in
        // the list is never won.
        return s.optBoolean("is_won", false) || "won".equalsIgnoreCase(group(s));
    }

    /**
     * {label, hexColour} of the stage chip, both non-null ("" when unknown):
     * the server's fields first, then the synced status, then the group colour.
     */
    public static String[] style(String status, String serverLabel, String serverColorHex,
                                 String leadStatusesJson, String stageGroup) {
        // Label and colour fall back separately, so a server label can pair with a synced colour.
        JSONObject s = findStatus(status, leadStatusesJson);
        String label = clean(serverLabel);
        if (label.isEmpty() && s != null) label = LeadPlaybook.str(s, "label");
        if (label.isEmpty() && s != null) label = LeadPlaybook.str(s, "name");
        String color = clean(serverColorHex);
        if (color.isEmpty() && s != null) color = LeadPlaybook.str(s, "color");
        // Last resort is the colour of the stage group, taken from the given group or else the
        // synced status's group. Example: "Lost" maps to #DC2626, and an unknown group maps to "".
        if (color.isEmpty()) {
            String g = clean(stageGroup);
            if (g.isEmpty() && s != null) g = group(s);
            color = groupColor(g);
        }
        return new String[]{label, color};
    }

    private static String clean(String s) {
        String t = s == null ? "" : s.trim();
        // The literal "null" counts as absent, the same as a blank value.
        return "null".equalsIgnoreCase(t) ? "" : t;
    }

    private static String groupColor(String group) {
        switch (group.toLowerCase(Locale.US)) {
            case "won":  return "#059669";
            case "lost": return "#DC2626";
            case "open": return "#2563EB";
            default:     return "";
        }
    }

    private static String group(JSONObject s) {
        String g = LeadPlaybook.str(s, "group");
        // Uses group when present, else stage_group.
        return g.isEmpty() ? LeadPlaybook.str(s, "stage_group") : g;
    }

    /** The status entry ({key|value, label, color, group, is_won}) for a status, or null. */
    private static JSONObject findStatus(String status, String json) {
        String st = clean(status);
        if (st.isEmpty() || json == null) return null;
        JSONArray arr;
        // Malformed JSON means no status is found; it does not raise an error.
        try { arr = new JSONArray(json); } catch (Exception e) { return null; }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            String k = LeadPlaybook.str(o, "key");
            if (k.isEmpty()) k = LeadPlaybook.str(o, "value");
            // When keys repeat, the first match wins.
            if (st.equalsIgnoreCase(k)) return o;
        }
        return null;
    }
}
