/*
 * Checks PipelineOutcomes.listBanner, which turns a lead's number_list entry, or its do_not_call
 * flag, into the warning line of the post-call form. The boolean argument selects the "they called
 * us" wording, and the long is the current time in milliseconds. One lead object is changed step
 * by step, so each assertion depends on the fields added before it.
 */
package com.evroria.crm.utils;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

/** The number-list banners of the post-call form. */
public class PipelineOutcomesTest {

    private static final long NOW = 1_750_000_000_000L;   // 15 Jun 2025, 20:36 IST

    @Test public void bannerWarnsOfADoNotCallCallerOrADeadClient() throws Exception {
        JSONObject dnc = new JSONObject().put("number_list",
                new JSONObject().put("list", "dnc").put("created_at", "2025-06-01 10:00:00"));
        // With no banner field, the text is built from created_at, shown as day, short month name
        // and year, with the clock time dropped.
        assertEquals("Asked not to be called on 1 Jun 2025 — they called us", PipelineOutcomes.listBanner(dnc, true, NOW));
        // A do-not-call listing warns only when the flag is true; a dead-client listing gives text
        // for both flag values.
        assertNull(PipelineOutcomes.listBanner(dnc, false, NOW));
        // A stored banner string replaces the built wording exactly.
        dnc.getJSONObject("number_list").put("banner", "Listed by Mohan: abusive");
        assertEquals("Listed by Mohan: abusive", PipelineOutcomes.listBanner(dnc, true, NOW));
        // A listing that has lapsed gives no banner; the lead's own flag still does.
        dnc.getJSONObject("number_list").put("blocked_until", "2025-06-10 00:00:00");
        // blocked_until is earlier than NOW, so the listing counts as lapsed and even the stored
        // banner is suppressed.
        assertNull(PipelineOutcomes.listBanner(dnc, true, NOW));
        // Without any number_list, a do_not_call field gives the same wording with no date.
        assertEquals("Asked not to be called — they called us",
                PipelineOutcomes.listBanner(new JSONObject().put("do_not_call", "yes"), true, NOW));

        JSONObject dead = new JSONObject().put("number_list", new JSONObject().put("list", "dead_client"));
        assertEquals("Dead client list — they called us. The admin is told; the lead is not reopened.",
                PipelineOutcomes.listBanner(dead, true, NOW));
        assertEquals("Dead client list — this number is never called. An admin can release it.",
                PipelineOutcomes.listBanner(dead, false, NOW));
        // With neither field the result is null, so callers must handle having no banner.
        assertNull(PipelineOutcomes.listBanner(new JSONObject(), true, NOW));
    }
}
