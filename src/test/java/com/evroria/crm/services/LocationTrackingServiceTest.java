/*
 * Checks that LocationTrackingService starts only after fine location permission is granted, runs
 * in the foreground, and passes location updates to CoachEngine. CoachEngine then judges the
 * device inside the configured office circle. The StandIn server is stopped in finally, so it
 * shuts down even when an assertion fails.
 */
package com.evroria.crm.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.evroria.crm.coach.CoachEngine;
import com.evroria.crm.coach.CoachStore;
import com.evroria.crm.testing.StandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackingServiceTest {

    @Test
    public void startsWithPermissionAndHandsFixesToTheCoach() throws Exception {
        StandIn s = StandIn.start().signIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
        try {
            Application app = (Application) StandIn.app();
            // An enabled coach config with an office circle of 200 m radius. inside_office is
            // judged against this circle.
            new CoachStore(app).saveConfig(new JSONObject(
                    "{\"enabled\":true,\"office\":{\"lat\":12.9716,\"lng\":77.5946,\"radius_m\":200}}"));
            // A fresh CoachEngine, so the snapshot reflects only the location sent in this test.
            java.lang.reflect.Field f = CoachEngine.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);

            LocationTrackingService.startIfLoggedIn(app);
            // Without ACCESS_FINE_LOCATION the first call starts nothing.
            assertNull(shadowOf(app).getNextStartedService());
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            LocationTrackingService.startIfLoggedIn(app);
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(LocationTrackingService.class.getName(), started.getComponent().getClassName());

            LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            // GPS is enabled before the service is created and asks for updates.
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            ServiceController<LocationTrackingService> c =
                    Robolectric.buildService(LocationTrackingService.class, started).create().startCommand(0, 1);
            assertEquals(LocationTrackingService.NOTIFICATION_ID, shadowOf(c.get()).getLastForegroundNotificationId());

            Location fix = new Location(LocationManager.GPS_PROVIDER);
            // About 0.0001 degrees off the centre on each axis, roughly 15 m away. That is well
            // inside the 200 m radius, with 10 m accuracy.
            fix.setLatitude(12.9717);
            fix.setLongitude(77.5947);
            fix.setAccuracy(10f);
            fix.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(fix);
            // Runs the delivered location callback on the main looper before the snapshot is read.
            shadowOf(Looper.getMainLooper()).idle();
            // Compared with Boolean.TRUE through opt, so a missing key fails the test instead of
            // throwing.
            assertEquals(Boolean.TRUE, CoachEngine.get(app).snapshot().opt("inside_office"));
            c.destroy();
        } finally {
            s.stop();
        }
    }
}
