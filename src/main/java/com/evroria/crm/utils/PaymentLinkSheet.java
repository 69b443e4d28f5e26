/*
 * Picks a shareable URL out of the server's payment_link object and builds a bottom sheet around
 * it with share, copy and done actions. The boolean result is the contract with the caller. True
 * means onClosed will run once when the sheet is dismissed; false means the caller must go on by
 * itself. reasonText turns the server's reason code for a missing link into a message for the
 * agent.
 */
package com.evroria.crm.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evroria.crm.R;
import com.evroria.crm.v25.Ui;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bottom sheet for the payment link the server creates when a sale is saved with mode "link"
 * (outcome answer {@code data.payment_link}). The agent shares or copies it; the caller's
 * onClosed runs once when the sheet goes away.
 */
public final class PaymentLinkSheet {

    private static final String TAG = "PaymentLinkSheet";

    private PaymentLinkSheet() {}

    /** The link to share: short_url, else url, else link; "" when none. */
    static String linkOf(JSONObject paymentLink) {
        // Keys are tried in this order, and a blank value or the literal text "null" is skipped.
        // Example: {short_url:"null", url:"u1", link:"u2"} gives "u1".
        for (String k : new String[]{"short_url", "url", "link"}) {
            String v = paymentLink.optString(k, "").trim();
            if (!v.isEmpty() && !"null".equals(v)) return v;
        }
        return "";
    }

    /**
     * Shows the sheet. False when there is nothing to show (no link) or it could not be shown;
     * the caller then goes on by itself and onClosed never runs.
     */
    public static boolean show(Activity activity, JSONObject paymentLink, Runnable onClosed) {
        // A finishing activity cannot host a dialog, so show returns false at once and the caller
        // keeps control.
        if (activity == null || activity.isFinishing() || paymentLink == null) return false;
        final String url = linkOf(paymentLink);
        if (url.isEmpty()) return false;
        try {
            final BottomSheetDialog sheet = new BottomSheetDialog(activity);
            LinearLayout col = Ui.column(activity, 20);
            col.addView(Ui.heading(activity, "Payment link ready"));
            String amount = paymentLink.optString("amount", "");
            // The rupee amount appears only when present. The same text is used in the sub line
            // and in the shared message.
            final String amountText = amount.isEmpty() || "null".equals(amount) ? "" : "₹" + amount;
            col.addView(Ui.sub(activity, (amountText.isEmpty() ? "" : amountText + " · ")
                    + "Send it to the customer now, while they are expecting it."), Ui.matchWrap(4, activity));
            TextView link = Ui.text(activity, url, 14, R.color.primary);
            link.setTextIsSelectable(true);
            col.addView(link, Ui.matchWrap(12, activity));

            // Example: amount 500 gives "Please complete your payment of ₹500 here: " followed by
            // the link. With no amount, the " of …" part is dropped.
            final String message = "Please complete your payment" + (amountText.isEmpty() ? "" : " of " + amountText)
                    + " here: " + url;
            col.addView(Ui.primary(activity, "Share link", v -> {
                try {
                    Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, message);
                    // The chooser lets the agent pick an app. If no app handles ACTION_SEND,
                    // startActivity throws and a toast is shown instead.
                    activity.startActivity(Intent.createChooser(send, "Send payment link"));
                } catch (Exception e) {
                    Ui.toast(activity, "No app to share with");
                }
            }), Ui.matchWrap(16, activity));
            col.addView(Ui.secondary(activity, "Copy link", v -> {
                ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("Payment link", url));
                Ui.toast(activity, "Link copied");
            }), Ui.matchWrap(6, activity));
            col.addView(Ui.secondary(activity, "Done", v -> sheet.dismiss()), Ui.matchWrap(6, activity));

            // Dismiss fires for Done, back and a swipe down alike; onClosed runs only once.
            final AtomicBoolean closed = new AtomicBoolean(false);
            sheet.setOnDismissListener(d -> {
                if (onClosed != null && closed.compareAndSet(false, true)) onClosed.run();
            });
            sheet.setContentView(col);
            sheet.show();
            return true;
        } catch (Exception e) {
            Log.w(TAG, "show: " + e.getMessage());
            return false;
        }
    }

    /**
     * Why no payment link was made, from the answer's {@code payment_link_reason}. "" when there
     * is nothing to tell; a reason that is already a sentence is shown as it is.
     */
    public static String reasonText(String reasonCode) {
        String c = reasonCode == null ? "" : reasonCode.trim();
        if (c.isEmpty() || "null".equalsIgnoreCase(c)) return "";
        // A code that contains a space is taken as text for people and returned unchanged.
        if (c.contains(" ")) return c;
        switch (c) {
            case "not_configured":
            case "gateway_not_configured":
                return "Payment links are not set up for your company yet. Share the payment details yourself.";
            case "disabled":
                return "Payment links are switched off for your company.";
            case "no_amount":
            case "amount_missing":
                return "No payment link: enter the sale amount to create one.";
            case "gateway_error":
            case "failed":
                return "The payment link could not be created. Share the payment details yourself.";
            default:
                // Unknown codes are still shown, with underscores turned into spaces. Example:
                // "rate_limited" becomes "No payment link was created (rate limited).".
                return "No payment link was created (" + c.replace('_', ' ') + ").";
        }
    }
}
