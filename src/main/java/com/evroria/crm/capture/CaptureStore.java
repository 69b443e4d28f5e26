/*
 * Declares the storage the capture code reads and writes: call records keyed by device and row id,
 * VoIP legs, dialer intents, a retryable send queue, and key/value flags such as the "sync_wm"
 * watermark that CaptureSummary checks before summarising.
 */
package com.evroria.crm.capture;

import java.util.List;

/** Storage for captured call records, VoIP legs, dialer intents, the send
 *  queue and key/value flags. */
public interface CaptureStore {
    boolean insertRecord(CallRecord r);

    /**
     * LineSessionEngine.apply skips a record when this returns null.
     */
    CallRecord record(String deviceId, String rowId);

    List<CallRecord> recordsInState(String state);

    List<CallRecord> recordsBetween(long fromMs, long toMs);

    void updateRecord(CallRecord r);

    boolean insertVoip(VoipRecord v);

    List<VoipRecord> voipBetween(long fromMs, long toMs);

    void updateVoip(VoipRecord v);

    VoipRecord voip(String key);

    void addIntent(DialerIntent d);

    List<DialerIntent> intentsBetween(long fromMs, long toMs);

    /**
     * usedBy is the key of the consuming record; DialerIntent.matches then refuses the intent.
     */
    void markIntentUsed(long id, String usedBy);

    void prune(long beforeMs);

    long enqueue(QueueItem q);

    List<QueueItem> due(long now, int limit);

    List<QueueItem> pending(String kind);

    QueueItem item(String kind, String ref);

    void retry(long id, int attempts, long nextAttemptAt, String lastError);

    void done(long id);

    int queueSize();

    // Key/value flags.
    long getLong(String key, long dflt);

    String getString(String key, String dflt);

    void putLong(String key, long v);

    void putString(String key, String v);
}
