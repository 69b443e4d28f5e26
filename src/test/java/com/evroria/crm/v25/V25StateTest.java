/*
 * Robolectric tests of V25State against a StandIn server. The first test signs in as the manager,
 * runs refresh and checks that one sync answer fills the licence, panel, lead-field, pipeline and
 * call-policy stores. The second signs in as admin and drives onBlocked to check the read-only
 * toast debounce, the kept refusal message and the single block-screen launch. Each test starts
 * its own StandIn, and tearDown stops it.
 */
package com.evroria.crm.v25;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evroria.crm.data.PrefsManager;
import com.evroria.crm.testing.StandIn;
import com.evroria.crm.utils.PipelineStore;
import com.evroria.stub.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class V25StateTest {

    /**
     * Set by each test so that tearDown can stop the StandIn which that test started.
     */
    private StandIn standIn;

    @After public void tearDown() { standIn.stop(); }

    @Test public void refreshStoresTheSyncAnswer() {
        standIn = StandIn.start().signIn(StandIn.MANAGER, StandIn.MANAGER_PASSWORD);
        Context ctx = StandIn.app();
        // A one-element array lets the callback lambda flip a flag; waitFor polls the flag, and
        // the test fails when waitFor returns false.
        boolean[] done = {false};
        V25State.refresh(ctx, () -> done[0] = true);
        assertTrue(StandIn.waitFor(() -> done[0]));

        JSONObject lic = V25State.licence(ctx);
        assertEquals("read_only", lic.optString("state"));
        // isNull passes whether plan_name is absent or holds JSON null.
        assertTrue(lic.isNull("plan_name"));
        assertEquals("team_leader", V25State.panel(ctx));
        assertEquals("Team leader", V25State.panelLabel(ctx));
        assertFalse(V25State.isOwner(ctx));
        assertEquals(2, V25State.leadFields(ctx).length());
        // The same sync block feeds the pipeline cache and the call-guard rule.
        assertEquals("pl1", PipelineStore.pipelines(ctx).optJSONObject(0).optString("id"));
        assertEquals("warn", PrefsManager.getInstance(ctx).getCallPolicy());
    }

    @Test public void onBlockedDowngradesReadOnlyWithOneToastAndDebouncesTheBlockScreen() throws Exception {
        standIn = StandIn.start().signIn(StandIn.ADMIN, StandIn.ADMIN_PASSWORD);
        Context ctx = StandIn.app();
        // The debounce timestamps are private statics that outlive a test in the same JVM. Zeroing
        // them by reflection (with a null target, since they are static) keeps the first toast and
        // the first block screen below from falling inside a window left open earlier.
        for (String f : new String[]{"lastReadOnlyToast", "lastBlockAt"}) {
            Field x = V25State.class.getDeclaredField(f);
            x.setAccessible(true);
            x.setLong(null, 0L);
        }
        PrefsManager p = PrefsManager.getInstance(ctx);
        V25State.onBlocked(ctx, "read_only", Store.READ_ONLY_MESSAGE);
        // Runs what onBlocked posted to the main looper, so the toast exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Store.READ_ONLY_MESSAGE, ShadowToast.getTextOfLatestToast());
        // Within ten minutes a second refusal stores its message without another toast.
        ShadowToast.reset();
        V25State.onBlocked(ctx, "read_only", "Changes can't be saved.");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("Changes can't be saved.", p.getString("v25_read_only_msg", ""));
        // The sync still reports read_only, so the message stays.
        boolean[] done = {false};
        V25State.refresh(ctx, () -> done[0] = true);
        assertTrue(StandIn.waitFor(() -> done[0]));
        assertEquals("Changes can't be saved.", p.getString("v25_read_only_msg", ""));
        // getNextStartedActivity takes from the app's queue of started intents; null means neither
        // read_only call nor the refresh started one.
        assertNull("read_only opens no block screen", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Any other code opens the block screen, once in a burst.
        V25State.onBlocked(ctx, "suspended", "Licence suspended");
        V25State.onBlocked(ctx, "expired", "Licence expired");
        shadowOf(Looper.getMainLooper()).idle();
        Intent block = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LicenceBlockActivity.class.getName(), block.getComponent().getClassName());
        // The extra holds the first call's code, so the second call in the burst is dropped rather
        // than replacing it.
        assertEquals("suspended", block.getStringExtra("code"));
        // The queue is now empty, so "expired" started no second screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
