/*
 * Checks TalkSplit, which puts SIM and WhatsApp talk seconds into one summary line and formats
 * seconds as a short duration.
 */
package com.evroria.crm.utils;

import org.junit.Test;

import static org.junit.Assert.*;

/** The SIM / WhatsApp talk-time line of the dashboard and team summary. */
public class TalkSplitTest {

    @Test public void whatsAppPartIsShownOnlyForPositiveTimeAndLabelledApprox() {
        assertEquals("SIM 1m 20s", TalkSplit.line(80, 0, "timer_seen"));
        // Negative WhatsApp seconds are treated like zero and leave the WhatsApp part out.
        assertEquals("SIM 1m 20s", TalkSplit.line(80, -3, "timer_seen"));
        // A non-empty source tag follows "approx." with its underscore shown as a space.
        assertEquals("SIM 1m 20s · WhatsApp ≈ 1m 12s (approx., timer seen)", TalkSplit.line(80, 72, "timer_seen"));
        assertEquals("SIM 0s · WhatsApp ≈ 5s (approx.)", TalkSplit.line(0, 5, ""));
        // Empty and null tags both give the bare "(approx.)".
        assertEquals("SIM 0s · WhatsApp ≈ 5s (approx.)", TalkSplit.line(0, 5, null));
    }

    @Test public void durationsSwitchUnitsAtTheMinuteAndHour() {
        // Negative seconds are clamped to "0s".
        assertEquals("0s", TalkSplit.fmt(-5));
        assertEquals("59s", TalkSplit.fmt(59));
        assertEquals("1m 0s", TalkSplit.fmt(60));
        assertEquals("59m 59s", TalkSplit.fmt(3599));
        assertEquals("1h 00m", TalkSplit.fmt(3600));
        // From one hour up, seconds are dropped and minutes are padded to two digits: 3725 s is 1
        // h 2 min 5 s, shown as "1h 02m".
        assertEquals("1h 02m", TalkSplit.fmt(3725));
    }
}
