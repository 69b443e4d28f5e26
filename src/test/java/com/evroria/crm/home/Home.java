/*
 * Helpers shared by the home-screen tests. signedIn signs in through StandIn and then writes
 * preferences so that MainActivity skips its consent gate, one-time prompts, migrations and
 * what's-new dialog. start then builds the activity through Robolectric. After that, the tree
 * walkers (text, find, withText) and dialog read what is on screen, and they skip any view that is
 * not VISIBLE together with everything under it. idle moves the main looper's clock and settle
 * lets real time pass, so queued work and server answers can land. india has to run before start
 * whenever a test depends on IST dates.
 */
package com.evroria.crm.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evroria.crm.MainActivity;
import com.evroria.crm.data.PrefsManager;
import com.evroria.crm.testing.StandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.time.Duration;
import java.util.List;

/** Test helper for the home screens: a signed-in start of MainActivity, views and dialogs. */
public final class Home {

    /**
     * Only static helpers; the class is never instantiated.
     */
    private Home() {}

    /** Signed in with consent given; the one-time prompts and migrations count as done. */
    public static StandIn signedIn(String email, String password) {
        // Signing in comes first, so the flags written below are in place before any activity is
        // built.
        StandIn s = StandIn.start().signIn(email, password);
        // With consent already given, the consent gate stays closed.
        // consentGateHoldsTheAppUntilTheUserAgrees brings the gate back by writing an older
        // consent_version after this call.
        PrefsManager.getInstance(StandIn.app()).setConsentGiven();
        // Marking every prompt and both database migrations as done keeps their dialogs and
        // requests out of tests that don't exercise them. A test that does exercise one removes
        // just its key before start. commit, not apply, is used so the values are written before
        // the method returns.
        StandIn.app().getSharedPreferences("app_state", Context.MODE_PRIVATE).edit()
                .putBoolean("accessibility_prompted_this_session", true)
                .putBoolean("overlay_prompted_this_session", true)
                .putBoolean("recording_guide_shown", true)
                .putBoolean("db_migration_v2_done", true)
                .putBoolean("db_migration_v3_location_done", true).commit();
        // 33 is the code the what's-new check stores after showing its dialog (see
        // whatsNewShowsOnceAfterAnUpdate), so storing it here means no what's-new dialog appears
        // on start.
        StandIn.app().getSharedPreferences("yk_whats_new", Context.MODE_PRIVATE).edit()
                .putInt("seen_version_code", 33).commit();
        return s;
    }

    /**
     * setup drives the activity through create, start, postCreate, resume and visible, so the
     * activity is already on screen when this returns. Each call builds a new activity.
     */
    public static ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Unchecked cast to the caller's type. A wrong type fails with ClassCastException where the
     * result is used, and an unknown tag gives null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T frag(MainActivity a, String tag) {
        return (T) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Puts the phone in India, where the stand-in's days are (IST), and returns the zone it had.
     * Screens that keep a date formatter from class loading get it in the machine's own zone first.
     */
    public static java.util.TimeZone india() throws Exception {
        // Passing true to forName runs each class's static initialisers now, while the default
        // zone is still the machine's, so any formatter built at class loading keeps that zone.
        // Only after this is the default changed.
        for (Class<?> c : new Class<?>[]{com.evroria.crm.fragments.RecallFragment.class,
                com.evroria.crm.fragments.CalendarFragment.class}) {
            Class.forName(c.getName(), true, c.getClassLoader());
        }
        // The default zone is JVM-wide and would carry into later tests, so the old one is
        // returned for the caller to put back with TimeZone.setDefault.
        java.util.TimeZone was = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
        return was;
    }

    /** Lets answers in flight arrive (half a second) when a test checks that nothing more happens. */
    public static void settle() {
        // Bounded by 500 ms of wall-clock time, not looper time. Each pass hands control to
        // StandIn.waitFor with a condition that is already true, and waitFor decides how much work
        // runs in that pass.
        for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; ) StandIn.waitFor(() -> true);
    }

    /** Runs the main looper's clock forward. */
    public static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Every text under a view, one per line. */
    public static String text(View v) {
        // The result is built by a pre-order walk. For example, a layout holding TextViews "A" and
        // "B" gives "A\nB\n".
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    /**
     * Returning before the children are visited means an INVISIBLE or GONE view hides its whole
     * subtree. A view's own text is added before its children's.
     */
    private static void collect(View v, StringBuilder sb) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        // Buttons and EditTexts are TextViews too. Empty text still adds an empty line.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** The newest dialog on screen that shows this text, or null. */
    public static Dialog dialog(String shows) {
        // Walking the list from the end makes the most recently shown matching dialog win.
        List<Dialog> l = ShadowDialog.getShownDialogs();
        for (int i = l.size() - 1; i >= 0; i--) {
            Dialog d = l.get(i);
            // isShowing skips dialogs that were dismissed. The match is a substring test over the
            // whole window's text, so a title, message, button or list item can all match.
            if (d.isShowing() && text(d.getWindow().getDecorView()).contains(shows)) return d;
        }
        return null;
    }

    /** The selected bottom-bar tab. */
    public static int tab(MainActivity a) {
        // getSelectedItemId returns a menu id such as R.id.nav_dialer, not a position.
        return ((com.google.android.material.bottomnavigation.BottomNavigationView) a.findViewById(com.evroria.crm.R.id.bottom_nav)).getSelectedItemId();
    }

    /** Two active SIMs (Jio in slot 0, Airtel in slot 1), readable with READ_PHONE_STATE. */
    public static void dualSim() {
        // The permission is granted before the subscriptions are set, so the app's permission
        // check passes when it reads the list.
        shadowOf((android.app.Application) StandIn.app()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        // Slot indices 0 and 1 appear as SIM 1 and SIM 2 in the SIM chooser.
        // managerRowOpensTeamToolsAndHidesFromAgents expects item 1 to read "SIM 2: " followed by
        // the slot-1 display name.
        shadowOf(StandIn.app().getSystemService(android.telephony.SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setDisplayName("Jio").buildSubscriptionInfo(),
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setDisplayName("Airtel").buildSubscriptionInfo());
    }

    /** The first visible view of this type under root, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        // Pre-order depth-first search: root is tested before its children, the first match in
        // child order wins, and a non-visible view is skipped together with its subtree.
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(root)) return type.cast(root);
        // For a plain View, the instanceof test in the loop condition ends the loop immediately.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T f = find(((ViewGroup) root).getChildAt(i), type);
            if (f != null) return f;
        }
        return null;
    }

    /** The visible view under root whose text is exactly this. */
    public static View withText(View root, String text) {
        // Same visibility pruning as find.
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares the CharSequence from getText character by character, so styled
        // text matches too. Only the whole text counts here, unlike the substring match in dialog.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View f = withText(((ViewGroup) root).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
