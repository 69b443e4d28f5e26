/*
 * Wraps Android runtime-permission checks and requests. Each has* method asks
 * ContextCompat.checkSelfPermission, and some version-gated ones return true on API levels where
 * the permission is not requested at runtime. requestAppPermissions gathers every missing
 * permission into a single system dialog. Its result reaches the activity's
 * onRequestPermissionsResult under the given request code. Overlay access and background location
 * go through their own request methods, and hasAllCriticalPermissions defines the minimum four
 * permissions.
 */
package com.evroria.crm.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    public static boolean hasCallPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
               == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPhoneStatePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
               == PackageManager.PERMISSION_GRANTED;
    }

    // READ_PHONE_NUMBERS is a runtime permission on API 26+. No-op pre-Oreo.
    public static boolean hasReadPhoneNumbersPermission(Context context) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return true;
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS)
               == PackageManager.PERMISSION_GRANTED;
    }

    // POST_NOTIFICATIONS is runtime-required on API 33+ (Android 13). Without
    // it, notifications posted by the app are not shown. No-op pre-Tiramisu.
    public static boolean hasPostNotificationsPermission(Context context) {
        if (android.os.Build.VERSION.SDK_INT < 33) return true; // TIRAMISU
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
               == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasReadCallLogPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG)
               == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasFineLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
               == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasBackgroundLocationPermission(Context context) {
        // Before API 29 there is no separate background-location permission, so the foreground
        // grant is enough and this reports true.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) return true;
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
               == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasContactsPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
               == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasRecordAudioPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
               == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean canDrawOverlays(Context context) {
        // Overlay access is granted on a settings screen, not through the runtime permission
        // dialog.
        return android.provider.Settings.canDrawOverlays(context);
    }

    public static void requestOverlayPermission(Activity activity, int requestCode) {
        // This does nothing if access is already granted. The settings screen reports no grant
        // status, so the caller must check canDrawOverlays again in onActivityResult.
        if (!android.provider.Settings.canDrawOverlays(activity)) {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static boolean hasStoragePermission(Context context) {
        // From API 33 on, audio files are read under READ_MEDIA_AUDIO rather than
        // READ_EXTERNAL_STORAGE.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO)
                   == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                   == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Location, storage, contacts, audio and phone-number access are not part of this check.
     */
    public static boolean hasAllCriticalPermissions(Context context) {
        return hasCallPermission(context)
            && hasPhoneStatePermission(context)
            && hasPostNotificationsPermission(context)
            && hasReadCallLogPermission(context);
    }

    public static void requestAppPermissions(Activity activity, int requestCode) {
        List<String> permissionsToRequest = new ArrayList<>();

        if (!hasCallPermission(activity))
            permissionsToRequest.add(Manifest.permission.CALL_PHONE);
        if (!hasPhoneStatePermission(activity))
            permissionsToRequest.add(Manifest.permission.READ_PHONE_STATE);
        // READ_PHONE_NUMBERS only exists from API 26 on, so it is asked for only there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_NUMBERS)
                   != PackageManager.PERMISSION_GRANTED)
            permissionsToRequest.add(Manifest.permission.READ_PHONE_NUMBERS);
        if (!hasReadCallLogPermission(activity))
            permissionsToRequest.add(Manifest.permission.READ_CALL_LOG);
        if (android.os.Build.VERSION.SDK_INT >= 33 /* TIRAMISU */
                && !hasPostNotificationsPermission(activity))
            permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS);
        if (!hasFineLocationPermission(activity)) {
            permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
            // Coarse is requested with fine because newer Android versions let the user choose
            // approximate or precise location only when both are requested together.
            permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!hasStoragePermission(activity)) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                permissionsToRequest.add(Manifest.permission.READ_MEDIA_AUDIO);
            } else {
                permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        if (!hasContactsPermission(activity)) {
            permissionsToRequest.add(Manifest.permission.READ_CONTACTS);
        }
        if (!hasRecordAudioPermission(activity)) {
            permissionsToRequest.add(Manifest.permission.RECORD_AUDIO);
        }

        // When nothing is missing, no dialog is shown and the activity gets no result callback for
        // this request code.
        if (!permissionsToRequest.isEmpty()) {
            ActivityCompat.requestPermissions(activity, permissionsToRequest.toArray(new String[0]), requestCode);
        }
    }

    /**
     * Android only grants background location after foreground location, and it must be requested
     * on its own. This call does nothing without the fine-location grant or below API 29.
     */
    public static void requestBackgroundLocationPermission(Activity activity, int requestCode) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            if (hasFineLocationPermission(activity) && !hasBackgroundLocationPermission(activity)) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, requestCode);
            }
        }
    }
}
