package com.evroria.crm.capture;

import com.evroria.crm.utils.CallSessionRules;
import com.evroria.crm.utils.CallTextRules;

/** One SIM call-log row as kept in the {@link CaptureStore}. Immutable; Android-free. */
public final class CallRecord {
    public final String deviceId;
    public final String rowId;            // OS call-log _ID
    public final String number;
    public final String type;             // outgoing | incoming | missed | rejected | blocked
    public final int duration;            // seconds, as the call log gives it
    public final long date;               // call start, epoch ms
    public final int origin;
    /** shadow | held | queued | old_path | skipped | twin | sent | rejected */
    public final String state;
    public final String twinOf;           // key of the record this one duplicates
    public final String leadId;
    public final String dialerSessionId;
    public final String processId;
    public final boolean duringOtherCall;
    public final boolean personal;
    public final long createdAt;

    public CallRecord(String deviceId, String rowId, String number, String type, int duration,
                      long date, int origin, String state, String twinOf, String leadId,
                      String dialerSessionId, String processId, boolean duringOtherCall,
                      boolean personal, long createdAt) {
        this.deviceId = deviceId;
        this.rowId = rowId;
        this.number = number;
        this.type = type;
        this.duration = duration;
        this.date = date;
        this.origin = origin;
        this.state = state;
        this.twinOf = twinOf;
        this.leadId = leadId;
        this.dialerSessionId = dialerSessionId;
        this.processId = processId;
        this.duringOtherCall = duringOtherCall;
        this.personal = personal;
        this.createdAt = createdAt;
    }

    public CallRecord withState(String s) {
        return new CallRecord(deviceId, rowId, number, type, duration, date, origin, s, twinOf,
                leadId, dialerSessionId, processId, duringOtherCall, personal, createdAt);
    }

    public CallRecord withTags(String lead, String dialerSession, String process, boolean during) {
        return new CallRecord(deviceId, rowId, number, type, duration, date, origin, state, twinOf,
                lead, dialerSession, process, during, personal, createdAt);
    }

    /** The row id as a number, for ordering; 0 when it is not one. */
    public long rowIdLong() {
        try {
            return Long.parseLong(rowId);
        } catch (Exception e) {
            return 0L;
        }
    }

    public CallSessionRules.Row asRow() {
        return new CallSessionRules.Row(rowId, number, type, duration, date);
    }

    public boolean blocked() { return "blocked".equals(type); }

    public boolean outgoing() { return "outgoing".equals(type); }

    public String last10() { return CallTextRules.last10(number); }

    /** The typed record key {@code sim:<device>:<row>}. */
    public String key() { return RecordKeys.sim(deviceId, rowId); }

    /** Talk seconds: 0 for missed, rejected and blocked rows. */
    public int talk() { return asRow().talk(); }

    @Override
    public String toString() {
        return key() + "/" + type + "/" + duration + "s@" + date + "/" + state;
    }
}
