package com.evroria.crm.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * Lead-level playbook rules: the age chip and its tone, the last-call line,
 * the do-not-call flag, plan lengths of a sale, and the customer-decision
 * message. Android-free.
 */
public final class LeadPlaybook {

    private static final long DAY_MS = 86_400_000L;

    /** Plan lengths offered on the Sale closed form, in months. */
    public static final int[] PLAN_MONTHS = {1, 3, 6, 12};

    private LeadPlaybook() {}

    /** "1 month", "3 months", "1 year", "2 years". */
    public static String planMonthsLabel(int months) {
        if (months > 0 && months % 12 == 0) {
            int y = months / 12;
            return y + (y == 1 ? " year" : " years");
        }
        return months + (months == 1 ? " month" : " months");
    }

    /** Puts plan_months on the sale; 0 (no specific length) puts nothing. */
    public static void putPlanMonths(JSONObject sale, int months) throws JSONException {
        if (sale != null && months > 0) sale.put("plan_months", months);
    }

    /** The message of the customer-decision dialog: the server's own text, else one built from the lead. */
    public static String decisionMessage(JSONObject pendingDecision) {
        String msg = str(pendingDecision, "message");
        if (!msg.isEmpty()) return msg;
        String name = str(pendingDecision, "lead_name");
        if (name.isEmpty()) name = str(pendingDecision, "name");
        if (name.isEmpty()) name = "This customer";
        String phone = str(pendingDecision, "phone");
        if (phone.isEmpty()) phone = str(pendingDecision, "mobile_number");
        String reason = str(pendingDecision, "reason");
        StringBuilder sb = new StringBuilder(name);
        if (!phone.isEmpty()) sb.append(" (").append(phone).append(")");
        if (!reason.isEmpty()) sb.append(" — ").append(reason);
        sb.append("\n\nWhat should happen with this customer?");
        return sb.toString();
    }

    /** Days since the lead came in (created_at, else assigned_at), or -1 when unknown. */
    static int ageDays(JSONObject lead, long nowMs) {
        Date d = PipelineRules.parseServerTime(str(lead, "created_at"));
        if (d == null) d = PipelineRules.parseServerTime(str(lead, "assigned_at"));
        if (d == null) return -1;
        return (int) Math.max(0, (nowMs - d.getTime()) / DAY_MS);
    }

    /** Short age label ("New", "5d", "3w", "2mo"); null hides the chip, as for a won lead. */
    public static String ageChipFor(JSONObject lead, boolean won) {
        if (won) return null;
        int days = ageDays(lead, System.currentTimeMillis());
        if (days < 0) return null;
        if (days == 0) return "New";
        if (days < 14) return days + "d";
        if (days < 60) return (days / 7) + "w";
        return (days / 30) + "mo";
    }

    /** "green" up to 3 days old, "amber" up to 14, "red" beyond; "" when the age is unknown. */
    public static String ageTone(JSONObject lead) {
        int days = ageDays(lead, System.currentTimeMillis());
        if (days < 0) return "";
        if (days <= 3) return "green";
        if (days <= 14) return "amber";
        return "red";
    }

    /** "Last call today" / "yesterday" / "5d ago" from last_called_at, or null. */
    public static String infoLine(JSONObject lead, long nowMs) {
        Date d = PipelineRules.parseServerTime(str(lead, "last_called_at"));
        if (d == null) return null;
        long days = Math.max(0, (nowMs - d.getTime()) / DAY_MS);
        if (days == 0) return "Last call today";
        if (days == 1) return "Last call yesterday";
        return "Last call " + days + "d ago";
    }

    /** The lead-level opt-out: do_not_call, dnc or opted_out set (true, 1 or "yes"). */
    public static boolean isDoNotCall(JSONObject lead) {
        return truthy(lead, "do_not_call") || truthy(lead, "dnc") || truthy(lead, "opted_out");
    }

    private static boolean truthy(JSONObject o, String key) {
        String v = str(o, key).toLowerCase(java.util.Locale.US);
        return "true".equals(v) || "1".equals(v) || "yes".equals(v);
    }

    /** Trimmed text of a key; "" (never null) for a missing key, JSON null, blank or "null". */
    public static String str(JSONObject o, String key) {
        if (o == null || key == null || !o.has(key) || o.isNull(key)) return "";
        String s = o.optString(key, "").trim();
        return "null".equalsIgnoreCase(s) ? "" : s;
    }
}
