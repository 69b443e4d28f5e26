package com.evroria.crm.utils;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.evroria.crm.services.CallTrackAssistService;

import java.util.ArrayList;
import java.util.List;

/**
 * One source of truth for "what does call auto-tracking still need?",
 * plus deep links that open the right settings page for each step.
 */
public final class TrackingSetup {

    // Step identifiers.
    public static final String CALL_LOG = "call_log";
    /**
     * These strings are the ids returned by missing() and accepted by label() and openNext().
     * Their declaration order is not the flow order.
     */
    public static final String FULL_SCREEN = "full_screen";
    public static final String ASSIST = "assist";
    public static final String OVERLAY = "overlay";

    private TrackingSetup() {}

    /** Required steps still missing, in flow order. Empty = all good. */
    public static List<String> missing(Context ctx) {
        List<String> m = new ArrayList<>();
        // A null context reports nothing missing, which openNext treats as "all done".
        if (ctx == null) return m;
        // Each check is isolated. If one throws, its step is simply not reported and the remaining
        // checks still run.
        try {
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CALL_LOG)
                    != PackageManager.PERMISSION_GRANTED) {
                m.add(CALL_LOG);
            }
        } catch (Throwable ignored) {}
        try {
            if (!CallTrackAssistService.isServiceEnabled(ctx)) m.add(ASSIST);
        } catch (Throwable ignored) {}
        try {
            if (!Settings.canDrawOverlays(ctx)) m.add(OVERLAY);
        } catch (Throwable ignored) {}
        // Full-screen intent permission only exists (and only matters) on 14+
        try {
            // canUseFullScreenIntent and its settings action exist only from API 34. FULL_SCREEN
            // can therefore only appear, and only be opened, on those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                NotificationManager nm =
                        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null && !nm.canUseFullScreenIntent()) m.add(FULL_SCREEN);
            }
        } catch (Throwable ignored) {}
        return m;
    }

    /** Human label for a step id. */
    public static String label(String step) {
        // Unknown ids are returned unchanged as their own label.
        switch (step) {
            case CALL_LOG:    return "Allow access to the call log (so every call is saved)";
            case ASSIST:      return "Turn on Evroria Call Track Assist (WhatsApp calls, reliable call end)";
            case OVERLAY:     return "Allow 'Display over other apps' (the call screen opens by itself)";
            case FULL_SCREEN: return "Allow full-screen alerts (Android 14)";
            default:          return step;
        }
    }

    /**
     * Open the settings page for the FIRST missing step. Returns true if a
     * settings screen was launched (false = nothing missing / unlaunchable).
     */
    public static boolean openNext(Context ctx) {
        List<String> missing = missing(ctx);
        if (missing.isEmpty()) return false;
        // Only the first missing step is opened. Repeated calls walk the steps in order: CALL_LOG,
        // ASSIST, OVERLAY, FULL_SCREEN.
        String next = missing.get(0);
        try {
            Intent i;
            switch (next) {
                case ASSIST:
                    // Reported as launched as soon as the helper returns. If it throws, the app
                    // details page is opened instead.
                    CallTrackAssistService.openAccessibilitySettings(ctx);
                    return true;
                case OVERLAY:
                    i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + ctx.getPackageName()));
                    break;
                case FULL_SCREEN:
                    i = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                            Uri.parse("package:" + ctx.getPackageName()));
                    break;
                case CALL_LOG:
                default:
                    // No dedicated screen for the runtime call-log permission:
                    // send the agent to the app's details page.
                    i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + ctx.getPackageName()));
                    break;
            }
            // Lets the launch work from a non-activity context, such as an application or service
            // context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            return true;
        } catch (Throwable t) {
            // Any failure falls back to the app details page. False is returned only if even that
            // cannot start.
            try {
                Intent fb = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + ctx.getPackageName()));
                fb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(fb);
                return true;
            } catch (Throwable ignored) {}
        }
        return false;
    }
}
