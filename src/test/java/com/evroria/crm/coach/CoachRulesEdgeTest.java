/*
 * Tests CoachRules on inputs at the edges of its ranges: zero or negative thresholds, breaks with
 * no allowance or no start time, a break longer than what is left of the cap, a call while away
 * from the office, lunch windows that are half set or cross midnight, and the warning copy. Two
 * builders set up an enabled coach on a fixed Monday-morning UTC clock. at() sets the quiet time
 * since the last signal, and away() sets the time spent outside a set office.
 */
package com.evroria.crm.coach;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.TimeZone;

/** Edge cases of the coach's rules that CoachRulesTest leaves out. */
public class CoachRulesEdgeTest {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final long MIN = 60_000L;
    private static final long NOW = 1714989600000L;   // Monday 2024-05-06 10:00 UTC

    private static CoachRules.Input at(long quietMs) {
        CoachRules.Config c = new CoachRules.Config();
        c.enabled = true;
        CoachRules.Input in = new CoachRules.Input();
        in.config = c;
        in.now = NOW;
        in.timeZone = UTC;
        // A negative quietMs leaves lastSignalAt at 0, which means no signal yet. The idle ladder
        // never fires on that, so away() tests only the outside-office ladder.
        in.lastSignalAt = quietMs < 0 ? 0 : NOW - quietMs;
        return in;
    }

    private static CoachRules.Input away(int minutes) {
        CoachRules.Input in = at(-1);
        in.config.officeSet = true;
        in.insideOffice = Boolean.FALSE;
        // Outside time is counted from outsideSince, so away(60) starts it an hour before NOW.
        in.outsideSince = NOW - minutes * MIN;
        return in;
    }

    /**
     * evaluate writes the clamped values back into the Config it was given, which is why the
     * assertions read c directly. remindEvery and outsideReminders rise to 1, breakCapMinutes
     * rises to 0, and a negative radius leaves no office.
     */
    @Test public void nonsenseThresholdsAreClampedBeforeUse() {
        CoachRules.Input in = at(MIN);
        CoachRules.Config c = in.config;
        c.idleMinutes = 0;
        c.remindEvery = 0;
        c.warnAfter = -3;
        c.outsideMinutes = 0;
        c.outsideReminders = 0;
        c.breakCapMinutes = -5;
        c.officeRadiusM = -1;
        CoachRules.Decision d = CoachRules.evaluate(in);
        assertTrue(d.idle);                     // one quiet minute meets a threshold clamped to 1
        assertEquals(CoachRules.LEVEL_WARNING, d.nudgeLevel);   // warnAfter raised to the idle threshold
        assertEquals(1, c.remindEvery);
        assertEquals(1, c.outsideReminders);
        assertEquals(0, c.breakCapMinutes);
        assertFalse(c.hasOffice());
        // A null workDays set counts as no working day, so the same input drops to off hours.
        c.workDays = null;
        assertEquals(CoachRules.STATE_OFF_HOURS, CoachRules.evaluate(in).state);
    }

    /**
     * With a cap of 0 nothing is paused, so all 20 quiet minutes count as idle even though the
     * break began only 5 minutes ago.
     */
    @Test public void withNoBreakAllowanceEveryBreakCountsAsIdle() {
        CoachRules.Input in = at(20 * MIN);
        in.config.breakCapMinutes = 0;
        in.onBreak = true;
        in.breakStartedAt = NOW - 5 * MIN;
        CoachRules.Decision d = CoachRules.evaluate(in);
        assertTrue(d.breakCapExceeded);
        assertEquals(0, d.breakPausedMs);
        assertEquals(CoachRules.STATE_IDLE, d.state);
        assertEquals(20, d.idleMinutes);
    }

    @Test public void aBreakWithNoStartTimeIsHeldToItsPlan() {
        // breakStartedAt stays 0, so the pause falls back to the 10 planned minutes. 40 quiet
        // minutes less 10 leaves 30.
        CoachRules.Input in = at(40 * MIN);
        in.onBreak = true;
        in.breakPlannedMinutes = 10;
        CoachRules.Decision d = CoachRules.evaluate(in);
        assertEquals(10 * MIN, d.breakPausedMs);
        assertEquals(30, d.quietMinutes);
    }

    @Test public void anOverlongBreakPausesOutsideTimeOnlyForTheAllowance() {
        // The agent has been outside for an hour, on a 40-minute break, with 30 of the 45-minute
        // default cap already used. Only the 15 minutes left pause outside time, so 60 − 15 = 45
        // minutes count as outside, past the 30-minute threshold.
        CoachRules.Input in = away(60);
        in.onBreak = true;
        in.breakStartedAt = NOW - 40 * MIN;
        in.breakUsedToday = 30;
        CoachRules.Decision d = CoachRules.evaluate(in);
        assertTrue(d.outsideActive);
        assertEquals(45, d.outsideMinutes);
        assertEquals(CoachRules.STATE_IDLE, d.state);   // the break ran past what is left of the cap
        assertEquals(CoachRules.KIND_OUTSIDE, d.kind);
    }

    @Test public void aCallOutsideTheOfficeShowsAsACallButStillNudgesOutside() {
        CoachRules.Input in = away(30);
        in.inCall = true;
        CoachRules.Decision d = CoachRules.evaluate(in);
        assertEquals(CoachRules.STATE_IN_CALL, d.state);
        assertEquals(CoachRules.KIND_OUTSIDE, d.kind);
        assertEquals(CoachRules.LEVEL_REMINDER, d.nudgeLevel);

        in = away(90);
        // Without officeSet the outside ladder stays off even after 90 minutes away. With no
        // signal yet, the state is plain working.
        in.config.officeSet = false;
        d = CoachRules.evaluate(in);
        assertFalse(d.outsideActive);
        assertEquals(CoachRules.STATE_WORKING, d.state);
    }

    @Test public void lunchNeedsBothEndsAndMayWrapMidnight() {
        CoachRules.Config c = new CoachRules.Config();
        c.lunchStart = "13:00";
        assertFalse(CoachRules.isLunch(c, NOW, UTC));
        c.lunchEnd = "13:00";
        assertFalse(CoachRules.isLunch(c, NOW, UTC));
        c.lunchStart = "23:30";
        c.lunchEnd = "00:30";
        // NOW plus 14 hours is 00:00 the next day, which falls inside the 23:30–00:30 window that
        // wraps midnight. 10:00 falls outside it.
        assertTrue(CoachRules.isLunch(c, NOW + 14 * 60 * MIN, UTC));    // 00:00
        assertFalse(CoachRules.isLunch(c, NOW, UTC));
        assertFalse(CoachRules.isLunch(null, NOW, UTC));
    }

    @Test public void warningCopyNamesTheDayTotalAndBacklog() {
        // The warning names the day total and the two waiting leads. It leaves out the calls
        // target, because the backlog is named in its place.
        assertEquals("1 h 10 min idle today. This is being flagged to your admin. 2 leads are waiting — start the dialer now.",
                CoachRules.idleMessage(CoachRules.LEVEL_WARNING, 70, 20, 2, 0, 10, 40));
        assertEquals("You've been away from the office for 1 hour today. If this continues it will be reported to your"
                + " admin at end of day.", CoachRules.outsideMessage(CoachRules.LEVEL_WARNING, 60, 45, 3, 1));
        assertEquals("", CoachRules.workToDo(0, 0, 40, 40));    // target reached: nothing to add
        assertEquals("", CoachRules.workToDo(-1, -1, -1, 40));  // calls unknown
        assertEquals("59 min", CoachRules.fmtDuration(59));
        // The expected value is one degree of arc on a sphere of radius 6,371 km, allowed to be
        // off by one metre.
        assertEquals(111_195, CoachRules.haversineMeters(0, 0, 1, 0), 1);
    }
}
