/*
 * Keeps the capture store's state in plain maps and lists guarded by the object's monitor: string
 * metadata, call records keyed by device and row, WhatsApp voip records keyed by session, dialer
 * intents and an outbox queue. Every public method is synchronized, so each call sees and changes
 * a consistent snapshot. Queue and intent ids come from two counters that start at 1 and are never
 * reset. Nothing is persisted, so all state is lost when the instance goes away.
 */
package com.evroria.crm.capture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory {@link CaptureStore}.
 *
 * <p>Inserts are idempotent per record key, updates only touch existing entries, and pruning keeps
 * held / queued records.</p>
 */
public class MemoryCaptureStore implements CaptureStore {
    /**
     * Metadata values are stored as strings, so numbers written by putLong are read back by
     * getLong through parsing.
     */
    private final Map<String, String> meta = new HashMap<>();
    private final LinkedHashMap<String, CallRecord> records = new LinkedHashMap<>();   // "device|rowId"
    private final LinkedHashMap<String, VoipRecord> voips = new LinkedHashMap<>();     // session_id
    private final List<DialerIntent> intents = new ArrayList<>();
    private final LinkedHashMap<Long, QueueItem> queue = new LinkedHashMap<>();
    private long nextQ = 1, nextI = 1;

    private static String recordKey(String deviceId, String rowId) {
        return deviceId + "|" + rowId;
    }

    @Override
    public synchronized long getLong(String key, long def) {
        try {
            // A stored value that does not parse as a long, such as "abc", yields def instead of
            // an exception.
            return meta.containsKey(key) ? Long.parseLong(meta.get(key)) : def;
        } catch (Exception e) {
            return def;
        }
    }

    @Override
    public synchronized void putLong(String key, long value) {
        meta.put(key, String.valueOf(value));
    }

    @Override
    public synchronized String getString(String key, String def) {
        return meta.containsKey(key) ? meta.get(key) : def;
    }

    @Override
    public synchronized void putString(String key, String value) {
        // A null value deletes the key, so a later getString returns the caller's default rather
        // than null.
        if (value == null) {
            meta.remove(key);
        } else {
            meta.put(key, value);
        }
    }

    // --- call records --------------------------------------------------------------------------

    @Override
    public synchronized boolean insertRecord(CallRecord r) {
        String key = recordKey(r.deviceId, r.rowId);
        // The first insert wins; a duplicate device and row pair is rejected and the stored record
        // is kept.
        if (records.containsKey(key)) {
            return false;
        }
        records.put(key, r);
        return true;
    }

    @Override
    public synchronized CallRecord record(String deviceId, String rowId) {
        return records.get(recordKey(deviceId, rowId));
    }

    @Override
    public synchronized void updateRecord(CallRecord r) {
        String key = recordKey(r.deviceId, r.rowId);
        // Unknown records are ignored rather than added; put on an existing key keeps the entry's
        // original insertion position.
        if (records.containsKey(key)) {
            records.put(key, r);
        }
    }

    @Override
    public synchronized List<CallRecord> recordsBetween(long from, long to) {
        List<CallRecord> out = new ArrayList<>();
        for (CallRecord r : records.values()) {
            // Both bounds are inclusive; ties on date are broken by rowIdLong so the order is
            // stable across calls.
            if (r.date >= from && r.date <= to) {
                out.add(r);
            }
        }
        Collections.sort(out, Comparator.comparingLong((CallRecord a) -> a.date)
                .thenComparingLong(a -> a.rowIdLong()));
        return out;
    }

    @Override
    public synchronized List<CallRecord> recordsInState(String state) {
        List<CallRecord> out = new ArrayList<>();
        for (CallRecord r : records.values()) {
            // state must be non-null; records whose state is null never match.
            if (state.equals(r.state)) {
                out.add(r);
            }
        }
        Collections.sort(out, Comparator.comparingLong(a -> a.date));
        return out;
    }

    public synchronized List<CallRecord> allRecords() {
        return new ArrayList<>(records.values());
    }

    // --- whatsapp voip -------------------------------------------------------------------------

    @Override
    public synchronized boolean insertVoip(VoipRecord v) {
        // As with call records, the first record for a session id is kept and a duplicate insert
        // returns false.
        if (voips.containsKey(v.sessionId)) {
            return false;
        }
        voips.put(v.sessionId, v);
        return true;
    }

    @Override
    public synchronized VoipRecord voip(String sessionId) {
        return voips.get(sessionId);
    }

    @Override
    public synchronized void updateVoip(VoipRecord v) {
        if (voips.containsKey(v.sessionId)) {
            voips.put(v.sessionId, v);
        }
    }

    @Override
    public synchronized List<VoipRecord> voipBetween(long from, long to) {
        List<VoipRecord> out = new ArrayList<>();
        for (VoipRecord v : voips.values()) {
            if (v.startedAt >= from && v.startedAt <= to) {
                out.add(v);
            }
        }
        Collections.sort(out, Comparator.comparingLong(a -> a.startedAt));
        return out;
    }

    // --- dialer intents ------------------------------------------------------------------------

    @Override
    public synchronized void addIntent(DialerIntent in) {
        // The caller's id and used key are discarded: the intent gets the next counter value and
        // starts unused, so the first intent stored gets id 1.
        intents.add(new DialerIntent(nextI++, in.number, in.leadId, in.sessionId, in.processId, in.at, null));
    }

    @Override
    public synchronized List<DialerIntent> intentsBetween(long from, long to) {
        List<DialerIntent> out = new ArrayList<>();
        for (DialerIntent i : intents) {
            // Results stay in insertion order and are not sorted by time.
            if (i.at >= from && i.at <= to) {
                out.add(i);
            }
        }
        return out;
    }

    @Override
    public synchronized void markIntentUsed(long id, String key) {
        for (int n = 0; n < intents.size(); n++) {
            DialerIntent i = intents.get(n);
            if (i.id == id) {
                // Intents are immutable, so marking one replaces it with a copy carrying the key;
                // an unknown id changes nothing.
                intents.set(n, new DialerIntent(i.id, i.number, i.leadId, i.sessionId, i.processId, i.at, key));
            }
        }
    }

    // --- outbox --------------------------------------------------------------------------------

    @Override
    public synchronized long enqueue(QueueItem item) {
        for (QueueItem q : queue.values()) {
            // An item with the same kind and key is merged instead of added, so at most one item
            // exists per pair.
            if (q.kind.equals(item.kind) && q.key.equals(item.key)) {
                // The merge keeps the old id and creation time, takes the new payload, resets
                // attempts and error, and keeps the earlier not-before time: existing nextAt 5000
                // with new nextAt 3000 gives 3000.
                QueueItem merged = new QueueItem(q.id, q.kind, q.key, item.payload, 0,
                        Math.min(q.nextAt, item.nextAt), q.created, null);
                queue.put(q.id, merged);
                return q.id;
            }
        }
        long id = nextQ++;
        queue.put(id, new QueueItem(id, item.kind, item.key, item.payload, item.attempts,
                item.nextAt, item.created, item.lastError));
        return id;
    }

    @Override
    public synchronized List<QueueItem> due(long now, int limit) {
        List<QueueItem> out = new ArrayList<>();
        for (QueueItem q : queue.values()) {
            // Items come back in enqueue order, not sorted by nextAt, and merged items keep their
            // original position.
            if (q.nextAt <= now) {
                out.add(q);
            }
            if (out.size() >= limit) {
                break;
            }
        }
        return out;
    }

    @Override
    public synchronized List<QueueItem> pending(String kind) {
        List<QueueItem> out = new ArrayList<>();
        for (QueueItem q : queue.values()) {
            // A null kind selects every queued item.
            if (kind != null && !q.kind.equals(kind)) {
                continue;
            }
            out.add(q);
        }
        return out;
    }

    @Override
    public synchronized QueueItem item(String kind, String key) {
        for (QueueItem q : queue.values()) {
            if (q.kind.equals(kind) && q.key.equals(key)) {
                return q;
            }
        }
        return null;
    }

    @Override
    public synchronized void done(long id) {
        queue.remove(id);
    }

    @Override
    public synchronized void retry(long id, int attempts, long nextAt, String err) {
        QueueItem q = queue.get(id);
        if (q != null) {
            // Only attempts, nextAt and the error change; an id already removed by done is
            // silently skipped.
            queue.put(id, new QueueItem(id, q.kind, q.key, q.payload, attempts, nextAt, q.created, err));
        }
    }

    @Override
    public synchronized int queueSize() {
        return queue.size();
    }

    @Override
    public synchronized void prune(long before) {
        // Held and queued records survive; voips survive while queued.
        records.values().removeIf(r -> r.date < before
                && !"held".equals(r.state) && !"queued".equals(r.state));
        // Unlike call records, held voips are not exempt; only queued ones are kept.
        voips.values().removeIf(v -> v.startedAt < before && !"queued".equals(v.state));
        // Intents are dropped by age alone, whether or not they were marked used.
        intents.removeIf(i -> i.at < before);
    }
}
