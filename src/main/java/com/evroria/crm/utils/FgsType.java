package com.evroria.crm.utils;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.evroria.crm.data.PrefsManager;

/**
 * Chooses the foreground-service types used when the call service promotes
 * itself: {@code specialUse}, plus {@code microphone} when RECORD_AUDIO is
 * granted and call recording is enabled.
 */
public final class FgsType {

    private static final String TAG = "FgsType";

    private FgsType() {}

    /** True when the RECORD_AUDIO runtime permission is granted. */
    public static boolean micGranted(Context ctx) {
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Types passed to startForeground() when the service promotes itself. */
    public static int callServiceType(Context ctx) {
        int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
        // The microphone type is only added from Android 11 (R) on. It needs both the permission
        // and the recording setting, otherwise specialUse is used alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && micGranted(ctx)
                && PrefsManager.getInstance(ctx).isRecordingEnabled()) {
            // Request the mic type only when audio permission is granted and recording is on.
            type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }
        return type;
    }

    /**
     * Foreground-promote with a graceful fallback. On Android 14+ we try the
     * preferred {@code callServiceType}; if that is refused and it included more
     * than {@code specialUse}, we retry with plain {@code specialUse}. As a last
     * resort the untyped startForeground() is used.
     *
     * @return true if the service is promoted, false if even that failed.
     */
    public static boolean startForeground(Service service, int notifId, Notification notif) {
        // The typed overload is only called on Android 14 and later. Older versions go straight to
        // the untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            int preferred = callServiceType(service);
            try {
                service.startForeground(notifId, notif, preferred);
                return true;
            } catch (Exception e) {
                Log.w(TAG, "startForeground(type=" + preferred + ") refused: " + e.getMessage());
                // Retrying is skipped when the refused type was already plain specialUse, since it
                // would repeat the same call.
                if (preferred != ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE) {
                    try {
                        service.startForeground(notifId, notif,
                                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                        return true;
                    } catch (Exception e2) {
                        Log.w(TAG, "startForeground(specialUse) refused: " + e2.getMessage());
                    }
                }
            }
        }
        // Reached below Android 14 and after both typed attempts fail. Failure is reported as
        // false instead of being thrown, so the caller decides what to do.
        try {
            service.startForeground(notifId, notif);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "startForeground failed: " + e.getMessage());
            return false;
        }
    }
}
