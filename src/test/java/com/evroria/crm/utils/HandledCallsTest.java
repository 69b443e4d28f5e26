/*
 * Checks HandledCalls, a SharedPreferences store of popup keys already dealt with. The store is a
 * JSON object of key to mark time held under "keys" in the "handled_calls" file. mark adds a key
 * and drops expired ones on write. isHandled checks a key, and keys for bucket 0, meaning an
 * unknown start, expire sooner than others.
 */
package com.evroria.crm.utils;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/** Saved calls by popup key: kept across restarts, with a short life for keys without a start. */
@RunWith(RobolectricTestRunner.class)
public class HandledCallsTest {

    /**
     * Robolectric gives each test a fresh application, so the preferences start empty.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test public void markedCallIsHandledAndOthersAreNot() {
        String key = CallStatusRules.popupKey("+91 98765 43210", 1_751_709_600_000L);
        assertFalse(HandledCalls.isHandled(ctx, key));
        HandledCalls.mark(ctx, key);
        assertTrue(HandledCalls.isHandled(ctx, key));
        // 10 s later falls in the same 30 s bucket, so it counts as handled. 30 s later is the
        // next bucket and does not.
        assertTrue(HandledCalls.isHandled(ctx, CallStatusRules.popupKey("9876543210", 1_751_709_610_000L)));
        assertFalse(HandledCalls.isHandled(ctx, CallStatusRules.popupKey("9876543210", 1_751_709_630_000L)));
        assertFalse(HandledCalls.isHandled(ctx, null));
        // An empty key is not stored, so it never reads back as handled.
        HandledCalls.mark(ctx, "");
        assertFalse(HandledCalls.isHandled(ctx, ""));
    }

    @Test public void oldMarksExpireAndUnknownStartKeysExpireSooner() throws Exception {
        long now = System.currentTimeMillis();
        // Three marks are written directly: bucket 0 and bucket 5 both 11 minutes old, and bucket
        // 6 four days old. Bucket 0 has expired, bucket 5 has not, and the four-day mark has
        // expired for every key.
        JSONObject stored = new JSONObject()
                .put("9876543210:0", now - 11 * 60_000L)
                .put("9876543210:5", now - 11 * 60_000L)
                .put("9876543210:6", now - 4 * 86_400_000L);
        ctx.getSharedPreferences("handled_calls", Context.MODE_PRIVATE).edit()
                .putString("keys", stored.toString()).commit();
        assertFalse(HandledCalls.isHandled(ctx, "9876543210:0"));
        assertTrue(HandledCalls.isHandled(ctx, "9876543210:5"));
        assertFalse(HandledCalls.isHandled(ctx, "9876543210:6"));
        // Any write prunes the store, so after this the four-day mark is gone from the saved JSON.
        HandledCalls.mark(ctx, "1111111111:9");
        String kept = ctx.getSharedPreferences("handled_calls", Context.MODE_PRIVATE).getString("keys", "");
        assertFalse("expired marks are dropped on write", kept.contains("9876543210:6"));
    }
}
