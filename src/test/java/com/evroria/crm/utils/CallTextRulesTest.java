/*
 * Checks CallTextRules, the text helpers that normalise numbers, turn CallLog type codes into the
 * row vocabulary ("outgoing", "incoming", "missed" and so on), tell whether a type string is
 * inbound, and judge whether a name is worth showing as the caller.
 */
package com.evroria.crm.utils;

import android.provider.CallLog;

import org.junit.Test;

import static org.junit.Assert.*;

/** Number, call-type and caller-name text rules. */
public class CallTextRulesTest {
    @Test
    public void last10KeepsTheLastTenDigits() {
        assertEquals("", CallTextRules.last10(null));
        assertEquals("5550102030", CallTextRules.last10("+1 (555) 010-2030"));
        // With fewer than ten digits, all of them are kept, and separators are still removed.
        assertEquals("12345", CallTextRules.last10("12-345"));
    }

    @Test
    public void logTypesMapToTheRowVocabulary() {
        assertEquals("outgoing", CallTextRules.directionForLogType(CallLog.Calls.OUTGOING_TYPE));
        assertEquals("incoming", CallTextRules.directionForLogType(CallLog.Calls.INCOMING_TYPE));
        assertEquals("missed", CallTextRules.directionForLogType(CallLog.Calls.MISSED_TYPE));
        assertEquals("rejected", CallTextRules.directionForLogType(CallLog.Calls.REJECTED_TYPE));
        assertEquals("blocked", CallTextRules.directionForLogType(CallLog.Calls.BLOCKED_TYPE));
        // A call answered on another device is recorded as "incoming".
        assertEquals("incoming", CallTextRules.directionForLogType(CallLog.Calls.ANSWERED_EXTERNALLY_TYPE));
    }

    @Test
    public void inboundTypes() {
        // The match ignores case, since "Inbound" counts. Missed and rejected calls count as
        // inbound too.
        for (String t : new String[]{"incoming", "Inbound", "missed", "rejected"}) {
            assertTrue(t, CallTextRules.isInboundType(t));
        }
        // Null, the empty string, "outbound" and "voip" are all treated as not inbound.
        for (String t : new String[]{null, "outgoing", "outbound", "voip", ""}) {
            assertFalse(String.valueOf(t), CallTextRules.isInboundType(t));
        }
    }

    @Test
    public void plausibleCallerNames() {
        assertTrue(CallTextRules.isPlausibleCallerName("Asha Rao"));
        // A few digits inside a name are allowed here, but a whole number, a single character,
        // "Unknown…" text, "Private number" or text with a ten-digit run is rejected by the loop
        // below.
        assertTrue(CallTextRules.isPlausibleCallerName("Flat 12 owner"));
        for (String n : new String[]{null, " ", "A", "+91 98765 43210", "Unknown", "unknown lead",
                "Private number", "Call 9876543210"}) {
            assertFalse(String.valueOf(n), CallTextRules.isPlausibleCallerName(n));
        }
    }
}
