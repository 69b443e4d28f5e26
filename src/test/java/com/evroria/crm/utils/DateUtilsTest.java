/*
 * Checks DateUtils, which turns server time strings into a shown date and time, writes the
 * relative last-sync line, and picks a greeting by hour. Bad or empty input must give text, never
 * an exception.
 */
package com.evroria.crm.utils;

import org.junit.Test;

import static org.junit.Assert.*;

/** Server times shown as date and time, the last-sync line and the greeting. */
public class DateUtilsTest {

    @Test public void serverTimesShowAsIstDateAndTime() {
        // A space-separated server time shows as "5 Jul 2025" and "3:30 PM". The form with a
        // trailing "T…000Z" shows the same clock time.
        assertEquals("5 Jul 2025", DateUtils.formatDate("2025-07-05 15:30:00"));
        assertEquals("3:30 PM", DateUtils.formatTime("2025-07-05 15:30:00"));
        assertEquals("3:30 PM", DateUtils.formatTime("2025-07-05T15:30:00.000Z"));
    }

    @Test public void emptyOrBadInputNeverThrows() {
        // Empty, null, the text "null" and blank input all give "" for both date and time.
        for (String s : new String[]{"", null, "null", "  "}) {
            assertEquals("", DateUtils.formatDate(s));
            assertEquals("", DateUtils.formatTime(s));
        }
        // A text that is no time is shown once, as it is.
        assertEquals("soon", DateUtils.formatDate("soon"));
        assertEquals("", DateUtils.formatTime("soon"));
    }

    @Test public void lastSyncIsRelative() {
        long now = 1_751_709_600_000L;
        // Under a minute shows "Just now". Whole minutes show as "N min". Three hours plus 1 ms
        // still shows "3 h", so the value is truncated. A time of 0 shows "Never".
        assertEquals("Just now", DateUtils.relative(now - 59_000L, now));
        assertEquals("5 min ago", DateUtils.relative(now - 5 * 60_000L, now));
        assertEquals("3 h ago", DateUtils.relative(now - 3 * 3_600_000L - 1, now));
        assertEquals("Never", DateUtils.relative(0, now));
    }

    @Test public void greetingByHour() {
        // The boundaries are 12 for afternoon and 17 for evening, with 11 still morning.
        assertEquals("Good morning", DateUtils.greetingFor(11));
        assertEquals("Good afternoon", DateUtils.greetingFor(12));
        assertEquals("Good evening", DateUtils.greetingFor(17));
    }
}
