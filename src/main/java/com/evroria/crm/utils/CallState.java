package com.evroria.crm.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import java.util.List;

/** Reads of the live-call state from Telecom, Telephony and audio metadata. */
public final class CallState {

    private CallState() {}

    /** A SIM (cellular/CS) call is LIVE.
     *
     *  READS TWO SURFACES. TelecomManager is checked first: isInManagedCall on
     *  API 26+, isInCall below. If it throws, the catch falls through and
     *  Telephony still answers. OR-ing them means one surface failing can only
     *  drop its own detections, never the other's.
     *
     *  TelephonyManager.CALL_STATE_IDLE == 0 is a stable framework constant. */
    public static boolean isSimCallActive(Context ctx) {
        if (ctx == null) return false;
        try { // additive surface — failure must NOT poison the Telephony read
            TelecomManager tcm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            if (tcm != null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // On API 26+ only managed calls count, so a self-managed VoIP call never reads
                    // as a SIM call here.
                    if (tcm.isInManagedCall()) return true;
                } else {
                    // Pre-26 has no managed/self-managed split: any call counts.
                    if (tcm.isInCall()) return true;
                }
            }
        } catch (Throwable ignored) {}
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            // Any non-idle state, ringing or off-hook, counts as live.
            return tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        } catch (Throwable t) { return false; }
    }

    /** A SELF-MANAGED call is live: Telecom reports a call but no managed one (API 26+). */
    public static boolean isSelfManagedCallActive(Context ctx) {
        // Below API 26 this is always false, because the managed/self-managed split does not exist
        // there.
        if (ctx == null || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return false;
        try {
            TelecomManager tcm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            return tcm != null && tcm.isInCall() && !tcm.isInManagedCall();
        } catch (Throwable t) { return false; }
    }

    /** Read-only signal: is some client presently capturing with the
     *  VOICE_COMMUNICATION source?
     *  @return 1=VOICE_COMMUNICATION capture active, 0=observed no such capture,
     *  -1=AudioRecordingConfiguration API failure, which is distinct from
     *  observed absence. */
    public static int voiceCallCaptureState(Context ctx) {
        // A null context and a missing service also report -1, not 0.
        if (ctx == null) return -1;
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return -1;
            List<AudioRecordingConfiguration> list = am.getActiveRecordingConfigurations();
            if (list == null) return -1;
            for (AudioRecordingConfiguration c : list) {
                // Returns on the first match. Captures from other sources are ignored.
                if (c != null && c.getClientAudioSource() == MediaRecorder.AudioSource.VOICE_COMMUNICATION) return 1;
            }
            return 0;
        } catch (Throwable t) { return -1; }
    }

    /** True when the audio mode is MODE_IN_COMMUNICATION. */
    public static boolean isCommunicationAudio(Context ctx) {
        if (ctx == null) return false;
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            // Other modes, including MODE_IN_CALL, return false.
            return am != null && am.getMode() == AudioManager.MODE_IN_COMMUNICATION;
        } catch (Throwable t) { return false; }
    }
}
