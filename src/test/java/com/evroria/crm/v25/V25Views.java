/*
 * Test helpers that read and drive screens built in code by walking the view tree. texts gathers
 * the visible text, find and field locate a view by exact text or hint, and tap clicks the nearest
 * view that listens. started, dialog, shows and open wait for activities, dialogs and answers
 * through StandIn.waitFor. All helpers are static and work from the decor view of an activity or
 * dialog window.
 */
package com.evroria.crm.v25;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evroria.crm.MainActivity;
import com.evroria.crm.R;
import com.evroria.crm.testing.StandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Predicate;

/** Test helper for the v25 screens, which build their views in code: texts shown, taps by text. */
final class V25Views {

    private V25Views() {}

    /** Every text shown under v, one per line. */
    static String texts(View v) {
        // A view that is not VISIBLE hides its whole subtree. Any TextView, Button and EditText
        // included, gives its own text and is not descended into. For example, a visible layout
        // holding TextViews A and B plus a gone C yields A and B, each followed by a newline.
        if (v == null || v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static String texts(Activity a) { return texts(a.getWindow().getDecorView()); }

    /** The first shown view whose text is exactly t, or null. */
    static TextView find(View v, String t) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        // The search is depth-first in child order, so the first match wins; contentEquals
        // compares characters, so styled text still matches.
        if (v instanceof TextView && t.contentEquals(((TextView) v).getText())) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView f = find(((ViewGroup) v).getChildAt(i), t);
            if (f != null) return f;
        }
        return null;
    }

    /** Taps the view showing t, or the nearest parent that listens for taps. */
    static void tap(View root, String t) {
        View v = find(root, t);
        // The failure message lists every shown text, to show what the screen held instead.
        if (v == null) throw new AssertionError("not shown: " + t + "\n" + texts(root));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        // An always-true condition gives StandIn.waitFor a single pass after the click, the same
        // settle step that main and open take.
        StandIn.waitFor(() -> true);
    }

    static void tap(Activity a, String t) { tap(a.getWindow().getDecorView(), t); }

    /** Waits until the activity shows t. */
    static boolean shows(Activity a, String t) { return StandIn.waitFor(() -> texts(a).contains(t)); }

    /** The app's start: MainActivity with the signed-in user, on the given tab. */
    static MainActivity main(int tab) {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No switch is made for nav_dashboard.
        if (tab != R.id.nav_dashboard) m.switchToTab(tab);
        StandIn.waitFor(() -> true);
        return m;
    }

    /** The next activity started for cls (others started before it are skipped). */
    static Intent started(Class<?> cls) {
        // Intents with no component, such as implicit ones, never match.
        return started(i -> i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName()));
    }

    static Intent started(Predicate<Intent> p) {
        Intent[] found = {null};
        StandIn.waitFor(() -> {
            // Each poll drains the started-activity queue. Intents that fail the predicate are
            // consumed and lost, so a later call cannot find them.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (p.test(i)) { found[0] = i; return true; }
            }
            return false;
        });
        // Thrown when waitFor ended without a match.
        if (found[0] == null) throw new AssertionError("not started");
        return found[0];
    }

    /** The shown text field with this hint. */
    static EditText field(View v, String hint) {
        // Unlike find, this checks no visibility before matching the hint.
        if (v instanceof EditText && hint.contentEquals(((EditText) v).getHint())) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText f = field(((ViewGroup) v).getChildAt(i), hint);
            if (f != null) return f;
        }
        return null;
    }

    static EditText field(Activity a, String hint) { return field(a.getWindow().getDecorView(), hint); }

    /** The dialog shown last, once it shows t. */
    static AlertDialog dialog(String t) {
        // The result of the wait is not checked: the latest dialog is returned either way, and
        // null when none was shown.
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(t));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String texts(AlertDialog d) { return texts(d.getWindow().getDecorView()); }

    /** Opens an activity from the intent the app started, and waits for its first answer. */
    static <T extends Activity> T open(Class<T> cls, Intent i) {
        // setup drives the activity through create, start and resume before the settle pass.
        T a = Robolectric.buildActivity(cls, i).setup().get();
        StandIn.waitFor(() -> true);
        return a;
    }
}
