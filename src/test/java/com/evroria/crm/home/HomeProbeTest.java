package com.evroria.crm.home;

import com.evroria.crm.MainActivity;
import com.evroria.crm.data.PrefsManager;
import com.evroria.crm.testing.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HomeProbeTest {
    @Test public void probe() {
        ShadowLog.stream = System.out;
        StandIn s = StandIn.start().signIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        PrefsManager.getInstance(StandIn.app()).setConsentGiven();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.waitFor(() -> false);
        for (Object r : s.requests()) System.out.println("REQ " + r);
        s.stop();
    }
}
