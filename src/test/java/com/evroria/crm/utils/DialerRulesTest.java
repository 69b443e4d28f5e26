/*
 * Checks DialerRules: where the auto-dialer resumes in its list, and the rule that the server
 * setting can turn auto-dial off but never on.
 */
package com.evroria.crm.utils;

import org.junit.Test;

import static org.junit.Assert.*;

/** The auto-dialer's resume position and its server on/off gate. */
public class DialerRulesTest {

    @Test public void resumeMovesPastDialledLeadButRetriesOneNotPlaced() {
        // With -1 everywhere, the dialer starts at 0. If the second value equals the first (3, 3),
        // it moves on to 4, unless the third value is also 3, which keeps it at 3 for one more
        // try. If the second value differs (2), it stays at 3.
        assertEquals(0, DialerRules.resumeIndex(-1, -1, -1));
        assertEquals(4, DialerRules.resumeIndex(3, 3, -1));
        assertEquals(3, DialerRules.resumeIndex(3, 3, 3));
        assertEquals(3, DialerRules.resumeIndex(3, 2, -1));
    }

    @Test public void serverCanOnlySwitchAutoDialOff() {
        // Null from the server leaves the local choice in place, and Boolean.FALSE overrides it. A
        // local false stays false even when the server says TRUE.
        assertTrue(DialerRules.autoDialAllowed(true, null));
        assertTrue(DialerRules.autoDialAllowed(true, Boolean.TRUE));
        assertFalse(DialerRules.autoDialAllowed(true, Boolean.FALSE));
        assertFalse(DialerRules.autoDialAllowed(false, Boolean.TRUE));
    }
}
