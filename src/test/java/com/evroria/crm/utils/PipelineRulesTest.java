/*
 * Pins down the pure helpers of PipelineRules that the pipeline screens use. They cover writing
 * and reading server timestamps in the +05:30 offset, the one-minute rule for follow-up times,
 * which outcomes need a time or a lost reason, and how HTTP codes split into retry and give-up.
 * They also cover how a status list in JSON decides "won" and the stage chip's label and colour.
 * STATUSES is shared by the won and style tests.
 */
package com.evroria.crm.utils;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.*;

/** Follow-up time rules, server times, lost reasons, HTTP codes and the stage chip. */
public class PipelineRulesTest {

    /**
     * Entries come in two shapes, key plus group, or value plus is_won, so both are exercised; the
     * second entry deliberately has no color.
     */
    private static final String STATUSES = "[{\"key\":\"new\",\"label\":\"New\",\"color\":\"#2563EB\",\"group\":\"open\"},"
            + "{\"key\":\"converted\",\"label\":\"Converted\",\"group\":\"won\"},"
            + "{\"value\":\"paid\",\"label\":\"Paid\",\"is_won\":true}]";

    @Test public void isoIsIstAndReadsBackThroughParseServerTime() throws Exception {
        long ms = 1_751_709_600_000L;                      // 2025-07-05 15:30:00 IST
        // iso writes seconds and an explicit +05:30 offset, and the Date overload must give the
        // identical string.
        assertEquals("2025-07-05T15:30:00+05:30", PipelineRules.iso(ms));
        assertEquals(PipelineRules.iso(ms), PipelineRules.iso(new Date(ms)));
        assertEquals(ms, PipelineRules.parseServerTime(PipelineRules.iso(ms)).getTime());
        // A space-separated timestamp with no offset is read as +05:30 local time and lands on the
        // same instant as the ISO form.
        assertEquals(ms, PipelineRules.parseServerTime("2025-07-05 15:30:00").getTime());
    }

    @Test public void parseServerTimeGivesNullForAbsentOrBadInput() {
        assertNull(PipelineRules.parseServerTime(null));
        assertNull(PipelineRules.parseServerTime(""));
        assertNull(PipelineRules.parseServerTime("null"));
        // An impossible month and hour give null rather than a rolled-over date.
        assertNull(PipelineRules.parseServerTime("2025-13-45 99:00:00"));
    }

    @Test public void followupMustBeAMinuteAhead() {
        long now = 1_000_000L;
        // The boundary is inclusive: exactly 60,000 ms ahead passes, and one millisecond less
        // fails.
        assertTrue(PipelineRules.isFutureEnough(now + 60_000L, now));
        assertFalse(PipelineRules.isFutureEnough(now + 59_999L, now));
        assertFalse(PipelineRules.isFutureEnough(now - 1L, now));
    }

    @Test public void onlyFollowUpAndCallbackRequireATime() {
        assertTrue(PipelineRules.requiresFollowupTime("default_follow_up"));
        assertTrue(PipelineRules.requiresFollowupTime("default_callback"));
        // Only the two exact keys return true; the _now variant and null return false.
        assertFalse(PipelineRules.requiresFollowupTime("default_callback_now"));
        assertFalse(PipelineRules.requiresFollowupTime(null));
    }

    @Test public void lostReasonSkipsNotNowAndDefaultsDnc() {
        // For default_not_interested the picked reason is kept unless it is "Not now" or null.
        assertNull(PipelineRules.lostReasonFor("default_not_interested", "Not now", null));
        assertNull(PipelineRules.lostReasonFor("default_not_interested", null, null));
        assertEquals("Not related", PipelineRules.lostReasonFor("default_not_interested", "Not related", null));
        // For default_dnc the picked reason is ignored and the typed note is trimmed; a blank note
        // falls back to "Do not call".
        assertEquals("Complaint", PipelineRules.lostReasonFor("default_dnc", null, "  Complaint "));
        assertEquals("Do not call", PipelineRules.lostReasonFor("default_dnc", null, "  "));
        // Any other outcome gives null even when both inputs are present.
        assertNull(PipelineRules.lostReasonFor("default_sale_closed", "x", "y"));
    }

    @Test public void retryableAndPermanentCodesDoNotOverlap() {
        // Timeouts, throttling and server errors must count as retryable and never as permanent.
        for (int c : new int[]{408, 429, 500, 503}) {
            assertTrue(c + "", PipelineRules.isRetryable(c));
            assertFalse(c + "", PipelineRules.isPermanentRejection(c));
        }
        for (int c : new int[]{400, 403, 404, 422}) {
            assertTrue(c + "", PipelineRules.isPermanentRejection(c));
            assertFalse(c + "", PipelineRules.isRetryable(c));
        }
        // A sign-in problem, a success and no answer are neither.
        for (int c : new int[]{401, 200, 0}) {
            assertFalse(PipelineRules.isRetryable(c) || PipelineRules.isPermanentRejection(c));
        }
    }

    @Test public void wonComesFromTheStatusGroupOrFlag() {
        // "Converted" matches the entry whose group is won, by label or by key with case ignored;
        // "paid" matches by value and its is_won flag.
        assertTrue(PipelineRules.isWon("Converted", STATUSES));
        assertTrue(PipelineRules.isWon("paid", STATUSES));
        assertFalse(PipelineRules.isWon("new", STATUSES));
        // Status JSON that cannot be parsed gives false instead of throwing.
        assertFalse(PipelineRules.isWon("converted", "not json"));
        assertFalse(PipelineRules.isWon(null, STATUSES));
    }

    @Test public void styleTakesServerFieldsThenSyncedStatusThenGroupColour() {
        // A non-empty server label and colour win outright, whatever the last argument says.
        assertArrayEquals(new String[]{"Hot", "#111111"},
                PipelineRules.style("new", "Hot", "#111111", STATUSES, "won"));
        // The string "null" and an empty string count as missing, so the synced entry's label and
        // color are used instead.
        assertArrayEquals(new String[]{"New", "#2563EB"},
                PipelineRules.style("new", "null", "", STATUSES, ""));
        // The converted entry has no color, so the colour comes from its group; for won that is
        // #059669.
        assertArrayEquals(new String[]{"Converted", "#059669"},
                PipelineRules.style("converted", "", null, STATUSES, null));
        // An unknown key with no server fields gives two empty strings, never null.
        assertArrayEquals(new String[]{"", ""},
                PipelineRules.style("unknown", null, null, "[]", null));
    }

    @Test public void autoFollowupMessageNamesTheDay() throws Exception {
        long now = 1_751_709_600_000L;                      // 2025-07-05 15:30 IST
        // No auto_followup object, or a null response, gives null so no message is shown.
        assertNull(PipelineRules.autoFollowupMessage(new JSONObject(), now));
        assertNull(PipelineRules.autoFollowupMessage(null, now));
        // now is 15:30 that day, so 18:00 the same day reads "today" on a 12-hour clock and 10:00
        // the next day reads "tomorrow"; both the space and the T separator parse.
        assertEquals("Next follow-up today 6:00 PM", PipelineRules.autoFollowupMessage(
                new JSONObject("{\"auto_followup\":{\"scheduled_at\":\"2025-07-05 18:00:00\"}}"), now));
        assertEquals("Next follow-up tomorrow 10:00 AM", PipelineRules.autoFollowupMessage(
                new JSONObject("{\"auto_followup\":{\"scheduled_at\":\"2025-07-06T10:00:00\"}}"), now));
        // An auto_followup object without scheduled_at still confirms scheduling, only without a
        // time.
        assertEquals("Next follow-up scheduled", PipelineRules.autoFollowupMessage(
                new JSONObject("{\"auto_followup\":{}}"), now));
    }

    @Test public void paymentConfirmationOnlyWhilePending() throws Exception {
        // The status comparison ignores case, so "Pending_Confirmation" matches.
        assertTrue(PipelineRules.sentForPaymentConfirmation(new JSONObject("{\"payment\":{\"status\":\"Pending_Confirmation\"}}")));
        assertFalse(PipelineRules.sentForPaymentConfirmation(new JSONObject("{\"payment\":{\"status\":\"confirmed\"}}")));
        assertFalse(PipelineRules.sentForPaymentConfirmation(null));
    }
}
