package com.evroria.crm.utils;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.evroria.crm.PostCallActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Defers the post-call popup until the phone's lock screen is unlocked.
 *
 * Queued popups are opened on USER_PRESENT, or on SCREEN_ON when the user is
 * actually present, one at a time and spaced apart.
 */
public final class PostCallGate {

    /**
     * Static state lives for the whole process and is shared by every caller.
     */
    private static final String TAG = "PostCallGate";
    // Queued popups, capped at 20; the oldest is dropped beyond that.
    private static final List<Intent> pending = new ArrayList<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static BroadcastReceiver receiver;
    private static long lastLaunchAt = 0;

    private PostCallGate() {}

    /**
     * True when the screen is interactive and the keyguard is not locked.
     * Any failure counts as present.
     */
    public static boolean isUserPresent(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
            // A missing PowerManager counts as interactive and a missing KeyguardManager as
            // unlocked, so a missing service never holds a popup back.
            boolean interactive = pm == null || pm.isInteractive();
            boolean locked = km != null && km.isKeyguardLocked();
            return interactive && !locked;
        } catch (Throwable t) {
            return true;
        }
    }

    /** Number of popups waiting for unlock. */
    public static synchronized int pendingCount() { return pending.size(); }

    /** Drop any queued popup for this call. */
    public static synchronized void consume(String popupKey) {
        if (popupKey == null || popupKey.isEmpty()) return;
        for (int i = pending.size() - 1; i >= 0; i--) {
            // Walks from the end so that removing an entry does not skip the one after it.
            if (popupKey.equals(keyOf(pending.get(i)))) pending.remove(i);
        }
    }

    /**
     * The gate's dedupe key: the phone number plus the best known call start,
     * with no event type, so several events for one call collapse into one entry.
     */
    static String keyOf(Intent i) {
        if (i == null) return "";
        long start = CallStatusRules.bestStart(0,
                i.getLongExtra("call_start", 0),
                i.getLongExtra("call_end", 0),
                i.getIntExtra("duration", 0));
        return CallStatusRules.popupKey(i.getStringExtra("phone_number"), start);
    }

    /**
     * Hold this popup until unlock. A popup for a call that is already queued
     * or already handled is not queued again.
     */
    public static synchronized void defer(Context ctx, Intent popupIntent) {
        try {
            // The queued copy is launched later from the application context, and starting an
            // activity outside an activity needs FLAG_ACTIVITY_NEW_TASK.
            Intent copy = new Intent(popupIntent);
            copy.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Give the queued popup a stable client call id.
            if (!copy.hasExtra("client_call_id")) {
                copy.putExtra("client_call_id", UUID.randomUUID().toString());
            }
            // One popup per call.
            String k = keyOf(copy);
            for (Intent q : pending) {
                if (k.equals(keyOf(q))) {
                    Log.d(TAG, "Popup for " + k + " already queued");
                    return;
                }
            }
            // A call that was already handled must not come back on unlock.
            if (HandledCalls.isHandled(ctx, k)) {
                Log.d(TAG, "Popup for " + k + " already saved — not queued");
                return;
            }
            pending.add(copy);
            // The newest popup goes at the end, so index 0 is the oldest. The queue never holds
            // more than 20.
            if (pending.size() > 20) pending.remove(0);
            // Registered on the application context so the receiver does not depend on the
            // caller's lifetime. After the first success it is registered only once.
            ensureReceiver(ctx.getApplicationContext());
            Log.d(TAG, "Popup deferred until unlock (" + pending.size() + " waiting)");
        } catch (Throwable t) {
            Log.w(TAG, "defer failed: " + t.getMessage());
        }
    }

    private static void ensureReceiver(Context app) {
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                if (i == null) return;
                // USER_PRESENT fires on a real unlock. SCREEN_ON is accepted
                // only when the user is actually present.
                if (Intent.ACTION_USER_PRESENT.equals(i.getAction())
                    || (Intent.ACTION_SCREEN_ON.equals(i.getAction()) && isUserPresent(c))) {
                    // One unlock can deliver both SCREEN_ON and USER_PRESENT. The isShowing check
                    // and the 9 s spacing in launchNext stop the second delivery from opening a
                    // second popup at once.
                    main.postDelayed(() -> launchNext(c.getApplicationContext()), 600);
                }
            }
        };
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_USER_PRESENT);
        f.addAction(Intent.ACTION_SCREEN_ON);
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                app.registerReceiver(receiver, f, Context.RECEIVER_EXPORTED);
            } else {
                app.registerReceiver(receiver, f);
            }
        } catch (Throwable t) {
            Log.w(TAG, "registerReceiver failed: " + t.getMessage());
            // Cleared so the next defer tries to register again.
            receiver = null;
        }
    }

    private static void launchNext(Context app) {
        final Intent next;
        synchronized (PostCallGate.class) {
            if (pending.isEmpty()) return;
            // Nothing is rescheduled while locked. The next USER_PRESENT or SCREEN_ON starts the
            // queue again.
            if (!isUserPresent(app)) return;
            // Only one popup at a time, and spaced at least 9 s apart.
            if (PostCallActivity.isShowing
                || System.currentTimeMillis() - lastLaunchAt < 9000) {
                // Keeps polling every 3 s until the current popup closes and 9 s have passed since
                // the last launch.
                main.postDelayed(() -> launchNext(app), 3000);
                return;
            }
            // Taken off before the handled check, so a handled call is dropped, not retried.
            next = pending.remove(0);
            // The call may have been handled while the popup was waiting.
            if (HandledCalls.isHandled(app, keyOf(next))) {
                Log.d(TAG, "Deferred popup dropped — call already saved");
                main.postDelayed(() -> launchNext(app), 300);
                return;
            }
            // Stamped inside the lock and before the launch, so a launchNext running at the same
            // time already sees the 9 s spacing.
            lastLaunchAt = System.currentTimeMillis();
        }
        try {
            // Runs outside the lock. The entry has already been removed, so a failed start loses
            // this popup.
            app.startActivity(next);
            Log.d(TAG, "Deferred popup opened after unlock");
        } catch (Throwable t) {
            Log.w(TAG, "Deferred popup launch failed: " + t.getMessage());
        }
        // Anything still queued is tried again in a little while.
        synchronized (PostCallGate.class) {
            // Each launch schedules the next one, so the queue drains one popup at a time and at
            // least 9 s apart.
            if (!pending.isEmpty()) main.postDelayed(() -> launchNext(app), 3000);
        }
    }
}
