package com.evroria.crm.coach;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Pure decision engine for the Evroria Coach.
 *
 * <p>It holds all thresholds and policy and makes no Android/IO calls.
 *
 * <p>Contract: {@link #evaluate(Input)} takes a small {@link Input} of plain values and
 * returns a {@link Decision}. State and config are passed in by the caller, so the
 * engine owns no state.
 *
 * <h3>Fail-open policy</h3>
 * Missing input degrades to "do nothing": a null input or a disabled config yields
 * no nudge, and an office that is not set skips the geofence.
 */
public final class CoachRules {

    private CoachRules() {}

    // ==========================================================================
    // States
    // ==========================================================================
    public static final String STATE_OFF_HOURS = "off_hours";
    public static final String STATE_IN_SESSION = "in_session";
    public static final String STATE_ON_BREAK = "on_break";
    public static final String STATE_IN_CALL = "in_call";
    public static final String STATE_IDLE = "idle";
    public static final String STATE_OUTSIDE = "outside";
    public static final String STATE_WORKING = "working";
    public static final String STATE_DISABLED = "disabled";

    // Nudge kind
    public static final String KIND_IDLE = "idle";
    public static final String KIND_OUTSIDE = "outside";

    // Escalation level
    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_REMINDER = 1;
    public static final int LEVEL_REPEAT = 2;
    public static final int LEVEL_WARNING = 3;

    private static final long MINUTE_MS = 60L * 1000L;
    private static final double EARTH_RADIUS_M = 6371000.0;

    // Weekday tokens, index matches Calendar.DAY_OF_WEEK - 1 (Sunday = 0).
    private static final List<String> DAY_NAMES = Arrays.asList(
            "sun", "mon", "tue", "wed", "thu", "fri", "sat");

    // ==========================================================================
    // Config - plain value holder for the coach settings.
    // ==========================================================================
    public static final class Config {
        /** Opt-in; off by default. */
        public boolean enabled = false;

        // --- working hours ---
        /** HH:mm<em>start</em>. Empty => in-hours check fails open to {@code false}. */
        public String workStart = "09:00";
        /** HH:mm<em>end</em>. */
        public String workEnd = "18:00";
        /** Day tokens, e.g. {"mon","tue",...}; matched on their first 3 letters, case-insensitive. */
        public Set<String> workDays = new HashSet<>(Arrays.asList("mon", "tue", "wed", "thu", "fri", "sat"));
        /** HH:mm<em>lunch start</em>. */
        public String lunchStart = "";
        /** HH:mm<em>lunch end</em>. */
        public String lunchEnd = "";

        // --- thresholds ---
        public int idleMinutes = 15;
        /**
         * Minutes between repeat nudges; the idle and outside ladders both use it.
         */
        public int remindEvery = 5;
        public int warnAfter = 60;
        public int outsideMinutes = 30;
        /**
         * Outside reminders to send before the warning level can fire.
         */
        public int outsideReminders = 3;
        /** Minutes - breaks only pause accrual up to this cap. */
        public int breakCapMinutes = 45;
        public boolean countWhatsapp = true;
        public int dailyCallTarget = 0;
        public int dailyMessageTarget = 0;
        public boolean officeSet = false;
        public double officeLat = 0.0;
        public double officeLng = 0.0;
        public double officeRadiusM = 200.0;

        public boolean hasOffice() {
            // A radius of 0 counts as no office even when officeSet is true.
            return officeSet && officeRadiusM > 0;
        }

        /** Clamp ladder so remindEvery/warnAfter/outsideReminders can't go nonsensical. */
        public void sanitize() {
            if (idleMinutes < 1) idleMinutes = 1;
            if (remindEvery < 1) remindEvery = 1;
            // Keeps the warning threshold at or after the idle threshold. When they are equal the
            // first idle nudge is already the warning.
            if (warnAfter < idleMinutes) warnAfter = idleMinutes;
            if (outsideMinutes < 1) outsideMinutes = 1;
            if (outsideReminders < 1) outsideReminders = 1;
            if (breakCapMinutes < 0) breakCapMinutes = 0;
            if (officeRadiusM < 0) officeRadiusM = 0;
            if (workDays == null) workDays = new HashSet<>();
        }
    }

    // ==========================================================================
    // Inputs
    // ==========================================================================
    public static final class Input {
        public Config config;
        public long now;
        /** epoch ms of the last activity signal, 0 when none. */
        public long lastSignalAt;
        public boolean inSession;
        public boolean inCall;
        public boolean onBreak;
        public boolean idleWarned;
        public int idleMinutesToday;
        public long lastNudgeAt;
        public int nudgeCount;
        /**
         * -1 means unknown; the message builders only use positive counts.
         */
        public int leadsWaiting = -1;
        public int followupsOverdue = -1;
        public int callsToday = -1;
        public int callTarget = -1;
        public boolean outsideWarned;
        public int outsideMinutesToday;
        /** epoch ms geofence became true, 0 when not away. */
        public long outsideSince;
        public long outsideLastNudgeAt;
        public int outsideReminders;
        /** epoch ms current break began, 0 when not on break. */
        public long breakStartedAt;
        /** the break's own planned minutes - clamps paused time so an over-long break can't freeze accrual. */
        public int breakPlannedMinutes;
        /** minutes of break used today BEFORE this break (counts toward breakCapMinutes). */
        public int breakUsedToday;
        /** epoch ms idle period started, 0 when not idle. */
        public long idleStartedAt;
        /** null = no fix / no office => geofence skipped. */
        public Boolean insideOffice;
        /** time zone for the clock checks; null => device default. */
        public TimeZone timeZone;

        public Input() {}
    }

    // ==========================================================================
    // Output
    // ==========================================================================
    public static final class Decision {
        /**
         * Returned unchanged when the coach is enabled and in hours with nothing active, idle or
         * outside.
         */
        public String state = STATE_WORKING;
        public int nudgeLevel = LEVEL_NONE;
        public String kind = "";
        public String message = "";
        public int idleMinutes = 0;
        public int outsideMinutes = 0;
        // Full ladder evaluation for each kind, before one is picked for the nudge.
        public boolean idle;
        public boolean outsideActive;
        public int idleLevel = LEVEL_NONE;
        public String idleMessage = "";
        public int outsideLevel = LEVEL_NONE;
        public String outsideMessage = "";
        // break accounting
        public boolean breakCapExceeded;
        public long breakPausedMs;
        // whether we are currently inside working hours
        public boolean inWorkHours;
        // quiet minutes folded into this decision
        public int quietMinutes;

        public Decision() {}
    }

    public static Decision evaluate(Input in) {
        Decision d = new Decision();
        if (in == null) {
            d.state = STATE_DISABLED;
            return d;
        }
        final Config c = in.config != null ? in.config : new Config();
        // sanitize() clamps the config in place, so the caller's own Config object is changed too
        // when one was passed in.
        c.sanitize();
        final TimeZone tz = in.timeZone != null ? in.timeZone : TimeZone.getDefault();
        final long now = in.now;

        // Hard gate: the whole coach is opt-in. Disabled OR outside working days/hours =>
        // nothing.
        final boolean inWorkHours = isWorkTime(c, now, tz);
        // Work hours are computed before the enabled check, so inWorkHours is reported even when
        // the coach is disabled.
        d.inWorkHours = inWorkHours;
        if (!c.enabled) {
            d.state = STATE_DISABLED;
            return d;
        }
        if (!inWorkHours) {
            d.state = STATE_OFF_HOURS;
            return d;
        }

        // Break is capped: accrual only pauses for the remaining break allowance of the
        // day. Paused time is also clamped to the break's own planned length.
        long breakPausedMs = 0L;
        boolean breakCapExceeded = false;
        boolean onAllowedBreak = false;
        if (in.onBreak) {
            // breakStartedAt of 0 makes the elapsed time huge; only the planned-length and cap
            // clamps below keep it in range.
            long breakElapsed = Math.max(0, now - in.breakStartedAt);
            if (in.breakPlannedMinutes > 0) {
                breakElapsed = Math.min(breakElapsed, in.breakPlannedMinutes * MINUTE_MS);
            }
            // The cast to long comes before the subtraction. Allowance already used up gives 0 and
            // can't go negative. Example: cap 45, used 30 => 15 min remaining.
            final long remainingCap = Math.max(0, (long) c.breakCapMinutes - in.breakUsedToday) * MINUTE_MS;
            breakPausedMs = Math.min(breakElapsed, remainingCap);
            // Once elapsed passes the remaining allowance, the break no longer counts as active.
            // Example: 20 min elapsed with 15 remaining => 15 min paused, cap exceeded.
            breakCapExceeded = breakElapsed > remainingCap;
            onAllowedBreak = !breakCapExceeded;
        }
        d.breakPausedMs = breakPausedMs;
        d.breakCapExceeded = breakCapExceeded;

        // --- quiet time: minutes since last signal, minus time under the allowed break cap ---
        long quietMs = 0L;
        // With no signal yet (0), quiet time stays 0, so idle can never trigger.
        if (in.lastSignalAt > 0) {
            quietMs = Math.max(0, now - in.lastSignalAt - breakPausedMs);
        }
        // Truncates toward zero: 14 min 59 s counts as 14.
        final int quietMinutes = (int) (quietMs / MINUTE_MS);
        d.quietMinutes = quietMinutes;

        // --- idle gate (evaluated independently of what we surface) ---
        final boolean active = in.inCall || in.inSession || onAllowedBreak;
        final boolean idle = !active && quietMinutes >= c.idleMinutes;
        d.idle = idle;
        d.idleMinutes = idle ? quietMinutes : 0;

        // --- escalation ladder: L1 first -> L2 each remindEvery -> L3 @warnAfter ---
        if (idle) {
            int lvl;
            // The warning is checked before the nudgeCount test, so it can be the first nudge.
            // This happens when warnAfter equals idleMinutes. After idleWarned is set it is never
            // chosen again.
            if (!in.idleWarned && quietMinutes >= c.warnAfter) {
                lvl = LEVEL_WARNING;
            } else if (in.nudgeCount == 0) {
                lvl = LEVEL_REMINDER;
            } else {
                // With nudgeCount above zero but lastNudgeAt unset, no repeat fires.
                final boolean repeatDue = in.lastNudgeAt > 0
                        && (now - in.lastNudgeAt) >= (long) c.remindEvery * MINUTE_MS;
                lvl = repeatDue ? LEVEL_REPEAT : LEVEL_NONE;
            }
            d.idleLevel = lvl;
            if (lvl != LEVEL_NONE) {
                d.idleMessage = idleMessage(lvl, quietMinutes,
                        in.idleMinutesToday + quietMinutes,
                        in.leadsWaiting, in.followupsOverdue, in.callsToday, in.callTarget);
            }
        }

        // --- outside-office gate (positive evidence only) ---
        final boolean officeEvidence = c.hasOffice() && in.insideOffice != null;
        final boolean outsideActive = officeEvidence
                && Boolean.FALSE.equals(in.insideOffice) && in.outsideSince > 0
                // Being away during an allowed break doesn't count.
                && !onAllowedBreak;
        d.outsideActive = outsideActive;

        if (outsideActive) {
            // breakPausedMs is nonzero here only when the break cap is exceeded. The allowed part
            // of that break is then not counted as away time.
            long outsideMs = Math.max(0, now - in.outsideSince - breakPausedMs);
            int outsideMinutes = (int) (outsideMs / MINUTE_MS);
            d.outsideMinutes = outsideMinutes;

            // L1 fires as soon as the slip crosses the threshold (then throttles to
            // remindEvery); L2 repeats; L3 warns admin after N reminders.
            if (outsideMinutes >= c.outsideMinutes) {
                // Unlike the idle ladder, an unset last-nudge time counts as due.
                final boolean repeatDue = in.outsideLastNudgeAt == 0
                        || (now - in.outsideLastNudgeAt) >= (long) c.remindEvery * MINUTE_MS;
                int lvl;
                // The first outside reminder ignores the remindEvery throttle.
                if (in.outsideReminders == 0) {
                    lvl = LEVEL_REMINDER;
                } else if (!in.outsideWarned
                        && in.outsideReminders >= c.outsideReminders
                        && repeatDue) {
                    lvl = LEVEL_WARNING;
                } else {
                    lvl = repeatDue ? LEVEL_REPEAT : LEVEL_NONE;
                }
                d.outsideLevel = lvl;
                if (lvl != LEVEL_NONE) {
                    d.outsideMessage = outsideMessage(lvl, outsideMinutes,
                            in.outsideMinutesToday + outsideMinutes,
                            in.leadsWaiting, in.followupsOverdue);
                }
            }
        }

        // --- state: active reasons explain "why we are not accruing" ---
        if (in.inCall) d.state = STATE_IN_CALL;
        else if (onAllowedBreak) d.state = STATE_ON_BREAK;
        else if (in.inSession) d.state = STATE_IN_SESSION;
        else if (idle || breakCapExceeded) d.state = STATE_IDLE;
        else if (outsideActive) d.state = STATE_OUTSIDE;
        else d.state = STATE_WORKING;

        // --- surface one of them: a tie favors idle ---
        if (d.idleLevel >= d.outsideLevel && d.idleLevel != LEVEL_NONE) {
            d.nudgeLevel = d.idleLevel;
            d.kind = KIND_IDLE;
            d.message = d.idleMessage;
        } else if (d.outsideLevel != LEVEL_NONE) {
            d.nudgeLevel = d.outsideLevel;
            d.kind = KIND_OUTSIDE;
            d.message = d.outsideMessage;
        }

        return d;
    }

    // ==========================================================================
    // Clock helpers
    // ==========================================================================

    /**
     * True when {@code now} falls on a configured work day.
     * Fails open ({@code false}) for a null config or an empty workDays.
     */
    public static boolean isWorkDay(Config c, long now, TimeZone tz) {
        // Empty workDays makes every time off-hours.
        if (c == null || c.workDays == null || c.workDays.isEmpty()) return false;
        final Calendar cal = Calendar.getInstance(tz != null ? tz : TimeZone.getDefault());
        cal.setTimeInMillis(now);
        // DAY_OF_WEEK runs 1 (Sunday) to 7, so subtracting 1 indexes DAY_NAMES.
        final String today = DAY_NAMES.get(cal.get(Calendar.DAY_OF_WEEK) - 1);
        // tolerate any case/length from config ("MON" / "Monday") by mapping to 3 letters lower
        for (String d : c.workDays) {
            if (d == null) continue;
            String n = d.trim().toLowerCase(Locale.US);
            // "Monday" and "MON" both become "mon"; a token shorter than 3 letters never matches.
            if (n.length() > 3) n = n.substring(0, 3);
            if (n.equals(today)) return true;
        }
        return false;
    }

    /** True when {@code now} is inside configured working hours (HH:mm, wall-clock). */
    public static boolean isWithinWorkHours(Config c, long now, TimeZone tz) {
        if (c == null) return false;
        final int start = parseHHmm(c.workStart);
        final int end = parseHHmm(c.workEnd);
        // An unparseable start or end means never in hours.
        if (start < 0 || end < 0) return false;
        final int minute = minuteOfDay(now, tz);
        return inWindow(minute, start, end);
    }

    /**
     * True when {@code now} falls in the configured lunch window (same HH:mm wall-clock
     * window as working hours; midnight-wrap capable, degenerate start==end => false).
     * Blank/invalid => false.
     */
    public static boolean isLunch(Config c, long now, TimeZone tz) {
        if (c == null) return false;
        final int start = parseHHmm(c.lunchStart);
        final int end = parseHHmm(c.lunchEnd);
        if (start < 0 || end < 0 || start == end) return false;
        final int minute = minuteOfDay(now, tz);
        return inWindow(minute, start, end);
    }

    /** The workday predicate: {@code isWorkDay && isWithinWorkHours && !isLunch}. */
    public static boolean isWorkTime(Config c, long now, TimeZone tz) {
        // Lunch is carved out of working hours, so during lunch evaluate() reports off-hours.
        return isWorkDay(c, now, tz) && isWithinWorkHours(c, now, tz) && !isLunch(c, now, tz);
    }

    /** Wall-clock minute-of-day under the given timezone. */
    public static int minuteOfDay(long now, TimeZone tz) {
        final Calendar cal = Calendar.getInstance(tz != null ? tz : TimeZone.getDefault());
        cal.setTimeInMillis(now);
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    /** "HH:mm" -> minutes-since-midnight, or -1 when unparseable. */
    public static int parseHHmm(String s) {
        if (s == null) return -1;
        final String t = s.trim();
        // The literal text "null" is treated as unset.
        if (t.isEmpty() || "null".equalsIgnoreCase(t)) return -1;
        final String[] parts = t.split(":");
        // A value without a colon is rejected. Extra parts such as seconds in "09:00:30" are
        // ignored.
        if (parts.length < 2) return -1;
        int h;
        int m;
        try {
            h = Integer.parseInt(parts[0].trim());
            m = Integer.parseInt(parts[1].trim());
        } catch (NumberFormatException e) {
            return -1;
        }
        // "24:00" is rejected; a day-end bound must be 23:59 or a wrapping window. Example:
        // "09:30" => 570.
        if (h < 0 || h > 23 || m < 0 || m > 59) return -1;
        return h * 60 + m;
    }

    /** [start, end) on the minute-of-day wheel; start==end => never active. */
    static boolean inWindow(int minute, int start, int end) {
        if (start == end) return false;
        // Half-open: with 09:00-18:00, 17:59 is inside and 18:00 is outside.
        if (start < end) return minute >= start && minute < end;
        // Window wraps midnight (e.g. 22:00-06:00).
        return minute >= start || minute < end;
    }

    // ==========================================================================
    // Geofence (haversine, metres)
    // ==========================================================================

    public static double haversineMeters(double lat1, double lng1, double lat2, double lng2) {
        final double dLat = Math.toRadians(lat2 - lat1);
        final double dLng = Math.toRadians(lng2 - lng1);
        final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // The central angle in radians; multiplied by the mean Earth radius it gives metres.
        final double angle = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return EARTH_RADIUS_M * angle;
    }

    /**
     * Conservative outside-office test: a fix counts as outside only when it lies
     * beyond {@code radiusM + accuracyM} (a low-accuracy fix can't fake an away slip).
     * Bad input or unconfigured radius => NOT outside (fail open).
     */
    public static boolean isOutsideOffice(
            double lat, double lng, double accuracyM,
            double officeLat, double officeLng, double radiusM) {
        if (Double.isNaN(lat) || Double.isNaN(lng) || radiusM <= 0) return false;
        final double d = haversineMeters(lat, lng, officeLat, officeLng);
        // A NaN or non-positive accuracy adds no margin. Example: radius 200 m, accuracy 50 m =>
        // outside only beyond 250 m.
        final double safety = accuracyM > 0 && !Double.isNaN(accuracyM) ? accuracyM : 0.0;
        return (d - safety) > radiusM;
    }

    // ==========================================================================
    // Message builders
    // ==========================================================================

    /**
     * Reminder copy. {@code idleTodayMinutes} = idle minutes today INCLUDING this
     * stretch. Backlogs (leads/follow-ups) are appended only when positive.
     */
    public static String idleMessage(
            int level, int quietMinutes, int idleTodayMinutes,
            int leadsWaiting, int followupsOverdue, int callsToday, int callTarget) {
        final String work = workToDo(leadsWaiting, followupsOverdue, callsToday, callTarget);
        switch (level) {
            case LEVEL_WARNING:
                // Max keeps the shown total from falling below the current stretch.
                return fmtDuration(Math.max(idleTodayMinutes, quietMinutes))
                        + " idle today. This is being flagged to your admin. "
                        + (work.isEmpty() ? "Start the dialer now." : work + " — start the dialer now.");
            case LEVEL_REPEAT:
                return "Still quiet — " + fmtDuration(quietMinutes) + " without a call or message. "
                        + (work.isEmpty()
                        ? "Pick up the dialer and get the next lead on the line."
                        : work + ". Pick up the dialer now.");
            case LEVEL_REMINDER:
            default:
                return "You've been quiet for " + fmtDuration(quietMinutes) + ". "
                        + (work.isEmpty()
                        ? "Start the dialer and get the next lead on the line."
                        : work + " — start the dialer.");
        }
    }

    /** {@code outsideTodayMinutes} includes this slip. */
    public static String outsideMessage(
            int level, int outsideStretchMinutes, int outsideTodayMinutes,
            int leadsWaiting, int followupsOverdue) {
        // Same floor as the idle warning: the shown total is never below this stretch.
        final int shown = Math.max(outsideTodayMinutes, outsideStretchMinutes);
        // -1 for calls and target drops the daily-target clause.
        final String work = workToDo(leadsWaiting, followupsOverdue, -1, -1);
        switch (level) {
            case LEVEL_WARNING:
                return "You've been away from the office for " + fmtDuration(shown)
                        + " today. If this continues it will be reported to your admin at end of day.";
            case LEVEL_REPEAT:
                return "Still away from the office — " + fmtDuration(shown) + " today. "
                        + (work.isEmpty() ? "Head back to your desk." : "Head back to your desk; " + work + ".");
            case LEVEL_REMINDER:
            default:
                return "You've been away from the office for " + fmtDuration(shown)
                        + " today. Get back to your desk or today's target slips.";
        }
    }

    /**
     * Short "work to do" snippet, or empty when there is nothing meaningful to say.
     * Callers pass -1 for inputs they don't have (no {@code callsToday} on the
     * outside path => daily-target clause omitted).
     */
    static String workToDo(int leadsWaiting, int followupsOverdue, int callsToday, int callTarget) {
        final StringBuilder sb = new StringBuilder();
        if (leadsWaiting > 0) {
            sb.append(leadsWaiting).append(leadsWaiting == 1 ? " lead is waiting" : " leads are waiting");
        }
        if (followupsOverdue > 0) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(followupsOverdue).append(followupsOverdue == 1
                    ? " follow-up overdue" : " follow-ups overdue");
        }
        // The target clause is only a fallback when there is no backlog. Example: target 40, 25
        // calls => "15 calls still needed for today's target".
        if (sb.length() == 0 && callTarget > 0 && callsToday >= 0 && callsToday < callTarget) {
            sb.append(callTarget - callsToday).append(" calls still needed for today's target");
        }
        return sb.toString();
    }

    /** "42 min" / "1 hour" / "2 h 5 min" - human minutes formatting for copy. */
    public static String fmtDuration(int minutes) {
        // Examples: 42 => "42 min", 60 => "1 hour", 120 => "2 hours", 125 => "2 h 5 min".
        if (minutes < 60) return minutes + " min";
        final int h = minutes / 60;
        final int m = minutes % 60;
        if (m == 0) return h == 1 ? "1 hour" : h + " hours";
        return h + " h " + m + " min";
    }

    /** Whole minutes elapsed between two instants; 0 when {@code from} is unset or not before {@code to}. */
    public static int minutesBetween(long from, long to) {
        if (from <= 0 || to <= from) return 0;
        // Example: 150 000 ms apart => 2.
        return (int) ((to - from) / MINUTE_MS);
    }
}
