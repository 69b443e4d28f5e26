package com.evroria.crm.capture;

/** Rules for SIM calls that meet a VoIP call. Android-free. */
public final class VoipRules {
    private VoipRules() {}

    /** A SIM row logged while a VoIP call is up counts as "during other call" when nobody
     *  talked on it: missed, rejected, or incoming with no duration. */
    public static boolean simRowDuringVoip(String type, int durationSec) {
        return "missed".equals(type) || "rejected".equals(type)
                || ("incoming".equals(type) && durationSec <= 0);
    }
}
