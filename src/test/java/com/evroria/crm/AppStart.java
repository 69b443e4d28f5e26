/*
 * Starts the app's launcher under Robolectric and prints the visible texts of each screen it
 * reaches. The server URL is stored in prefs before anything is built. If MainActivity finishes
 * and starts another activity, that activity is built and printed instead. When an email is given
 * and the screen is LoginActivity, it fills the form, clicks sign-in, runs the looper for five
 * seconds and prints whichever screen follows.
 */
package com.evroria.crm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evroria.crm.data.PrefsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric, its host here (not part of the test suite: surefire's
 * name patterns leave it out). Starts the launcher activity against the back end named by
 * -Dcrm.server and prints the texts its first screen shows; with -Dcrm.email and
 * -Dcrm.password it signs in on that screen and prints the screen that follows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Without -Dcrm.server it points at port 8080 on the local host.
        String server = System.getProperty("crm.server", "http://127.0.0.1:8080");
        // Stored before MainActivity is built, so the first screen and its requests already use
        // this server.
        PrefsManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
                .setServerUrl(server);

        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(screen).getNextStartedActivity();
        // A launcher that hands off (finishes and starts another screen) is replaced by the screen
        // it started. If it keeps itself, it is printed as it is.
        if (screen.isFinishing() && next != null) screen = launch(next);
        print(screen);

        String email = System.getProperty("crm.email");
        // Sign-in is attempted only when an email was passed and the first screen really is the
        // login form.
        if (email == null || !(screen instanceof LoginActivity)) return;
        ((EditText) screen.findViewById(R.id.server_url_input)).setText(server);
        ((EditText) screen.findViewById(R.id.email_input)).setText(email);
        ((EditText) screen.findViewById(R.id.password_input)).setText(System.getProperty("crm.password", ""));
        screen.findViewById(R.id.login_button).performClick();
        // The condition is always false, so this always runs the full 5000 ms.
        settle(() -> false, 5000);
        next = shadowOf(screen).getNextStartedActivity();
        // No started activity means the sign-in did not move on, so the login screen is printed
        // again, for example with its error text.
        if (next == null) { print(screen); return; }
        print(launch(next));
    }

    private static Activity launch(Intent intent) throws Exception {
        // Loads the target class by name. asSubclass throws ClassCastException if the component is
        // not an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        settle(() -> false, 3000);
        return a;
    }

    /** Runs the main looper while the app's background requests come back. */
    private static void settle(java.util.function.BooleanSupplier done, long ms) throws InterruptedException {
        // Until the deadline passes, it drains queued main-looper tasks and then sleeps 50 ms, so
        // that replies posted from background threads get picked up on the next pass.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void print(Activity a) {
        System.out.println("== " + a.getClass().getSimpleName());
        texts(a.getWindow().getDecorView());
        // Only the most recent dialog is printed, and only while it is still showing.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("== dialog");
            texts(d.getWindow().getDecorView());
        }
    }

    private static void texts(View v) {
        // Returning here also skips every child of a view that is not visible.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty field falls back to its hint. Editable fields print in brackets so they can
            // be told apart from labels.
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.toString().trim().length() > 0) {
                System.out.println((v instanceof EditText ? "[" + s + "]" : s.toString().trim()));
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i));
        }
    }
}
