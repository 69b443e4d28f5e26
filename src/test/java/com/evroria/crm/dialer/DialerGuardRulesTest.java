/*
 * Tests CallGuardUi's auto-dialer decision on a queue row's can_call block and the one-shot "call
 * anyway" override. row() stamps checked_at with the current time in CallGuard.IST so the block
 * reads as freshly checked. allowed() passes no local call entries and the rule built from null,
 * so only the block decides.
 */
package com.evroria.crm.dialer;

import static org.junit.Assert.*;

import android.content.Context;

import com.evroria.crm.utils.CallGuard;
import com.evroria.crm.utils.CallGuardUi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/** The call guard as the auto-dialer uses it: a queue row's can_call block, and the agent's "call anyway". */
@RunWith(RobolectricTestRunner.class)
public class DialerGuardRulesTest {

    private static final String PHONE = "+91 98765 00001";
    private final long now = System.currentTimeMillis();
    /**
     * The rule CallGuardUi builds from no JSON, shared by every case in this class.
     */
    private final CallGuard.Rule rule = CallGuardUi.ruleFromJson(null);

    private JSONObject row(JSONObject canCall) throws Exception {
        // Same pattern and zone as the guard's timestamps; a different zone would shift checked_at
        // by hours away from now.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(CallGuard.IST);
        return new JSONObject().put("phone", PHONE).put("can_call", canCall.put("checked_at", f.format(new Date(now))));
    }

    private boolean allowed(JSONObject row) {
        return CallGuardUi.autoDialerDecision(row, PHONE, Collections.<CallGuard.Entry>emptyList(), now, rule).allowed;
    }

    @Test
    public void theQueueRowsCanCallBlockDecidesByItsDialerFlag() throws Exception {
        // "allowed": false blocks the call whatever the count; "allowed": true lets it through.
        assertFalse(allowed(row(new JSONObject().put("allowed", false).put("calls_today", 2))));
        assertTrue(allowed(row(new JSONObject().put("allowed", true).put("calls_today", 0))));
        // A manual exception lets the agent call by hand, not the auto-dialer.
        assertFalse(allowed(row(new JSONObject().put("allowed", true).put("manual", true)
                .put("dialer_allowed", false).put("calls_today", 2))));
        // A block that says nothing about "allowed" is no answer at all.
        assertTrue(allowed(row(new JSONObject().put("calls_today", 5))));
    }

    @Test
    public void callAnywayLetsOneBlockedAutoDialThroughWithinTwoMinutes() throws Exception {
        // This overload takes a Context and is the one that consults a granted override.
        Context app = RuntimeEnvironment.getApplication();
        JSONObject blocked = row(new JSONObject().put("allowed", false).put("calls_today", 2));
        // The grant is stamped at now, so the first decision passes and is tagged
        // "agent_override". The identical second call is refused, which shows the grant is used up
        // by one dial.
        CallGuardUi.grantOverride(PHONE, now);
        CallGuard.Decision d = CallGuardUi.autoDialerDecision(app, blocked, PHONE, now);
        assertTrue(d.allowed);
        assertEquals("agent_override", d.exception);
        assertFalse(CallGuardUi.autoDialerDecision(app, blocked, PHONE, now).allowed);
        // A grant two minutes and one millisecond old has expired and no longer lets the blocked
        // row through.
        CallGuardUi.grantOverride(PHONE, now - 2 * 60_000L - 1);
        assertFalse(CallGuardUi.autoDialerDecision(app, blocked, PHONE, now).allowed);
    }
}
