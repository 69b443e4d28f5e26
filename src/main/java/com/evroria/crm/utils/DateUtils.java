package com.evroria.crm.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Display texts for times: the greeting, the last-sync line, and server
 * times shown as a date or a clock time (the server's IST wall clock).
 */
public final class DateUtils {

    private static final TimeZone IST = TimeZone.getTimeZone("Asia/Kolkata");

    private DateUtils() {}

    /** "Good morning" before noon, "Good afternoon" before 5 pm, else "Good evening". */
    public static String getGreeting() {
        return greetingFor(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
    }

    static String greetingFor(int hour) {
        if (hour < 12) return "Good morning";
        if (hour < 17) return "Good afternoon";
        return "Good evening";
    }

    /** "Just now", "5 min ago", "3 h ago", then "5 Jul, 3:30 PM". */
    public static String formatLastSyncTime(long epochMs) {
        return relative(epochMs, System.currentTimeMillis());
    }

    static String relative(long epochMs, long nowMs) {
        if (epochMs <= 0) return "Never";
        long diff = Math.max(0, nowMs - epochMs);
        if (diff < 60_000L) return "Just now";
        if (diff < 3_600_000L) return (diff / 60_000L) + " min ago";
        if (diff < 86_400_000L) return (diff / 3_600_000L) + " h ago";
        return new SimpleDateFormat("d MMM, h:mm a", Locale.US).format(new Date(epochMs));
    }

    /** "5 Jul 2025" for a server time; "" for empty, the raw text when unparseable. */
    public static String formatDate(String serverTs) {
        return format(serverTs, "d MMM yyyy");
    }

    /** "3:30 PM" for a server time; "" for empty or unparseable (formatDate shows the raw text). */
    public static String formatTime(String serverTs) {
        String s = format(serverTs, "h:mm a");
        return PipelineRules.parseServerTime(serverTs) == null ? "" : s;
    }

    private static String format(String serverTs, String pattern) {
        String raw = serverTs == null ? "" : serverTs.trim();
        if (raw.isEmpty() || "null".equalsIgnoreCase(raw)) return "";
        Date d = PipelineRules.parseServerTime(raw);
        if (d == null) return raw;
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(IST);
        return f.format(d);
    }
}
