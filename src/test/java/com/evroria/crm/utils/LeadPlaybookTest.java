/*
 * Checks LeadPlaybook, the JSON helpers behind the lead list and the outcome form: null-safe
 * string reads, the do-not-call flag in its several forms, optional plan months, the lead's age
 * chip and colour tone, the last-call info line, and the decision message.
 */
package com.evroria.crm.utils;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;

/** Lead playbook rules the lead list and the outcome form rest on. */
public class LeadPlaybookTest {

    /**
     * One extra hour is subtracted so the age is clearly past d whole days and does not sit on a
     * boundary; PipelineRules.iso gives the server time format.
     */
    private static String daysAgo(int d) {
        return PipelineRules.iso(System.currentTimeMillis() - d * 86_400_000L - 3_600_000L);
    }

    @Test public void strIsNeverNullAndTreatsNullTextAsEmpty() throws Exception {
        JSONObject o = new JSONObject("{\"a\":null,\"b\":\"null\",\"c\":\"  \",\"d\":\" x \",\"e\":5}");
        // JSON null, the text "null", a blank string and a missing key all read as "". Other
        // values are trimmed, and numbers come back as text.
        for (String k : new String[]{"a", "b", "c", "missing"}) assertEquals(k, "", LeadPlaybook.str(o, k));
        assertEquals("x", LeadPlaybook.str(o, "d"));
        assertEquals("5", LeadPlaybook.str(o, "e"));
        assertEquals("", LeadPlaybook.str(null, "a"));
    }

    @Test public void doNotCallFlagInAnyForm() throws Exception {
        // The flag is recognised under several names (do_not_call, opted_out, dnc) and as true, 1
        // or "true". False and 0 do not set it, and a null object gives false.
        assertTrue(LeadPlaybook.isDoNotCall(new JSONObject("{\"do_not_call\":true}")));
        assertTrue(LeadPlaybook.isDoNotCall(new JSONObject("{\"opted_out\":1}")));
        assertTrue(LeadPlaybook.isDoNotCall(new JSONObject("{\"dnc\":\"true\"}")));
        assertFalse(LeadPlaybook.isDoNotCall(new JSONObject("{\"do_not_call\":false,\"dnc\":0}")));
        assertFalse(LeadPlaybook.isDoNotCall(null));
    }

    @Test public void planMonthsAreOptional() throws Exception {
        JSONObject sale = new JSONObject();
        // 0 months writes nothing, so the field stays absent instead of being stored as 0. Twelve
        // months is labelled as a year.
        LeadPlaybook.putPlanMonths(sale, 0);
        assertFalse(sale.has("plan_months"));
        LeadPlaybook.putPlanMonths(sale, 6);
        assertEquals(6, sale.getInt("plan_months"));
        assertEquals("1 month", LeadPlaybook.planMonthsLabel(1));
        assertEquals("3 months", LeadPlaybook.planMonthsLabel(3));
        assertEquals("1 year", LeadPlaybook.planMonthsLabel(12));
    }

    @Test public void ageChipAndToneFollowTheLeadsAge() throws Exception {
        JSONObject fresh = new JSONObject().put("created_at", daysAgo(2));
        JSONObject mid = new JSONObject().put("created_at", daysAgo(10));
        JSONObject old = new JSONObject().put("created_at", daysAgo(30));
        // Two days shows as "2d" and thirty days as "4w". A won lead, or one without created_at,
        // gets no chip.
        assertEquals("2d", LeadPlaybook.ageChipFor(fresh, false));
        assertEquals("4w", LeadPlaybook.ageChipFor(old, false));
        assertNull("a won lead shows no age", LeadPlaybook.ageChipFor(fresh, true));
        assertNull(LeadPlaybook.ageChipFor(new JSONObject(), false));
        // The tone runs green at 2 days, amber at 10 and red at 30. With no creation time it is
        // "".
        assertEquals("green", LeadPlaybook.ageTone(fresh));
        assertEquals("amber", LeadPlaybook.ageTone(mid));
        assertEquals("red", LeadPlaybook.ageTone(old));
        assertEquals("", LeadPlaybook.ageTone(new JSONObject()));
    }

    @Test public void infoLineTellsTheLastCall() throws Exception {
        long now = 1_751_709_600_000L;                      // 2025-07-05 15:30 IST
        // The same "now" is used throughout, so a call earlier that day reads "today" and one
        // three days back reads "3d ago". A JSON null gives no line.
        assertEquals("Last call today", LeadPlaybook.infoLine(new JSONObject().put("last_called_at", "2025-07-05 09:00:00"), now));
        assertEquals("Last call 3d ago", LeadPlaybook.infoLine(new JSONObject().put("last_called_at", "2025-07-02 15:00:00"), now));
        assertNull(LeadPlaybook.infoLine(new JSONObject().put("last_called_at", JSONObject.NULL), now));
    }

    @Test public void decisionMessagePrefersTheServersText() throws Exception {
        // A "message" from the server is used as is. Otherwise the text is built as "name (phone)
        // — reason…", and with no fields at all it falls back to a text starting "This customer".
        assertEquals("Decide now", LeadPlaybook.decisionMessage(new JSONObject().put("message", "Decide now")));
        String built = LeadPlaybook.decisionMessage(new JSONObject().put("lead_id", "L1")
                .put("lead_name", "Asha").put("phone", "98765").put("reason", "No answer for 10 days"));
        assertTrue(built, built.startsWith("Asha (98765) — No answer for 10 days"));
        assertTrue(LeadPlaybook.decisionMessage(new JSONObject()).startsWith("This customer"));
    }
}
