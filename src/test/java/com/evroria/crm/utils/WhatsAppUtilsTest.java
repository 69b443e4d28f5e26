/*
 * Checks formatPhoneForWhatsApp, which strips a number to its digits and makes sure it carries
 * exactly one country code, adding 91 when none is given.
 */
package com.evroria.crm.utils;

import org.junit.Test;

import static org.junit.Assert.*;

/** The wa.me number rule behind opening a lead's WhatsApp chat. */
public class WhatsAppUtilsTest {

    @Test public void numbersGetExactlyOneCountryCode() {
        assertEquals("919876543210", WhatsAppUtils.formatPhoneForWhatsApp("+91 98765-43210"));
        assertEquals("15550102030", WhatsAppUtils.formatPhoneForWhatsApp(" +1 (555) 010-2030"));
        // A 00 international prefix and a single leading trunk 0 are both removed before the
        // country code is checked.
        assertEquals("919876543210", WhatsAppUtils.formatPhoneForWhatsApp("0091 98765 43210"));
        assertEquals("919876543210", WhatsAppUtils.formatPhoneForWhatsApp("098765 43210"));
        assertEquals("919876543210", WhatsAppUtils.formatPhoneForWhatsApp("919876543210"));
        // Ten digits that happen to start with 91 still get 91 added, so the rule goes by length
        // and not by a leading 91.
        assertEquals("919123456789", WhatsAppUtils.formatPhoneForWhatsApp("9123456789"));
    }

    @Test public void numbersWithoutDigitsGiveEmpty() {
        // Null, empty, text without digits and a lone 0 all give an empty string, never null.
        for (String bad : new String[]{null, "", "n/a", "0"}) {
            assertEquals(bad, "", WhatsAppUtils.formatPhoneForWhatsApp(bad));
        }
    }
}
