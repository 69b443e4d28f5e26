/*
 * Runs as a foreground location service that listens to the GPS and network providers and passes
 * each fix (latitude, longitude, accuracy, time) to CoachEngine. startIfLoggedIn starts it only
 * when the agent is signed in and holds a fine or coarse location grant. onStartCommand must
 * promote the service to the foreground before startUpdates registers the listener. The listening
 * flag is shared state: it stops repeated start commands from registering twice, and it tells
 * onDestroy whether there are updates to remove.
 */
package com.evroria.crm.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.evroria.crm.coach.CoachEngine;
import com.evroria.crm.data.PrefsManager;
import com.evroria.crm.utils.PermissionUtils;

/**
 * Location foreground service: follows the device's position while the agent is signed in and
 * hands every fix to the work coach (CoachEngine.onLocation), which decides whether the agent
 * is inside or outside the office during work hours.
 */
public class LocationTrackingService extends Service implements LocationListener {

    private static final String TAG = "LocationTracking";
    private static final String CHANNEL_ID = "location_tracking";
    static final int NOTIFICATION_ID = 3001;
    /**
     * 5 * 60 * 1000 = 300,000 ms. With MIN_DISTANCE_M this throttles the providers to at most one
     * fix about every five minutes, and only after a move of 50 m.
     */
    private static final long MIN_INTERVAL_MS = 5 * 60 * 1000L;
    private static final float MIN_DISTANCE_M = 50f;

    private LocationManager locationManager;
    /**
     * Set true once at least one provider is registered. It stays false when neither provider is
     * enabled, so a later start command tries again.
     */
    private boolean listening = false;

    /** Starts the service when signed in and a location permission is granted. */
    public static void startIfLoggedIn(Context ctx) {
        if (!PrefsManager.getInstance(ctx).isLoggedIn()) return;
        // Checking first avoids starting a foreground service that could only fail. A later
        // revocation still surfaces as the SecurityException caught in startUpdates.
        if (!hasLocationPermission(ctx)) return;
        ContextCompat.startForegroundService(ctx, new Intent(ctx, LocationTrackingService.class));
    }

    private static boolean hasLocationPermission(Context ctx) {
        // Either grant is enough. Coarse is checked directly because only the fine check goes
        // through PermissionUtils.
        return PermissionUtils.hasFineLocationPermission(ctx)
                || ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // From Q onward startForeground takes a service type, and this service declares itself
            // a location service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, createNotification(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIFICATION_ID, createNotification());
            }
        } catch (Exception e) {
            // If the service cannot go to the foreground it stops, and START_NOT_STICKY keeps the
            // system from recreating it.
            Log.e(TAG, "startForeground failed: " + e.getMessage());
            stopSelf();
            return START_NOT_STICKY;
        }
        // START_STICKY lets the system recreate the service after a kill. The intent is never
        // read, so a null redelivery is harmless.
        startUpdates();
        return START_STICKY;
    }

    private void startUpdates() {
        if (listening) return;
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager == null) return;
        try {
            Location last = null;
            // Both providers feed the same listener, so fixes from either one reach
            // onLocationChanged.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!locationManager.isProviderEnabled(provider)) continue;
                locationManager.requestLocationUpdates(provider, MIN_INTERVAL_MS, MIN_DISTANCE_M,
                        this, Looper.getMainLooper());
                listening = true;
                Location l = locationManager.getLastKnownLocation(provider);
                // Keeps the newest cached fix across providers. Example: a GPS fix at time 1000
                // and a network fix at time 2000 means the network fix is sent.
                if (l != null && (last == null || l.getTime() > last.getTime())) last = l;
            }
            // The newest fix the system already has, so the coach need not wait for a move.
            if (last != null) onLocationChanged(last);
        } catch (SecurityException se) {
            // The exception is logged and startUpdates does not retry.
            Log.w(TAG, "No location permission: " + se.getMessage());
        }
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // Called on the main looper for provider fixes, and also directly from startUpdates for
        // the cached fix.
        CoachEngine.get(this).onLocation(location.getLatitude(), location.getLongitude(),
                location.getAccuracy(), location.getTime());
    }

    /**
     * Provider changes are ignored. Registration happens only in startUpdates.
     */
    @Override public void onProviderEnabled(@NonNull String provider) {}
    @Override public void onProviderDisabled(@NonNull String provider) {}

    private Notification createNotification() {
        return GlobalCallMonitorService.ongoing(this, CHANNEL_ID, "Work location", "Work location on",
                "Used by your work coach during work hours", android.R.drawable.ic_menu_mylocation);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        // Updates are removed only when a registration was made.
        if (locationManager != null && listening) locationManager.removeUpdates(this);
        listening = false;
        super.onDestroy();
    }
}
