/*
 * Decides whether a phone number may be called again today by combining a local call log with an
 * optional server snapshot under a per-day cap rule, and builds the text shown when a call is
 * blocked. The manual and rule-based entry points fill a Decision through the shared allowed and
 * blocked helpers. Rule-based checks count today's outgoing calls for the number, with the day
 * bounded in Asia/Kolkata time, and keep the larger of the local and server counts. They then try,
 * in order, a fresh server block, the cap, a due callback, a missed-call return and server
 * exceptions. Dialer mode forces block policy and skips missed-call returns.
 */
package com.evroria.crm.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class CallGuard {
    /**
     * Compared against Entry.type. In dialer mode an incoming entry with a positive duration also
     * counts as a call made.
     */
    public static final int TYPE_INCOMING = 1;
    public static final int TYPE_OUTGOING = 2;
    public static final int TYPE_MISSED = 3;
    public static final int TYPE_REJECTED = 5;

    /**
     * Any policy other than "warn", including null or unknown text, is treated as block inside
     * decide.
     */
    public static final String POLICY_BLOCK = "block";
    public static final String POLICY_WARN = "warn";

    /**
     * Fixed millisecond spans, so dayEnd is always dayStart plus 24 hours.
     */
    static final long HOUR = 3600000L;
    static final long DAY = 86400000L;
    public static final TimeZone IST = TimeZone.getTimeZone("Asia/Kolkata");

    private CallGuard() {
    }

    /**
     * The cap is maxPerDay (at least 1) plus callbackExtra. With the defaults the cap is 2: the
     * first call is allowed, the second needs an exception such as a due callback, and a third is
     * blocked.
     */
    public static final class Rule {
        public String policy = POLICY_BLOCK;
        public int maxPerDay = 1;
        public int callbackExtra = 1;
        public int callbackGapHours = 3;
        public String workStart = "10:00";

        public Rule() {
        }

        /**
         * A blank policy keeps block. An unparseable workStart keeps "10:00", and a valid one is
         * normalized, so "09:30:00" becomes "9:30".
         */
        public Rule(String policy, String workStart) {
            if (policy != null && !policy.trim().isEmpty()) this.policy = policy.trim().toLowerCase(Locale.US);
            String ws = normalizeHm(workStart);
            if (ws != null) this.workStart = ws;
        }
    }

    /**
     * Times are epoch milliseconds. An entry with a null number is kept for whichever number is
     * checked.
     */
    public static final class Entry {
        public final int type;
        public final long at;
        public final int durationSec;
        public final String number;
        public Entry(int type, long at, int durationSec) { this(null, type, at, durationSec); }
        public Entry(String number, int type, long at, int durationSec) {
            this.number = number;
            this.type = type;
            this.at = at;
            this.durationSec = durationSec;
        }
    }

    /**
     * Used only when checkedAt falls inside the current day. Otherwise decide ignores it entirely.
     */
    public static final class Snapshot {
        public boolean allowed = true;
        public boolean manual;
        public Boolean dialerAllowed;
        public int callsToday;
        public long lastCallAt;
        public Boolean lastCallAnswered;
        public long nextAllowedAt;
        public String nextAllowedText;
        public String reason;
        public String policy;
        public String exception;
        public long checkedAt;
    }

    public static final class Decision {
        public String phone;
        public boolean allowed;
        public boolean needsWarn;
        public String policy = POLICY_BLOCK;
        public int callsToday;
        public long lastCallAt;
        public String message;
        public String nextAllowedText;
        public String blockedList;
        public String exception;

        @Override public String toString() {
            return "Decision{allowed=" + allowed + ", warn=" + needsWarn + ", calls=" + callsToday + ", msg=" + message + "}";
        }
    }

    /**
     * Accepts one- or two-digit hours with optional seconds. It drops the seconds and the hour's
     * leading zero, so "07:05:00" gives "7:05".
     */
    public static String normalizeHm(String value) {
        if (value == null) return null;
        String v = value.trim();
        if (!v.matches("\\d{1,2}:\\d{2}(:\\d{2})?")) return null;
        String[] p = v.split(":");
        return Integer.parseInt(p[0]) + ":" + p[1];
    }

    /**
     * Any non-blank blocked value other than the literal "null" means do-not-call. The value is
     * kept lowercased, and a usable reason replaces the default message. Otherwise the call is
     * allowed without looking at call history.
     */
    public static Decision decideManual(String phone, String blocked, String reason) {
        Decision d = new Decision();
        d.phone = last10(phone);
        if (blocked != null && !blocked.trim().isEmpty() && !"null".equalsIgnoreCase(blocked.trim())) {
            d.allowed = false;
            d.needsWarn = false;
            d.policy = POLICY_BLOCK;
            d.blockedList = blocked.trim().toLowerCase(Locale.US);
            d.message = reason != null && !reason.trim().isEmpty() && !"null".equalsIgnoreCase(reason.trim())
                    ? reason.trim()
                    : "This number is on the Do-Not-Call list — it cannot be called";
            return d;
        }
        return allowed(d, null);
    }

    public static Decision decide(String phone, long now, List<Entry> entries, Snapshot server,
                                  long personFollowupAt, Rule rule) {
        return decide(phone, now, entries, server, personFollowupAt, rule, false);
    }

    /**
     * Rule limits are copied but the policy is forced to block. A manual server snapshot is
     * replaced by a copy whose allowed flag comes from dialerAllowed (true when null). The copy
     * keeps the counts and last call but carries no next-allowed time, reason or exception, so
     * none of the server exception paths can fire.
     */
    public static Decision decideDialer(String phone, long now, List<Entry> entries, Snapshot server, Rule rule) {
        Rule r = new Rule();
        if (rule != null) {
            r.maxPerDay = rule.maxPerDay;
            r.callbackExtra = rule.callbackExtra;
            r.callbackGapHours = rule.callbackGapHours;
            r.workStart = rule.workStart;
        }
        r.policy = POLICY_BLOCK;

        Snapshot s = server;
        if (s != null && (s.manual || "manual".equalsIgnoreCase(s.exception == null ? "" : s.exception.trim()))) {
            Snapshot c = new Snapshot();
            c.allowed = s.dialerAllowed == null ? true : s.dialerAllowed;
            c.policy = POLICY_BLOCK;
            c.callsToday = s.callsToday;
            c.lastCallAt = s.lastCallAt;
            c.lastCallAnswered = s.lastCallAnswered;
            c.checkedAt = s.checkedAt;
            s = c;
        }
        // Passing 0L puts the follow-up before any real dayStart, so callback handling is skipped.
        Decision d = decide(phone, now, entries, s, 0L, r, true);
        // Reset because decide may take a warn policy from the server snapshot.
        d.policy = POLICY_BLOCK;
        d.needsWarn = false;
        return d;
    }

    private static Decision decide(String phone, long now, List<Entry> entries, Snapshot server,
                                   long personFollowupAt, Rule rule, boolean dialerMode) {
        if (rule == null) rule = new Rule();
        String p10 = last10(phone);
        long dayStart = startOfDay(now);
        long dayEnd = dayStart + DAY;
        // A maxPerDay of 0 still yields baseCap 1, and negative extras or gaps count as 0.
        int baseCap = Math.max(1, rule.maxPerDay);
        int cap = baseCap + Math.max(0, rule.callbackExtra);
        long gap = Math.max(0, rule.callbackGapHours) * HOUR;

        int localCalls = 0;
        long localLast = 0L;
        boolean localLastAns = false;
        long localLatestAnyToday = 0L;
        ArrayList<Entry> today = new ArrayList<Entry>();
        if (entries != null) {
            for (Entry e : entries) {
                // Only entries inside [dayStart, dayEnd) count. If phone has no digits, p10 is
                // empty and entries for every number are kept.
                if (e == null || e.at < dayStart || e.at >= dayEnd) continue;
                if (e.number != null && !p10.isEmpty() && !last10(e.number).equals(p10)) continue;
                today.add(e);
                // Covers every type, including missed and incoming. serverFresh needs the server
                // check to be at or after all of them.
                localLatestAnyToday = Math.max(localLatestAnyToday, e.at);
                boolean outgoing = e.type == TYPE_OUTGOING || (dialerMode && e.type == TYPE_INCOMING && e.durationSec > 0);
                if (outgoing) {
                    localCalls++;
                    // Using >= lets a later entry with an equal timestamp decide the answered
                    // flag.
                    if (e.at >= localLast) {
                        localLast = e.at;
                        localLastAns = e.durationSec > 0;
                    }
                }
            }
        }

        // A server last-call time outside today is treated as no last call.
        boolean serverToday = server != null && server.checkedAt >= dayStart && server.checkedAt < dayEnd;
        int serverCalls = serverToday ? Math.max(0, server.callsToday) : 0;
        long serverLast = serverToday && server.lastCallAt >= dayStart && server.lastCallAt < dayEnd ? server.lastCallAt : 0L;
        Boolean localLastAnswered = localLast > 0L ? Boolean.valueOf(localLastAns) : null;

        Decision d = new Decision();
        d.phone = p10;
        d.policy = serverToday && server.policy != null && !server.policy.trim().isEmpty()
                ? server.policy.trim().toLowerCase(Locale.US)
                : (rule.policy == null ? POLICY_BLOCK : rule.policy);
        if (!POLICY_WARN.equals(d.policy)) d.policy = POLICY_BLOCK;
        d.callsToday = Math.max(localCalls, serverCalls);
        d.lastCallAt = Math.max(localLast, serverLast);
        // On a tie between local and server times, the local answered flag wins. Otherwise the
        // server's flag is used.
        if (d.lastCallAt > 0L) {
            if (d.lastCallAt == localLast) localLastAnswered = Boolean.valueOf(localLastAns);
            else localLastAnswered = server == null ? null : server.lastCallAnswered;
        }

        boolean hasCallback = personFollowupAt >= dayStart && personFollowupAt < dayEnd;
        boolean serverFresh = serverToday && server.checkedAt >= localLatestAnyToday;
        // True when the server named a next-allowed time today that has already been reached.
        boolean serverWindow = serverToday && server.nextAllowedAt > 0L
                && server.nextAllowedAt >= dayStart && server.nextAllowedAt < dayEnd
                && now >= server.nextAllowedAt;

        // A server block counts only if it is newer than every local call today and its next-allowed time has not passed.
        if (serverToday && !server.allowed && serverFresh && !serverWindow) {
            // Prefers a future next-allowed time today, then the server's own text, then the next
            // working-day text.
            String next;
            if (server.nextAllowedAt >= dayStart && server.nextAllowedAt < dayEnd && server.nextAllowedAt > now) {
                next = "after " + hm(server.nextAllowedAt);
            } else if (server.nextAllowedText != null && !server.nextAllowedText.trim().isEmpty()) {
                next = server.nextAllowedText.trim();
            } else {
                next = tomorrowText(now, rule.workStart);
            }
            // A server block with no count still reports at least one call.
            if (d.callsToday <= 0) d.callsToday = Math.max(1, serverCalls);
            return blocked(d, d.lastCallAt, localLastAnswered, next, server.reason);
        }

        // Order matters: reaching the cap blocks even when a callback or exception applies. Below
        // baseCap no exception is needed.
        if (d.callsToday <= 0) return allowed(d, null);
        if (d.callsToday >= cap) return blocked(d, d.lastCallAt, localLastAnswered, tomorrowText(now, rule.workStart), null);
        if (d.callsToday < baseCap) return allowed(d, null);

        // With a 3-hour gap, a last call at 11:00 and a follow-up at 12:00, the callback becomes
        // due at 14:00.
        boolean callbackDue = hasCallback && personFollowupAt <= now && (d.lastCallAt == 0L || now - d.lastCallAt >= gap);
        if (callbackDue) return allowed(d, "callback");

        if (!dialerMode) {
            for (Entry e : today) {
                // A missed or rejected call after the latest counted call, and not in the future,
                // permits one more call. d.lastCallAt may come from the server.
                if ((e.type == TYPE_MISSED || e.type == TYPE_REJECTED) && e.at > d.lastCallAt && e.at <= now) {
                    return allowed(d, "missed_return");
                }
            }
        }
        // A server exception counts only when the server check is no older than the latest local
        // outgoing call.
        if (serverToday && server.allowed && server.exception != null && !server.exception.trim().isEmpty()
                && !"null".equalsIgnoreCase(server.exception.trim()) && server.checkedAt >= localLast) {
            return allowed(d, server.exception.trim());
        }
        if (serverWindow && !server.allowed && server.checkedAt >= localLast) {
            return allowed(d, server.exception == null || server.exception.trim().isEmpty() ? "callback" : server.exception.trim());
        }

        // With a follow-up today, the hint is the later of the follow-up and the last call plus
        // the gap. With a last call at 11:00, a 3-hour gap and a follow-up at 12:00 this gives
        // "after 14:00", used only if still later today.
        String next = tomorrowText(now, rule.workStart);
        if (hasCallback) {
            long t = Math.max(personFollowupAt, d.lastCallAt + gap);
            if (t > now && t < dayEnd) next = "after " + hm(t);
        } else if (serverToday && server.nextAllowedAt > now && server.nextAllowedAt < dayEnd) {
            next = "after " + hm(server.nextAllowedAt);
        }
        return blocked(d, d.lastCallAt, localLastAnswered, next, null);
    }

    /**
     * The exception string records which path allowed the call, for example "callback" or
     * "missed_return".
     */
    private static Decision allowed(Decision d, String exception) {
        d.allowed = true;
        d.needsWarn = false;
        d.message = null;
        d.nextAllowedText = null;
        d.exception = exception;
        return d;
    }

    /**
     * needsWarn is true only under warn policy. The decision stays not allowed either way.
     */
    private static Decision blocked(Decision d, long lastCallAt, Boolean answered, String next, String reason) {
        d.allowed = false;
        d.needsWarn = POLICY_WARN.equals(d.policy);
        d.nextAllowedText = next;
        d.message = message(lastCallAt, answered, next, reason);
        return d;
    }

    /**
     * A non-blank reason replaces the whole text only when no last-call time is known. Otherwise
     * it reads like "Already called today at 11:05 (not answered). … try again tomorrow after
     * 10:00."
     */
    public static String message(long lastCallAt, Boolean answered, String next, String reason) {
        StringBuilder sb = new StringBuilder("Already called today");
        if (lastCallAt > 0L) {
            sb.append(" at ").append(hm(lastCallAt));
            if (answered != null) sb.append(answered ? " (answered)" : " (not answered)");
        } else if (reason != null && !reason.trim().isEmpty() && !"null".equalsIgnoreCase(reason.trim())) {
            return reason.trim();
        }
        sb.append(". To protect your customers and your SIM, try again ").append(next).append('.');
        return sb.toString();
    }

    /**
     * Keeps digits only and the last ten of them, so "+1 (555) 010-2030" gives "5550102030".
     */
    public static String last10(String phone) {
        if (phone == null) return "";
        String d = phone.replaceAll("[^0-9]", "");
        return d.length() > 10 ? d.substring(d.length() - 10) : d;
    }

    /**
     * Two numbers without digits never match.
     */
    public static boolean sameNumber(String a, String b) {
        String x = last10(a), y = last10(b);
        return !x.isEmpty() && x.equals(y);
    }

    /**
     * Midnight in Asia/Kolkata time for the instant given.
     */
    public static long startOfDay(long millis) {
        Calendar c = Calendar.getInstance(IST, Locale.US);
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * 24-hour clock without a leading zero on the hour, such as "9:05".
     */
    public static String hm(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("H:mm", Locale.US);
        f.setTimeZone(IST);
        return f.format(new Date(millis));
    }

    /**
     * Adding an hour past the next midnight lands safely inside the next day before reading its
     * weekday. A Sunday gives the Monday wording, and workStart is used as given, not normalized.
     */
    public static String tomorrowText(long now, String workStart) {
        String ws = workStart == null || workStart.trim().isEmpty() ? "10:00" : workStart.trim();
        Calendar c = Calendar.getInstance(IST, Locale.US);
        c.setTimeInMillis(startOfDay(now) + DAY + HOUR);
        return c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? "on Monday after " + ws : "tomorrow after " + ws;
    }

    /**
     * A 'T' separator becomes a space, and input is cut to 19 characters, so fractions and offsets
     * are dropped and the time is read as Asia/Kolkata. Date-only and minute-precision forms are
     * padded. Parse failures give 0.
     */
    public static long parseServerTime(String raw) {
        if (raw == null) return 0L;
        String s = raw.trim();
        if (s.isEmpty() || "null".equalsIgnoreCase(s)) return 0L;
        s = s.replace('T', ' ');
        if (s.length() > 19) s = s.substring(0, 19);
        if (s.length() == 16) s += ":00";
        if (s.length() == 10) s += " 00:00:00";
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            f.setTimeZone(IST);
            f.setLenient(false);
            Date d = f.parse(s);
            return d == null ? 0L : d.getTime();
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Unlike decide, a phone with no digits returns an empty list. Entries with a null number are
     * kept, and the result is sorted oldest first.
     */
    public static List<Entry> forNumber(List<Entry> all, String phone) {
        ArrayList<Entry> out = new ArrayList<Entry>();
        String p = last10(phone);
        if (all == null || p.isEmpty()) return out;
        for (Entry e : all) {
            if (e == null) continue;
            if (e.number == null || last10(e.number).equals(p)) out.add(e);
        }
        Collections.sort(out, (a, b) -> Long.compare(a.at, b.at));
        return out;
    }
}
