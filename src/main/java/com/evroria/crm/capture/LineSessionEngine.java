package com.evroria.crm.capture;

import com.evroria.crm.utils.CallSessionRules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The recorder decisions and the offline line-session reconstruction over
 * the CaptureStore.
 *
 * Time rules:
 *   - records inside the session window + 5s slack are session records,
 *   - dialer intents match outgoing records by number, from 5s before
 *     to 120s after the intent.
 */
public final class LineSessionEngine {
    private LineSessionEngine() {}

    // ── Recorder actions ───────────────────────────────────────────────────
    public static final int REC_NONE = 0;
    public static final int REC_START = 1;   // start recording
    public static final int REC_STOP = 2;    // stop now
    public static final int REC_RESTART = 3; // restart the recorder mid-call

    /**
     * What to do with the recorder when a line's state changes. Only in live
     * mode with recording enabled; a line that is only ringing gets no
     * recording.
     */
    public static int recorderAction(boolean liveMode, int action,
                                     boolean ringingOnly, boolean writerEnabled) {
        // Mode and writer are checked first, so shadow mode or a disabled writer always gives
        // REC_NONE.
        if (!liveMode || !writerEnabled) return REC_NONE;
        switch (action) {
            // Only actions 1, 2 and 5 do anything. Action 5 stops even a ringing-only line.
            case 1: return ringingOnly ? REC_NONE : REC_START;
            case 2: return ringingOnly ? REC_NONE : REC_RESTART;
            case 5: return REC_STOP;
            default: return REC_NONE;
        }
    }

    /**
     * In live mode the recorder may stop only when no line is still active.
     */
    public static boolean mayStopRecorder(boolean liveMode, boolean anyLineOffhook) {
        if (!liveMode) return true; // shadow behaviour is untouched
        return !anyLineOffhook;
    }

    // ── Session reconstruction ─────────────────────────────────────────────

    public static final class Decision {
        /** Record chosen for the popup; null when nothing should be prompted. */
        public CallRecord prompt;
        /** True when the prompted call is our own dial from a dialer session. */
        public boolean promptFromDialer;
        /** Primary that is the tracker's own dial; it is not prompted here. */
        public CallRecord trackerOwned;
        /**
         * Other session calls awaiting an outcome: not primary, not blocked,
         * not during another call, not prompted yet, and classified as role 2.
         */
        public final List<CallRecord> pendingOutcome = new ArrayList<>();
        /** Tagged copies of the session records, in date order. */
        public final List<CallRecord> tagged = new ArrayList<>();
        /** intent id + consuming record key the caller must persist ("used"). */
        public final List<Long> usedIntentIds = new ArrayList<>();
        public final List<String> usedIntentKeys = new ArrayList<>();
        /** Index INTO tagged, -1 when no primary. */
        public int primaryIndex = -1;
        /** CallSessionRules.classify roles per tagged index. */
        public int[] roles = new int[0];
    }

    /**
     * Reconstruct one line-session from the raw history.
     *
     * @param records       all records around the window (any order)
     * @param intents       dialer intents around the window
     * @param sessionEndMs  when the line went idle (window bound)
     * @param promptedKeys  record keys that were already prompted
     * @param thisAppNumber number of the tracked outgoing dial, or null
     */
    public static Decision decide(List<CallRecord> records, List<DialerIntent> intents,
                                  long sessionEndMs, Set<String> promptedKeys,
                                  String thisAppNumber) {
        Decision d = new Decision();
        if (records == null || records.isEmpty()) return d;

        List<CallRecord> sorted = new ArrayList<>();
        for (CallRecord r : records) {
            // Null entries and twins are dropped before any indexing.
            if (r != null && !"twin".equals(r.state)) sorted.add(r);
        }
        // Ties on date fall back to rowIdLong, so the order is repeatable. tagged, roles and
        // primaryIndex all share this order.
        Collections.sort(sorted, (a, b) -> a.date != b.date
                ? Long.compare(a.date, b.date)
                : Long.compare(a.rowIdLong(), b.rowIdLong()));

        String dialled = "";
        List<CallRecord> phases = new ArrayList<>(sorted);

        // --- dialer tagging: one intent tags ONE record, the nearest in time.
        Set<Long> used = new HashSet<>();
        // Matching is greedy in date order. An earlier record claims its nearest intent first, and
        // on equal gaps the intent that comes first in the list wins.
        for (int i = 0; i < phases.size(); i++) {
            CallRecord r = phases.get(i);
            DialerIntent best = null;
            long bestGap = Long.MAX_VALUE;
            if (intents != null) {
                for (DialerIntent it : intents) {
                    if (used.contains(it.id)) continue;
                    if (!it.matches(r)) continue;
                    long gap = Math.abs(r.date - it.at);
                    if (gap < bestGap) { best = it; bestGap = gap; }
                }
            }
            if (best != null) {
                used.add(best.id);
                phases.set(i, r.withTags(best.leadId, best.sessionId, best.processId, false));
                // usedIntentIds and usedIntentKeys pair up by index, and apply() relies on that.
                // Among several dialer intents the last one in date order sets dialled; otherwise
                // the earliest match keeps it.
                d.usedIntentIds.add(best.id);
                d.usedIntentKeys.add(r.key());
                // A dialer session's intent wins as the "dialled" number.
                if (dialled.isEmpty() || best.dialer()) dialled = best.number;
            }
        }

        // --- pick + classify through the shared rules
        List<CallSessionRules.Row> rows = new ArrayList<>();
        for (CallRecord r : phases) rows.add(r.asRow());
        int primary = CallSessionRules.pickPrimary(rows, null, dialled);
        // roles is indexed once per row below, so classify must return one entry per row. primary
        // may be negative.
        int[] roles = CallSessionRules.classify(rows, primary, null, sessionEndMs);

        d.primaryIndex = primary;
        d.roles = roles;

        // Role 1 rows happened during another call: clear their tags.
        for (int i = 0; i < phases.size(); i++) {
            CallRecord r = phases.get(i);
            if (roles[i] == 1) {
                // Tags are cleared, but the intent stays in usedIntentIds and is still marked
                // used.
                r = r.withTags(null, null, null, true);
            }
            phases.set(i, r);
        }

        d.tagged.addAll(phases);
        if (primary >= 0) {
            CallRecord p = phases.get(primary);

            // The tracker's number, when given, decides what counts as our dial.
            String ownRule = thisAppNumber != null && !thisAppNumber.isEmpty()
                    ? thisAppNumber : dialled;
            // With a one-row list, index 0 is the only possible hit.
            boolean ourDial = p.outgoing() && CallSessionRules.dialledRow(
                    Collections.singletonList(p.asRow()), ownRule) == 0;
            boolean primaryAlreadyPrompted = promptedKeys != null && promptedKeys.contains(p.key());
            // With no tracker number, any unblocked and unprompted primary is prompted, our dial
            // included. trackerOwned is set even for a blocked primary or one during another call.
            if (!primaryAlreadyPrompted && !p.blocked() && !p.duringOtherCall
                    && (thisAppNumber == null || thisAppNumber.isEmpty() || !ourDial)) {
                d.prompt = p;
                d.promptFromDialer = ourDial && p.dialerSessionId != null;
            } else if (!primaryAlreadyPrompted && thisAppNumber != null && !thisAppNumber.isEmpty()
                    && ourDial) {
                // the tracker's own dial is left to the tracker
                d.trackerOwned = p;
            }
        }

        // --- remaining members that still await an outcome
        for (int i = 0; i < phases.size(); i++) {
            CallRecord r = phases.get(i);
            if (i != primary
                    && !r.blocked() && !r.duringOtherCall
                    && roles[i] != 3
                    && (promptedKeys == null || !promptedKeys.contains(r.key()))
                    && roles[i] == 2) {
                d.pendingOutcome.add(r);
            }
        }
        return d;
    }

    /**
     * Offline reconstruction: read the records of one line-session window
     * from the store, run the decision, and persist the result (used intents,
     * lead/session tags, duringOtherCall). Returns null when the window has
     * no records.
     */
    public static Decision apply(CaptureStore st, CallLogSyncCore.Env env,
                                 long startMs, long endMs, String thisAppNumber,
                                 Set<String> promptedKeys, boolean liveMode,
                                 boolean voipActive) {
        // An endMs of 0 or less keeps the window open up to now. For example, start 100_000 and
        // end 200_000 read records from 95_000 to 205_000.
        long toMs = (endMs > 0 ? endMs : env.now()) + 5_000L;
        List<CallRecord> inWindow = new ArrayList<>();
        // twins never enter a session
        for (CallRecord r : st.recordsBetween(startMs - 5_000L, toMs)) {
            if ("twin".equals(r.state)) continue;
            inWindow.add(r);
        }
        if (inWindow.isEmpty()) return null;

        // Intents are read from 60 s before the start, 40_000 in the example above.
        List<DialerIntent> intents = st.intentsBetween(startMs - 60_000L, toMs);
        // The VoIP path ignores intents and thisAppNumber, so no intent is marked used.
        Decision d = voipActive
                ? decideDuringVoip(inWindow, promptedKeys)
                : decide(inWindow, intents, endMs, promptedKeys, thisAppNumber);

        for (int i = 0; i < d.usedIntentIds.size(); i++) {
            st.markIntentUsed(d.usedIntentIds.get(i), d.usedIntentKeys.get(i));
        }
        for (CallRecord t : d.tagged) {
            // The stored row is re-read and only its tags change, so the state stays the current
            // one. Rows gone from the store are skipped.
            CallRecord cur = st.record(t.deviceId, t.rowId);
            if (cur == null) continue;
            CallRecord upd = cur.withTags(t.leadId, t.dialerSessionId, t.processId,
                    t.duringOtherCall);
            st.updateRecord(upd);

            // In live mode, held rows and rows with a queued facts item are
            // re-queued so the queue carries the new tags. Shadow mode only
            // changes tags.
            if (liveMode && ("held".equals(upd.state)
                    || "queued".equals(upd.state) && st.item("facts", upd.key()) != null)) {
                // && binds tighter than ||, so a held row always re-queues, but a queued row only
                // when a facts item already exists.
                CallLogSyncCore.enqueueFacts(st, env, upd);
            }
        }
        return d;
    }

    /**
     * Reconstruction while a VoIP call is active: blocked records are only
     * tagged, SIM rows that VoipRules marks as during the VoIP call are tagged
     * duringOtherCall, the first remaining unprompted record becomes the
     * prompt and the rest await an outcome.
     */
    public static Decision decideDuringVoip(List<CallRecord> records, Set<String> promptedKeys) {
        Decision d = new Decision();
        if (records == null) return d;
        List<CallRecord> sorted = new ArrayList<>();
        for (CallRecord r : records) {
            if (r != null && !"twin".equals(r.state)) sorted.add(r);
        }
        // Sorting here is by date only, with no row id tie-break as in decide.
        Collections.sort(sorted, (a, b) -> Long.compare(a.date, b.date));
        for (CallRecord r : sorted) {
            // Blocked records never become the prompt. primaryIndex stays -1 and roles stays empty
            // on this path.
            if (r.blocked()) { d.tagged.add(r); continue; }
            if (VoipRules.simRowDuringVoip(r.type, r.duration)) {
                d.tagged.add(r.withTags(null, null, null, true));
                continue;
            }
            d.tagged.add(r);
            // Records already prompted are still kept in tagged.
            if (promptedKeys != null && promptedKeys.contains(r.key())) continue;
            if (d.prompt == null) d.prompt = r;
            else d.pendingOutcome.add(r);
        }
        return d;
    }
}
