package com.evroria.crm.utils;

import java.util.Locale;

/**
 * Formatting for the SIM vs WhatsApp talk-time split on a call row. The WhatsApp
 * figure is always labeled as approximate, together with its confidence.
 */
public final class TalkSplit {

    private TalkSplit() {}

    /** Duration text such as 45s / 1m 12s / 1h 05m. */
    public static String fmt(int sec) {
        // Negative input is clamped to 0, giving "0s".
        int s = Math.max(0, sec);
        if (s < 60) return s + "s";
        int m = s / 60;
        if (m < 60) return m + "m " + (s % 60) + "s";
        int h = m / 60;
        // The hour form drops seconds, so 3725 gives "1h 02m".
        return h + "h " + String.format(Locale.US, "%02d", m % 60) + "m";
    }

    /** The label for a qualified WhatsApp-derived duration, or "" if not qualified. */
    public static String confidenceWord(String waConfidence) {
        if ("timer_seen".equals(waConfidence)) return "timer seen";
        if ("audio_only".equals(waConfidence)) return "audio only";
        if ("manual".equals(waConfidence)) return "entered by agent";
        // An unrecognised or null confidence yields "", so the row shows just "(approx.)".
        return "";
    }

    /**
     * The full SIM-vs-WhatsApp line for a call row, or just the SIM part when
     * the WhatsApp duration is {@code 0}.
     *
     * e.g. {@code SIM 1m 20s · WhatsApp ≈ 1m 12s (approx., timer seen)}
     */
    public static String line(int simSec, int waSec, String waConfidence) {
        StringBuilder out = new StringBuilder("SIM ").append(fmt(simSec));
        // A zero or negative WhatsApp duration leaves only the SIM part.
        if (waSec > 0) {
            String conf = confidenceWord(waConfidence);
            out.append(" · WhatsApp ≈ ").append(fmt(waSec))
                    .append(" (approx.").append(conf.isEmpty() ? "" : ", " + conf).append(')');
        }
        return out.toString();
    }

    /** A compact {@code m:ss} (or {@code h:mm:ss}) for a single side. */
    public static String mmss(int sec) {
        int s = Math.max(0, sec);
        // 3725 gives "1:02:05" and 80 gives "1:20". Hours appear only when nonzero.
        int h = s / 3600, m = (s % 3600) / 60, r = s % 60;
        return h > 0
                ? String.format(Locale.US, "%d:%02d:%02d", h, m, r)
                : String.format(Locale.US, "%d:%02d", m, r);
    }

    /** e.g. {@code 3:20 + WA≈1:12} */
    public static String compact(int simSec, int waSec) {
        String out = mmss(simSec);
        if (waSec > 0) out += " + WA≈" + mmss(waSec);
        return out;
    }
}
