package com.evroria.crm.v25;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evroria.crm.data.PrefsManager;
import com.evroria.crm.testing.StandIn;
import com.evroria.crm.utils.PipelineStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class V25StateTest {

    private StandIn standIn;

    @After public void tearDown() { standIn.stop(); }

    @Test public void refreshStoresTheSyncAnswer() {
        standIn = StandIn.start().signIn(StandIn.MANAGER, StandIn.MANAGER_PASSWORD);
        Context ctx = StandIn.app();
        boolean[] done = {false};
        V25State.refresh(ctx, () -> done[0] = true);
        assertTrue(StandIn.waitFor(() -> done[0]));

        JSONObject lic = V25State.licence(ctx);
        assertEquals("read_only", lic.optString("state"));
        assertTrue(lic.isNull("plan_name"));
        assertEquals("team_leader", V25State.panel(ctx));
        assertEquals("Team leader", V25State.panelLabel(ctx));
        assertFalse(V25State.isOwner(ctx));
        assertEquals(2, V25State.leadFields(ctx).length());
        // The same sync block feeds the pipeline cache and the call-guard rule.
        assertEquals("pl1", PipelineStore.pipelines(ctx).optJSONObject(0).optString("id"));
        assertEquals("warn", PrefsManager.getInstance(ctx).getCallPolicy());
    }
}
