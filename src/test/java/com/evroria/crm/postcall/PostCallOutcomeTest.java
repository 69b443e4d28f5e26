package com.evroria.crm.postcall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CallLog;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evroria.crm.PostCallActivity;
import com.evroria.crm.R;
import com.evroria.crm.testing.StandIn;
import com.evroria.crm.utils.PipelineRules;
import com.evroria.crm.v25.V25State;
import com.google.android.material.chip.Chip;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/** Outcome cards, each outcome's sub-form and its checks, follow-up scheduling, voice note and templates. */
@RunWith(RobolectricTestRunner.class)
public class PostCallOutcomeTest extends PostCallBase {

    /**
     * Always the same lead call; only the client call id changes, so each test's submission can be
     * told apart.
     */
    private PostCallActivity leadCall(String cid) throws Exception {
        return open(trackerIntent("L1", "Neha Kulkarni", "9876500001", 95, true, cid)).get();
    }

    /** Taps submit; the check must stop it with this message before anything is sent. */
    private void refused(PostCallActivity a, String message) {
        // The request count is taken before the tap. An equal count 100 ms later shows nothing was
        // sent, and an enabled button shows the form can be tried again.
        int before = s.requests().size();
        view(a, R.id.btn_submit).performClick();
        idleFor(100);
        assertEquals(message, toast());
        assertEquals(before, s.requests().size());
        assertTrue(view(a, R.id.btn_submit).isEnabled());
    }

    @Test
    public void cardsFollowDirectionAndTheConnectedToggle() throws Exception {
        PostCallActivity a = leadCall("cid-o1");
        // Without a pipeline sync, an answered outgoing lead call gets these built-in cards.
        assertEquals(Arrays.asList("Follow-up", "Sale closed", "Not interested now", "Don't call me",
                "Language Barrier", "Wrong number"), cards(a));

        // The toggle swaps in the not-connected cards and clears the pick, so submit is disabled
        // again.
        find(a, "Didn't connect?").performClick();
        assertEquals(Arrays.asList("Busy", "NPC", "Switched Off", "Not Reachable", "Invalid number"), cards(a));
        assertEquals("❌  Not connected", find(a, "Not connected").getText().toString());
        assertFalse(view(a, R.id.btn_submit).isEnabled());
        pick(a, "Busy");
        assertTrue(shows(a, "Noted — the lead comes back for another try automatically."));
        JSONObject body = submitTo(a, R.id.btn_submit, "/mobile/call/log");
        assertEquals("default_busy", body.getString("outcome"));
        assertEquals("not_answered", body.getString("call_status"));   // the agent's toggle wins over the talk time
        // With no typed notes, the notes are just the disposition line.
        assertEquals("Disposition: Busy", body.getString("notes"));
    }

    @Test
    public void personalCardSavesThePersonalMark() throws Exception {
        // A pending incoming call of 50 s with no lead, so the Personal card is offered.
        PostCallActivity a = open(pendingPage("cid-o2", "9812000001", "", "", 50, "incoming")).get();
        pick(a, "Personal");
        assertEquals("Save as personal", text(a, R.id.btn_submit));
        assertTrue(shows(a, "Kept out of your talk time and reports. No lead is created."));

        JSONObject body = submitTo(a, R.id.btn_submit, "/mobile/call/log");
        assertEquals(1, body.getInt("is_personal"));
        assertEquals(1, body.getInt("personal_confirmed"));
        assertEquals("Personal call", body.getString("notes"));
        // A personal save carries no outcome, and its incoming type is sent as the inbound
        // direction.
        assertFalse(body.has("outcome"));
        assertEquals("inbound", body.getString("direction"));
    }

    @Test
    public void saleNeedsAnAmountAndSendsItsPaymentDetails() throws Exception {
        PostCallActivity a = leadCall("cid-o3");
        pick(a, "Sale closed");
        refused(a, "Enter the amount agreed with the client (₹)");

        input(a, "Amount agreed with client (₹)").setText("25000");
        input(a, "Plan / product sold (e.g. Premium 3 months)").setText("3BHK Tower B");
        // The chips become plan_months 6, mode "link" and an expected date three days out.
        pick(a, "6 months");
        pick(a, "Payment link");
        pick(a, "In 3 days");

        JSONObject body = submitTo(a, R.id.btn_submit, "/mobile/call/log");
        assertEquals("default_sale_closed", body.getString("outcome"));
        // The amount goes out twice: as the string conversion_amount and as a number inside the
        // sale object.
        assertEquals("25000", body.getString("conversion_amount"));
        JSONObject sale = body.getJSONObject("sale");
        assertEquals(25000.0, sale.getDouble("amount"), 0.001);
        assertEquals("3BHK Tower B", sale.getString("plan_name"));
        assertEquals(6, sale.getInt("plan_months"));
        assertEquals("link", sale.getString("mode"));
        // The expected date is computed the same way, in local time, and formatted year-month-day.
        Calendar in3 = Calendar.getInstance();
        in3.add(Calendar.DAY_OF_YEAR, 3);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(in3.getTime()), sale.getString("expected_at"));
    }

    @Test
    public void notInterestedTakesAnOptionalOrAPipelineReason() throws Exception {
        PostCallActivity a = leadCall("cid-o4");
        pick(a, "Not interested now");
        pick(a, "Not related");
        JSONObject body = submitTo(a, R.id.btn_submit, "/mobile/call/log");
        // Notes join the card text, an em dash and the reason, then " | Disposition: " and the
        // card.
        assertEquals("Not interested now — Not related | Disposition: Not interested now", body.getString("notes"));
        assertEquals("Not related", body.getString("lost_reason"));

        // A pipeline's "lost with reason" card needs one of the pipeline's lost reasons.
        close(a);
        boolean[] synced = {false};
        // After the sync, the second lead's pipeline supplies the cards and its lost reasons.
        V25State.refresh(StandIn.app(), () -> synced[0] = true);
        StandIn.waitFor(() -> synced[0]);
        PostCallActivity b = open(trackerIntent("L2", "Arjun Patil", "9876500002", 70, true, "cid-o4b")).get();
        pick(b, "Not interested");
        assertTrue(shows(b, "🙅  Not interested — why?"));
        // The built-in reason is not offered here; the pipeline's reasons replace it.
        assertFalse(shows(b, "Not related"));
        refused(b, "Select why the client is not interested");
        pick(b, "Bought elsewhere");
        body = submitTo(b, R.id.btn_submit, "/mobile/call/log");
        assertEquals("L2", body.getString("lead_id"));
        // The pipeline's key is sent as outcome_key beside the default outcome.
        assertEquals("not_interested", body.getString("outcome_key"));
        assertEquals("default_not_interested", body.getString("outcome"));
        assertEquals("Not interested — Bought elsewhere | Disposition: Not interested", body.getString("notes"));
        assertEquals("Bought elsewhere", body.getString("lost_reason"));
    }

    @Test
    public void languageBarrierNeedsTheLanguageOrNotSure() throws Exception {
        PostCallActivity a = leadCall("cid-o5");
        pick(a, "Language Barrier");
        refused(a, "Enter the client's language or tap 'Not sure'");
        // Not sure satisfies the check in place of a typed language.
        pick(a, "Not sure");
        ((EditText) view(a, R.id.et_notes)).setText("spoke only Kannada");
        JSONObject body = submitTo(a, R.id.btn_submit, "/mobile/call/log");
        // Notes are built in order: language, the typed notes, then the disposition.
        assertEquals("Language: Not sure | spoke only Kannada | Disposition: Language Barrier", body.getString("notes"));
        assertEquals("Language barrier", body.getString("lost_reason"));
    }

    @Test
    public void doNotCallNeedsAReasonAndAQuickReasonFillsIt() throws Exception {
        PostCallActivity a = leadCall("cid-o6");
        pick(a, "Don't call me");
        refused(a, "Tap a reason or type why they don't want calls");
        // A quick reason fills the reason, which is sent as both dnc_reason and lost_reason.
        pick(a, "Rude / abusive");
        JSONObject body = submitTo(a, R.id.btn_submit, "/mobile/call/log");
        assertEquals("Rude / abusive", body.getString("dnc_reason"));
        assertEquals("Rude / abusive", body.getString("lost_reason"));
        assertEquals("DNC reason: Rude / abusive | Disposition: Don't call me", body.getString("notes"));
        assertEquals("default_dnc", body.getString("outcome"));
    }

    @Test
    public void newEnquiryFromAnUnknownCallerKeepsTheRequirement() throws Exception {
        // An unknown incoming caller of 80 s from the monitor gets the enquiry cards and a
        // Personal card.
        PostCallActivity a = open(monitorPopup("63", "9812000002", CallLog.Calls.INCOMING_TYPE, 80)).get();
        assertEquals(Arrays.asList("New enquiry", "Follow-up", "Existing client / support", "Sale closed",
                "Not interested now", "Don't call me", "Wrong number / Spam", "Personal"), cards(a));
        pick(a, "New enquiry");
        assertTrue(shows(a, "This number is saved as a new lead (add a name above)."));
        input(a, "What are they looking for? (optional)").setText("2BHK near Wakad");
        ((EditText) view(a, R.id.et_lead_name)).setText("Sameer Kale");
        JSONObject body = submitTo(a, R.id.btn_submit, "/mobile/call/log");
        assertEquals("Requirement: 2BHK near Wakad | Disposition: New enquiry", body.getString("notes"));
        assertEquals("Sameer Kale", body.getString("lead_name"));
        assertEquals("incoming", body.getString("call_type"));
        assertEquals("connected", body.getString("call_status"));
        // The client call id is built from the row id and the row's date, as cl-63-D for row 63
        // dated D.
        assertEquals("cl-63-" + FakeCallLog.rows.get(0)[4], body.getString("client_call_id"));
        assertEquals("63", body.getString("calllog_row_id"));
    }

    @Test
    public void callBackLaterPresetsAFollowUpInAnHour() throws Exception {
        // A missed row with no talk time.
        PostCallActivity a = open(monitorPopup("64", "9812000003", CallLog.Calls.MISSED_TYPE, 0)).get();
        assertEquals("Missed call", text(a, R.id.tv_hero_overline));
        assertEquals("Missed", text(a, R.id.tv_status_badge));
        assertEquals(Arrays.asList("Call back now", "Call back later", "No action needed",
                "Wrong number / Spam", "Personal"), cards(a));
        assertFalse(shows(a, "Actually answered?"));   // a missed row offers no toggle
        // The time is taken before the pick, so the hour-ahead follow-up is measured from a point
        // no later than the card's own clock.
        long before = System.currentTimeMillis();
        pick(a, "Call back later");
        CheckBox fu = view(a, R.id.cb_schedule_followup);
        assertTrue(fu.isChecked());
        // The box is ticked and locked because this card requires a follow-up.
        assertFalse(fu.isEnabled());
        assertEquals("Schedule a follow-up (required)", fu.getText().toString());
        assertTrue(((Chip) view(a, R.id.chip_fu_1h)).isChecked());
        assertEquals(View.VISIBLE, view(a, R.id.tv_selected_datetime).getVisibility());

        JSONObject body = submitTo(a, R.id.btn_submit, "/mobile/call/log");
        long at = PipelineRules.parseServerTime(body.getString("followup_at")).getTime();
        // The follow-up must land within 61 s of one hour after the pick.
        assertTrue(Math.abs(at - (before + 3_600_000L)) < 61_000);
        assertEquals("default_callback", body.getString("outcome"));
        assertEquals("not_answered", body.getString("call_status"));
    }

    @Test
    public void followUpIsScheduledByQuickChipOrByDateAndTime() throws Exception {
        PostCallActivity a = leadCall("cid-o9");
        pick(a, "Follow-up");
        assertEquals(View.VISIBLE, view(a, R.id.followup_datetime_container).getVisibility());
        // Follow-up requires a time, so the save is refused until one is chosen.
        refused(a, "Pick when to call next (tap a quick chip or choose a date and time)");
        ((CheckBox) view(a, R.id.cb_schedule_followup)).setChecked(false);
        // Unticking is answered with this toast.
        assertEquals("A follow-up time is needed for this outcome", toast());
        view(a, R.id.chip_fu_tomorrow).performClick();
        // The tomorrow chip sets the time to 10:00.
        assertTrue(text(a, R.id.tv_selected_datetime).endsWith(" 10:00"));

        // A date in the past is refused; a date and a time from the pickers replace the chip.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -2);
        pickDate(a, c);
        // Two days back is refused; adding 7 below moves the date five days ahead.
        refused(a, "Follow-up time must be in the future");
        c.add(Calendar.DAY_OF_YEAR, 7);
        pickDate(a, c);
        view(a, R.id.btn_select_time).performClick();
        // The time button's dialog is the latest one shown.
        TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
        tp.updateTime(16, 30);
        tp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(20);
        // Choosing a date and a time clears the quick chip.
        assertFalse(((Chip) view(a, R.id.chip_fu_tomorrow)).isChecked());
        ((EditText) view(a, R.id.et_followup_notes)).setText("send the floor plan first");

        JSONObject body = submitTo(a, R.id.btn_submit, "/mobile/call/log");
        // c keeps the current seconds, so the expected 16:30 is compared within a minute.
        c.set(Calendar.HOUR_OF_DAY, 16);
        c.set(Calendar.MINUTE, 30);
        long at = PipelineRules.parseServerTime(body.getString("followup_at")).getTime();
        assertTrue(Math.abs(at - c.getTimeInMillis()) < 60_000);
        assertEquals("send the floor plan first", body.getString("followup_note"));
    }

    /**
     * Opens the date dialog, sets the calendar's day, confirms, then idles 20 ms so the activity
     * applies it.
     */
    private static void pickDate(PostCallActivity a, Calendar c) {
        view(a, R.id.btn_select_date).performClick();
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as DatePickerDialog.updateDate expects.
        dp.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(20);
    }

    @Test
    public void voiceNoteIsAppendedToTheNotes() throws Exception {
        PostCallActivity a = leadCall("cid-o10");
        ((EditText) view(a, R.id.et_notes)).setText("call at 5");
        view(a, R.id.btn_voice_note).performClick();
        // The recognizer is started for a result, so the intent is read from that record.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        assertEquals("en-IN", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        Intent spoken = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("send the brochure")));
        // Feeding the result back appends the first recognized phrase after the typed notes with
        // one space.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, spoken);
        assertEquals("call at 5 send the brochure", text(a, R.id.et_notes));
    }

    @Test
    public void whatsAppTemplatesComeFromTheServerFilledForTheLead() throws Exception {
        PostCallActivity a = leadCall("cid-o11");
        view(a, R.id.btn_whatsapp).performClick();
        // Waits until the templates were fetched, then 100 ms more so the sheet is built.
        StandIn.waitFor(() -> s.last("GET", "/mobile/templates") != null && idleFor(100));
        Dialog sheet = ShadowDialog.getLatestDialog();
        View root = sheet.getWindow().getDecorView();
        assertFalse(texts(root, "To Neha Kulkarni").isEmpty());
        for (String name : new String[]{"Brochure", "Site visit", "Missed you", "Blank chat"}) {
            assertFalse(name, texts(root, name).isEmpty());
        }
        ((View) texts(root, "Brochure").get(0).getParent()).performClick();
        // The chat link may be started from the application or from the activity, so both shadows
        // are checked.
        Intent wa = shadowOf((android.app.Application) StandIn.app()).getNextStartedActivity();
        if (wa == null) wa = shadowOf(a).getNextStartedActivity();
        String url = wa.getData().toString();
        // The link carries the number with its country code.
        assertTrue(url, url.startsWith("https://wa.me/919876500001?text="));
        assertEquals("Hi Neha Kulkarni, here is the brochure for Sunrise Homes.\nCall me with any questions.",
                java.net.URLDecoder.decode(url.substring(url.indexOf("text=") + 5), "UTF-8"));
        // The sheet closes once a template is chosen.
        assertFalse(sheet.isShowing());
    }
}
