package com.evroria.crm.capture;

import java.util.ArrayList;
import java.util.List;

/**
 * The drain engine of the upload queue, free of Android: facts items go out in batches to
 * POST /mobile/calls (results come back by index), outcome items one per key. Accepted and
 * refused items leave the queue; retryable ones get a backoff.
 */
public final class UploadQueueCore {
    /** Items read per drain. */
    static final int DUE_LIMIT = 100;
    /** Facts per POST. */
    static final int BATCH = 50;
    static final long BACKOFF_MS = 30_000L;
    static final long BACKOFF_MAX_MS = 3_600_000L;

    private UploadQueueCore() {}

    public interface Transport {
        FactsAnswer postFacts(String body);

        Answer postOutcome(String key, String body);
    }

    public interface Hooks {
        void factsStored(String recordKey, String status, String callId);

        void factsRejected(String recordKey, String error);

        void outcomeStored(String key, Answer a);

        void outcomeRejected(String key, Answer a);
    }

    /** One server answer: HTTP status (0 or less when no answer came), envelope code and retry. */
    public static class Answer {
        public final int http;
        public final String code;
        public final boolean retry;
        public final String body;

        public Answer(int http, String code, boolean retry, String body) {
            this.http = http;
            this.code = code;
            this.retry = retry;
            this.body = body;
        }

        boolean ok() {
            return http >= 200 && http < 300;
        }

        /** Worth sending again: the server says so, no answer, timeout, rate limit, sign-in or
         *  server trouble. Other refusals are final. */
        boolean retryable() {
            return retry || http <= 0 || http == 401 || http == 408 || http == 429 || http >= 500;
        }

        String error() {
            return code != null && !code.isEmpty() ? code : "http " + http;
        }
    }

    public static final class FactsAnswer extends Answer {
        public final List<RecordResult> results;
        public final long serverNowMs;

        public FactsAnswer(int http, String code, boolean retry, String body,
                           List<RecordResult> results, long serverNowMs) {
            super(http, code, retry, body);
            this.results = results;
            this.serverNowMs = serverNowMs;
        }
    }

    /** The server's verdict on one record of a facts batch; index is its place in the batch. */
    public static final class RecordResult {
        public final int index;
        public final String status;
        public final String error;
        public final boolean retry;
        public final String callId;

        public RecordResult(int index, String status, String error, boolean retry, String callId) {
            this.index = index;
            this.status = status;
            this.error = error;
            this.retry = retry;
            this.callId = callId;
        }
    }

    public static final class Report {
        public int requests, stored, rejected, retried;

        @Override
        public String toString() {
            return "drain: requests=" + requests + " stored=" + stored + " rejected=" + rejected
                    + " retried=" + retried;
        }
    }

    public static Report drain(CaptureStore st, Transport t, Hooks hooks, long now,
                               String appVersion) {
        Report rep = new Report();
        List<QueueItem> facts = new ArrayList<>();
        for (QueueItem q : st.due(now, DUE_LIMIT)) {
            if (QueueItem.FACTS.equals(q.kind)) {
                facts.add(q);
            } else {
                sendOutcome(st, t, hooks, now, q, rep);
            }
        }
        for (int from = 0; from < facts.size(); from += BATCH) {
            sendFacts(st, t, hooks, now, appVersion,
                    facts.subList(from, Math.min(facts.size(), from + BATCH)), rep);
        }
        return rep;
    }

    private static void sendOutcome(CaptureStore st, Transport t, Hooks hooks, long now,
                                    QueueItem q, Report rep) {
        rep.requests++;
        Answer a = t.postOutcome(q.key, q.payload);
        if (a.ok()) {
            st.done(q.id);
            rep.stored++;
            hooks.outcomeStored(q.key, a);
        } else if (a.retryable()) {
            retry(st, now, q, a.error(), rep);
        } else {
            st.done(q.id);
            rep.rejected++;
            hooks.outcomeRejected(q.key, a);
        }
    }

    private static void sendFacts(CaptureStore st, Transport t, Hooks hooks, long now,
                                  String appVersion, List<QueueItem> batch, Report rep) {
        StringBuilder body = new StringBuilder("{\"app_version\":")
                .append(Json.quote(appVersion == null ? "" : appVersion))
                .append(",\"device_now_ms\":").append(now).append(",\"calls\":[");
        for (int i = 0; i < batch.size(); i++) {
            if (i > 0) body.append(',');
            body.append(batch.get(i).payload);
        }
        body.append("]}");
        rep.requests++;
        FactsAnswer a = t.postFacts(body.toString());
        if (!a.ok()) {
            for (QueueItem q : batch) {
                if (a.retryable()) {
                    retry(st, now, q, a.error(), rep);
                } else {
                    st.done(q.id);
                    rep.rejected++;
                    hooks.factsRejected(q.key, a.error());
                }
            }
            return;
        }
        RecordResult[] byIndex = new RecordResult[batch.size()];
        if (a.results != null) {
            for (RecordResult r : a.results) {
                if (r != null && r.index >= 0 && r.index < byIndex.length) byIndex[r.index] = r;
            }
        }
        for (int i = 0; i < batch.size(); i++) {
            QueueItem q = batch.get(i);
            RecordResult r = byIndex[i];
            if (r == null || r.retry) {
                // No verdict for this record: send it again later.
                retry(st, now, q, r == null ? "no result" : r.error, rep);
            } else if ("rejected".equals(r.status)) {
                st.done(q.id);
                rep.rejected++;
                hooks.factsRejected(q.key, r.error);
            } else {
                st.done(q.id);
                rep.stored++;
                hooks.factsStored(q.key, r.status, r.callId);
            }
        }
    }

    private static void retry(CaptureStore st, long now, QueueItem q, String err, Report rep) {
        long wait = Math.min(BACKOFF_MS << Math.min(q.attempts, 10), BACKOFF_MAX_MS);
        st.retry(q.id, q.attempts + 1, now + wait, err);
        rep.retried++;
    }
}
