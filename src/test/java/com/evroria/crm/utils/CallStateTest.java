/*
 * Checks through Robolectric shadows that CallState.isSimCallActive follows TelephonyManager's
 * call state. Ringing and off-hook both count as a live SIM call, idle does not, and a null
 * context returns false. A self-managed call reported only by TelecomManager is not treated as a
 * SIM call.
 */
package com.evroria.crm.utils;

import android.content.Context;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The live SIM-call read that keeps the auto-dialer from resuming into a call. */
@RunWith(RobolectricTestRunner.class)
public class CallStateTest {

    @Test public void simCallIsLiveWhileTelephonyRingsOrIsOffHook() {
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));
        // A fresh shadow starts idle, so no call is reported yet.
        assertFalse(CallState.isSimCallActive(ctx));
        tm.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(CallState.isSimCallActive(ctx));
        tm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(CallState.isSimCallActive(ctx));
        // A null context returns false instead of throwing.
        assertFalse(CallState.isSimCallActive(null));
    }

    @Test public void selfManagedCallAloneIsNotASimCall() {
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf((TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE)).setIsInCall(true);
        // TelecomManager reports a call in progress, but TelephonyManager is still idle, and that
        // alone decides the answer.
        assertFalse(CallState.isSimCallActive(ctx));
    }
}
