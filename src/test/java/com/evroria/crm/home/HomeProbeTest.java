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
        StandIn s = StandIn.start().signIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        for (String p : new String[]{"/mobile/dashboard?period=today", "/mobile/dashboard?period=7days", "/mobile/talktime?period=today", "/mobile/leaderboard?period=week", "/coach/my-report", "/mobile/coach/config", "/mobile/coach/today", "/coach/activity", "/mobile/companies"})
            System.out.println(p + " => " + s.call("GET", p, null));
        System.out.println(s.call("POST", "/mobile/heartbeat", "{\"app_version\":\"2.11.0\"}"));
        ShadowLog.stream = System.out;
        PrefsManager.getInstance(StandIn.app()).setConsentGiven();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.waitFor(() -> false);
        for (Object r : s.requests()) System.out.println("REQ " + r);
        s.stop();
    }
}
