package com.evroria.crm.capture;

import com.evroria.crm.utils.CallSessionRules;
import com.evroria.crm.utils.CallSessionRules.Row;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone daily summary:
 *
 * <ul>
 *   <li>SIM call log → {@code sim.*}: the collapsed call-log rows bucketed per IST day by the call
 *       start shifted by the device-server clock offset;</li>
 *   <li>WhatsApp voip_records → {@code whatsapp.*}: answered ↔ incoming, outgoing ↔ outgoing,
 *       unanswered ↔ missed.</li>
 * </ul>
 *
 * <p>Pure + stateless.</p>
 */
public final class PhoneSummary {
    private PhoneSummary() {
    }

    /** Mutable tallies for one side (sim type buckets or whatsapp classes). */
    public static final class Counts {
        /**
         * The N fields are call counts and the S fields are total seconds.
         */
        public int outN, outS, inN, inS, missedN, blockedN;

        Json json() {
            return Json.obj()
                    .put("out_n", outN).put("out_s", Math.min(outS, 172_800))
                    .put("in_n", inN).put("in_s", Math.min(inS, 172_800))
                    .put("missed_n", missedN);
        }

        Json simJson() {
            return json().put("blocked_n", Math.min(blockedN, 5_000));
        }

        public int totalN() {
            // Blocked calls are excluded from both totals.
            return outN + inN + missedN;
        }

        public int totalS() {
            return outS + inS;
        }
    }

    /**
     * Add one SIM-log entry to the tallies. An incoming call without duration counts as missed;
     * rejected counts as missed.
     */
    public static void addSim(Counts sim, String type, int durationSeconds) {
        // Negative durations count as 0 seconds.
        int d = Math.max(0, durationSeconds);
        // A null type falls to the default branch and is not counted.
        switch (type == null ? "" : type) {
            case "outgoing":
                sim.outN++;
                sim.outS += d;
                break;
            case "incoming":
                if (d > 0) {
                    sim.inN++;
                    sim.inS += d;
                } else {
                    sim.missedN++;
                }
                break;
            case "missed":
            case "rejected":
                sim.missedN++;
                break;
            case "blocked":
                sim.blockedN++;
                break;
            default:
                // other types are not counted
                break;
        }
    }

    /** Add one WhatsApp voip_records row: outgoing ↔ outgoing, answered ↔ incoming, else missed. */
    public static void addVoip(Counts wa, VoipRecord v) {
        if ("outgoing".equals(v.direction)) {
            wa.outN++;
            // An unanswered outgoing call still counts as outgoing, with 0 seconds, never as
            // missed.
            wa.outS += v.answered ? v.duration : 0;
        } else {
            // An incoming call that was answered but lasted 0 seconds counts as missed.
            if (v.answered && v.duration > 0) {
                wa.inN++;
                wa.inS += v.duration;
            } else {
                // unanswered, rejected, etc.
                wa.missedN++;
            }
        }
    }

    /** IST day for a phone-clock timestamp, shifted into the server frame. */
    public static String dayOf(long phoneMs, Long clockOffsetMs) {
        long off = clockOffsetMs == null ? 0L : clockOffsetMs;
        // The offset is subtracted: a phone clock 60,000 ms ahead maps to a time 60 s earlier
        // before the IST day is taken.
        return CallLogSyncCore.istDay(phoneMs - off);
    }

    /**
     * Build the {@code app} block (the phone's live log) for one IST day. Collapses rings first,
     * then type-buckets.
     */
    public static Json app(String day, String deviceId, List<Row> simRowsAnyTime,
                           List<VoipRecord> voipsAnyTime, int recordingsN, Long clockOffsetMs) {
        Counts sim = new Counts();
        Counts wa = new Counts();
        // Rings are collapsed across all days before filtering. A collapsed pair falls on the day
        // of its earlier row.
        for (Row r : calls(simRowsAnyTime)) {
            if (day.equals(dayOf(r.date, clockOffsetMs))) {
                addSim(sim, r.type, r.duration);
            }
        }
        if (voipsAnyTime != null) {
            for (VoipRecord v : voipsAnyTime) {
                if (day.equals(dayOf(v.startedAt, clockOffsetMs))) {
                    addVoip(wa, v);
                }
            }
        }
        return build(day, deviceId, "app", sim, wa, recordingsN);
    }

    /**
     * Dedup rings: rows within 3 s of each other, of the same type and twins per
     * {@link CallSessionRules#twins}, become one row keeping the longest duration.
     */
    public static List<Row> calls(List<Row> simRowsAnyTime) {
        List<Row> in = new ArrayList<>();
        if (simRowsAnyTime != null) {
            in.addAll(simRowsAnyTime);
        }
        // Sorts a copy, so the caller's list is left unordered as given. The sort is stable for
        // equal dates.
        in.sort((a, b) -> Long.compare(a.date, b.date));
        List<Row> out = new ArrayList<>();
        for (Row r : in) {
            int twin = -1;
            for (int i = out.size() - 1; i >= 0; i--) {
                Row o = out.get(i);
                // Because out is in date order, the backward scan can stop at the first row more
                // than 3000 ms older. A gap of exactly 3000 ms is still compared.
                if (r.date - o.date > 3000) break;
                if (o.type.equals(r.type) && CallSessionRules.twins(o, r)) {
                    twin = i;
                    break;
                }
            }
            if (twin < 0) {
                out.add(r);
            } else if (r.duration > out.get(twin).duration) {
                Row o = out.get(twin);
                // The earlier row keeps its id, number and date. Only the longer duration is taken
                // from the later row.
                out.set(twin, new Row(o.id, o.number, o.type, r.duration, o.date));
            }
        }
        return out;
    }

    /**
     * Build the {@code shadow} block from capture-store records: SIM records (excluding twins and
     * blocked ones) bucketed by IST day, WhatsApp voip_records directly.
     */
    public static Json shadow(String day, String deviceId, List<CallRecord> records,
                              List<VoipRecord> voips, int recordingsN, Long clockOffsetMs) {
        Counts sim = new Counts();
        Counts wa = new Counts();
        if (records != null) {
            for (CallRecord r : records) {
                // twins and blocked records must not enter SIM totals
                if (!"twin".equals(r.state) && !r.blocked() && day.equals(dayOf(r.date, clockOffsetMs))) {
                    addSim(sim, r.type, r.duration);
                }
            }
        }
        if (voips != null) {
            for (VoipRecord v : voips) {
                if (day.equals(dayOf(v.startedAt, clockOffsetMs))) {
                    addVoip(wa, v);
                }
            }
        }
        return build(day, deviceId, "shadow", sim, wa, recordingsN);
    }

    static Json build(String day, String deviceId, String source, Counts sim, Counts wa, int recordingsN) {
        return Json.obj()
                .put("date", day)
                .put("device_id", deviceId)
                .put("source", source)
                .put("sim", sim.simJson())
                .put("whatsapp", wa.json())
                .put("recordings_n", Math.max(0, Math.min(recordingsN, 5_000)));
    }

    /** The comparison window: yesterday–today of the phone's (server-frame) clock. */
    public static List<String> days(long nowPhoneMs, Long clockOffsetMs) {
        long serverNow = nowPhoneMs - (clockOffsetMs == null ? 0L : clockOffsetMs);
        List<String> out = new ArrayList<>();
        // Yesterday is exactly 86,400,000 ms (24 h) before the server-frame now.
        out.add(CallLogSyncCore.istDay(serverNow - 86_400_000L));
        out.add(CallLogSyncCore.istDay(serverNow));
        return out;
    }
}
