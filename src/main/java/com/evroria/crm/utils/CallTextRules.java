package com.evroria.crm.utils;

import android.provider.CallLog;

import java.util.Locale;

/** Text rules for phone numbers, call types and caller names. Android-free apart from constants. */
public final class CallTextRules {
    private CallTextRules() {}

    /** Digits only, the last 10; "" for null. Same rule as {@link CallGuard#last10}. */
    public static String last10(String phone) {
        return CallGuard.last10(phone);
    }

    /** A CallLog.Calls.TYPE as the row vocabulary: outgoing | incoming | missed | rejected | blocked. */
    public static String directionForLogType(int type) {
        switch (type) {
            case CallLog.Calls.OUTGOING_TYPE: return "outgoing";
            case CallLog.Calls.MISSED_TYPE:
            case CallLog.Calls.VOICEMAIL_TYPE: return "missed";
            case CallLog.Calls.REJECTED_TYPE: return "rejected";
            case CallLog.Calls.BLOCKED_TYPE: return "blocked";
            // INCOMING_TYPE, ANSWERED_EXTERNALLY_TYPE and vendor types are inbound calls.
            default: return "incoming";
        }
    }

    /** Inbound-shaped call types: a real incoming call, or a missed or rejected one. */
    public static boolean isInboundType(String callType) {
        if (callType == null) return false;
        switch (callType.trim().toLowerCase(Locale.US)) {
            case "incoming":
            case "inbound":
            case "missed":
            case "rejected":
                return true;
            default:
                return false;
        }
    }

    /** Does a caller name look like a real name: two or more characters with a letter, not a
     *  number (fewer than 6 digits) and not a placeholder such as "Unknown". */
    public static boolean isPlausibleCallerName(String name) {
        if (name == null) return false;
        String n = name.trim();
        if (n.length() < 2 || !n.matches("(?s).*\\p{L}.*")) return false;
        if (n.replaceAll("[^0-9]", "").length() >= 6) return false;
        String l = n.toLowerCase(Locale.US);
        return !l.equals("unknown") && !l.equals("unknown lead") && !l.equals("private number")
                && !l.equals("null");
    }
}
