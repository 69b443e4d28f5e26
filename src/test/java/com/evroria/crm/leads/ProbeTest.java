package com.evroria.crm.leads;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evroria.crm.MainActivity;
import com.evroria.crm.R;
import com.evroria.crm.testing.StandIn;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test public void probe() {
        StandIn s = StandIn.start().signIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) a.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_leads);
        StandIn.waitFor(() -> false);
        System.out.println("REQ " + s.requests());
        View root = a.getSupportFragmentManager().findFragmentByTag("frag_leads").getView();
        RecyclerView rv = root.findViewById(R.id.leads_list);
        System.out.println("COUNT " + rv.getAdapter().getItemCount());
        s.stop();
    }
}
