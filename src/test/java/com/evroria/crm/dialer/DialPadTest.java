/*
 * Robolectric tests for the Dialer tab's dial pad, driven through a DialerRig signed in as
 * StandIn.AGENT. Each test calls pad() to reach the pad, enters digits with type() and reads the
 * number back with display(). Server traffic is checked by counting logged /mobile/can-call
 * requests, and outgoing intents are taken from the shadow application with nextActivity. setUp
 * builds a new rig for each test and tearDown stops it, so no activity or server state carries
 * over between tests.
 */
package com.evroria.crm.dialer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evroria.crm.LeadDetailActivity;
import com.evroria.crm.R;
import com.evroria.crm.testing.StandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

/** The Dialer tab's dial pad, SIM chip and call-tracking chip. */
@RunWith(RobolectricTestRunner.class)
public class DialPadTest {

    /**
     * Indexed by digit value: KEYS[c - '0'] maps '7' to R.id.dialpad_7, so the order must stay 0
     * through 9.
     */
    private static final int[] KEYS = {R.id.dialpad_0, R.id.dialpad_1, R.id.dialpad_2, R.id.dialpad_3, R.id.dialpad_4,
            R.id.dialpad_5, R.id.dialpad_6, R.id.dialpad_7, R.id.dialpad_8, R.id.dialpad_9};

    private DialerRig rig;

    @Before public void setUp() { rig = new DialerRig(StandIn.AGENT, StandIn.AGENT_PASSWORD); }

    @After public void tearDown() { rig.stop(); }

    /**
     * Opens the Dialer tab, switches to the dial-pad sub-tab and fails at once if its container is
     * not visible, before any key is pressed.
     */
    private DialerRig pad() {
        rig.openDialer().click(R.id.tab_dial_pad);
        assertTrue(rig.shown(R.id.dial_pad_container));
        return rig;
    }

    private void type(String digits) {
        // Only the characters 0 to 9 work here. Any other character gives an index outside the
        // array and throws, which is why a plus sign comes only from a long press on zero.
        for (char c : digits.toCharArray()) rig.click(KEYS[c - '0']);
    }

    private String display() { return rig.text(R.id.dialpad_number_display); }

    @Test
    public void keysTypeLongPressZeroGivesPlusBackspaceDeletesAndLongPressClears() {
        pad();
        // A long press on zero before any digit gives the leading plus, so typing "919876"
        // afterwards reads "+919876".
        rig.view(R.id.dialpad_0).performLongClick();
        type("919876");
        assertEquals("+919876", display());
        rig.click(R.id.dialpad_backspace);
        assertEquals("+91987", display());
        // A long press on backspace empties the whole display, whereas a click drops one
        // character.
        rig.view(R.id.dialpad_backspace).performLongClick();
        assertEquals("", display());
    }

    @Test
    public void theTypedNumberIsCalledOnlyWhenTheCallGuardAllowsIt() throws Exception {
        pad();
        type("9876500002");
        rig.click(R.id.dialpad_call_btn);
        // The guard's check runs off the main thread, so the test polls until exactly one request
        // is logged. Its query carries only the phone, with no lead or dialer parameters.
        assertTrue(StandIn.waitFor(() -> rig.count("GET", "/mobile/can-call") == 1));
        assertEquals("phone=9876500002", rig.s.last("GET", "/mobile/can-call").query);
        // An ACTION_CALL intent is the sign that the guard allowed the call.
        assertTrue(StandIn.waitFor(() -> rig.nextActivity(Intent.ACTION_CALL) != null));

        // A number on the company's do-not-disturb list.
        rig.s.server.store().find("leads", "L1").put("number_list", new JSONObject().put("list", "dnd"));
        // Clears the first number; otherwise the new digits would be appended to it.
        rig.view(R.id.dialpad_backspace).performLongClick();
        type("9876500001");
        rig.click(R.id.dialpad_call_btn);
        // A second request shows the guard asks the server again on each press, so it picks up the
        // lead's new DND list entry.
        assertTrue(StandIn.waitFor(() -> rig.count("GET", "/mobile/can-call") == 2));
        assertTrue(StandIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("This number is on the DND list", message.getText().toString());
        // nextActivity already consumed the earlier call intent, so null here means this press
        // started no call.
        assertNull(rig.nextActivity(Intent.ACTION_CALL));
    }

    @Test
    public void theTypedNumberCanBeSavedAsALeadOrMessagedOnWhatsApp() {
        pad();
        type("98");
        // With only two digits typed, Add lead shows a toast instead of opening the lead screen.
        rig.click(R.id.btn_add_lead);
        assertEquals("Enter a number first to save it as a lead", ShadowToast.getTextOfLatestToast());
        type("76500009");
        rig.click(R.id.btn_add_lead);
        // The whole typed number reaches the lead screen in the unknown_phone extra.
        Intent lead = rig.nextActivity(LeadDetailActivity.class.getName());
        assertEquals("9876500009", lead.getStringExtra("unknown_phone"));
        rig.click(R.id.btn_whatsapp);
        // The messaging intent's data puts the 91 country code in front of the ten typed digits.
        assertEquals("https://wa.me/919876500009", rig.nextActivity(Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void typingSuggestsMatchingContactsAndATapFillsTheNumber() {
        // Rows are added after the rig's constructor cleared the static list and before the pad
        // opens, so the first lookup sees them.
        DialerRig.Phone.contacts.add(new String[]{"Neha Kulkarni", "+91 98765 00001"});
        DialerRig.Phone.contacts.add(new String[]{"Ravi Kumar", "98000 00003"});
        pad();
        type("98765");
        // Advances the main looper 300 ms so any lookup posted with a delay gets to run.
        DialerRig.idle(300);
        ViewGroup rows = (ViewGroup) rig.view(R.id.contact_suggestions_container);
        assertTrue(StandIn.waitFor(() -> rows.getChildCount() > 0));
        // Only one row matches: "+91 98765 00001" stripped to digits contains "98765", while
        // "9800000003" does not.
        assertEquals(1, rows.getChildCount());
        ViewGroup row = (ViewGroup) rows.getChildAt(0);
        assertEquals("Neha Kulkarni", ((TextView) row.getChildAt(0)).getText().toString());
        row.performClick();
        // The tap fills in the contact's number without its spaces and hides the suggestion list.
        assertEquals("+919876500001", display());
        assertFalse(rig.shown(R.id.contact_suggestions_scroll));
    }

    @Test
    public void theSimChipPicksTheCallingSim() {
        // With two active subscriptions the chip offers a choice and reads "Choose SIM" until one
        // is picked.
        shadowOf(rig.app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setDisplayName("Airtel").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setDisplayName("Jio").buildSubscriptionInfo());
        pad();
        assertEquals("Choose SIM", rig.text(R.id.sim_chip_text));
        rig.click(R.id.sim_chip);
        DialerRig.pick("SIM 2: Jio");
        // The list pick only selects an item; the positive button confirms it, and idle(0) runs
        // the posted update to the chip's text.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DialerRig.idle(0);
        assertEquals("SIM 2 · Jio", rig.text(R.id.sim_chip_text));
    }

    @Test
    public void theTrackingChipOpensAccessibilitySettingsWhileTrackingIsOff() {
        // Turned off before openDialer so the fragment reads the disabled state when it starts.
        rig.enableTrackAssist(false);
        rig.openDialer();
        assertEquals("Call tracking disabled - tap to enable", rig.text(R.id.dialer_track_status));
        rig.click(R.id.call_track_status_row);
        assertNotNull(rig.nextActivity(Settings.ACTION_ACCESSIBILITY_SETTINGS));

        rig.enableTrackAssist(true);
        // Pausing and resuming makes the fragment read the setting again. Once tracking is on, the
        // row stops being clickable.
        rig.controller.pause().resume();
        assertEquals("Call tracking is enabled", rig.text(R.id.dialer_track_status));
        assertFalse(rig.view(R.id.call_track_status_row).isClickable());
    }
}
