/*
 * Calls CallGuard's decision functions directly with fixed times. Each time is built by at, which
 * parses text in CallGuard.IST, so day boundaries are checked in that zone whatever the JVM's
 * default zone. decideManual takes a number, a list name and a reason. decideDialer takes the
 * number, the current time, local call entries, an optional server Snapshot and an optional Rule.
 * Both return a Decision holding allowed, the count for the day, the next-allowed text and the
 * message. NOW is noon on a Wednesday.
 */
package com.evroria.crm.utils;

import org.junit.Test;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;

/** The call guard's rules: the do-not-call list for manual calls and the once-a-day rule of the auto-dialer. */
public class CallGuardTest {
    /**
     * The same number as N in formatted form. Decisions report it reduced to N.
     */
    private static final String P = "+91 98765 43210";
    private static final String N = "9876543210";
    // 2024-05-08 is a Wednesday.
    private static final long NOW = at("2024-05-08 12:00");

    /**
     * Parsing in IST keeps the times independent of the default zone. Unparsable text raises
     * IllegalArgumentException naming the text.
     */
    private static long at(String ist) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        f.setTimeZone(CallGuard.IST);
        try {
            return f.parse(ist).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(ist);
        }
    }

    /**
     * An Entry holds the number, the type, the time and the duration in seconds. An outgoing call
     * with 0 seconds is reported as not answered.
     */
    private static CallGuard.Entry call(String number, int type, String when, int sec) {
        return new CallGuard.Entry(number, type, at(when), sec);
    }

    private static CallGuard.Entry out(String when, int sec) {
        return call(N, CallGuard.TYPE_OUTGOING, when, sec);
    }

    private static List<CallGuard.Entry> calls(CallGuard.Entry... e) {
        return Arrays.asList(e);
    }

    /**
     * Sets only allowed, callsToday and checkedAt. Every other field keeps its default.
     */
    private static CallGuard.Snapshot snap(boolean allowed, int callsToday, String checkedAt) {
        CallGuard.Snapshot s = new CallGuard.Snapshot();
        s.allowed = allowed;
        s.callsToday = callsToday;
        s.checkedAt = at(checkedAt);
        return s;
    }

    @Test public void manualBlocksListedNumberWithServerReasonOrDefaultText() {
        // The list name is trimmed and lowercased, so " DNC " becomes "dnc". The reason is trimmed
        // and used as the message.
        CallGuard.Decision d = CallGuard.decideManual(P, " DNC ", " Asked not to call ");
        assertFalse(d.allowed);
        assertEquals(N, d.phone);
        assertEquals("dnc", d.blockedList);
        assertEquals("Asked not to call", d.message);
        // A reason given as the text "null" counts as missing, so the default message is used.
        assertEquals("This number is on the Do-Not-Call list — it cannot be called",
                CallGuard.decideManual(P, "dnc", "null").message);
    }

    /**
     * A null list name, a blank one, or "NULL" in any case means the number is not listed.
     */
    @Test public void manualAllowsWhenListIsMissingBlankOrNullText() {
        assertTrue(CallGuard.decideManual(P, null, "x").allowed);
        assertTrue(CallGuard.decideManual(P, "  ", "x").allowed);
        assertTrue(CallGuard.decideManual(P, "NULL", "x").allowed);
    }

    @Test public void dialerAllowsFirstCallAndBlocksOnceCalledToday() {
        // An empty call log allows the call. One unanswered outgoing call at 11:00 uses up the
        // default quota of one.
        assertTrue(CallGuard.decideDialer(P, NOW, Collections.<CallGuard.Entry>emptyList(), null, null).allowed);
        CallGuard.Decision d = CallGuard.decideDialer(P, NOW, calls(out("2024-05-08 11:00", 0)), null, null);
        assertFalse(d.allowed);
        assertEquals(1, d.callsToday);
        // With no rule, the next allowed time is the default work start of 10:00 on the following
        // day.
        assertEquals("tomorrow after 10:00", d.nextAllowedText);
        assertEquals("Already called today at 11:00 (not answered). To protect your customers and your SIM,"
                + " try again tomorrow after 10:00.", d.message);
    }

    /**
     * maxPerDay 2 allows a second call. maxPerDay 0 is raised to 1, so one earlier call already
     * blocks.
     */
    @Test public void dailyLimitComesFromRuleButIsNeverBelowOne() {
        CallGuard.Rule r = new CallGuard.Rule();
        r.maxPerDay = 2;
        assertTrue(CallGuard.decideDialer(P, NOW, calls(out("2024-05-08 11:00", 0)), null, r).allowed);
        r.maxPerDay = 0;
        assertFalse(CallGuard.decideDialer(P, NOW, calls(out("2024-05-08 11:00", 0)), null, r).allowed);
    }

    /**
     * Only calls from the start of the IST day up to, but not including, the next day's start
     * count. 23:59 the day before and 00:00 the next day both fall outside. A different number
     * never counts.
     */
    @Test public void onlyCallsInTodaysIstDayToThisNumberCount() {
        List<CallGuard.Entry> others = calls(
                out("2024-05-07 23:59", 30),                                        // yesterday in IST
                out("2024-05-09 00:00", 30),                                        // day end is excluded
                call("9123456789", CallGuard.TYPE_OUTGOING, "2024-05-08 10:00", 30)); // another number
        assertTrue(CallGuard.decideDialer(P, NOW, others, null, null).allowed);

        // "0-98765-43210" still matches N after formatting is stripped, and a call with no number
        // is counted too. The result is callsToday 2 against a limit of 1.
        CallGuard.Decision d = CallGuard.decideDialer(P, NOW, calls(
                call("0-98765-43210", CallGuard.TYPE_OUTGOING, "2024-05-08 00:00", 30), // day start counts
                call(null, CallGuard.TYPE_OUTGOING, "2024-05-08 09:00", 30)),          // no number: counts
                null, null);
        assertEquals(2, d.callsToday);
        assertFalse(d.allowed);
    }

    /**
     * An incoming call counts only when answered. 0 seconds is ignored, while 45 seconds blocks
     * with the text "answered".
     */
    @Test public void dialerCountsAnsweredIncomingCallOnly() {
        assertTrue(CallGuard.decideDialer(P, NOW,
                calls(call(N, CallGuard.TYPE_INCOMING, "2024-05-08 11:00", 0)), null, null).allowed);
        CallGuard.Decision d = CallGuard.decideDialer(P, NOW,
                calls(call(N, CallGuard.TYPE_INCOMING, "2024-05-08 11:00", 45)), null, null);
        assertFalse(d.allowed);
        assertTrue(d.message, d.message.startsWith("Already called today at 11:00 (answered)."));
    }

    /**
     * A later missed call from the number does not lift the block, and no exception is granted.
     */
    @Test public void dialerGetsNoMissedCallException() {
        CallGuard.Decision d = CallGuard.decideDialer(P, NOW, calls(out("2024-05-08 10:00", 0),
                call(N, CallGuard.TYPE_MISSED, "2024-05-08 11:00", 0)), null, null);
        assertFalse(d.allowed);
        assertNull(d.exception);
    }

    /**
     * The server block was checked at 11:30 with no local calls, and its nextAllowedAt of 15:00 is
     * still ahead of NOW. So it blocks, raises callsToday from 0 to 1, and uses the server reason
     * as the message. The text has no "tomorrow" because the time is the same day.
     */
    @Test public void freshServerBlockBlocksWithoutLocalCallsUntilItsNextTime() {
        CallGuard.Snapshot s = snap(false, 0, "2024-05-08 11:30");
        s.nextAllowedAt = at("2024-05-08 15:00");
        s.reason = "Called from another phone";
        CallGuard.Decision d = CallGuard.decideDialer(P, NOW, Collections.<CallGuard.Entry>emptyList(), s, null);
        assertFalse(d.allowed);
        assertEquals(1, d.callsToday);
        assertEquals("after 15:00", d.nextAllowedText);
        assertEquals("Called from another phone", d.message);
    }

    /**
     * In the first case, the local call at 11:00 is newer than a snapshot checked at 10:00, so the
     * snapshot is dropped and maxPerDay 2 allows the call. In the second case, a snapshot checked
     * the evening before belongs to another day and is ignored even with callsToday 5.
     */
    @Test public void serverBlockOlderThanLocalCallOrFromYesterdayIsIgnored() {
        CallGuard.Rule r = new CallGuard.Rule();
        r.maxPerDay = 2;
        assertTrue(CallGuard.decideDialer(P, NOW, calls(out("2024-05-08 11:00", 20)),
                snap(false, 0, "2024-05-08 10:00"), r).allowed);
        assertTrue(CallGuard.decideDialer(P, NOW, Collections.<CallGuard.Entry>emptyList(),
                snap(false, 5, "2024-05-07 18:00"), null).allowed);
    }

    /**
     * nextAllowedAt of 11:00 has passed by NOW at 12:00. The server block is lifted and reported
     * as the exception "callback".
     */
    @Test public void passedNextAllowedTimeLiftsServerBlockAsCallback() {
        CallGuard.Snapshot s = snap(false, 1, "2024-05-08 09:00");
        s.nextAllowedAt = at("2024-05-08 11:00");
        CallGuard.Decision d = CallGuard.decideDialer(P, NOW, Collections.<CallGuard.Entry>emptyList(), s, null);
        assertTrue(d.allowed);
        assertEquals("callback", d.exception);
    }

    /**
     * A snapshot checked at 11:30, after the 11:00 local call, keeps its trimmed exception and
     * allows the call. Moving checkedAt back to 10:30, before that call, discards the snapshot,
     * and the local call blocks.
     */
    @Test public void serverExceptionCountsOnlyIfCheckedAfterLastLocalCall() {
        List<CallGuard.Entry> local = calls(out("2024-05-08 11:00", 0));
        CallGuard.Snapshot s = snap(true, 1, "2024-05-08 11:30");
        s.exception = " callback_due ";
        CallGuard.Decision d = CallGuard.decideDialer(P, NOW, local, s, null);
        assertTrue(d.allowed);
        assertEquals("callback_due", d.exception);
        s.checkedAt = at("2024-05-08 10:30");
        assertFalse(CallGuard.decideDialer(P, NOW, local, s, null).allowed);
    }

    /**
     * A manual snapshot's own allowed=false is ignored and dialerAllowed is read instead. When
     * that blocks, the snapshot's nextAllowedText is not used. The text is the computed next-day
     * one.
     */
    @Test public void manualSnapshotIsReadThroughItsDialerFlag() {
        CallGuard.Snapshot s = snap(false, 0, "2024-05-08 11:30");
        s.manual = true;
        assertTrue(CallGuard.decideDialer(P, NOW, Collections.<CallGuard.Entry>emptyList(), s, null).allowed);
        s.dialerAllowed = false;
        s.nextAllowedAt = at("2024-05-08 15:00");
        s.nextAllowedText = "at 3 pm";
        CallGuard.Decision d = CallGuard.decideDialer(P, NOW, Collections.<CallGuard.Entry>emptyList(), s, null);
        assertFalse(d.allowed);
        assertEquals("tomorrow after 10:00", d.nextAllowedText);
    }

    /**
     * A WARN policy from the snapshot and a "warn" rule are both overridden. The dialer reports
     * POLICY_BLOCK with no warning.
     */
    @Test public void dialerAlwaysBlocksEvenUnderWarnPolicy() {
        CallGuard.Snapshot s = snap(true, 1, "2024-05-08 11:30");
        s.policy = "WARN";
        CallGuard.Decision d = CallGuard.decideDialer(P, NOW, calls(out("2024-05-08 11:00", 0)), s,
                new CallGuard.Rule("warn", null));
        assertFalse(d.allowed);
        assertFalse(d.needsWarn);
        assertEquals(CallGuard.POLICY_BLOCK, d.policy);
    }

    /**
     * The server's 11:30 call is newer than the local 11:00 one, so its time and answered flag are
     * shown. When both times are 11:00, the unanswered local entry is shown instead.
     */
    @Test public void lastCallShownIsTheNewerOfLocalAndServerWithLocalWinningATie() {
        List<CallGuard.Entry> local = calls(out("2024-05-08 11:00", 0));
        CallGuard.Snapshot s = snap(true, 1, "2024-05-08 11:45");
        s.lastCallAt = at("2024-05-08 11:30");
        s.lastCallAnswered = true;
        CallGuard.Decision d = CallGuard.decideDialer(P, NOW, local, s, null);
        assertEquals(at("2024-05-08 11:30"), d.lastCallAt);
        assertTrue(d.message, d.message.startsWith("Already called today at 11:30 (answered)."));
        s.lastCallAt = at("2024-05-08 11:00");
        d = CallGuard.decideDialer(P, NOW, local, s, null);
        assertTrue(d.message, d.message.startsWith("Already called today at 11:00 (not answered)."));
    }

    /**
     * A call on Saturday at noon points to Monday, skipping Sunday, at the rule's work start:
     * "09:30:00" is shown as "9:30". A work start written as "9.30" falls back to the default
     * 10:00.
     */
    @Test public void saturdayBlockPointsToMondayAtTheRulesWorkStart() {
        CallGuard.Rule r = new CallGuard.Rule(null, "09:30:00");
        CallGuard.Decision d = CallGuard.decideDialer(P, at("2024-05-11 12:00"),
                calls(out("2024-05-11 11:00", 0)), null, r);
        assertEquals("on Monday after 9:30", d.nextAllowedText);
        assertEquals("10:00", new CallGuard.Rule("warn", "9.30").workStart);
    }

    /**
     * A trailing "Z" does not shift the time: "11:30:00.000Z" reads as 11:30 IST. A bare date
     * gives midnight. Null, empty, "null", month 13 and plain words all give 0.
     */
    @Test public void serverTimesAreReadAsIstAndBadTextGivesZero() {
        assertEquals(at("2024-05-08 11:30"), CallGuard.parseServerTime("2024-05-08T11:30:00.000Z"));
        assertEquals(at("2024-05-08 11:30"), CallGuard.parseServerTime(" 2024-05-08 11:30 "));
        assertEquals(at("2024-05-08 00:00"), CallGuard.parseServerTime("2024-05-08"));
        for (String bad : new String[]{null, "", "null", "2024-13-01 10:00:00", "yesterday"}) {
            assertEquals(bad, 0L, CallGuard.parseServerTime(bad));
        }
    }
}
