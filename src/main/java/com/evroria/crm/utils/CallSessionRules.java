package com.evroria.crm.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Per-row rules for call-session matching/classification + row id helpers.
 * Android-free, works on plain {@link Row} values.
 */
public final class CallSessionRules {

    private CallSessionRules() {}

    // Roles a row can take inside one call session.
    public static final int ROLE_PRIMARY = 0;      // the row chosen as the call
    public static final int ROLE_DURING_OTHER = 1; // unanswered while another call was live
    public static final int ROLE_SECONDARY = 2;    // genuine other call
    public static final int ROLE_DUPLICATE = 3;    // twin of a stronger record
    public static final int ROLE_BLOCKED = 4;      // call-blocker interception
    public static final int ROLE_HANDLED = 5;      // missing or already handled

    /** resolveDialled dispositions. */
    public static final int DIAL_FOUND = 0;        // dialled row present
    public static final int DIAL_WAIT = 1;         // no row yet, nothing else logged to judge by
    public static final int DIAL_NOT_PLACED = 2;   // line idle, other calls logged but not the dialled one
    public static final int DIAL_LINE_ACTIVE = 3;  // row not seen yet, line live

    /** Window within which two same-number, same-direction rows count as one attempt. */
    public static final long TWIN_MS = 3000L;
    /**
     * Lead-in before another row's start, and the amount added to a known session end, in
     * rangDuringAnotherCall.
     */
    public static final long OVERLAP_SLACK_MS = 2000L;

    /**
     * True if {@code a} and {@code b} are two records of the same attempt rather
     * than two separate calls: same number (last 10 digits, at least 6), same
     * direction family (both outgoing or both not outgoing), and within
     * {@link #TWIN_MS} of each other. Blocked rows are never twins.
     */
    public static boolean twins(Row a, Row b) {
        // The same instance is never its own twin, so a row cannot mark itself a duplicate.
        if (a == null || b == null || a == b) return false;
        if (a.blocked() || b.blocked()) return false; // blocked is a tier, not a twin
        String n = a.last10();
        // Numbers under 6 digits never pair. An empty or short number therefore never makes twins.
        if (n.length() < 6 || !n.equals(b.last10())) return false;       // same number
        if (a.outgoing() != b.outgoing()) return false; // only same-direction twins
        // Inclusive bound. Rows 3000 ms apart are twins; rows 3001 ms apart are separate calls.
        return Math.abs(a.date - b.date) <= TWIN_MS;    // close in time
    }

    /**
     * Pick the row the user actually connected with for one call: a connected
     * (talk>0) row wins; among connected rows the longest talk time wins (then
     * earliest). With no connected row, the earliest outgoing row to the dialled
     * number is taken, then the earliest outgoing row of any number, then the
     * earliest row of any kind. Blocked rows are never picked, and
     * {@code exclude} row-ids are skipped. Returns the index into {@code rows},
     * or -1 if nothing usable.
     */
    public static int pickPrimary(List<Row> rows, Set<String> exclude, String dialledNumber) {
        if (rows == null || rows.isEmpty()) return -1;
        // 1. The connected row the user actually talked on.
        int best = -1;
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            if (!usable(r, exclude) || !r.connected()) continue;
            // Ties on talk go to the earlier date. With equal talk and date, the lower index
            // stays.
            if (best < 0
                    || r.talk() > rows.get(best).talk()
                    || (r.talk() == rows.get(best).talk() && r.date < rows.get(best).date)) {
                best = i;
            }
        }
        if (best >= 0) return best;
        // 2. No connected row — follow the dialled number: the earliest OUTGOING
        // row to it is the original attempt; an incoming row on that number is
        // never taken here.
        String d10 = CallTextRules.last10(dialledNumber);
        // A dialled number under 6 digits skips the number-scoped step and falls to any outgoing
        // row.
        if (d10.length() >= 6) {
            int dial = earliest(rows, exclude, d10, true /* outgoingOnly */);
            if (dial >= 0) return dial;
        }
        int any = earliest(rows, exclude, null, true);          // any outgoing
        if (any >= 0) return any;
        // This last step can return an incoming or unanswered row. It gives -1 only when every row
        // is null, blocked or excluded.
        return earliest(rows, exclude, null, false);            // last resort, any
    }

    private static boolean usable(Row r, Set<String> exclude) {
        // Exclusion is by id, so a row with an empty id can never be excluded.
        return r != null && !r.blocked() && !(exclude != null && !r.id.isEmpty() && exclude.contains(r.id));
    }

    /** Earliest non-excluded/non-blocked row, optionally OUTGOING-only and/or number-scoped (last10). */
    private static int earliest(List<Row> rows, Set<String> exclude, String num10, boolean outgoingOnly) {
        int idx = -1;
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            if (!usable(r, exclude)) continue;
            if (outgoingOnly && !r.outgoing()) continue;
            if (num10 != null && !num10.equals(r.last10())) continue;
            // Strict comparison, so among equal dates the lowest index wins.
            if (idx < 0 || r.date < rows.get(idx).date) idx = i;
        }
        return idx;
    }

    /**
     * Classify every row of one call session into a ROLE_*. primaryIdx (already
     * chosen) is the primary; missing or excluded rows are handled; blocked rows
     * are blocked; twins of the primary, or of an earlier non-duplicate row with
     * at least as much talk, are duplicates; unanswered rows that rang while
     * another session call was live are during-other; everything else is
     * ROLE_SECONDARY.
     */
    public static int[] classify(List<Row> rows, int primaryIdx, Set<String> exclude, long sessionEndMs) {
        // The result length always equals rows.size(). Null rows give an empty array.
        int[] roles = new int[rows == null ? 0 : rows.size()];
        if (rows == null) return roles;
        // An out-of-range primaryIdx leaves no row PRIMARY and skips the twin-of-primary check.
        Row p = (primaryIdx >= 0 && primaryIdx < rows.size()) ? rows.get(primaryIdx) : null;
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            if (i == primaryIdx) { roles[i] = ROLE_PRIMARY; continue; }
            if (r == null) { roles[i] = ROLE_HANDLED; continue; }
            if (exclude != null && !r.id.isEmpty() && exclude.contains(r.id)) {
                roles[i] = ROLE_HANDLED; continue;
            }
            if (r.blocked()) { roles[i] = ROLE_BLOCKED; continue; }
            // A twin of the primary is a duplicate whatever its talk time.
            if (p != null && twins(r, p)) { roles[i] = ROLE_DUPLICATE; continue; }
            boolean dup = false;   // twin of an earlier, at-least-as-strong row
            for (int j = 0; j < i; j++) {
                // The primary is skipped here because its twins were caught above.
                if (j == primaryIdx) continue;
                Row q = rows.get(j);
                // roles[j] is already final because j < i, and a duplicate cannot anchor another.
                // For rows A, B, C each 2 s apart, B is A's twin. C is B's twin but 4 s from A, so
                // C stays non-duplicate. A later twin with more talk than the earlier row also
                // stays non-duplicate.
                if (twins(r, q) && roles[j] != ROLE_DUPLICATE && q.talk() >= r.talk()) { dup = true; break; }
            }
            if (dup) { roles[i] = ROLE_DUPLICATE; continue; }
            // Only missed or rejected rows can become during-other.
            roles[i] = (r.unanswered() && rangDuringAnotherCall(r, rows, i, sessionEndMs))
                    ? ROLE_DURING_OTHER : ROLE_SECONDARY;
        }
        return roles;
    }

    /**
     * Did the unanswered row {@code r} ring inside another session call's window?
     * The window opens {@link #OVERLAP_SLACK_MS} before the other row's start and
     * closes 5s after a connected other's end, or for an unconnected outgoing
     * other at {@code sessionEndMs} (120s after its start when the session end is
     * unknown). With a known session end the window is stretched to at least
     * min(sessionEnd + slack, other.end + 65s). Blocked, unanswered and
     * unconnected incoming rows never open a window; {@code selfIdx} is skipped.
     */
    public static boolean rangDuringAnotherCall(Row r, List<Row> rows, int selfIdx, long sessionEndMs) {
        if (r == null || !r.unanswered()) return false;
        for (int j = 0; j < rows.size(); j++) {
            if (j == selfIdx) continue;
            Row o = rows.get(j);
            // Only outgoing rows and connected incoming rows open a window.
            if (o == null || o.blocked() || o.unanswered()) continue;
            long from = o.date - OVERLAP_SLACK_MS;
            long to;
            if (o.connected()) {
                to = o.end() + 5000L;
            } else if (o.outgoing()) {
                // Example: an unconnected outgoing row at 100000 with unknown session end gives
                // the window 98000..220000.
                to = (sessionEndMs > 0) ? sessionEndMs : o.date + 120_000L;
            } else {
                continue;   // unconnected incoming: never overlaps anything
            }
            if (sessionEndMs > 0) {
                // Example: the other row starts at 0 with 30 s talk, giving to = 35000. A session
                // end of 50000 stretches this to min(52000, 95000) = 52000. A session end of
                // 200000 caps it at 95000.
                to = Math.max(to, Math.min(sessionEndMs + OVERLAP_SLACK_MS, o.end() + 65_000L));
            }
            // Both window ends are inclusive.
            if (r.date >= from && r.date <= to) return true;
        }
        return false;
    }

    /**
     * Is there a recorded call to {@code dialledNumber}?
     *   FOUND        — the dialled number has an outgoing row
     *   LINE_ACTIVE  — no such row and the line is still live
     *   NOT_PLACED   — line idle, and an outgoing row to another number or a
     *                  connected incoming row is logged instead
     *   WAIT         — line idle and nothing else to judge by
     */
    public static int resolveDialled(List<Row> rows, String dialledNumber, boolean lineLive) {
        // A logged dialled row wins even while the line is still live.
        if (dialledRow(rows, dialledNumber) >= 0) return DIAL_FOUND;
        if (lineLive) return DIAL_LINE_ACTIVE;
        String d10 = CallTextRules.last10(dialledNumber);
        if (rows != null) for (Row r : rows) {
            if (r == null || r.blocked() || r.unanswered()) continue;
            // This matters only when the dialled number is under 6 digits and dialledRow found
            // nothing. An outgoing row matching it still does not count as another call.
            if (r.outgoing() && !d10.isEmpty() && d10.equals(r.last10())) continue;
            // A connected incoming row counts as evidence. An unconnected incoming row does not.
            if (r.outgoing() || r.connected()) return DIAL_NOT_PLACED;
        }
        return DIAL_WAIT;
    }

    /** Earliest outgoing row to the dialled number, or -1 when absent. */
    public static int dialledRow(List<Row> rows, String dialledNumber) {
        String d10 = CallTextRules.last10(dialledNumber);
        // Same 6-digit minimum as in twins and pickPrimary.
        if (rows == null || d10.length() < 6) return -1;
        return earliest(rows, null, d10, true);
    }

    // ---- crm call-id namespacing ----------------

    /** Namespaced id for a system-log row: "cl-&lt;rowId&gt;-&lt;dateMs&gt;". */
    public static String idForRow(String rowId, long dateMs) {
        // Example: idForRow("42", 5000) gives "cl-42-5000".
        return "cl-" + rowId + "-" + dateMs;
    }

    /** Parse the row-id out of a crm call_id ("cl-<rowId>-<dateMs>"). */
    public static String rowIdFromCid(String cid) {
        if (cid == null || !cid.startsWith("cl-")) return null;
        String rest = cid.substring(3);
        int dash = rest.indexOf('-');
        // "cl-42-5000" gives "42". With no dash the whole remainder is used. A leading dash keeps
        // the dash in the id, and the regex rejects it.
        String id = dash > 0 ? rest.substring(0, dash) : rest;
        // Non-digit ids and ids of 19 or more digits give null.
        return id.matches("\\d{1,18}") ? id : null;
    }

    /**
     * Is the live call ours to track? Yes when the flag is set and the tracker
     * is running, or when the call was handled less than 5s ago.
     */
    public static boolean isCrmCall(boolean flagSet, boolean trackerRunning, long handledAgoMs) {
        // A negative handledAgoMs never counts. Exactly 5000 ms is already outside the grace
        // window.
        return (flagSet && trackerRunning)
                || (handledAgoMs >= 0 && handledAgoMs < 5000L);
    }

    /** Is the manual connected toggle meaningful for this call shape? A VoIP
     *  call always allows it; a log row allows it unless it is missed/rejected
     *  with no duration. */
    public static boolean allowsConnectedToggle(String callType, int durationSec, boolean isVoipCall) {
        if (isVoipCall) return true;
        boolean blanky = "missed".equals(callType) || "rejected".equals(callType);
        // A missed or rejected row with a positive duration still allows the toggle.
        return !blanky || durationSec > 0;
    }

    /** Name to SHOW for a caller. Lead name wins; if there isn't one and it's a
     *  VoIP call, use the scraped caller name. Empty string → caller falls back
     *  to the phone number. */
    public static String displayName(String leadName, String extraName, boolean isVoipCall) {
        if (leadName != null && !leadName.trim().isEmpty()) return leadName.trim();
        // A blank scraped name trims to "", which falls back to the phone number.
        if (isVoipCall && extraName != null) return extraName.trim();
        return "";
    }

    /** Indices of the rows holding {@code role}, OLDEST first. */
    public static List<Integer> oldestFirst(List<Row> rows, int[] roles, int role) {
        List<Integer> out = new ArrayList<>();
        if (rows == null || roles == null) return out;
        for (int i = 0; i < rows.size() && i < roles.length; i++) {
            if (roles[i] == role) out.add(i);
        }
        // Collections.sort is stable, so rows with equal dates keep index order.
        Collections.sort(out, (a, b) -> Long.compare(rows.get(a).date, rows.get(b).date));
        return out;
    }

    /** Minimal call-log row (a plain value so this class has no android.* deps). */
    public static final class Row {
        public final String id;     // system-log _id ("" if unknown)
        public final String number; // raw phone number string
        public final String type;   // outgoing | incoming | missed | rejected | blocked
        public final int duration;  // seconds of TALK TIME
        public final long date;     // call start, epoch ms

        public Row(String id, String number, String type, int durationSec, long dateMs) {
            // Null fields are normalised: id and number become "", type becomes "outgoing", and a
            // negative duration becomes 0.
            this.id = id == null ? "" : id;
            this.number = number == null ? "" : number;
            this.type = type == null ? "outgoing" : type;
            this.duration = Math.max(0, durationSec);
            this.date = dateMs;
        }

        public boolean unanswered() { return "missed".equals(type) || "rejected".equals(type); }
        public boolean blocked() { return "blocked".equals(type); }
        public boolean outgoing() { return "outgoing".equals(type); }
        /** Inbound-shaped: a real incoming, or a missed/rejected row. */
        public boolean inbound() { return "incoming".equals(type) || unanswered(); }
        /** Talk time, but only for a leg that actually connected (missed/rejected/blocked carry none). */
        public int talk() { return unanswered() || blocked() ? 0 : duration; }
        public boolean connected() { return talk() > 0; }
        /** Start plus talk time. Equals {@code date} for unconnected rows. */
        public long end() { return date + (long) talk() * 1000L; }
        public String last10() { return CallTextRules.last10(number); }

        @Override public String toString() {
            return id + "/" + last10() + "/" + type + "/" + duration + "s@" + date;
        }
    }
}
