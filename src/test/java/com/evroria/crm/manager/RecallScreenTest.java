/*
 * Tests the re-call list against a StandIn server. The manager signs in, opens the Follow-ups tab
 * and then the re-call list. Each test watches the follow-up history query that the screen sends
 * as ranges, filters and sort change. Other tests follow taps through the call guard into a dialer
 * session, and through the CSV export into a share chooser. Queries are compared as text, so the
 * order of parameters in them is part of what is checked.
 */
package com.evroria.crm.manager;

import static com.evroria.crm.manager.Screens.find;
import static com.evroria.crm.manager.Screens.pick;
import static com.evroria.crm.manager.Screens.press;
import static com.evroria.crm.manager.Screens.request;
import static com.evroria.crm.manager.Screens.tap;
import static com.evroria.crm.manager.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.evroria.crm.MainActivity;
import com.evroria.crm.R;
import com.evroria.crm.fragments.RecallFragment;
import com.evroria.crm.testing.StandIn;
import com.evroria.crm.utils.CallGuardUi;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Re-call list (RecallFragment), opened from the Follow-ups tab (its rules: fragments/RecallRulesTest). */
@RunWith(RobolectricTestRunner.class)
public class RecallScreenTest {

    private StandIn s;
    private MainActivity a;
    private View root;

    @Before public void open() {
        // These static CallGuardUi switches are set before the activity is built, so the guard
        // takes its non-intercepted path with server refresh turned on.
        CallGuardUi.interceptForTests = false;
        CallGuardUi.serverRefreshEnabled = true;
        s = StandIn.start().signIn(StandIn.MANAGER, StandIn.MANAGER_PASSWORD);
        // Call and phone-state permissions are granted up front, so the call paths don't stop at a
        // permission request.
        shadowOf((android.app.Application) StandIn.app()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) a.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_followups);
        // The list button exists only once the Follow-ups fragment has inflated, hence the wait
        // before clicking it.
        StandIn.waitFor(() -> a.findViewById(R.id.btn_recall_list) != null);
        a.findViewById(R.id.btn_recall_list).performClick();
        root = Screens.screen(a, "Vikram Singh");
    }

    @After public void tearDown() { s.stop(); }

    /** Days from the query's from to its to. */
    private static long span(String query) throws Exception {
        // Pulls the two ten-character ISO dates out of the query and counts the days between them;
        // a range one week wide gives 7. The test fails if there is no from/to pair.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("from=([-0-9]{10})&to=([-0-9]{10})").matcher(query);
        assertTrue(query, m.find());
        return java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.parse(m.group(1)), java.time.LocalDate.parse(m.group(2)));
    }

    private String history() {
        // request keeps the last matching entry in the server log, so after several loads this
        // returns the query of the newest history request.
        return request(s, "GET", "/mobile/followups/history", null).query;
    }

    private String newHistory(Runnable action) {
        // Clearing the log first makes history() wait for the request this action causes rather
        // than an older one; settle then waits for the reload to render.
        s.server.clearRequests();
        action.run();
        String q = history();
        Screens.settle(root);
        return q;
    }

    @Test public void list_rangesStatusesAndToggles_reachTheStandIn() throws Exception {
        String first = history();
        // The default load asks for all statuses, any recall state, no talk minimum and newest
        // first, 200 rows per page.
        assertTrue(first, first.endsWith("&status=all&recalled=any&min_talk=0&sort=recent&perPage=200"));
        assertEquals(90, span(first));                                  // the last 90 days, to today
        assertTrue(find(root, "Meera Iyer") != null);
        assertTrue(find(root, "Missed · ") != null && find(root, "Never re-called · ") != null);
        assertTrue(((android.widget.TextView) root.findViewById(R.id.mgr_summary)).getText().toString().matches("\\d leads with a follow-up .*"));

        String week = newHistory(() -> tap(root, "7 days"));
        assertEquals(7, span(week));
        // Switching the range keeps the same to date; only from moves back.
        assertTrue(week.contains(first.substring(first.indexOf("&to="), first.indexOf("&status"))));
        assertTrue(newHistory(() -> tap(root, "Missed · ")).contains("&status=missed&"));
        // A second tap on the same Missed chip toggles it off, so the status goes back to all.
        assertTrue(newHistory(() -> tap(root, "Missed · ")).contains("&status=all&"));
        assertTrue(newHistory(() -> tap(root, "Never re-called · ")).contains("&recalled=never&"));
        // Filters stack: never-recalled stays on while the talk chip adds a 60-second minimum.
        assertTrue(newHistory(() -> tap(root, "Talked ≥ 1 min")).contains("&recalled=never&min_talk=60&"));
        // The All chip resets status, recall and talk minimum in one tap.
        assertTrue(newHistory(() -> tap(root, "All · ")).contains("&status=all&recalled=any&min_talk=0&"));

        // Custom range: the second date comes first, so the two are swapped.
        String q = newHistory(() -> {
            tap(root, "Custom…");
            ((DatePickerDialog) Screens.dialog()).updateDate(2025, 2, 10);
            press(DialogInterface.BUTTON_POSITIVE);
            ((DatePickerDialog) Screens.dialog()).updateDate(2025, 2, 1);
            press(DialogInterface.BUTTON_POSITIVE);
        });
        assertTrue(q, q.startsWith("from=2025-03-01&to=2025-03-10&"));
        // No seeded follow-up falls in the custom range, so the empty-state text shows.
        assertTrue(StandIn.waitFor(() -> find(root, "No follow-ups in this range.") != null));
    }

    @Test public void callOne_goesThroughTheCallGuard_intoADialerListSession() throws Exception {
        // Clears the guard checks already recorded, so wasChecked sees only this tap.
        CallGuardUi.CHECKS.clear();
        View call = Screens.all(root, View.class).stream()
                .filter(v -> "Call Vikram Singh".contentEquals(String.valueOf(v.getContentDescription()))).findFirst().get();
        call.performClick();
        assertTrue(CallGuardUi.wasChecked("Recall.callOne"));
        // Before calling, the guard asks the server about the phone, and the query carries the
        // lead id.
        assertTrue(request(s, "GET", "/mobile/can-call", "phone=9876500004").query.contains("lead_id=L4"));
        JSONObject start = new JSONObject(request(s, "POST", "/mobile/dialer/start", null).body);
        // A single-lead call still starts a list-mode session, and the bottom navigation then
        // moves to the dialer tab.
        assertEquals("list", start.getString("mode"));
        assertEquals("[\"L4\"]", start.getJSONArray("lead_ids").toString());
        assertEquals(R.id.nav_dialer, ((BottomNavigationView) a.findViewById(R.id.bottom_nav)).getSelectedItemId());
    }

    @Test public void callThisList_startsADialerSessionOverTheRowsInOrder() throws Exception {
        // Replays the screen's own history query to get the same rows, so the session's lead order
        // can be compared with RecallFragment.leadIds over them.
        JSONArray rows = s.call("GET", "/mobile/followups/history?" + history(), null).getJSONObject("data").getJSONArray("rows");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) list.add(rows.getJSONObject(i));
        root.findViewById(R.id.mgr_action_primary).performClick();
        // The primary action asks for confirmation before it starts the session.
        press(DialogInterface.BUTTON_POSITIVE);
        JSONObject start = new JSONObject(request(s, "POST", "/mobile/dialer/start", null).body);
        assertEquals(new JSONArray(RecallFragment.leadIds(list)).toString(), start.getJSONArray("lead_ids").toString());
        assertTrue(CallGuardUi.wasChecked("Recall.callList"));
    }

    @Test public void sort_byLongestConversation() {
        String q = newHistory(() -> {
            root.findViewById(R.id.mgr_action_secondary).performClick();
            // The secondary action opens a menu; item 0 leads to a second list, where item 2 sets
            // the sort to talk time.
            pick(0);
            pick(2);
        });
        assertTrue(q.contains("&sort=talk&"));
        assertTrue(StandIn.waitFor(() -> texts(root).indexOf("Meera Iyer") >= 0
                && texts(root).indexOf("Meera Iyer") < texts(root).indexOf("Vikram Singh")));   // 305 s before 110 s
    }

    @Test public void export_writesTheRangeAsCsv_andSharesItThroughTheFileProvider() throws Exception {
        root.findViewById(R.id.mgr_action_secondary).performClick();
        pick(1);
        String range = history();
        // The query begins "from=" plus a ten-character date, then "&to=" plus another, so offsets
        // 5–15 and 19–29 cut out the two dates.
        String from = range.substring(5, 15), to = range.substring(19, 29);
        // The export request uses the JSON format and the same range, with only the status filter.
        assertEquals("format=json&from=" + from + "&to=" + to + "&status=all", request(s, "GET", "/followups/export", null).query);
        Intent[] chooser = new Intent[1];
        // Polls the started activities until a chooser appears, keeping it in a one-element array
        // because the lambda cannot assign a local variable.
        assertTrue(StandIn.waitFor(() -> {
            Intent i = shadowOf(a).getNextStartedActivity();
            if (i != null && Intent.ACTION_CHOOSER.equals(i.getAction())) chooser[0] = i;
            return chooser[0] != null;
        }));
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.evroria.crm.files/exports/followups_" + from + "_" + to + ".csv", uri.toString());
        // The file is read back from the exports folder under the app's cache dir, the same path
        // the content URI names.
        String csv = new String(Files.readAllBytes(new File(a.getCacheDir(), "exports/followups_" + from + "_" + to + ".csv").toPath()),
                StandardCharsets.UTF_8);
        // The file starts with a UTF-8 byte-order mark and ends its header row with CRLF.
        assertTrue(csv.startsWith("\ufeffScheduled,Status,Lead,Phone,Company,Agent,Type,Note,Outcome,Lead status,Calls,Best talk (s),Last called,Last WhatsApp\r\n"));
        assertTrue(csv, csv.contains(",missed,Vikram Singh,9876500004,,Priya Shah,call,Call after salary date,"));
    }
}
