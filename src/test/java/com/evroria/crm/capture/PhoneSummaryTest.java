/*
 * Tests the pieces of PhoneSummary's daily summary: IST day boundaries with a phone clock offset,
 * and per-type counting of SIM and WhatsApp calls. It also covers collapsing of repeated rings and
 * the app and shadow JSON blocks for one day. DAY is an IST midnight from
 * CallLogSyncCore.startOfDayIst. Fixtures are placed at offsets from it, so which day each falls
 * on is plain. The summary blocks are parsed back with JSONObject, so the assertions read the
 * field names sent to the server.
 */
package com.evroria.crm.capture;

import com.evroria.crm.utils.CallSessionRules.Row;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.evroria.crm.capture.LineSessionEngineTest.rec;
import static org.junit.Assert.*;

/** The phone's daily call summary: type buckets, ring collapse and IST days. */
@RunWith(RobolectricTestRunner.class)
public class PhoneSummaryTest {
    /** 2024-05-08 00:00 IST. */
    static final long DAY = CallLogSyncCore.startOfDayIst(1_715_150_000_000L);
    static final String A = LineSessionEngineTest.A;

    @Test
    public void istDays() {
        assertEquals("2024-05-08", CallLogSyncCore.istDay(DAY));
        assertEquals("2024-05-07", CallLogSyncCore.istDay(DAY - 1));
        // Any instant up to one millisecond before the next midnight maps back to DAY.
        assertEquals(DAY, CallLogSyncCore.startOfDayIst(DAY + 86_399_999L));
        // a phone 60 s ahead: 30 s after midnight on the phone is still yesterday on the server
        assertEquals("2024-05-07", PhoneSummary.dayOf(DAY + 30_000, 60_000L));
        // With no offset given, an instant 30 s into the day yields both that day and the one
        // before.
        assertEquals(Arrays.asList("2024-05-07", "2024-05-08"), PhoneSummary.days(DAY + 30_000, null));
    }

    @Test
    public void simTypeBuckets() {
        PhoneSummary.Counts c = new PhoneSummary.Counts();
        // A negative duration still counts the call but adds no seconds.
        PhoneSummary.addSim(c, "outgoing", -5);
        // A zero-second incoming call counts as missed, as does a rejected call even with 9 s; a
        // null type is ignored.
        PhoneSummary.addSim(c, "incoming", 0);
        PhoneSummary.addSim(c, "incoming", 20);
        PhoneSummary.addSim(c, "rejected", 9);
        PhoneSummary.addSim(c, "blocked", 0);
        PhoneSummary.addSim(c, null, 9);
        assertEquals(1, c.outN);
        assertEquals(0, c.outS);
        assertEquals(1, c.inN);
        assertEquals(20, c.inS);
        assertEquals(2, c.missedN);
        assertEquals(1, c.blockedN);
        // totalN is 1 out + 1 in + 2 missed = 4; the blocked call is left out of the total.
        assertEquals(4, c.totalN());
    }

    @Test
    public void whatsappBuckets() {
        PhoneSummary.Counts c = new PhoneSummary.Counts();
        // An unanswered outgoing WhatsApp call still counts as outgoing with no seconds, while an
        // unanswered incoming one is missed.
        PhoneSummary.addVoip(c, voip("outgoing", false, 50));
        PhoneSummary.addVoip(c, voip("incoming", true, 0));
        PhoneSummary.addVoip(c, voip("incoming", true, 30));
        assertEquals(1, c.outN);
        assertEquals(0, c.outS);
        assertEquals(1, c.missedN);
        assertEquals(30, c.inS);
    }

    @Test
    public void ringsWithinThreeSecondsCollapseKeepingTheLongerDuration() {
        // Sorted, row 1 at 0 and row 2 at 2 000 fall within 3 s and merge under row 1's id and
        // date with row 2's 40 s; row 3 at 5 001 is more than 3 s after both, and three rows
        // remain.
        List<Row> out = PhoneSummary.calls(Arrays.asList(
                new Row("2", A, "incoming", 40, 2_000),
                new Row("1", A, "incoming", 0, 0),
                new Row("3", A, "incoming", 5, 5_001),
                new Row("4", A, "missed", 0, 5_500)));
        assertEquals(3, out.size());
        assertEquals("1", out.get(0).id);
        assertEquals(40, out.get(0).duration);
        assertEquals(0, out.get(0).date);
    }

    @Test
    public void appAndShadowBlocksForOneDay() throws Exception {
        // Row 3 is 1 s before DAY, so it belongs to the previous day and in_n stays 0.
        List<Row> rows = Arrays.asList(new Row("1", A, "outgoing", 100_000, DAY + 1_000),
                new Row("2", A, "outgoing", 100_000, DAY + 9_000_000),
                new Row("3", A, "incoming", 9, DAY - 1_000));
        JSONObject app = new JSONObject(PhoneSummary.app("2024-05-08", "d1", rows,
                Collections.singletonList(voip("incoming", false, 0)), 9_999, null).toString());
        assertEquals("app", app.getString("source"));
        assertEquals(2, app.getJSONObject("sim").getInt("out_n"));
        // Two outgoing calls of 100 000 s each would total 200 000, yet out_s comes out as 172
        // 800, which is 2 × 86 400.
        assertEquals(172_800, app.getJSONObject("sim").getInt("out_s"));
        assertEquals(0, app.getJSONObject("sim").getInt("in_n"));
        assertEquals(1, app.getJSONObject("whatsapp").getInt("missed_n"));
        // 9 999 passed in comes out as 5 000 recordings.
        assertEquals(5_000, app.getInt("recordings_n"));

        List<CallRecord> recs = Arrays.asList(rec("1", A, "outgoing", 10, DAY + 1_000, "shadow"),
                rec("2", A, "outgoing", 10, DAY + 2_000, "twin"),
                rec("3", A, "blocked", 0, DAY + 3_000, "shadow"));
        // The twin row is dropped, leaving one outgoing call, and blocked_n stays 0 even though a
        // blocked shadow row is present.
        JSONObject sh = new JSONObject(PhoneSummary.shadow("2024-05-08", "d1", recs, null, -1, null).toString());
        assertEquals("shadow", sh.getString("source"));
        assertEquals(1, sh.getJSONObject("sim").getInt("out_n"));
        assertEquals(0, sh.getJSONObject("sim").getInt("blocked_n"));
        assertEquals(0, sh.getInt("recordings_n"));
    }

    /**
     * A WhatsApp call on device d1 one minute after DAY, so it always counts toward that day.
     */
    static VoipRecord voip(String dir, boolean answered, int sec) {
        return new VoipRecord("s", "d1", "com.whatsapp", dir, true, answered, A, null,
                PhoneSummaryTest.DAY + 60_000, 0, sec, "high", false, "a11y", "shadow", false);
    }
}
