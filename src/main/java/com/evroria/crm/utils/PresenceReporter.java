/*
 * Sends this phone's presence status to the server as a heartbeat through one entry point, report,
 * which first drops repeats and anything sent before login. It then builds a JSON body with the
 * status, a fixed app version, a source tag and two optional health sections, and posts it to
 * /mobile/heartbeat. On success, the data object of the reply goes to CallKeys, RecordingPolicy
 * and CaptureSummary in turn. The only state is the last status sent and its time, kept in statics
 * shared by every caller.
 */
package com.evroria.crm.utils;

import android.content.Context;
import android.util.Log;

import com.evroria.crm.capture.CaptureSummary;
import com.evroria.crm.data.ApiClient;
import com.evroria.crm.data.PrefsManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the phone's presence status to the server as a heartbeat. The same
 * status is not sent again within 50 seconds.
 */
public final class PresenceReporter {

    private static final String TAG = "Presence";
    /**
     * The last status that passed the login check and was sent, with the time it went out; report
     * compares against these to drop repeats.
     */
    private static String lastStatus = null;
    private static long lastAt = 0;

    private PresenceReporter() {}

    public static void report(final Context ctx, final String status) {
        if (ctx == null || status == null) return;
        long now = System.currentTimeMillis();
        // Only an identical status is throttled; a different status goes out at once. For example,
        // "online" sent at t=0 and again at t=30000 ms is dropped (30000 < 50000), but at t=50000
        // ms it is sent.
        if (status.equals(lastStatus) && now - lastAt < 50 * 1000) return;
        try {
            PrefsManager p = PrefsManager.getInstance(ctx.getApplicationContext());
            // Nothing to report before login.
            if (p.getToken() == null || p.getToken().isEmpty()) return;
            // The throttle window is stamped here, before the post, so a post that later fails
            // still holds back the same status for 50 seconds. A call made before login returns
            // earlier and leaves the window untouched.
            lastStatus = status;
            lastAt = now;
            JSONObject body = new JSONObject();
            body.put("status", status);
            body.put("app_version", "2.11.0");
            body.put("source", "service");
            // Recording health, best-effort.
            try { body.put("recording", CallRecorder.health(ctx)); } catch (Throwable ignore) {}
            // Summary of what this phone logged, best-effort.
            try {
                JSONArray ps = CaptureSummary.forHeartbeat(ctx);
                if (ps != null && ps.length() > 0) body.put("phone_summary", ps);
            } catch (Throwable ignore) {}
            ApiClient.getInstance(ctx.getApplicationContext()).refreshIfStale();
            // Stamp when this went out, not when it came back.
            final long sentAt = System.currentTimeMillis();
            ApiClient.getInstance(ctx.getApplicationContext())
                    .post("/mobile/heartbeat", body, new ApiClient.ApiCallback() {
                @Override public void onSuccess(JSONObject response) {
                    JSONObject d = response.optJSONObject("data");
                    CallKeys.observe(ctx.getApplicationContext(), d, sentAt);
                    // RecordingPolicy.apply already ignores a null policy, so only a missing data
                    // object needs this check. The other two calls receive d even when it is null.
                    if (d != null) RecordingPolicy.apply(ctx.getApplicationContext(), d.optJSONObject("policy"));
                    CaptureSummary.onHeartbeatAnswer(ctx.getApplicationContext(), d);
                }
                @Override public void onError(String error) {
                    // The error is only logged; lastStatus keeps the failed status.
                    Log.w(TAG, "heartbeat " + status + " failed: " + error);
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "report: " + t.getMessage());
        }
    }
}
