/*
 * Checks CallStatusRules, the pure helpers behind the post-call flow. decide gives the status
 * string sent for a call from two flags, an outcome id and an outcome value. bestStart picks the
 * call's start time from several candidates. popupKey builds the de-duplication key from a number
 * and a time, and isoLocal formats a time in the device zone.
 */
package com.evroria.crm.utils;

import org.junit.Test;

import java.util.TimeZone;

import static org.junit.Assert.*;

/** The post-call rules: the call status sent, the call start and the popup's de-duplication key. */
public class CallStatusRulesTest {

    @Test public void notConnectedOutcomeByIdOrValueOverridesPhoneAndToggle() {
        // Not-connected outcomes such as "Default_Busy" by id or "RNR" by value force
        // "not_answered" whatever the two flags say. An outcome like "interested" leaves the flags
        // to decide.
        assertEquals("not_answered", CallStatusRules.decide(true, false, "Default_Busy", null));
        assertEquals("not_answered", CallStatusRules.decide(false, true, "o-17", "RNR"));
        assertEquals("connected", CallStatusRules.decide(true, false, "interested", "Interested"));
    }

    @Test public void agentToggleInvertsThePhonesVerdict() {
        // With no outcome given, the second flag inverts the first: (false, true) gives connected,
        // (true, true) gives not_answered, and (false, false) gives not_answered.
        assertEquals("connected", CallStatusRules.decide(false, true, null, null));
        assertEquals("not_answered", CallStatusRules.decide(true, true, null, null));
        assertEquals("not_answered", CallStatusRules.decide(false, false, null, null));
    }

    @Test public void bestStartPrefersRowThenStartThenEndLessDuration() {
        // A positive first value wins. If it is zero, the second value is used. If both are zero,
        // the result is the third value minus the duration: 100000 − 30 × 1000 = 70000. A negative
        // duration leaves the third value unchanged, and when nothing is positive the result is 0.
        assertEquals(5000L, CallStatusRules.bestStart(5000L, 6000L, 100000L, 30));
        assertEquals(6000L, CallStatusRules.bestStart(0L, 6000L, 100000L, 30));
        assertEquals(70000L, CallStatusRules.bestStart(0L, 0L, 100000L, 30));
        assertEquals(100000L, CallStatusRules.bestStart(0L, 0L, 100000L, -5));
        assertEquals(0L, CallStatusRules.bestStart(-1L, 0L, 0L, 30));
    }

    @Test public void popupKeyUsesLastTenDigitsAndThirtySecondBuckets() {
        // The key is the last ten digits, a colon, and the time divided by 30000. 30000 and 59999
        // both give bucket 1, while 60000 starts bucket 2. A null number with a negative time
        // gives ":0".
        String k = CallStatusRules.popupKey("+91 98765-43210", 30000L);
        assertEquals("9876543210:1", k);
        assertEquals(k, CallStatusRules.popupKey("9876543210", 59999L));
        assertEquals("9876543210:2", CallStatusRules.popupKey("9876543210", 60000L));
        assertEquals(":0", CallStatusRules.popupKey(null, -1L));
    }

    @Test public void isoLocalFormatsInDeviceZoneAndDropsUnknownTimes() {
        TimeZone saved = TimeZone.getDefault();
        try {
            // The default zone is global to the JVM, so the finally block puts it back before
            // other tests run. In a +05:30 zone, 1000 ms after the epoch prints as 05:30:01.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            assertEquals("1970-01-01 05:30:01", CallStatusRules.isoLocal(1000L));
            // Zero and negative times mean "unknown" and give null, not the epoch.
            assertNull(CallStatusRules.isoLocal(0L));
            assertNull(CallStatusRules.isoLocal(-1L));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
