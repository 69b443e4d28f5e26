/*
 * Calls RecallFragment's static helpers directly on hand-built JSON rows, with no screen involved.
 * It covers the count of rows the dialer will not call today, the ordered distinct lead ids, and
 * CSV cell escaping.
 */
package com.evroria.crm.fragments;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The rules the re-call list rests on: who the dialer will skip, the batch of lead ids, CSV cells. */
@RunWith(RobolectricTestRunner.class)
public class RecallRulesTest {

    @Test public void notCallableToday_andLeadIds() throws Exception {
        List<JSONObject> rows = Arrays.asList(
                new JSONObject("{lead_id:'L1',can_call:{dialer_allowed:false,allowed:true}}"),   // the dialer flag wins
                new JSONObject("{lead_id:'L2',can_call:{dialer_allowed:null,allowed:false}}"),   // null falls back to allowed
                new JSONObject("{lead_id:'L1',can_call:{dialer_allowed:true,allowed:false}}"),
                new JSONObject("{lead_id:'',can_call:{}}"),
                new JSONObject("{lead_id:'L3'}"));
        // Traced: L1's false dialer flag counts; L2's null dialer flag falls back to allowed=false
        // and counts; the second L1 has dialer_allowed true; an empty can_call and a missing one
        // are not counted. That gives 2.
        assertEquals(2, RecallFragment.notCallableToday(rows));
        // A null list is treated as empty and gives 0.
        assertEquals(0, RecallFragment.notCallableToday(null));
        // Distinct, in first-row order; rows without a lead id are dropped.
        assertEquals(Arrays.asList("L1", "L2", "L3"), RecallFragment.leadIds(rows));
    }

    /**
     * Only a comma, a double quote, LF or CR makes csvCell wrap the cell in quotes, and inner
     * quotes are doubled; null becomes an empty cell.
     */
    @Test public void csvCell_quotesOnlyWhenNeeded() {
        assertEquals("plain text", RecallFragment.csvCell("plain text"));
        assertEquals("\"a,b\"", RecallFragment.csvCell("a,b"));
        assertEquals("\"say \"\"hi\"\"\"", RecallFragment.csvCell("say \"hi\""));
        assertEquals("\"two\nlines\"", RecallFragment.csvCell("two\nlines"));
        assertEquals("\"cr\r\"", RecallFragment.csvCell("cr\r"));
        assertEquals("", RecallFragment.csvCell(null));
    }
}
