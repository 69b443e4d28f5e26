/*
 * Runs PipelineStore against a real application Context under Robolectric and checks that separate
 * writes about one lead merge into a single record. rememberLead gets a queue row keyed by lead_id
 * first, then a list row keyed by id. rememberAnswer then layers an outcome response on top, and
 * lookups by id and by phone must both see the merged result.
 */
package com.evroria.crm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PipelineStoreTest {

    @Test public void leadsMergeAndAreFoundByIdAndPhone() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // A dialer queue row carries lead_id and phone.
        PipelineStore.rememberLead(ctx, new JSONObject()
                .put("lead_id", "L9").put("phone", "+91 98765 00009").put("pipeline_id", "pl1").put("stage_key", "new"));
        // A later list row: null fields keep what was stored.
        PipelineStore.rememberLead(ctx, new JSONObject().put("id", "L9").put("name", "Asha").put("pipeline_id", JSONObject.NULL));
        // An outcome answer moves the lead and puts it on a number list.
        PipelineStore.rememberAnswer(ctx, "L9", new JSONObject()
                .put("lead", new JSONObject().put("stage_key", "talking"))
                .put("number_list", new JSONObject().put("list", "dnc")));

        // The lookup number has no +91, spaces or country code, yet it finds the lead stored with
        // them, so numbers are matched after normalising.
        JSONObject l = PipelineStore.leadByPhone(ctx, "9876500009");
        assertEquals("L9", l.getString("id"));
        assertEquals("Asha", l.getString("name"));
        // pipeline_id survives because the later JSONObject.NULL does not overwrite it; stage_key
        // takes the value from the answer's lead object.
        assertEquals("pl1", l.getString("pipeline_id"));
        assertEquals("talking", l.getString("stage_key"));
        assertEquals("dnc", PipelineStore.lead(ctx, "L9").getJSONObject("number_list").getString("list"));
        // An unknown number gives null rather than an empty object.
        assertNull(PipelineStore.leadByPhone(ctx, "9000000000"));
    }
}
