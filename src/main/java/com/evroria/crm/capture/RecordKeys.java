package com.evroria.crm.capture;

import com.evroria.crm.utils.CallSessionRules;

import java.net.URLEncoder;
import java.util.UUID;

/**
 * Canonical record key construction.
 *
 * <p>A record's identity is a typed key: {@code sim:<device_id>:<row>} for SIM call-log rows or
 * {@code wa:<device_id>:<session>} for WhatsApp sessions.</p>
 */
public final class RecordKeys {
    private RecordKeys() {
    }

    // --- key construction ---------------------------------------------------------------------

    /** SIM call-log row: key by row id + device. Leading zeros are stripped. */
    public static String sim(String deviceId, String rowId) {
        // Leading zeros are stripped, but one digit is kept: "007" → "7", "000" → "0". A null row
        // id leaves the row part empty.
        String r = rowId == null ? "" : rowId.replaceFirst("^0+(?=\\d)", "");
        return "sim:" + deviceId + ":" + r;
    }

    /** WhatsApp session: key by the session id. */
    public static String wa(String deviceId, String voipSessionId) {
        return "wa:" + deviceId + ":" + voipSessionId;
    }

    /** Accepts 8–64 characters of letters, digits, '.', '_' and '-'. */
    public static boolean validSession(String sessionId) {
        // matches tests the whole string, so a 65-character id or one containing ':' is rejected.
        return sessionId != null && sessionId.matches("[A-Za-z0-9._-]{8,64}");
    }

    /** A fresh random UUID session id. */
    public static String newSession() {
        return UUID.randomUUID().toString();
    }

    // --- classification ------------------------------------------------------------------------

    public static boolean isSim(String key) {
        return key != null && key.startsWith("sim:");
    }

    public static boolean isWa(String key) {
        return key != null && key.startsWith("wa:");
    }

    /** The trailing identifier of a typed key (the row id or the WA session). */
    public static String idPart(String key) {
        if (key == null) {
            return null;
        }
        // The last ':' is used, so the trailing id is found even when the device id contains ':'.
        // A key with no ':' gives null.
        int pos = key.lastIndexOf(':');
        return pos < 0 ? null : key.substring(pos + 1);
    }

    // --- resolution ----------------------------------------------------------------------------

    /**
     * Resolve to a typed key, or null if unresolvable. Already-typed keys pass through; a valid
     * WhatsApp session gives a {@code wa:} key; otherwise a digits-only row id, or the row id taken
     * from the client call id, gives a {@code sim:} key.
     */
    public static String derive(String explicitKey, String deviceId, String clientCallId,
                                String rowId, String voipSessionId) {
        // Typed keys pass through even when the device id is missing.
        if (isSim(explicitKey) || isWa(explicitKey)) {
            return explicitKey;
        }
        if (deviceId == null || deviceId.isEmpty()) {
            return null;
        }
        // A valid WhatsApp session takes precedence over any row id.
        if (validSession(voipSessionId)) {
            return wa(deviceId, voipSessionId);
        }
        // At most 18 digits are accepted, so the row id always fits in a long. Otherwise the row
        // id comes from the client call id.
        String rid = rowId != null && rowId.matches("\\d{1,18}") ? rowId
                : CallSessionRules.rowIdFromCid(clientCallId);
        return rid != null ? sim(deviceId, rid) : null;
    }

    // --- attempt keys --------------------------------------------------------------------------

    /** Prefix for attempt keys: {@code attempt:<clientCallId>}. */
    public static final String ATTEMPT = "attempt:";

    public static String attempt(String clientCallId) {
        return ATTEMPT + clientCallId;
    }

    public static boolean isAttempt(String key) {
        return key != null && key.startsWith(ATTEMPT);
    }

    /**
     * Path to POST the outcome for {@code key}: typed keys use {@code /mobile/calls/<key>/outcome},
     * attempt keys use the no-call-outcome endpoint.
     */
    public static String outcomePath(String key) {
        // Attempt keys are not placed in the path.
        return isAttempt(key) ? "/mobile/calls/no-call-outcome"
                : "/mobile/calls/" + urlPart(key) + "/outcome";
    }

    /**
     * True when OFFHOOK was seen on the line and no call-log row date is known
     * ({@code rowDateMs <= 0}).
     */
    public static boolean placed(boolean lineOffHookSeen, long rowDateMs) {
        return lineOffHookSeen && rowDateMs <= 0;
    }

    /** URL-encoding for keys in paths. */
    public static String urlPart(String key) {
        try {
            // Form encoding turns ':' into %3A, so "sim:d1:42" becomes "sim%3Ad1%3A42". UTF-8 is
            // always supported by the platform.
            return URLEncoder.encode(key, "UTF-8");
        } catch (Exception e) {
            return key;
        }
    }
}
