package com.evroria.crm.utils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Android-free rules for the CRM call-status path, kept free of Android
 * dependencies so they can be unit-tested on a plain JVM.
 */
public final class CallStatusRules {

    /**
     * Dispositions that mean "the CALL didn't happen" → the status MUST be
     * not_answered. Connected dispositions are deliberately NOT here — they fall
     * through to the phone/agent verdict.
     */
    public static final Set<String> NOT_CONNECTED_OUTCOMES = new HashSet<>(Arrays.asList(
            "default_npc", "default_busy", "default_switched_off",
            "default_not_reachable", "default_ringing", "default_no_answer",
            "default_rnr", "default_invalid",
            "invalid", "npc", "busy", "switched_off", "not_reachable",
            "ringing", "no_answer", "rnr"));

    private CallStatusRules() { }

    /**
     * The call status to send.
     *
     * @param phoneSaysConnected    the phone's verdict that the call connected
     * @param agentToggledConnected the agent flipped the connected toggle
     * @param latestActionId        id of the latest call outcome (may be null)
     * @param latestRemark          value of the latest call outcome (may be null)
     * @return "connected" or "not_answered"
     *
     * A not-connected outcome (by id or value, case-insensitive) always yields
     * not_answered. Otherwise the agent's toggle inverts the phone's verdict.
     */
    public static String decide(boolean phoneSaysConnected, boolean agentToggledConnected,
                                String latestActionId, String latestRemark) {
        // Locale.US lowercasing keeps matching independent of the device locale; under a Turkish
        // locale "INVALID" would not lower to "invalid".
        String sub = latestActionId == null ? "" : latestActionId.toLowerCase(Locale.US);
        String rem = latestRemark == null ? "" : latestRemark.toLowerCase(Locale.US);
        // Explicit not-connected floor.
        if (NOT_CONNECTED_OUTCOMES.contains(sub) || NOT_CONNECTED_OUTCOMES.contains(rem)) {
            return "not_answered";
        }
        boolean connected;
        // The toggle acts as XOR. A phone verdict of connected plus a toggle gives not_answered,
        // and vice versa.
        if (agentToggledConnected) {
            connected = !phoneSaysConnected;
        } else {
            connected = phoneSaysConnected;
        }
        return connected ? "connected" : "not_answered";
    }

    /**
     * Epoch-ms → "yyyy-MM-dd HH:mm:ss" in the default time zone, or null for a
     * non-positive time.
     */
    public static String isoLocal(long epochMs) {
        if (epochMs <= 0) return null;
        // A new SimpleDateFormat per call avoids sharing that non-thread-safe class. Output uses
        // the device's default zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(epochMs));
    }

    /**
     * The truest call-start we can find, in priority order:
     *   1. the call-log row's date (when a row was found),
     *   2. lastCallStartMs,
     *   3. lastCallEndMs minus the duration,
     *   4. 0 — unknown.
     */
    public static long bestStart(long rowDateMs, long lastCallStartMs, long lastCallEndMs,
                                 int tbSec) {
        if (rowDateMs > 0) return rowDateMs;
        if (lastCallStartMs > 0) return lastCallStartMs;
        // Example: end 100000 with 30 s duration gives 70000. A negative duration is treated as 0.
        if (lastCallEndMs > 0) return lastCallEndMs - (long) Math.max(0, tbSec) * 1000L;
        return 0L;
    }

    /**
     * The popup's identity for one call: the last 10 digits of the phone + the
     * 30s bucket of the start time (bucket 0 when the start is unknown).
     */
    public static String popupKey(String phone, long bestStartMs) {
        // All non-digits are dropped, then only the last 10 digits are kept. A 12-digit number
        // loses its first two digits.
        String d = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        if (d.length() > 10) d = d.substring(d.length() - 10);
        // Starts of 30000 and 59999 share bucket 1. 60000 falls in bucket 2, so starts 1 ms apart
        // can get different keys.
        long bucket = bestStartMs > 0 ? bestStartMs / 30_000L : 0L;
        return d + ":" + bucket;
    }

    /**
     * Index of the row closest in time to [dateMs], or -1 when none sits inside
     * the ±60s radius. When the direction is known, only rows of that direction
     * (type 2 = outgoing, 1 = incoming) are considered.
     */
    public static int nearestRow(long[] rowDatesMs, int[] rowTypes, long dateMs,
                                 boolean directionIsOutgoing, boolean directionKnown) {
        // A non-positive date means the start is unknown, and nothing matches.
        if (dateMs <= 0 || rowDatesMs == null) return -1;
        int best = -1; long bestDelta = Long.MAX_VALUE;
        for (int i = 0; i < rowDatesMs.length; i++) {
            long delta = Math.abs(rowDatesMs[i] - dateMs);
            // The 60 s radius is inclusive.
            if (delta > 60_000) continue;
            if (directionKnown) {
                // rowTypes is read only when the direction is known. Type codes other than 1 and 2
                // then never match.
                boolean rowOut = rowTypes[i] == 2, rowIn = rowTypes[i] == 1;
                if (directionIsOutgoing && !rowOut) continue;
                if (!directionIsOutgoing && !rowIn) continue;
            }
            // Strict comparison, so the first index wins a tie in distance.
            if (delta < bestDelta) { bestDelta = delta; best = i; }
        }
        return best;
    }
}
