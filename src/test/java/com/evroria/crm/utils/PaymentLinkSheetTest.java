/*
 * Checks PaymentLinkSheet on a real PendingOutcomesActivity under Robolectric. show returns false
 * and opens nothing when the JSON has no url. With a url it shows a dialog and runs the close
 * callback exactly once, however many times the dialog is dismissed. reasonText turns a reason
 * code into readable text.
 */
package com.evroria.crm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.evroria.crm.PendingOutcomesActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PaymentLinkSheetTest {

    @Test public void sheetShowsTheLinkAndClosesOnce() throws Exception {
        PendingOutcomesActivity a = Robolectric.buildActivity(PendingOutcomesActivity.class).setup().get();
        int[] closed = {0};
        // Without a "url", show returns false and opens no dialog, so the callback is never run.
        assertFalse(PaymentLinkSheet.show(a, new JSONObject().put("amount", 4999), () -> closed[0]++));

        assertTrue(PaymentLinkSheet.show(a, new JSONObject().put("url", "https://pay.example/x1").put("amount", 4999),
                () -> closed[0]++));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The dialog is dismissed twice, and the main looper is idled so any posted callback runs
        // before the count is checked. The count is still 1.
        d.dismiss();
        d.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, closed[0]);
    }

    @Test public void reasonTextIsEmptyOnlyWhenThereIsNoReason() {
        // Null and the text "null" give "". An unknown code is still shown, with its underscores
        // turned into spaces.
        assertEquals("", PaymentLinkSheet.reasonText(null));
        assertEquals("", PaymentLinkSheet.reasonText("null"));
        assertFalse(PaymentLinkSheet.reasonText("not_configured").isEmpty());
        assertTrue(PaymentLinkSheet.reasonText("some_new_code").contains("some new code"));
    }
}
