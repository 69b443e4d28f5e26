/*
 * Shows a bottom sheet of message templates for one lead and opens a WhatsApp chat with the chosen
 * text already filled in. show builds the sheet with a spinner and calls loadTemplates, whose
 * callback swaps the spinner for one card per usable template plus a blank-chat card. Usable
 * templates are those of type whatsapp, sms or message, or with no type; if none qualify, three
 * built-in templates are used. fill swaps in the placeholders, using the lead's name and phone and
 * the agent and company names from PrefsManager. loadTemplates keeps the fetched array in static
 * fields for ten minutes, shared by every picker in the process.
 */
package com.evroria.crm.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.evroria.crm.R;
import com.evroria.crm.data.ApiClient;
import com.evroria.crm.data.PrefsManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends a WhatsApp message from a saved template instead of a bare chat.
 *
 * Downloads the templates from /mobile/templates, lets the user pick one,
 * fills {name}/{company}/{phone}/{agent} placeholders from the lead + their
 * own profile, and opens wa.me/<phone>?text=<filled message> -- the body
 * arrives already populated and the user only sends.
 *
 * Only type=whatsapp/sms/message (or untyped) templates are shown here;
 * other types are excluded from this picker.
 */
public class TemplatePicker {

    /**
     * Receives the template name and the exact text handed to WhatsApp; the blank-chat card never
     * calls it.
     */
    public interface OnSent {
        void onSent(String templateName, String filledBody);
    }

    /**
     * Last template array from the server, shared by all pickers; null before the first fetch or
     * when the response had no data.templates array.
     */
    private static JSONArray cached;       // short-lived per-process cache
    /**
     * Wall-clock time of the last successful fetch, compared against CACHE_MS to decide whether
     * cached can be reused.
     */
    private static long cachedAt;
    /**
     * 10 * 60 * 1000 = 600000 ms, so ten minutes.
     */
    private static final long CACHE_MS = 10 * 60 * 1000;

    /** Opens the picker; on send it launches WhatsApp with the filled body. */
    public static void show(final Activity activity, final String phone, final String leadName) {
        show(activity, phone, leadName, null);
    }

    public static void show(final Activity activity, final String phone,
                            final String leadName, final OnSent onSent) {
        // A finishing activity cannot host a new dialog window, so return silently.
        if (activity == null || activity.isFinishing()) return;
        // A blank or whitespace-only phone counts as missing, and a toast explains this instead of
        // an empty sheet opening.
        if (phone == null || phone.trim().isEmpty()) {
            Toast.makeText(activity, "No phone number for this lead", Toast.LENGTH_SHORT).show();
            return;
        }

        final BottomSheetDialog dialog = new BottomSheetDialog(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(activity, 20);
        root.setPadding(pad, dp(activity, 12), pad, pad);
        root.setBackgroundColor(activity.getResources().getColor(R.color.surface));

        // Drag handle
        View handle = new View(activity);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(dp(activity, 40), dp(activity, 4));
        hp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        hp.bottomMargin = dp(activity, 14);
        handle.setLayoutParams(hp);
        handle.setBackgroundResource(R.drawable.bg_pill_gray);
        root.addView(handle);

        TextView title = new TextView(activity);
        title.setText("Send on WhatsApp");
        title.setTextColor(activity.getResources().getColor(R.color.text_primary));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(title);

        TextView sub = new TextView(activity);
        // Subtitle falls back to the raw phone number when there is no lead name.
        String who = leadName != null && !leadName.isEmpty() ? leadName : phone;
        sub.setText("To " + who + " · pick a template, edit in WhatsApp before sending");
        sub.setTextColor(activity.getResources().getColor(R.color.text_secondary));
        sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams(-1, -2);
        sp2.topMargin = dp(activity, 2);
        sp2.bottomMargin = dp(activity, 12);
        sub.setLayoutParams(sp2);
        root.addView(sub);

        final LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);

        // The spinner is the only child of list until the callback calls removeAllViews.
        ProgressBar loading = new ProgressBar(activity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(activity, 28), dp(activity, 28));
        lp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        lp.topMargin = dp(activity, 16);
        lp.bottomMargin = dp(activity, 16);
        loading.setLayoutParams(lp);
        list.addView(loading);

        ScrollView sv = new ScrollView(activity);
        sv.addView(list);
        // A fixed 380dp height makes long template lists scroll inside the sheet instead of
        // stretching it.
        root.addView(sv, new LinearLayout.LayoutParams(-1, dp(activity, 380)));

        dialog.setContentView(root);
        // The sheet is shown before loading; with a fresh cache the callback runs at once on this
        // thread, so the spinner is replaced before the user sees it.
        dialog.show();

        loadTemplates(activity, new TemplatesCallback() {
            @Override public void onTemplates(JSONArray templates) {
                // The answer can arrive after the user has left the screen, so views of a
                // finishing activity are left alone.
                if (activity.isFinishing()) return;
                list.removeAllViews();

                List<JSONObject> usable = new ArrayList<>();
                if (templates != null) {
                    for (int i = 0; i < templates.length(); i++) {
                        JSONObject t = templates.optJSONObject(i);
                        if (t == null) continue;
                        // Type is lowercased, so "WhatsApp" passes; a missing type becomes "" and
                        // also counts as usable.
                        String type = t.optString("type", "").toLowerCase();
                        if (type.equals("whatsapp") || type.equals("sms")
                                || type.equals("message") || type.isEmpty()) {
                            usable.add(t);
                        }
                    }
                }
                // Built-ins cover both a null result and a list where every template has another
                // type, e.g. all "email".
                if (usable.isEmpty()) usable = builtIns(activity);

                for (final JSONObject tpl : usable) {
                    final String name = tpl.optString("name", "Template");
                    // Each body is filled once when its card is built, so the preview shown and
                    // the text sent are the same string.
                    final String filled = fill(activity, tpl.optString("body", ""), leadName, phone);
                    list.addView(row(activity, name, filled, new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // Launch the chat first, then notify the listener, then close the
                            // sheet.
                            WhatsAppUtils.openChat(activity, phone, filled);
                            if (onSent != null) onSent.onSent(name, filled);
                            dialog.dismiss();
                        }
                    }));
                }

                // Always offer a plain-chat option, e.g. for a non-template message
                list.addView(row(activity, "Blank chat", "Open WhatsApp without a message",
                    new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // An empty message makes openChat leave out the ?text= part of the
                            // link.
                            WhatsAppUtils.openChat(activity, phone, "");
                            dialog.dismiss();
                        }
                    }));
            }
        });
    }

    // ---- data ----

    public interface TemplatesCallback { void onTemplates(JSONArray templates); }

    /**
     * A fresh cache answers on the calling thread; otherwise the answer comes through ApiClient's
     * callback. With a fetch at time t, a call at t+9 min reuses it, and a call at t+11 min sends
     * a new request.
     */
    public static void loadTemplates(Context ctx, final TemplatesCallback cb) {
        if (cached != null && System.currentTimeMillis() - cachedAt < CACHE_MS) {
            cb.onTemplates(cached); return;
        }
        ApiClient.getInstance(ctx).get("/mobile/templates", new ApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject r) {
                JSONObject data = r.optJSONObject("data");
                // Expects {"data":{"templates":[...]}}; any other shape stores null, and a null
                // cache fails the freshness check, so the next call fetches again.
                cached = data != null ? data.optJSONArray("templates") : null;
                cachedAt = System.currentTimeMillis();
                cb.onTemplates(cached);
            }
            @Override public void onError(String err) {
                // Serve whatever is cached (may be null; the picker then uses built-ins)
                cb.onTemplates(cached);
            }
        });
    }

    /** Replaces placeholders with the lead's name/phone and the agent's own details. */
    public static String fill(Context ctx, String body, String leadName, String phone) {
        // A null body yields an empty string rather than null.
        if (body == null) return "";
        PrefsManager prefs = PrefsManager.getInstance(ctx);
        String agent = safe(prefs.getUserName());
        String company = safe(prefs.getCompanyName());
        // A null or empty lead name, or "unknown" in any case, becomes "there", so "Hi {name}"
        // reads "Hi there".
        String name = leadName != null && !leadName.isEmpty() && !leadName.equalsIgnoreCase("unknown")
                ? leadName.trim() : "there";

        String out = body;
        // Turns the two-character sequence backslash-n stored in template text into real line
        // breaks; this runs before the placeholders are filled, so a substituted value containing
        // backslash-n is left as it is.
        out = out.replace("\\n", "\n");
        // Each value has several placeholder aliases, and replace swaps every occurrence; with no
        // saved user name, "— {agent}, {company}" loses the agent name but keeps the comma.
        out = out.replace("{name}", name);
        out = out.replace("{lead_name}", name);
        out = out.replace("{customer_name}", name);
        out = out.replace("{agent}", agent);
        out = out.replace("{agent_name}", agent);
        out = out.replace("{company}", company);
        out = out.replace("{company_name}", company);
        // The phone is inserted exactly as passed, not reformatted.
        out = out.replace("{phone}", phone != null ? phone : "");
        return out;
    }

    // Used when no usable templates are available
    private static List<JSONObject> builtIns(Context ctx) {
        // JSONObject.put declares a checked JSONException, hence the try; a new list is built on
        // every call.
        List<JSONObject> b = new ArrayList<>();
        try {
            b.add(new JSONObject().put("name", "Introduction")
                .put("body", "Hi {name}, this is {agent} from {company}. We spoke a moment ago — sharing my number here so you can reach me any time."));
            b.add(new JSONObject().put("name", "Could not reach you")
                .put("body", "Hi {name}, I tried calling you from {company}. Please let me know a good time to talk, or reply here."));
            b.add(new JSONObject().put("name", "Follow-up reminder")
                .put("body", "Hi {name}, as discussed, I'll call you at the time we agreed. Feel free to message me here if anything comes up. — {agent}, {company}"));
        } catch (Exception ignored) {}
        return b;
    }

    // ---- ui ----

    private static View row(Context ctx, String name, String preview, View.OnClickListener click) {
        // Card with the bold template name over a preview, clickable as a whole.
        LinearLayout r = new LinearLayout(ctx);
        r.setOrientation(LinearLayout.VERTICAL);
        int p = dp(ctx, 14);
        r.setPadding(p, p, p, p);
        r.setBackgroundResource(R.drawable.bg_card_flat);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(ctx, 8);
        r.setLayoutParams(lp);

        TextView n = new TextView(ctx);
        n.setText(name);
        n.setTypeface(Typeface.DEFAULT_BOLD);
        n.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        n.setTextColor(ctx.getResources().getColor(R.color.text_primary));
        r.addView(n);

        TextView pv = new TextView(ctx);
        pv.setText(preview);
        // Previews are cut at three lines; the full filled text is still what gets sent.
        pv.setMaxLines(3);
        pv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        pv.setTextColor(ctx.getResources().getColor(R.color.text_secondary));
        r.addView(pv);

        r.setOnClickListener(click);
        return r;
    }

    /**
     * String.replace throws on a null replacement, so unset preference values become "".
     */
    private static String safe(String s) { return s == null ? "" : s; }
    private static int dp(Context ctx, int dp) {
        // dp to pixels: at density 2.75, 20dp is round(55.0) = 55 px and 14dp is round(38.5) = 39
        // px.
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }
}
