package com.evroria.crm.capture;

import com.evroria.crm.utils.CallTextRules;

/**
 * One CRM outbound intent recorded before the native dial runs.
 */
public final class DialerIntent {
    /** How long after the intent the matching call-log row may land. */
    public static final long JOIN_AFTER_MS = 120_000L;
    /** Allow the call-log row to land a few seconds before the intent. */
    public static final long JOIN_BEFORE_MS = 5_000L;

    public final long id;
    public final String number;
    public final String leadId;
    public final String sessionId;   // power-dialer session, null otherwise
    public final String processId;
    public final long at;
    /** Key of the record this intent was consumed by, null while unused. */
    public final String usedBy;

    public DialerIntent(long id, String number, String leadId, String sessionId,
                        String processId, long at, String usedBy) {
        this.id = id;
        // number is never null, so last10() always gets a string.
        this.number = number == null ? "" : number;
        this.leadId = emptyToNull(leadId);
        this.sessionId = emptyToNull(sessionId);
        this.processId = emptyToNull(processId);
        this.at = at;
        this.usedBy = usedBy;
    }

    static String emptyToNull(String s) {
        // Kept values are trimmed, and whitespace-only values become null. dialer() is therefore
        // false for a blank session id.
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    public String last10() { return CallTextRules.last10(number); }

    public boolean dialer() { return sessionId != null; }

    /** Does this intent explain one OUTGOING record: same phone, not consumed
     *  yet, and close to the row in time on both sides. Only meaningful for
     *  outgoing records. */
    public boolean matches(CallRecord r) {
        // A consumed intent never matches again.
        if (r == null || !r.outgoing() || usedBy != null) return false;
        String n = last10();
        // Fewer than 6 digits never match, even when both sides are equal.
        if (n.length() < 6 || !n.equals(r.last10())) return false;
        // For example, an intent at 10_000 accepts rows dated 5_000 through 130_000, both ends
        // inclusive.
        return r.date >= at - JOIN_BEFORE_MS && r.date <= at + JOIN_AFTER_MS;
    }
}
