/*
 * Checks CoachRules piece by piece against a fixed Monday 10:00 UTC clock. It covers working time
 * (work days, the hours window, lunch, clock parsing), then evaluate's idle and outside-office
 * ladders. It also covers how calls, sessions and breaks pause those ladders, which nudge wins
 * when both fire, the geofence test and the nudge copy. Each test builds fresh inputs through
 * on(), quietFor() or awayFor(), so nothing carries between tests. Within a test, one Input is
 * changed step by step and evaluated again after each change.
 */
package com.evroria.crm.coach;

import org.junit.Test;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.*;

/** The coach's rules: working time, the idle and outside-office ladders, breaks and the nudge copy. */
public class CoachRulesTest {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final long MIN = 60_000L;
    // 2024-05-06 is a Monday.
    private static final long NOW = t("2024-05-06 10:00");

    /**
     * Parses "yyyy-MM-dd HH:mm" as UTC with a fixed US locale, so results don't depend on the
     * machine's zone or language. A bad string becomes an IllegalArgumentException naming it. Used
     * for NOW, that would fail the class as it loads.
     */
    private static long t(String utc) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        f.setTimeZone(UTC);
        try {
            return f.parse(utc).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(utc);
        }
    }

    private static CoachRules.Config on() {
        CoachRules.Config c = new CoachRules.Config();
        c.enabled = true;
        return c;
    }

    /**
     * quietMs is how long before NOW the last activity signal came. 0 means a signal right now.
     */
    private static CoachRules.Input quietFor(CoachRules.Config c, long quietMs) {
        CoachRules.Input in = new CoachRules.Input();
        in.config = c;
        in.now = NOW;
        in.timeZone = UTC;
        in.lastSignalAt = NOW - quietMs;
        return in;
    }

    /**
     * lastSignalAt is reset to 0, the no-signal value, so only the outside ladder can nudge.
     * insideOffice FALSE is a location fix outside the office.
     */
    private static CoachRules.Input awayFor(int minutes) {
        CoachRules.Config c = on();
        c.officeSet = true;
        CoachRules.Input in = quietFor(c, 0);
        in.lastSignalAt = 0;
        in.insideOffice = Boolean.FALSE;
        in.outsideSince = NOW - minutes * MIN;
        return in;
    }

    @Test public void nullInputOrDisabledCoachGivesNoNudge() {
        assertEquals(CoachRules.STATE_DISABLED, CoachRules.evaluate(null).state);
        CoachRules.Config off = on();
        off.enabled = false;
        CoachRules.Decision d = CoachRules.evaluate(quietFor(off, 90 * MIN));
        assertEquals(CoachRules.STATE_DISABLED, d.state);
        assertEquals(CoachRules.LEVEL_NONE, d.nudgeLevel);
        // Work hours are still worked out for a disabled coach, and Monday 10:00 lies inside the
        // default window.
        assertTrue(d.inWorkHours);
    }

    @Test public void workTimeIsHalfOpenOnWorkDaysWithLunchCarvedOut() {
        CoachRules.Config c = on();
        c.lunchStart = "13:00";
        c.lunchEnd = "14:00";
        // The default 09:00–18:00 window includes its start and excludes its end: 08:59 and 18:00
        // are out, while 09:00 and 17:59 are in. Lunch is cut out the same way, so 13:30 is out
        // and 14:00 is back in.
        assertFalse(CoachRules.isWorkTime(c, t("2024-05-06 08:59"), UTC));
        assertTrue(CoachRules.isWorkTime(c, t("2024-05-06 09:00"), UTC));
        assertTrue(CoachRules.isWorkTime(c, t("2024-05-06 17:59"), UTC));
        assertFalse(CoachRules.isWorkTime(c, t("2024-05-06 18:00"), UTC));
        assertFalse(CoachRules.isWorkTime(c, t("2024-05-06 13:30"), UTC));
        assertTrue(CoachRules.isWorkTime(c, t("2024-05-06 14:00"), UTC));
        assertFalse(CoachRules.isWorkTime(c, t("2024-05-05 10:00"), UTC)); // Sunday
        // Ninety quiet minutes would be idle, but at 13:30 lunch makes it off hours.
        CoachRules.Input lunch = quietFor(c, 90 * MIN);
        lunch.now = t("2024-05-06 13:30");
        assertEquals(CoachRules.STATE_OFF_HOURS, CoachRules.evaluate(lunch).state);
    }

    @Test public void workDaysMatchOnTheirFirstThreeLettersInAnyCase() {
        CoachRules.Config c = on();
        // The null entry is skipped, and "Monday" matches on its first three letters. "MO" is too
        // short to match. An empty set has no working day at all.
        c.workDays = new HashSet<>(Arrays.asList(null, "Monday"));
        assertTrue(CoachRules.isWorkDay(c, NOW, UTC));
        c.workDays = new HashSet<>(Collections.singletonList("MO"));
        assertFalse(CoachRules.isWorkDay(c, NOW, UTC));
        c.workDays = new HashSet<>(Collections.singletonList("TUE"));
        assertFalse(CoachRules.isWorkDay(c, NOW, UTC));
        c.workDays = new HashSet<>();
        assertFalse(CoachRules.isWorkDay(c, NOW, UTC));
    }

    @Test public void hoursWindowWrapsMidnightAndBadOrEmptyWindowNeverMatches() {
        CoachRules.Config c = on();
        c.workStart = "22:00";
        c.workEnd = "06:00";
        // 22:00–06:00 wraps midnight, so 23:00 and 05:59 are in and 06:00 is out. 24:00 is not a
        // valid time, so that window matches nothing. A window whose end equals its start is
        // empty.
        assertTrue(CoachRules.isWithinWorkHours(c, t("2024-05-06 23:00"), UTC));
        assertTrue(CoachRules.isWithinWorkHours(c, t("2024-05-06 05:59"), UTC));
        assertFalse(CoachRules.isWithinWorkHours(c, t("2024-05-06 06:00"), UTC));
        assertFalse(CoachRules.isWithinWorkHours(c, t("2024-05-06 12:00"), UTC));
        c.workEnd = "24:00";
        assertFalse(CoachRules.isWithinWorkHours(c, t("2024-05-06 23:00"), UTC));
        c.workEnd = "22:00";
        assertFalse(CoachRules.isWithinWorkHours(c, t("2024-05-06 22:00"), UTC));
    }

    @Test public void clockTextIsParsedToMinuteOfDayOrMinusOne() {
        // Results are minutes of the day, so 9 × 60 + 30 = 570. Blanks are trimmed and single
        // digits are allowed, so " 9:5 " is 545. Trailing seconds are dropped, giving 540.
        assertEquals(570, CoachRules.parseHHmm("09:30"));
        assertEquals(545, CoachRules.parseHHmm(" 9:5 "));
        assertEquals(540, CoachRules.parseHHmm("09:00:30"));
        // Each of these is rejected with −1: null, empty, the text "null", no colon, hour 24,
        // minute 60, and letters.
        for (String bad : new String[]{null, "", "null", "0930", "24:00", "12:60", "ab:cd"}) {
            assertEquals(bad, -1, CoachRules.parseHHmm(bad));
        }
    }

    @Test public void idleStartsAtTheThresholdInWholeMinutes() {
        // 15 minutes less one second is 14 whole minutes, under the 15-minute default threshold.
        // Exactly 15 is idle and gives the first nudge at reminder level.
        CoachRules.Decision d = CoachRules.evaluate(quietFor(on(), 15 * MIN - 1000));
        assertFalse(d.idle);
        assertEquals(CoachRules.STATE_WORKING, d.state);
        d = CoachRules.evaluate(quietFor(on(), 15 * MIN));
        assertTrue(d.idle);
        assertEquals(CoachRules.STATE_IDLE, d.state);
        assertEquals(CoachRules.LEVEL_REMINDER, d.nudgeLevel);
        assertEquals(CoachRules.KIND_IDLE, d.kind);
        assertEquals("You've been quiet for 15 min. Start the dialer and get the next lead on the line.", d.message);
    }

    @Test public void noSignalYetIsNeverIdle() {
        CoachRules.Input in = quietFor(on(), 0);
        // lastSignalAt 0 means no signal has arrived, and evaluate never counts that as idle
        // however late NOW is.
        in.lastSignalAt = 0;
        assertFalse(CoachRules.evaluate(in).idle);
    }

    @Test public void idleRepeatsEveryRemindEveryAndWarnsOnceAtWarnAfter() {
        CoachRules.Input in = quietFor(on(), 30 * MIN);
        // After one nudge, the next comes only once remindEvery has passed since lastNudgeAt: 4
        // minutes gives nothing and 5 gives a repeat. A nudge count with no nudge time gives
        // nothing.
        in.nudgeCount = 1;
        in.lastNudgeAt = NOW - 4 * MIN;
        assertEquals(CoachRules.LEVEL_NONE, CoachRules.evaluate(in).nudgeLevel);
        in.lastNudgeAt = NOW - 5 * MIN;
        assertEquals(CoachRules.LEVEL_REPEAT, CoachRules.evaluate(in).nudgeLevel);
        in.lastNudgeAt = 0;
        assertEquals(CoachRules.LEVEL_NONE, CoachRules.evaluate(in).nudgeLevel);

        in = quietFor(on(), 60 * MIN);
        // 60 quiet minutes plus 40 idle minutes earlier today make the 100 minutes shown as "1 h
        // 40 min". At 60 quiet minutes the third nudge is a warning. Once idleWarned is set, it
        // falls back to repeats.
        in.nudgeCount = 3;
        in.lastNudgeAt = NOW - 5 * MIN;
        in.idleMinutesToday = 40;
        CoachRules.Decision d = CoachRules.evaluate(in);
        assertEquals(CoachRules.LEVEL_WARNING, d.nudgeLevel);
        assertEquals("1 h 40 min idle today. This is being flagged to your admin. Start the dialer now.", d.message);
        in.idleWarned = true;
        assertEquals(CoachRules.LEVEL_REPEAT, CoachRules.evaluate(in).nudgeLevel);
    }

    @Test public void warnAfterBelowIdleThresholdMakesFirstNudgeTheWarning() {
        // A warnAfter below idleMinutes is raised to it, so the first nudge at 20 quiet minutes is
        // already the warning.
        CoachRules.Config c = on();
        c.idleMinutes = 20;
        c.warnAfter = 10;
        assertEquals(CoachRules.LEVEL_WARNING, CoachRules.evaluate(quietFor(c, 20 * MIN)).nudgeLevel);
    }

    @Test public void callSessionAndAllowedBreakAreNotIdle() {
        // A call or a session outranks 90 quiet minutes and gives no nudge. A 10-minute break
        // inside the daily cap shows as on break and pauses all 10 minutes.
        CoachRules.Input in = quietFor(on(), 90 * MIN);
        in.inCall = true;
        CoachRules.Decision d = CoachRules.evaluate(in);
        assertEquals(CoachRules.STATE_IN_CALL, d.state);
        assertEquals(CoachRules.LEVEL_NONE, d.nudgeLevel);
        in.inCall = false;
        in.inSession = true;
        assertEquals(CoachRules.STATE_IN_SESSION, CoachRules.evaluate(in).state);
        in.inSession = false;
        in.onBreak = true;
        in.breakStartedAt = NOW - 10 * MIN;
        d = CoachRules.evaluate(in);
        assertEquals(CoachRules.STATE_ON_BREAK, d.state);
        assertEquals(10 * MIN, d.breakPausedMs);
        assertFalse(d.idle);
    }

    @Test public void breakPausesIdleOnlyUpToWhatIsLeftOfTheDailyCap() {
        // With a 45-minute default cap and 30 minutes used, 15 are left, and the 20-minute break
        // exceeds that. The pause is 15 minutes, leaving 40 − 15 = 25 quiet minutes, which is idle
        // at reminder level. With 25 used, the 20 left cover the break. With none used, a 5-minute
        // plan caps the pause at 5.
        CoachRules.Input in = quietFor(on(), 40 * MIN);
        in.onBreak = true;
        in.breakStartedAt = NOW - 20 * MIN;
        in.breakUsedToday = 30;
        CoachRules.Decision d = CoachRules.evaluate(in);
        assertTrue(d.breakCapExceeded);
        assertEquals(15 * MIN, d.breakPausedMs);
        assertEquals(25, d.quietMinutes);
        assertEquals(CoachRules.STATE_IDLE, d.state);
        assertEquals(CoachRules.LEVEL_REMINDER, d.nudgeLevel);
        in.breakUsedToday = 25;
        assertEquals(CoachRules.STATE_ON_BREAK, CoachRules.evaluate(in).state);

        in.breakUsedToday = 0;
        in.breakPlannedMinutes = 5;
        assertEquals(5 * MIN, CoachRules.evaluate(in).breakPausedMs);
    }

    @Test public void outsideNeedsAnOfficeAndAFix() {
        // Outside counts only with a set office, a fix (insideOffice not null), a radius above 0,
        // and no break within its allowance.
        assertTrue(CoachRules.evaluate(awayFor(30)).outsideActive);
        CoachRules.Input in = awayFor(30);
        in.insideOffice = null;
        assertFalse(CoachRules.evaluate(in).outsideActive);
        in = awayFor(30);
        in.config.officeRadiusM = 0;
        assertFalse(CoachRules.evaluate(in).outsideActive);
        in = awayFor(30);
        in.onBreak = true;
        in.breakStartedAt = NOW - 10 * MIN;
        assertFalse(CoachRules.evaluate(in).outsideActive);
    }

    @Test public void outsideLadderRemindsAtThresholdThenWarnsAfterReminders() {
        // 29 minutes away shows the outside state without a nudge. At 30 the first reminder comes
        // even though outsideLastNudgeAt is NOW, because no reminder has been given yet.
        CoachRules.Input in = awayFor(29);
        CoachRules.Decision d = CoachRules.evaluate(in);
        assertEquals(CoachRules.STATE_OUTSIDE, d.state);
        assertEquals(CoachRules.LEVEL_NONE, d.nudgeLevel);

        in = awayFor(30);
        in.outsideLastNudgeAt = NOW;
        d = CoachRules.evaluate(in);
        assertEquals(CoachRules.LEVEL_REMINDER, d.nudgeLevel);
        assertEquals(CoachRules.KIND_OUTSIDE, d.kind);

        // After 3 reminders and 5 minutes, the warning comes once. With outsideWarned set, or with
        // only 2 reminders, the nudge is a repeat instead. Two minutes after the last nudge,
        // nothing is due.
        in.outsideReminders = 3;
        in.outsideLastNudgeAt = NOW - 5 * MIN;
        assertEquals(CoachRules.LEVEL_WARNING, CoachRules.evaluate(in).nudgeLevel);
        in.outsideWarned = true;
        assertEquals(CoachRules.LEVEL_REPEAT, CoachRules.evaluate(in).nudgeLevel);
        in.outsideWarned = false;
        in.outsideReminders = 2;
        assertEquals(CoachRules.LEVEL_REPEAT, CoachRules.evaluate(in).nudgeLevel);
        in.outsideLastNudgeAt = NOW - 2 * MIN;
        assertEquals(CoachRules.LEVEL_NONE, CoachRules.evaluate(in).nudgeLevel);
    }

    @Test public void idleWinsATieAndAHigherOutsideLevelWinsOtherwise() {
        // Both ladders are at reminder level, with 15 quiet minutes and 30 away, and the idle
        // nudge is chosen. With 3 reminders the outside warning outranks it.
        CoachRules.Input in = awayFor(30);
        in.lastSignalAt = NOW - 15 * MIN;
        assertEquals(CoachRules.KIND_IDLE, CoachRules.evaluate(in).kind);
        in.outsideReminders = 3;
        CoachRules.Decision d = CoachRules.evaluate(in);
        assertEquals(CoachRules.KIND_OUTSIDE, d.kind);
        assertEquals(CoachRules.LEVEL_WARNING, d.nudgeLevel);
    }

    @Test public void fixIsOutsideOnlyBeyondRadiusPlusAccuracy() {
        // The fix is 300 m out against a 200 m radius. With 50 m accuracy, 300 > 250, so it is
        // outside. With 150 m accuracy, 300 < 350, so it is not. A NaN accuracy adds no margin,
        // and a NaN latitude or a radius of 0 never counts as outside.
        double lat = 0.0027; // about 300 m north of the office at 0,0
        assertTrue(CoachRules.isOutsideOffice(lat, 0, 50, 0, 0, 200));
        assertFalse(CoachRules.isOutsideOffice(lat, 0, 150, 0, 0, 200));
        assertTrue(CoachRules.isOutsideOffice(lat, 0, Double.NaN, 0, 0, 200));
        assertFalse(CoachRules.isOutsideOffice(Double.NaN, 0, 0, 0, 0, 200));
        assertFalse(CoachRules.isOutsideOffice(lat, 0, 0, 0, 0, 0));
    }

    @Test public void nudgeCopyNamesBacklogFirstAndTargetOnlyWithoutIt() {
        // Reminder copy lists waiting leads and overdue follow-ups and leaves out the target. The
        // repeat has no leads and unknown follow-ups (−1), so it names the 40 − 25 = 15 calls
        // still needed.
        assertEquals("You've been quiet for 15 min. 1 lead is waiting, 2 follow-ups overdue — start the dialer.",
                CoachRules.idleMessage(CoachRules.LEVEL_REMINDER, 15, 15, 1, 2, 25, 40));
        assertEquals("Still quiet — 20 min without a call or message. 15 calls still needed for today's target."
                        + " Pick up the dialer now.",
                CoachRules.idleMessage(CoachRules.LEVEL_REPEAT, 20, 20, 0, -1, 25, 40));
        assertEquals("Still away from the office — 2 hours today. Head back to your desk; 3 leads are waiting.",
                CoachRules.outsideMessage(CoachRules.LEVEL_REPEAT, 45, 120, 3, 0));
        assertEquals("You've been away from the office for 45 min today. Get back to your desk or today's target slips.",
                CoachRules.outsideMessage(CoachRules.LEVEL_REMINDER, 45, 10, -1, -1));
    }

    @Test public void minutesBetweenIsZeroForUnsetOrBackwardTimes() {
        // 150 s rounds down to 2 minutes. A start of 0 counts as unset, and equal times give 0.
        assertEquals(2, CoachRules.minutesBetween(NOW, NOW + 150_000L));
        assertEquals(0, CoachRules.minutesBetween(0, NOW));
        assertEquals(0, CoachRules.minutesBetween(NOW, NOW));
    }
}
