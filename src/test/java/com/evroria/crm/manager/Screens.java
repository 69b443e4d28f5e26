/*
 * Shared Robolectric helpers for the manager screen tests. They start the app on a tab, wait for a
 * fragment to show, locate visible views by their text, click them, drive the latest dialog, and
 * wait for requests to appear in the StandIn server log. All waiting goes through StandIn.waitFor
 * with a condition, and most helpers fail the test by assertion instead of returning null. Text
 * lookups walk the view tree depth-first and skip any hidden view together with its children.
 */
package com.evroria.crm.manager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evroria.crm.MainActivity;
import com.evroria.crm.R;
import com.evroria.crm.testing.StandIn;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Test helper for the manager sub-screens: start the app, open a screen, find and tap texts. */
final class Screens {

    private Screens() {}

    /** The app after sign-in, on its More tab. */
    static MainActivity startOnMore() {
        // setup takes the activity through create, start and resume before the tab is switched.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) a.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_more);
        // menu_performance appearing is taken as the sign that the More tab has inflated.
        StandIn.waitFor(() -> a.findViewById(R.id.menu_performance) != null);
        return a;
    }

    /** The sub-screen on top (its view), once it shows text. */
    static View screen(MainActivity a, String shows) {
        // Only the fragment container is searched, so text in the bottom navigation cannot end the
        // wait.
        assertTrue("screen never showed: " + shows, StandIn.waitFor(() -> find(a.findViewById(R.id.fragment_container), shows) != null));
        return a.findViewById(R.id.fragment_container);
    }

    /** All visible texts under root, in layout order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out, new ArrayList<>());
        return out;
    }

    /** The first visible TextView showing exactly text, else the first whose text starts with it, or null. */
    static TextView find(View root, String prefix) {
        List<TextView> views = new ArrayList<>();
        collect(root, new ArrayList<>(), views);
        // An exact match wins over a prefix match; with rows "Missed · 3" and "Missed",
        // find("Missed") returns the second.
        for (TextView t : views) if (t.getText().toString().equals(prefix)) return t;
        for (TextView t : views) if (t.getText().toString().startsWith(prefix)) return t;
        return null;
    }

    /** Clicks the view (or its clickable parent) showing text starting with prefix; waits for the reload. */
    static void tap(View root, String prefix) {
        View v = find(root, prefix);
        assertNotNull("no view shows: " + prefix, v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        settle(root);
    }

    /** Waits until the screen's load (if any) has finished and rendered. */
    static void settle(View root) {
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipe = root.findViewById(R.id.mgr_swipe);
        // A screen without mgr_swipe counts as settled at once; the view is looked up a single
        // time, before the wait starts.
        assertTrue("still loading", StandIn.waitFor(() -> swipe == null || !swipe.isRefreshing()));
    }

    private static void collect(View v, List<String> texts, List<TextView> views) {
        // A view that is not visible is pruned together with its whole subtree.
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) { texts.add(((TextView) v).getText().toString()); views.add((TextView) v); }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts, views);
        }
    }

    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return d;
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the latest dialog, framework or AppCompat. */
    static void press(int which) {
        Dialog d = dialog();
        // Both the AppCompat and the framework AlertDialog are handled; any other Dialog type
        // fails the cast.
        View b = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
        b.performClick();
        StandIn.waitFor(() -> true);
    }

    /** Picks list item i of the latest dialog. */
    static void pick(int i) {
        Dialog d = dialog();
        android.widget.ListView lv = d instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) d).getListView() : ((android.app.AlertDialog) d).getListView();
        // With a null view, performItemClick still fires the list's item listener for position i.
        lv.performItemClick(null, i, lv.getItemIdAtPosition(i));
        StandIn.waitFor(() -> true);
    }

    /** Types into the n-th text field of the latest dialog. */
    static void type(int n, String text) {
        // n counts EditTexts in layout order across the dialog's decor view, so 0 is the first
        // field.
        all(dialog().getWindow().getDecorView(), android.widget.EditText.class).get(n).setText(text);
    }

    /** Views of a type under root, in layout order. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        // The root is included when it matches, and unlike collect this walk ignores visibility.
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    /** Waits until a request with this method and path (and query start, when given) has reached the stand-in. */
    static com.evroria.stub.Server.Logged request(StandIn s, String method, String path, String queryPart) {
        com.evroria.stub.Server.Logged[] hit = new com.evroria.stub.Server.Logged[1];
        assertTrue("never reached the stand-in: " + method + " " + path + " " + queryPart, StandIn.waitFor(() -> {
            // Every poll scans the whole log and keeps the last match, so repeated calls return
            // the latest entry logged. queryPart is matched as a substring anywhere in the query,
            // not only at its start.
            for (com.evroria.stub.Server.Logged l : s.requests()) {
                if (l.method.equals(method) && l.path.equals(path)
                        && (queryPart == null || (l.query != null && l.query.contains(queryPart)))) hit[0] = l;
            }
            return hit[0] != null;
        }));
        return hit[0];
    }

    static JSONObject body(StandIn s, String method, String path) throws Exception {
        // The logged body is parsed as a JSON object, so a non-JSON body throws.
        return new JSONObject(request(s, method, path, null).body);
    }
}
