package com.evroria.crm.manager;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.evroria.crm.MainActivity;
import com.evroria.crm.R;
import com.evroria.crm.testing.StandIn;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MgrProbeTest {
    static void dump(View v, String ind) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) System.out.println(ind + v.getClass().getSimpleName() + " '" + ((TextView) v).getText() + "'");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }
    @Test public void probe() throws Exception {
        StandIn s = StandIn.start().signIn(StandIn.ADMIN, StandIn.ADMIN_PASSWORD);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) a.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_more);
        StandIn.waitFor(() -> false);
        View mtl = a.findViewById(R.id.menu_team_live);
        System.out.println("menu_team_live " + mtl + " vis " + (mtl == null ? -1 : mtl.getVisibility()));
        mtl.performClick();
        StandIn.waitFor(() -> false);
        System.out.println("REQ " + s.requests());
        dump(a.findViewById(R.id.fragment_container), "");
        s.stop();
    }
}
