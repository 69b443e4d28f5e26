/*
 * Checks CaptureMode switching on the SQLite store under Robolectric. A server flag asking for
 * live capture takes effect only when LineSessionService reports an idle line, and the switch
 * replays shadow records into the upload queue. setUp resets the store and seeds one shadow
 * record. tearDown clears the static lineActive flag, so one test's call cannot block the next.
 */
package com.evroria.crm.capture;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.evroria.crm.capture.LineSessionEngineTest.A;
import static com.evroria.crm.capture.LineSessionEngineTest.rec;
import static org.junit.Assert.*;

/** The server's capture-mode wish applied at a safe moment. */
@RunWith(RobolectricTestRunner.class)
public class LineSessionServiceTest {
    final Context app = RuntimeEnvironment.getApplication();
    CaptureStore st;

    @Before
    public void setUp() {
        SqliteCaptureStore.resetForTests();
        st = CallLogSync.store(app);
        st.insertRecord(rec("1", A, "outgoing", 30, System.currentTimeMillis() - 60_000, "shadow"));
    }

    @After
    public void tearDown() {
        LineSessionService.lineActive = false;
        SqliteCaptureStore.resetForTests();
    }

    @Test
    public void theWishForLiveCaptureAppliesOnAnIdleLineAndReplaysShadowRecords() throws Exception {
        // The line is idle, so observe switches at once and replays the shadow record as queued
        // facts.
        CaptureMode.observe(app, new JSONObject("{\"capture_v2\":true}"));
        assertTrue(CaptureMode.isLive(app));
        assertEquals("queued", st.record("d1", "1").state);
        assertNotNull(st.item(QueueItem.FACTS, "sim:d1:1"));
    }

    @Test
    public void noSwitchWhileTheLineCarriesACallNorInTheMinuteAfter() throws Exception {
        // Marks the line busy, so the following observe only records the switch as pending.
        LineSessionService.recorderStart(app, A);
        CaptureMode.observe(app, new JSONObject("{\"capture_v2\":true}"));
        assertFalse(CaptureMode.isLive(app));
        assertEquals("shadow (switch pending)", CaptureMode.describe(app));
        assertNull(LineSessionService.recorderStop(app));   // nothing was recorded
        // Even after the stop, the switch is still held back because the call ended less than a
        // minute ago, and the record stays in shadow.
        LineSessionService.maybeApplyMode(app);
        assertFalse(CaptureMode.isLive(app));
        assertEquals("shadow", st.record("d1", "1").state);
    }
}
