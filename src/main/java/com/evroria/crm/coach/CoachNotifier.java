package com.evroria.crm.coach;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.evroria.crm.MainActivity;
import com.evroria.crm.R;
import com.evroria.crm.utils.PermissionUtils;

/**
 * Evroria Coach — the nudge notifier.
 *
 * Posts idle / "outside office" nudges, "break is over" notices and admin-sent messages,
 * using the application context.
 *
 * Notifications are only posted if BOTH (a) the runtime POST_NOTIFICATIONS grant is held and
 * (b) NotificationManagerCompat.areNotificationsEnabled() is true. Ordinary nudges use the
 * DEFAULT-importance channel; warnings (level 3 and above) use a separate HIGH-importance +
 * vibrate channel.
 *
 * Single notification id per kind (ID_IDLE / ID_OUTSIDE) with setOnlyAlertOnce(false) so a new
 * nudge alerts again rather than silently replacing the old one.
 */
public final class CoachNotifier {

    private static final String TAG = "CoachNotifier";

    public  static final String CHANNEL_NUDGE   = "evroria_coach";
    public  static final String CHANNEL_WARNING = "evroria_coach_warnings";

    public static final int ID_IDLE    = 4101;
    public static final int ID_OUTSIDE = 4102;
    /** "Break is over" notification id. */
    public static final int ID_BREAK   = 4103;
    private static final int REQ_BREAK = 4202;
    /** Autocancel if the user hasn't minded it after this long (ms). */
    private static final long AUTO_TIMEOUT_MS = 30L * 60_000L;
    private static final int REQ_OPEN_APP = 4201;

    private final Context app;
    private boolean channelsReady = false;

    public CoachNotifier(Context context) {
        // Holds the application context so that no Activity is kept alive by this object.
        this.app = context.getApplicationContext();
    }

    /** Creates both channels (idempotent). Safe to call often; cheap after first run. */
    public void ensureChannels() {
        if (channelsReady) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm == null) return;

                // Only a missing channel is created. Once a channel exists, its importance stays
                // with the user, so changing it here has no effect.
                if (nm.getNotificationChannel(CHANNEL_NUDGE) == null) {
                    NotificationChannel nudge = new NotificationChannel(
                            CHANNEL_NUDGE,
                            "Evroria Coach",
                            NotificationManager.IMPORTANCE_DEFAULT);
                    nudge.setDescription("Reminders from your Evroria Coach when you are idle or away from the office");
                    nm.createNotificationChannel(nudge);
                }

                if (nm.getNotificationChannel(CHANNEL_WARNING) == null) {
                    NotificationChannel warning = new NotificationChannel(
                            CHANNEL_WARNING,
                            "Evroria Coach warnings",
                            NotificationManager.IMPORTANCE_HIGH);
                    warning.setDescription("Warnings from your Evroria Coach that are reported to your admin");
                    // High-importance warnings vibrate and show privately on the lock screen.
                    warning.enableVibration(true);
                    warning.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                    nm.createNotificationChannel(warning);
                }
            }
            // This is also reached below Android O, where channels do not exist. A null manager or
            // an exception returns before this line, so the next call tries again.
            channelsReady = true;
        } catch (Throwable t) {
            Log.w(TAG, "ensureChannels failed: " + t.getMessage());
        }
    }

    /**
     * True when the app can post right now — runtime grant + system-level
     * notification state. Reads are cheap; safe to call before every post.
     */
    public boolean canNotify() {
        try {
            // Both checks must pass. The permission can be granted while the user has switched the
            // app's notifications off.
            if (!PermissionUtils.hasPostNotificationsPermission(app)) return false;
            return NotificationManagerCompat.from(app).areNotificationsEnabled();
        } catch (Throwable t) {
            // Any failure is treated as not allowed, so callers skip posting.
            return false;
        }
    }

    /**
     * Idle or "outside" nudge; level 3 and above posts a warning on the warning channel.
     * Alerts again on every call.
     */
    public void show(String kind, int level, String message) {
        try {
            // Permission is checked before channels are created, so nothing is set up while
            // posting is blocked.
            if (!canNotify()) {
                Log.d(TAG, "notifications not permitted — nudge skipped");
                return;
            }
            ensureChannels();

            // This one flag picks the channel (Android O and later) and the priority (older
            // versions) together.
            boolean warning = level >= 3;
            // Any other kind, including null, is treated as idle.
            boolean outside = "outside".equals(kind);

            String title;
            if (warning) {
                title = outside ? "Evroria Coach: away from office" : "Evroria Coach: idle warning";
            } else {
                title = outside ? "Evroria Coach: back to your desk" : "Evroria Coach: time to dial";
            }
            // A null or empty message falls back to the title.
            String text = (message != null && !message.isEmpty()) ? message : title;

            NotificationCompat.Builder b = new NotificationCompat.Builder(
                    app, warning ? CHANNEL_WARNING : CHANNEL_NUDGE)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setPriority(warning ? NotificationCompat.PRIORITY_HIGH
                                         : NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(warning ? NotificationCompat.CATEGORY_ALARM
                                         : NotificationCompat.CATEGORY_REMINDER)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(false)
                    // 30 min — old nudges fall off the tray if the user
                    //          hasn't minded them.
                    .setTimeoutAfter(AUTO_TIMEOUT_MS)
                    .setContentIntent(openAppIntent());

            // Action: "I'm on it" → opens the app on the dialer tab.
            PendingIntent onIt = openAppIntent();
            // If building the PendingIntent fails, the action is left off and the notification is
            // still posted.
            if (onIt != null) b.addAction(0, "I'm on it", onIt);

            // Action: "Take a 10-min break" → broadcasts a break request.
            PendingIntent brk = breakIntent(10);
            if (brk != null) b.addAction(0, "Take a 10-min break", brk);

            // This pattern only takes effect before Android O. On newer versions, the warning
            // channel's own vibration setting applies.
            if (warning) b.setVibrate(new long[]{0, 400, 200, 400});

            NotificationManager nm =
                    (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Each kind has one id, so a new nudge replaces the previous one of that kind. An idle
            // nudge and an outside nudge can show at the same time.
            if (nm != null) nm.notify(outside ? ID_OUTSIDE : ID_IDLE, b.build());
        } catch (Throwable t) {
            Log.w(TAG, "show failed: " + t.getMessage());
        }
    }

    /**
     * "Break is over" — posted when a timed break ends, so the rep knows to get back
     * to work. {@code headsUp=true} is the 1-minute-left warning (no vibration, no actions); otherwise
     * the break just finished (vibration + actions). id stays stable so only the latest shows.
     */
    public void showBreakOver(int minutesTaken, boolean headsUp) {
        try {
            if (!canNotify()) return;
            ensureChannels();
            String title = headsUp ? "Evroria Coach: 1 minute left" : "Evroria Coach: your break is over";
            String text = headsUp
                    ? "Finish up — your break ends in a minute."
                    : "Break done (" + minutesTaken + " min). Idle counting starts again — back to dialing! 💪";

            // The heads-up notice times out after 2 minutes and the final notice after 10 minutes.
            NotificationCompat.Builder b = new NotificationCompat.Builder(app, CHANNEL_NUDGE)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(NotificationCompat.CATEGORY_REMINDER)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(headsUp)
                    .setTimeoutAfter(headsUp ? 2L * 60_000L : 10L * 60_000L)
                    .setContentIntent(openAppIntent());

            if (!headsUp) {
                b.setVibrate(new long[]{0, 250, 150, 250});
                // Back to work (open the app); or add 5 more minutes.
                PendingIntent now = openAppIntent();
                if (now != null) b.addAction(0, "Back to work", now);
                PendingIntent more = breakIntent(5);
                if (more != null) b.addAction(0, "5 more min", more);
            }

            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Both variants share ID_BREAK, so the final notice replaces the 1-minute heads-up.
            if (nm != null) nm.notify(ID_BREAK, b.build());
        } catch (Throwable t) {
            Log.w(TAG, "showBreakOver failed: " + t.getMessage());
        }
    }

    /**
     * Admin-sent message or an award. Uses the default coach channel; awards get high
     * priority and alert, other messages are low priority and silent. Distinct ids
     * so several messages can sit in the tray without colliding.
     */
    public void showMessage(String id, String type, String title, String body) {
        try {
            if (!canNotify()) return;
            ensureChannels();
            // A null type is never treated as an award. Any type starting with "award" counts as
            // one.
            boolean award = type != null && type.startsWith("award");
            NotificationCompat.Builder b = new NotificationCompat.Builder(app, CHANNEL_NUDGE)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title != null && !title.isEmpty() ? title : "Evroria")
                    .setContentText(body != null ? body : "")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body != null ? body : ""))
                    .setPriority(award ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_LOW)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setSilent(!award)
                    .setContentIntent(openAppIntent());
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // With no id, the same title and body give the same key, so a repeated message
                // replaces itself. String concatenation turns null parts into "null" rather than
                // failing.
                String key = id != null ? id : (title + body);
                // The remainder lies in -999..999, so the id is always 5000..5999, and Math.abs
                // cannot overflow here. For example, a hash of -1234 gives -234, then 234, so the
                // id is 5234. Different keys can land on the same id and replace each other.
                nm.notify(5000 + Math.abs(key.hashCode() % 1000), b.build());
            }
        } catch (Throwable t) {
            Log.w(TAG, "showMessage failed: " + t.getMessage());
        }
    }

    /** Dismiss the "break is over" notification. */
    public void cancelBreak() {
        try {
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(ID_BREAK);
        } catch (Throwable ignored) {}
    }

    public void cancel(String kind) {
        try {
            NotificationManager nm =
                    (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // A null kind, or any kind other than "outside", cancels the idle nudge.
            if ("outside".equals(kind)) nm.cancel(ID_OUTSIDE);
            else nm.cancel(ID_IDLE);
        } catch (Throwable t) {
            Log.w(TAG, "cancel failed: " + t.getMessage());
        }
    }

    /**
     * This clears only the two nudges. Break notices and messages stay in the tray.
     */
    public void cancelAll() {
        cancel("idle");
        cancel("outside");
    }

    private PendingIntent openAppIntent() {
        try {
            Intent open = new Intent(app, MainActivity.class);
            // NEW_TASK is required because this starts from outside an activity. CLEAR_TOP with
            // SINGLE_TOP reuses a running MainActivity instead of stacking another one.
            open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            open.putExtra("open_tab", "dialer");
            open.putExtra("from_coach", true);

            // The request code is fixed and the extras are identical on every call, so every coach
            // notification shares this one PendingIntent.
            return PendingIntent.getActivity(
                    app,
                    REQ_OPEN_APP,
                    open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } catch (Throwable t) {
            Log.w(TAG, "openAppIntent failed: " + t.getMessage());
            return null;
        }
    }

    /** Broadcast asking this app to start a break of the given length in minutes. */
    private PendingIntent breakIntent(int minutes) {
        try {
            Intent b = new Intent("com.evroria.crm.COACH_BREAK");
            // Restricts delivery to this app's own receivers.
            b.setPackage(app.getPackageName());
            b.putExtra("minutes", minutes);
            b.putExtra("reason", "nudge");
            // The request code depends on the break length, so each length has its own
            // PendingIntent. FLAG_UPDATE_CURRENT rewrites its extras each time.
            return PendingIntent.getBroadcast(
                    app, REQ_BREAK + minutes, b,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } catch (Throwable t) {
            Log.w(TAG, "breakIntent failed: " + t.getMessage());
            return null;
        }
    }

}
