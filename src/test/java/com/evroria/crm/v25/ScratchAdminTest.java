package com.evroria.crm.v25;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evroria.crm.MainActivity;
import com.evroria.crm.R;
import com.evroria.crm.testing.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchAdminTest {
    static void dump(View v, String ind) {
        String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        if (v.getVisibility() == View.VISIBLE) System.out.println(ind + v.getClass().getSimpleName() + t);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }
    @Test public void explore() throws Exception {
        StandIn s = StandIn.start().signIn(StandIn.ADMIN, StandIn.ADMIN_PASSWORD);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.waitFor(() -> false);
        System.out.println("REQ " + s.requests());
        dump(a.getWindow().getDecorView(), "");
        a.switchToTab(R.id.nav_more);
        StandIn.waitFor(() -> false);
        dump(a.getWindow().getDecorView(), "");
        System.out.println("NEXT " + shadowOf(a).getNextStartedActivity());
        s.stop();
    }
}
