/*
 * Checks the pure call-log session rules on in-memory Row lists: which rows are twins, which row
 * is the primary call, the role each row gets, the window in which a row counts as ringing during
 * another call, the verdict on whether the dialled call shows in the log, call-id encoding and
 * oldest-first ordering. Every test builds its rows through row() and asserts the exact index,
 * role array or constant that comes back. No Android or stored state is touched, so the tests do
 * not depend on each other or on run order.
 */
package com.evroria.crm.utils;

import com.evroria.crm.utils.CallSessionRules.Row;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.evroria.crm.utils.CallSessionRules.*;
import static org.junit.Assert.*;

/** Session rules over call-log rows: twins, the primary call, roles and the dialled-row verdict. */
public class CallSessionRulesTest {
    /**
     * The two numbers are written in different formats; A and "09876543210" share their last ten
     * digits and pair as twins, so matching ignores spacing, prefixes and the leading zero.
     */
    private static final String A = "+91 98765 43210", B = "91234 56789";

    /**
     * The argument order follows Row's constructor: id, number, type, seconds of talk, start time
     * in milliseconds.
     */
    private static Row row(String id, String num, String type, int sec, long at) {
        return new Row(id, num, type, sec, at);
    }

    /**
     * Arrays.asList accepts a null element, which the ring-window test passes in on purpose.
     */
    private static List<Row> rows(Row... r) {
        return Arrays.asList(r);
    }

    @Test
    public void twinsNeedSameNumberDirectionFamilyAndThreeSeconds() {
        Row out = row("1", A, "outgoing", 0, 10_000);
        // 13_000 − 10_000 is exactly 3 s, which still pairs even though the talk times differ (0
        // vs 5); the next line is one millisecond later and does not pair, so the 3 s limit is
        // inclusive.
        assertTrue(twins(out, row("2", "09876543210", "outgoing", 5, 13_000)));
        assertFalse(twins(out, row("2", A, "outgoing", 5, 13_001)));
        // incoming and missed are one family, outgoing another
        assertTrue(twins(row("1", A, "incoming", 9, 0), row("2", A, "missed", 0, 1_000)));
        // Same number and same start, but outgoing against incoming or blocked is a different
        // direction family, so neither pair counts as twins.
        assertFalse(twins(out, row("2", A, "incoming", 9, 10_000)));
        assertFalse(twins(out, row("2", A, "blocked", 0, 10_000)));
        // short numbers never pair
        assertFalse(twins(row("1", "12345", "outgoing", 0, 0), row("2", "12345", "outgoing", 0, 0)));
    }

    /**
     * pickPrimary takes the rows, a set of excluded ids (null for none) and the dialled number,
     * and returns an index or -1. In the first case row 2 (40 s of talk) beats row 1 (5 s) even
     * though row 1 started earlier.
     */
    @Test
    public void primaryIsLongestTalkThenDialledOutgoingThenAnyOutgoing() {
        // connected rows win; the longer talk wins over the earlier one
        assertEquals(2, pickPrimary(rows(row("1", A, "outgoing", 0, 0),
                row("2", B, "incoming", 5, 1_000), row("3", B, "outgoing", 40, 2_000)), null, A));
        // no talk: the dialled number's outgoing row beats an earlier outgoing row elsewhere,
        // and an incoming row on the dialled number is not taken
        assertEquals(2, pickPrimary(rows(row("1", A, "missed", 0, 0),
                row("2", B, "outgoing", 0, 1_000), row("3", A, "outgoing", 0, 2_000)), null, A));
        // a missed row has no talk even with a duration
        assertEquals(1, pickPrimary(rows(row("1", A, "missed", 30, 0),
                row("2", B, "outgoing", 0, 1_000)), null, null));
        // blocked and excluded rows are never picked
        assertEquals(-1, pickPrimary(rows(row("1", A, "blocked", 0, 0),
                row("2", B, "outgoing", 9, 1_000)), Collections.singleton("2"), A));
        // An empty list gives -1 instead of throwing.
        assertEquals(-1, pickPrimary(Collections.emptyList(), null, A));
    }

    @Test
    public void classifyGivesDuplicateDuringOtherBlockedHandledAndSecondary() {
        List<Row> r = rows(
                row("1", A, "outgoing", 60, 100_000),   // primary, talks until 160 s
                row("2", A, "outgoing", 0, 102_000),    // twin of the primary
                row("3", B, "missed", 0, 130_000),      // rang during the primary
                row("4", B, "blocked", 0, 140_000),
                row("5", B, "incoming", 20, 400_000),   // a call of its own
                row("6", A, "incoming", 0, 500_000));   // excluded
        // Index 0 is passed in as the primary and id "6" as excluded, so the last row becomes
        // HANDLED. Row 3 at 130 s falls inside the primary's 100–160 s talk and is DURING_OTHER.
        // Row 5 at 400 s is far past that window, so it stands as SECONDARY.
        int[] roles = classify(r, 0, Collections.singleton("6"), 0);
        assertArrayEquals(new int[]{ROLE_PRIMARY, ROLE_DUPLICATE, ROLE_DURING_OTHER,
                ROLE_BLOCKED, ROLE_SECONDARY, ROLE_HANDLED}, roles);
    }

    @Test
    public void aDuplicateDoesNotAnchorTheNextTwinAndMoreTalkIsNoDuplicate() {
        List<Row> chain = rows(row("1", B, "incoming", 9, 0), row("2", B, "incoming", 0, 2_000),
                row("3", B, "incoming", 0, 4_000));
        // With -1 there is no primary. Row 2 is 2 s after row 1 and becomes its DUPLICATE. Row 3
        // is 2 s after row 2 but 4 s after row 1, and a duplicate cannot anchor a further twin, so
        // row 3 is SECONDARY.
        assertArrayEquals(new int[]{ROLE_SECONDARY, ROLE_DUPLICATE, ROLE_SECONDARY},
                classify(chain, -1, null, 0));
        List<Row> stronger = rows(row("1", B, "incoming", 1, 0), row("2", B, "incoming", 30, 2_000));
        // The rows are twins by time, but the second has 30 s of talk against 1 s, so it keeps its
        // own SECONDARY role.
        assertEquals(ROLE_SECONDARY, classify(stronger, -1, null, 0)[1]);
    }

    @Test
    public void ringWindowOfAnotherCall() {
        // unconnected outgoing at 100 s, session end unknown: 98 s .. 220 s
        Row o = row("1", A, "outgoing", 0, 100_000);
        // An unconnected outgoing row at 100 s opens a window from 2 s before to 120 s after, 98 s
        // to 220 s, with both ends inclusive. The null element in the list is skipped.
        assertTrue(rangDuringAnotherCall(row("2", B, "missed", 0, 98_000), rows(o, null), 5, 0));
        assertTrue(rangDuringAnotherCall(row("2", B, "missed", 0, 220_000), rows(o), -1, 0));
        assertFalse(rangDuringAnotherCall(row("2", B, "missed", 0, 220_001), rows(o), -1, 0));
        // connected at 0 with 30 s talk; a session end at 50 s stretches the window to 52 s
        Row c = row("1", A, "outgoing", 30, 0);
        // A row with 30 s of talk from 0 has a window that has closed by 36 s. A known session end
        // of 50 s moves the close to 52 s, inclusive, as the next two lines show.
        assertFalse(rangDuringAnotherCall(row("2", B, "missed", 0, 36_000), rows(c), -1, 0));
        assertTrue(rangDuringAnotherCall(row("2", B, "missed", 0, 52_000), rows(c), -1, 50_000));
        assertFalse(rangDuringAnotherCall(row("2", B, "missed", 0, 52_001), rows(c), -1, 50_000));
        // an unconnected incoming row opens no window; an answered row never rang "during"
        assertFalse(rangDuringAnotherCall(row("2", B, "missed", 0, 1_000),
                rows(row("1", A, "incoming", 0, 0)), -1, 0));
        // A row with talk of its own never counts as ringing during another call, even while
        // another call's window is open.
        assertFalse(rangDuringAnotherCall(row("2", B, "incoming", 5, 1_000), rows(c), -1, 0));
    }

    @Test
    public void dialledRowVerdicts() {
        // The verdict comes from the rows, the dialled number and a flag. An outgoing row on A
        // gives FOUND. An outgoing row only on another number gives LINE_ACTIVE when the flag is
        // true and NOT_PLACED when it is false. A connected incoming row also gives NOT_PLACED.
        // Only unanswered rows give WAIT.
        assertEquals(DIAL_FOUND, resolveDialled(rows(row("1", A, "outgoing", 0, 0)), A, true));
        assertEquals(DIAL_LINE_ACTIVE, resolveDialled(rows(row("1", B, "outgoing", 0, 0)), A, true));
        assertEquals(DIAL_NOT_PLACED, resolveDialled(rows(row("1", B, "outgoing", 0, 0)), A, false));
        assertEquals(DIAL_NOT_PLACED, resolveDialled(rows(row("1", B, "incoming", 5, 0)), A, false));
        assertEquals(DIAL_WAIT, resolveDialled(rows(row("1", B, "incoming", 0, 0),
                row("2", B, "missed", 0, 0)), A, false));
        // an incoming row on the dialled number is not the dial
        assertEquals(-1, dialledRow(rows(row("1", A, "incoming", 5, 0)), A));
    }

    @Test
    public void callIdsRoundTrip() {
        // Ids take the form "cl-<row id>-<start ms>". Parsing returns the row id, accepts the
        // short "cl-7" form, and returns null for an empty or negative id, for a 19-digit id and
        // for any other prefix.
        assertEquals("cl-42-5000", idForRow("42", 5000));
        assertEquals("42", rowIdFromCid(idForRow("42", 5000)));
        assertEquals("7", rowIdFromCid("cl-7"));
        assertNull(rowIdFromCid("cl--42-5000"));
        assertNull(rowIdFromCid("cl-1234567890123456789-1"));
        assertNull(rowIdFromCid("offline-3"));
    }

    @Test
    public void crmCallAndOldestFirst() {
        // Only two flag combinations appear here. With both flags false, the third value decides:
        // 4_999 counts as a CRM call and 5_000 does not. With both flags true, -1 still counts.
        assertTrue(isCrmCall(true, true, -1));
        assertTrue(isCrmCall(false, false, 4_999));
        assertFalse(isCrmCall(false, false, 5_000));
        assertFalse(isCrmCall(true, false, -1));
        List<Row> r = rows(row("1", A, "missed", 0, 9), row("2", A, "missed", 0, 3), row("3", A, "incoming", 1, 1));
        // Only indices whose role equals 2 are kept, sorted by start time. Row 0 starts at 9 and
        // row 1 at 3, so the result is [1, 0]. Row 2 has role 0 and is left out.
        assertEquals(Arrays.asList(1, 0), oldestFirst(r, new int[]{2, 2, 0}, 2));
    }
}
