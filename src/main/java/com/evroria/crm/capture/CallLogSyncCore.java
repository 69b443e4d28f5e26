package com.evroria.crm.capture;

import com.evroria.crm.utils.CallGuard;
import com.evroria.crm.utils.CallSessionRules;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The Android-free part of the call-log sync: the facts payload of a record, its queueing,
 * and the IST day helpers.
 */
public final class CallLogSyncCore {
    private CallLogSyncCore() {}

    /** What the sync needs from its surroundings. */
    public interface Env {
        long now();

        /** True when the legacy path already logged this call-log row. */
        boolean oldPathLogged(String rowId);
    }

    /** Queue the facts of {@code r} for upload and mark the record "queued". Returns the queue id. */
    public static long enqueueFacts(CaptureStore st, Env env, CallRecord r) {
        long now = env.now();
        long id = st.enqueue(QueueItem.facts(r.key(), facts(r), now));
        st.updateRecord(r.withState("queued"));
        return id;
    }

    /** Queue the facts of a VoIP call under its wa: key and mark it "queued". Returns the queue id. */
    public static long enqueueFacts(CaptureStore st, Env env, VoipRecord v) {
        long id = st.enqueue(QueueItem.facts(RecordKeys.wa(v.deviceId, v.sessionId), facts(v), env.now()));
        st.updateVoip(v.withState("queued"));
        return id;
    }

    /** The facts of one VoIP call, in the same batch as the SIM records. */
    static String facts(VoipRecord v) {
        return Json.obj()
                .put("record_key", RecordKeys.wa(v.deviceId, v.sessionId))
                .put("device_id", v.deviceId)
                .put("voip_session_id", v.sessionId)
                .put("voip_app", v.app)
                .put("phone_number", v.number)
                .put("name", v.name)
                .put("type", "voip")
                .put("voip_direction", v.direction)
                .put("direction_known", v.directionKnown)
                .put("answered", v.answered)
                .put("duration", v.duration)
                .put("started_at_ms", v.startedAt)
                .put("ended_at_ms", v.endedAt)
                .put("wa_confidence", v.confidence)
                .put("video", v.video)
                .put("source", v.source)
                .put("is_personal", v.personal)
                .toString();
    }

    /** The facts of one record, one element of the POST /mobile/calls batch. */
    static String facts(CallRecord r) {
        return Json.obj()
                .put("record_key", r.key())
                .put("device_id", r.deviceId)
                .put("calllog_row_id", r.rowId)
                .put("client_call_id", CallSessionRules.idForRow(r.rowId, r.date))
                .put("phone_number", r.number)
                .put("type", r.type)
                .put("duration", r.duration)
                .put("started_at_ms", r.date)
                .put("lead_id", r.leadId)
                .put("dialer_session_id", r.dialerSessionId)
                .put("process_id", r.processId)
                .put("during_other_call", r.duringOtherCall)
                .put("is_personal", r.personal)
                .toString();
    }

    /** Epoch ms of 00:00 Asia/Kolkata on the day of {@code ms}. */
    public static long startOfDayIst(long ms) {
        return CallGuard.startOfDay(ms);
    }

    /** The IST calendar day of {@code ms}, "yyyy-MM-dd". */
    public static String istDay(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(CallGuard.IST);
        return f.format(new Date(ms));
    }
}
