/*
 * Describes one immutable outbox entry; the facts and outcome factories create items with id 0, no
 * attempts, and nextAt equal to creation time, so they are due at once. The store assigns the real
 * id when enqueuing.
 */
package com.evroria.crm.capture;

/** One outbox entry. */
public final class QueueItem {
    public final long id;
    public final String kind;     // FACTS | OUTCOME
    public final String key;      // record key — outbox merge keeps one queued item per (kind, key)
    public final String payload;  // JSON body to send
    /**
     * Number of failed send attempts so far; a merged re-enqueue resets it to 0.
     */
    public final int attempts;
    public final long nextAt;     // not-before (backoff)
    public final long created;
    public final String lastError;

    public QueueItem(long id, String kind, String key, String payload, int attempts,
                     long nextAt, long created, String lastError) {
        this.id = id;
        this.kind = kind;
        this.key = key;
        this.payload = payload;
        this.attempts = attempts;
        this.nextAt = nextAt;
        this.created = created;
        this.lastError = lastError;
    }

    public static final String FACTS = "facts";
    public static final String OUTCOME = "outcome";

    public static QueueItem facts(String key, String json, long now) {
        return new QueueItem(0, FACTS, key, json, 0, now, now, null);
    }

    public static QueueItem outcome(String key, String json, long now) {
        return new QueueItem(0, OUTCOME, key, json, 0, now, now, null);
    }

    @Override
    public String toString() {
        return kind + ":" + key + "#" + attempts;
    }
}
