/*
 * Holds the release-notes text shown to the user as a single string constant; the class has no
 * other behaviour.
 */
package com.evroria.crm.utils;

/**
 * Release notes text shown to the user.
 */
public final class ReleaseNotes {
    /**
     * No instances; TEXT is read statically.
     */
    private ReleaseNotes() {}

    /**
     * Three sections, each a title line followed by a blank line, with every item starting with a
     * bullet and ending in a newline. The final item has no trailing newline. Because the value is
     * built only from string literals, it is a compile-time constant and is copied into the code
     * that reads it, so callers must be recompiled when the text changes. Embedded quotes are
     * escaped.
     */
    public static final String TEXT =
        "WhatsApp calls counted right\n"
      + "\n"
      + "• Talk time is shown in two parts: SIM calls, and WhatsApp calls "
      + "(marked \"approx.\" — WhatsApp keeps no call log on the phone).\n"
      + "• A WhatsApp call during a SIM call (or a SIM call during a WhatsApp call) "
      + "is saved as two separate calls, each with its own time and number.\n"
      + "• A WhatsApp call that only rang is never counted as talk time; a missed "
      + "WhatsApp call seen only as a notification is saved as missed.\n"
      + "• WhatsApp calls without a number are saved too (add the outcome from "
      + "\"Calls need an outcome\").\n"
      + "• Your phone sends a daily call summary so the office can check that every "
      + "call reached the CRM.\n"
      + "\n"
      + "Calling made simpler\n"
      + "\n"
      + "• Call your clients by hand as often as you need — payment follow-ups, "
      + "ongoing talks, call backs. No limit, no warning.\n"
      + "• The auto-dialer never calls the same number twice in a day (only a call "
      + "back the customer asked for, 3 hours later). It skips anyone already called "
      + "today (by you or a colleague, from the app or the phone's own dialer) and "
      + "anyone you already spoke to today, also on WhatsApp.\n"
      + "• A missed call or a missed WhatsApp call does not stop the auto-dialer from "
      + "calling that number.\n"
      + "• Calls with your seniors, team leaders and colleagues are marked \"internal\": "
      + "they never create a lead and do not count as client talk time.\n"
      + "• Numbers on the Do-Not-Call list still cannot be called.\n"
      + "\n"
      + "Call accuracy update\n"
      + "\n"
      + "• One call = one record. Talk time always comes from your phone's own call log.\n"
      + "• Calls that ring while you are on another call (call waiting, promo calls, 2nd SIM) are "
      + "saved as \"rang during another call\" — no status page, they never take your real call's "
      + "name, time or recording.\n"
      + "• The status page is always for the call you were actually on.\n"
      + "• Recording runs from the start to the real end of the call, even with call waiting.\n"
      + "• Auto-dialer checks with the server before every dial and never re-dials a number on Resume.\n"
      + "• \"Calls need an outcome\" list on the home screen — nothing expires. Mark a call \"Personal\" from there.\n"
      + "• \"Recordings waiting\" with an \"Upload now\" button. A recording is removed from the phone "
      + "only after the server has it.\n"
      + "• Calls made offline, while the app was closed or the phone restarted reach the CRM once, "
      + "with the right time.";
}
