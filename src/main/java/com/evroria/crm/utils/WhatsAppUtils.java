package com.evroria.crm.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.evroria.crm.data.PrefsManager;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Opens wa.me links, preferring an installed WhatsApp app over the browser.
 */
public class WhatsAppUtils {
    
    private static final String TAG = "WhatsAppUtils";
    private static final String WHATSAPP_PACKAGE = "com.whatsapp";
    private static final String WHATSAPP_BUSINESS_PACKAGE = "com.whatsapp.w4b";
    
    // Pre-defined message templates
    private static final String TEMPLATE_GREETING = "Hello {name}, this is {agentName} from Acme. How are you?";
    private static final String TEMPLATE_FOLLOWUP = "Hi {name}, following up on our last conversation. Is this a good time to talk?";
    private static final String TEMPLATE_CALLBACK = "Hi {name}, you asked us to call back. I'm available now. When works for you?";
    
    /**
     * Open WhatsApp chat with a phone number
     * @param context Android context
     * @param phoneNumber Phone number to chat with
     * @param message Message to pre-fill (can be empty)
     */
    public static void openChat(Context context, String phoneNumber, String message) {
        // A null or empty number is logged and ignored; nothing opens.
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            Log.e(TAG, "Invalid phone number");
            return;
        }
        
        try {
            // Format phone number (remove spaces, dashes, etc.)
            String formattedPhone = formatPhoneForWhatsApp(phoneNumber);
            
            // URL encode the message
            String encodedMessage = "";
            if (message != null && !message.isEmpty()) {
                // Encoding keeps characters such as &, # and line breaks from splitting the query.
                // URLEncoder also turns spaces into "+".
                encodedMessage = URLEncoder.encode(message, StandardCharsets.UTF_8.name());
            }
            
            // Create WhatsApp URI scheme
            String waUrl = "https://wa.me/" + formattedPhone;
            // An empty message leaves out ?text, so the link carries only the number.
            if (!encodedMessage.isEmpty()) {
                waUrl += "?text=" + encodedMessage;
            }
            
            Uri uri = Uri.parse(waUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            
            // Try to open with WhatsApp Business first, then WhatsApp
            if (isPackageInstalled(context, WHATSAPP_BUSINESS_PACKAGE)) {
                intent.setPackage(WHATSAPP_BUSINESS_PACKAGE);
                try {
                    context.startActivity(intent);
                    Log.d(TAG, "Opened WhatsApp Business chat");
                    return;
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "WhatsApp Business not available: " + e.getMessage());
                }
            }
            
            if (isPackageInstalled(context, WHATSAPP_PACKAGE)) {
                intent.setPackage(WHATSAPP_PACKAGE);
                try {
                    context.startActivity(intent);
                    Log.d(TAG, "Opened WhatsApp chat");
                    return;
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "WhatsApp not available: " + e.getMessage());
                }
            }
            
            // Fallback to browser if neither is available
            intent.setPackage(null);
            // With the package cleared, any app that handles https links, such as a browser, can
            // open it.
            try {
                context.startActivity(intent);
                Log.d(TAG, "Opened WhatsApp chat in browser");
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "No application found to open WhatsApp: " + e.getMessage());
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error opening WhatsApp chat: " + e.getMessage(), e);
        }
    }
    
    /**
     * Send a template message via WhatsApp
     * @param context Android context
     * @param phoneNumber Phone number to chat with
     * @param leadName Name of the lead
     * @param templateType Type of template: "greeting", "followup", "callback"
     */
    public static void sendTemplateMessage(Context context, String phoneNumber, 
                                          String leadName, String templateType) {
        // Both number and name are required; an empty name is rejected rather than replaced by a
        // fallback.
        if (phoneNumber == null || phoneNumber.isEmpty() || leadName == null || leadName.isEmpty()) {
            Log.e(TAG, "Invalid phone number or lead name");
            return;
        }
        
        try {
            // Get agent name from preferences
            PrefsManager prefs = PrefsManager.getInstance(context);
            String agentName = prefs.getUserName();
            if (agentName == null || agentName.isEmpty()) {
                // Fallback signature used when the agent has no stored name.
                agentName = "Acme agent";
            }
            
            // Build the message using template
            String message = buildTemplateMessage(templateType, leadName, agentName);
            
            // Open WhatsApp chat with the message
            openChat(context, phoneNumber, message);
            Log.d(TAG, "Template message sent: " + templateType);
            
        } catch (Exception e) {
            Log.e(TAG, "Error sending template message: " + e.getMessage(), e);
        }
    }
    
    /**
     * Check if WhatsApp is installed on the device
     * @param context Android context
     * @return true if WhatsApp or WhatsApp Business is installed
     */
    public static boolean isWhatsAppInstalled(Context context) {
        // True if either app is present.
        return isPackageInstalled(context, WHATSAPP_PACKAGE) || 
               isPackageInstalled(context, WHATSAPP_BUSINESS_PACKAGE);
    }
    
    /**
     * Format phone number for WhatsApp
     * Keeps digits only and makes sure a country code is present (91 by default)
     */
    public static String formatPhoneForWhatsApp(String phone) {
        // Returns "" for null, empty or digit-less input; otherwise returns digits only, with no
        // "+".
        if (phone == null || phone.isEmpty()) {
            return "";
        }
        
        String trimmedPhone = phone.trim();
        String digits = trimmedPhone.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            return "";
        }

        // Explicit country code (+91..., 0091...) is already included.
        if (trimmedPhone.startsWith("+")) {
            // A leading "+" means the country code is already there: "+91 98765-43210" gives
            // "919876543210".
            return digits;
        }
        if (digits.startsWith("00")) {
            // The international "00" prefix is dropped: "0091 98765 43210" gives "919876543210".
            return digits.substring(2);
        }

        // Local number: strip trunk zeros before prepending the country
        // code expected by wa.me.
        digits = digits.replaceFirst("^0+", "");
        // All-zero input such as "000" is empty after stripping and yields "".
        if (digits.isEmpty()) {
            return "";
        }
        // The 91 prefix is kept as-is only when there are at least 12 digits. "919876543210" stays
        // unchanged, but a 10-digit local "9123456789" still gets 91 in front.
        if (digits.startsWith("91") && digits.length() >= 12) {
            return digits;
        }
        // Local numbers gain the prefix: "098765 43210" becomes "9876543210" and then
        // "919876543210".
        return "91" + digits;
    }
    
    /**
     * Build message from template
     */
    private static String buildTemplateMessage(String templateType, String leadName, String agentName) {
        String template;
        // A null or unknown type, in any letter case, falls back to the greeting.
        String typeLower = templateType != null ? templateType.toLowerCase() : "";
        switch (typeLower) {
            case "greeting":
                template = TEMPLATE_GREETING;
                break;
            case "followup":
                template = TEMPLATE_FOLLOWUP;
                break;
            case "callback":
                template = TEMPLATE_CALLBACK;
                break;
            default:
                template = TEMPLATE_GREETING;
                break;
        }
        
        // Replace placeholders
        template = template.replace("{name}", leadName);
        // Replaces every occurrence literally. The placeholder here is spelled {agentName}, unlike
        // TemplatePicker's {agent}.
        template = template.replace("{agentName}", agentName);
        
        return template;
    }
    
    /**
     * Check if a package is installed
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Any failed lookup by name counts as not installed.
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
