package com.evroria.crm.utils;

/**
 * Pure decision logic behind the auto-dialer, free of Android dependencies.
 */
public final class DialerRules {

    private DialerRules() {}

    /**
     * Index to resume a lead list at.
     */
    public static int resumeIndex(int current, int dialledIndex, int notPlacedIndex) {
        // A negative index, such as no saved position, restarts the list at 0.
        if (current < 0) return 0;
        // The lead just dialled is stamped so resume can move past it; a
        // not-placed one stays put so it is retried.
        if (current == dialledIndex && current != notPlacedIndex) return current + 1;
        // Example: current 3 and dialled 3 resume at 4 when notPlaced is -1, and stay at 3 when
        // notPlaced is also 3.
        return current;
    }

    /**
     * Combine the phone's local master switch with the server flag.
     * The server only excludes; "not known" (null) keeps automation running.
     */
    public static boolean autoDialAllowed(boolean localAllowed, Boolean server) {
        if (!localAllowed) return false;
        return server == null || server;
    }

    /**
     * An answer is admissible only if it belongs to the asked phone AND came
     * no earlier than the ask, within the budget.
     */
    public static boolean answerUsable(long askedAt, long answeredAt, boolean samePhone) {
        // Both ends are inclusive: an answer 2000 ms after the ask is accepted, 2001 ms is not,
        // and one stamped before the ask is rejected.
        return samePhone
                && answeredAt >= askedAt
                && (answeredAt - askedAt) <= CAN_CALL_BUDGET_MS;
    }

    /**
     * Milliseconds.
     */
    public static final long CAN_CALL_BUDGET_MS = 2000L;
}
