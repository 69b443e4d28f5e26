/*
 * Asks the user whether they followed up on WhatsApp after a wa.me chat was launched, and posts a
 * yes to the server. remember stores the lead and an optional follow-up id in static fields. If
 * that record is under 30 minutes old, offerIfPending clears it and calls show. show builds a
 * dialog with a note field, plus a pre-checked box when there is a follow-up id, and "Log it"
 * posts to /leads/<id>/whatsapp. The pending state is static, so there is one pending chat per
 * process, and a newer remember replaces the older one.
 */
package com.evroria.crm.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evroria.crm.data.ApiClient;

import org.json.JSONObject;

/**
 * "Did you follow up on WhatsApp?"
 *
 * A WhatsApp chat happens entirely outside the phone dialer, so nothing
 * else in the app can see it. A pending wa.me chat is remembered and the
 * user is asked once; on yes a `whatsapp` follow-up is logged for the lead,
 * optionally together with the pending follow-up to mark as done.
 */
public final class WhatsAppLog {

    private WhatsAppLog() {}

    /**
     * Pending record; a null pendingLeadId means nothing is pending.
     */
    private static String pendingLeadId;
    private static String pendingLeadName;
    private static String pendingFollowupId;
    private static long pendingAt;

    /** Remembers a launched wa.me chat. followupId may be null. */
    public static void remember(String leadId, String leadName, String followupId) {
        // With no lead id there is nothing to log, so any earlier pending record is kept.
        if (leadId == null || leadId.isEmpty()) return;
        pendingLeadId = leadId;
        pendingLeadName = leadName;
        pendingFollowupId = followupId;
        pendingAt = System.currentTimeMillis();
    }

    public static boolean hasPending() {
        // 30 * 60 * 1000 = 1800000 ms; a chat remembered 29 minutes ago is pending, one from 31
        // minutes ago is not.
        return pendingLeadId != null && (System.currentTimeMillis() - pendingAt) < 30 * 60 * 1000L;
    }

    /** If a wa.me tap is pending (<30 min old), ask once. */
    public static void offerIfPending(final Context ctx, final ApiClient api, final Runnable onLogged) {
        // A stale record is dropped by clearing the lead id; the other fields are then
        // unreachable, because hasPending checks only the lead id and remember overwrites all of
        // them.
        if (!hasPending()) { pendingLeadId = null; return; }
        final String leadId = pendingLeadId;
        final String leadName = pendingLeadName;
        final String followupId = pendingFollowupId;
        // Cleared before the dialog opens, so the user is asked at most once even if they answer
        // "Not now".
        pendingLeadId = null;
        pendingLeadName = null;
        pendingFollowupId = null;
        show(ctx, api, leadId, leadName, followupId, onLogged);
    }

    public static void show(final Context ctx, final ApiClient api,
                            final String leadId, String leadName,
                            final String followupId, final Runnable onLogged) {
        if (ctx == null || leadId == null || leadId.isEmpty()) return;
        // Sizes are dp times density, truncated to int pixels.
        float d = ctx.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * d);
        box.setPadding(pad, (int) (8 * d), pad, 0);

        TextView who = new TextView(ctx);
        who.setText(leadName != null && !leadName.isEmpty() ? leadName : "This lead");
        who.setTypeface(null, Typeface.BOLD);
        who.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        box.addView(who);

        TextView hint = new TextView(ctx);
        hint.setText("Logging it keeps the client yours and shows up as a re-contact in the Re-call list.");
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        hint.setPadding(0, (int) (4 * d), 0, (int) (10 * d));
        box.addView(hint);

        final EditText note = new EditText(ctx);
        note.setHint("What was said (optional)");
        note.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        note.setMinLines(2);
        box.addView(note);

        // The checkbox always exists so the click handler can read it, but it is added and checked
        // only when there is a follow-up id.
        final CheckBox close = new CheckBox(ctx);
        if (followupId != null && !followupId.isEmpty()) {
            close.setText("Mark the current follow-up as done");
            close.setChecked(true);
            box.addView(close);
        }

        new AlertDialog.Builder(ctx)
            .setTitle("Followed up on WhatsApp?")
            .setView(box)
            .setNegativeButton("Not now", null)
            .setPositiveButton("Log it", (d2, w) -> {
                JSONObject body = new JSONObject();
                try {
                    body.put("note", note.getText() == null ? "" : note.getText().toString().trim());
                    // followup_id is sent only if the box was left checked, which marks that
                    // follow-up as done.
                    if (followupId != null && !followupId.isEmpty() && close.isChecked()) {
                        body.put("followup_id", followupId);
                    }
                } catch (Exception ignored) {}
                // Posts e.g. {"note":"sent brochure","followup_id":"..."}; an empty note field
                // sends "".
                api.post("/leads/" + leadId + "/whatsapp", body, new ApiClient.ApiCallback() {
                    @Override public void onSuccess(JSONObject response) {
                        Toast.makeText(ctx, "WhatsApp follow-up logged", Toast.LENGTH_SHORT).show();
                        // onLogged runs only after the server accepted the post, not on error.
                        if (onLogged != null) onLogged.run();
                    }
                    @Override public void onError(String error) {
                        Toast.makeText(ctx, "Could not log: " + error, Toast.LENGTH_LONG).show();
                    }
                });
            })
            .show();
    }
}
