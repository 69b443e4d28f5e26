package com.evroria.crm.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.evroria.crm.data.PrefsManager;
import com.evroria.crm.services.GlobalCallMonitorService;

import org.json.JSONObject;

/**
 * Company recording enforcement.
 * When recording_required is on for the company, recording is switched on,
 * and with recording_block_dialer calls are blocked until the microphone
 * is granted.
 */
public final class RecordingPolicy {

    private RecordingPolicy() {}

    /** Apply a policy object, e.g. from the heartbeat response. */
    public static void apply(Context ctx, JSONObject policy) {
        if (policy == null) return;
        PrefsManager p = PrefsManager.getInstance(ctx);
        // The old values are read before they are overwritten, so a change can be detected.
        boolean wasBlocking = p.isRecordingBlockDialer();
        boolean wasRequired = p.isRecordingRequired();

        // A missing key reads as false, so a policy object without these keys turns enforcement
        // off.
        boolean required = policy.optBoolean("recording_required", false);
        boolean block = policy.optBoolean("recording_block_dialer", false);
        boolean changed = required != wasRequired || block != wasBlocking;
        p.setRecordingRequired(required);
        p.setRecordingBlockDialer(block);

        // Force recording on so the service records for the policy.
        if (required && !p.isRecordingEnabled()) {
            p.setRecordingEnabled(true);
            changed = true;
        }

        // Let the call monitor service pick up the new policy.
        if (changed) {
            try { GlobalCallMonitorService.startIfLoggedIn(ctx.getApplicationContext()); } catch (Throwable ignore) {}
        }
    }

    public static boolean isRequired(Context ctx) {
        return PrefsManager.getInstance(ctx).isRecordingRequired();
    }

    /** True if recording is required, the dialer is to be blocked and the microphone is not granted. */
    public static boolean shouldBlockDialing(Context ctx) {
        PrefsManager p = PrefsManager.getInstance(ctx);
        // All three conditions must hold. A granted microphone always allows the call.
        return p.isRecordingRequired() && p.isRecordingBlockDialer() && !CallRecorder.hasPermission(ctx);
    }

    /**
     * Call right before launching a dialer intent. Returns true when it is OK to
     * place the call. When dialing is blocked, explains why (a dialog with an
     * "Allow microphone" action, or a toast without an activity) and returns false.
     */
    public static boolean allowCallOrExplain(Context ctx) {
        if (!shouldBlockDialing(ctx)) return true;
        try {
            final Activity a = (ctx instanceof Activity) ? (Activity) ctx : null;
            // A dialog needs a live activity. Without one, a toast explains the block instead.
            if (a == null || a.isFinishing()) {
                Toast.makeText(ctx, "Recording is required by your company — allow the Microphone permission to call.", Toast.LENGTH_LONG).show();
                return false;
            }
            new AlertDialog.Builder(a)
                .setTitle("Recording is required")
                .setMessage("Your company requires every call to be recorded. Allow the Microphone permission for Example App to continue calling.")
                .setPositiveButton("Allow microphone", (d, w) -> {
                    // The result comes back through the activity's onRequestPermissionsResult with
                    // request code 7702. If the request throws, app settings open instead.
                    try { ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.RECORD_AUDIO}, 7702); }
                    catch (Throwable t) { openAppSettings(a); }
                })
                .setNeutralButton("App settings", (d, w) -> openAppSettings(a))
                .setNegativeButton("Not now", null)
                .show();
        } catch (Throwable ignore) {}
        // This returns false even while the dialog is showing, so the call has to be placed again
        // after permission is granted.
        return false;
    }

    private static void openAppSettings(Context ctx) {
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + ctx.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Throwable ignore) {}
    }
}
