/*
 * Static checks that decide whether a phone call can be placed: the digit count of the number,
 * whether a requested SIM slot matches an active subscription from SimUtils.getAvailableSims, and
 * whether CALL_PHONE and READ_PHONE_STATE are granted through PermissionUtils. Each boolean check
 * has a matching error-text method with the same rules, and an empty string means no error.
 * validateCallScenario runs those checks in a fixed order and returns the first failure.
 * generateValidationReport repeats each check to build a multi-line text report that ends with
 * that verdict. A slot index of -1 stands for the system default SIM throughout.
 */
package com.evroria.crm.utils;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Utility class for validating SIM card and permission requirements
 */
public class SimCardValidator {
    
    private static final String TAG = "SimCardValidator";
    
    // Phone number patterns
    private static final Pattern PHONE_PATTERN_10_DIGIT = Pattern.compile("^\\d{10}$");
    private static final Pattern PHONE_PATTERN_11_DIGIT = Pattern.compile("^\\d{11}$");
    private static final Pattern PHONE_PATTERN_12_DIGIT = Pattern.compile("^\\d{12}$");
    private static final Pattern PHONE_PATTERN_INTERNATIONAL = Pattern.compile("^\\d{11,15}$");
    
    /**
     * Validate phone number format
     */
    public static boolean isValidPhoneNumber(String phoneNumber) {
        // Null and empty input are rejected here, before replaceAll could be called on null.
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return false;
        }
        
        // Remove all non-digit characters
        String cleaned = phoneNumber.replaceAll("\\D", "");
        
        // Input made only of separators, such as "+( )-", cleans to an empty string and is
        // rejected here.
        if (cleaned.isEmpty()) {
            return false;
        }
        
        // Check if it's a valid length (minimum 10 digits, maximum 15)
        if (cleaned.length() < 10 || cleaned.length() > 15) {
            return false;
        }
        
        // Only the digit count is checked, not formatting or prefixes: "+91 98765 43210" cleans to
        // 12 digits and passes.
        return true;
    }
    
    /**
     * Validate phone number for Indian numbers specifically
     */
    public static boolean isIndianPhoneNumber(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return false;
        }
        
        String cleaned = phoneNumber.replaceAll("\\D", "");
        
        // Exactly ten digits after stripping separators, with no prefix check; e.g. "098765 43210"
        // has 11 digits, so it is not treated as Indian even though isValidPhoneNumber accepts it.
        return PHONE_PATTERN_10_DIGIT.matcher(cleaned).matches();
    }
    
    /**
     * Check if SIM slot selection is valid
     */
    public static boolean isValidSimSlot(Context context, int slotIndex) {
        // The list comes from SimUtils.getAvailableSims, which is empty when READ_PHONE_STATE is
        // missing, so without that permission only -1 passes.
        List<SimUtils.SimInfo> availableSims = SimUtils.getAvailableSims(context);
        
        if (slotIndex == -1) {
            return true; // Default system selection is always valid
        }
        
        // Check if slot index exists in available SIMs
        for (SimUtils.SimInfo sim : availableSims) {
            // Matches on the slot index reported by each active subscription, not on list
            // position; a device whose only active SIM is in slot 1 accepts 1 and rejects 0.
            if (sim.slotIndex == slotIndex) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Check if SIM information is valid
     */
    public static boolean isValidSimInfo(SimUtils.SimInfo simInfo) {
        if (simInfo == null) {
            return false;
        }
        
        // All three conditions must hold; the SimInfo constructor already turns a null carrier
        // into "Unknown", so the carrier test mainly fails on an empty display name.
        return simInfo.slotIndex >= 0 && 
               simInfo.carrierName != null && !simInfo.carrierName.isEmpty() &&
               simInfo.subscriptionId > 0;
    }
    
    /**
     * Validate phone number with detailed error message
     */
    public static String getPhoneValidationError(String phoneNumber) {
        // Applies the same rules as isValidPhoneNumber in the same order and returns the first
        // failing reason; the empty string at the end means the number is acceptable.
        if (phoneNumber == null) {
            return "Phone number is null";
        }
        
        if (phoneNumber.isEmpty()) {
            return "Phone number is empty";
        }
        
        String cleaned = phoneNumber.replaceAll("\\D", "");
        
        if (cleaned.isEmpty()) {
            return "Phone number contains no digits";
        }
        
        // e.g. "98765-4321" cleans to 9 digits and stops here.
        if (cleaned.length() < 10) {
            return "Phone number too short (minimum 10 digits)";
        }
        
        if (cleaned.length() > 15) {
            return "Phone number too long (maximum 15 digits)";
        }
        
        return "";
    }
    
    /**
     * Validate SIM slot with detailed error message
     */
    public static String getSimSlotValidationError(Context context, int slotIndex) {
        if (!isValidSimSlot(context, slotIndex)) {
            List<SimUtils.SimInfo> availableSims = SimUtils.getAvailableSims(context);
            // The list is fetched again here rather than shared with isValidSimSlot, and the upper
            // bound in the text is the active SIM count minus one, e.g. two SIMs give "0-1".
            return "Invalid SIM slot " + slotIndex + ". Available slots: 0-" + (availableSims.size() - 1);
        }
        
        return "";
    }
    
    /**
     * Validate call parameters
     */
    public static String validateCallScenario(Context context, String phoneNumber, int simSlotIndex) {
        // Check phone number
        String phoneError = getPhoneValidationError(phoneNumber);
        // Checks stop at the first failure, so callers see only one reason even when several
        // apply; the number is checked before the slot, and the slot before permissions.
        if (!phoneError.isEmpty()) {
            return phoneError;
        }
        
        // Check SIM slot
        String simError = getSimSlotValidationError(context, simSlotIndex);
        if (!simError.isEmpty()) {
            return simError;
        }
        
        // Check call permission
        if (!PermissionUtils.hasCallPermission(context)) {
            // This is reached only when the number and slot are valid; without CALL_PHONE every
            // call is refused, including one on the default SIM.
            return "CALL_PHONE permission not granted";
        }
        
        // Check if SIM is required but phone state permission is missing
        if (simSlotIndex != -1 && !PermissionUtils.hasPhoneStatePermission(context)) {
            return "READ_PHONE_STATE permission not granted for SIM selection";
        }
        
        // An empty string signals a ready-to-call scenario to callers such as
        // generateValidationReport.
        return "";
    }
    
    /**
     * Log device SIM capabilities
     */
    public static void logDeviceCapabilities(Context context) {
        // Any exception from the SIM or permission queries is caught and logged, so it never
        // reaches the caller.
        try {
            List<SimUtils.SimInfo> sims = SimUtils.getAvailableSims(context);
            // isDualSim queries the subscriptions a second time, so the two values come from
            // separate reads.
            boolean isDualSim = SimUtils.isDualSim(context);
            
            Log.d(TAG, "=== Device SIM Capabilities ===");
            Log.d(TAG, "Dual SIM: " + isDualSim);
            Log.d(TAG, "Active SIMs: " + sims.size());
            Log.d(TAG, "Call Permission: " + PermissionUtils.hasCallPermission(context));
            Log.d(TAG, "Phone State Permission: " + PermissionUtils.hasPhoneStatePermission(context));
            
            for (SimUtils.SimInfo sim : sims) {
                // Writes each active SIM's slot, carrier name and number to the debug log.
                Log.d(TAG, "SIM Slot " + sim.slotIndex + ": " + 
                      sim.carrierName + " (" + sim.phoneNumber + ")");
            }
            
            Log.d(TAG, "=== End SIM Capabilities ===");
        } catch (Exception e) {
            Log.e(TAG, "Error logging capabilities: " + e.getMessage(), e);
        }
    }
    
    /**
     * Generate call validation report
     */
    public static String generateValidationReport(Context context, String phoneNumber, int simSlotIndex) {
        StringBuilder report = new StringBuilder();
        
        report.append("=== Call Validation Report ===\n");
        report.append("Phone Number: ").append(phoneNumber).append("\n");
        report.append("SIM Slot: ").append(simSlotIndex).append("\n");
        // Raw epoch milliseconds from System.currentTimeMillis, not a formatted date.
        report.append("Timestamp: ").append(System.currentTimeMillis()).append("\n\n");
        
        // Phone validation
        report.append("--- Phone Number Validation ---\n");
        if (isValidPhoneNumber(phoneNumber)) {
            report.append("Status: VALID\n");
            report.append("Type: ");
            // A valid number is labelled Indian only at exactly ten digits; any number of 11 to 15
            // digits is reported as International.
            if (isIndianPhoneNumber(phoneNumber)) {
                report.append("Indian (10 digit)\n");
            } else {
                report.append("International\n");
            }
        } else {
            report.append("Status: INVALID\n");
            // Reached only for invalid input, so the error text here is never the empty string.
            report.append("Error: ").append(getPhoneValidationError(phoneNumber)).append("\n");
        }
        
        // SIM slot validation
        report.append("\n--- SIM Slot Validation ---\n");
        if (isValidSimSlot(context, simSlotIndex)) {
            report.append("Status: VALID\n");
            // -1 passes isValidSimSlot unconditionally and is shown as the system default.
            if (simSlotIndex == -1) {
                report.append("Using: System Default\n");
            } else {
                report.append("Using: SIM Slot ").append(simSlotIndex).append("\n");
            }
        } else {
            report.append("Status: INVALID\n");
            report.append("Error: ").append(getSimSlotValidationError(context, simSlotIndex)).append("\n");
        }
        
        // Permission validation
        report.append("\n--- Permission Validation ---\n");
        report.append("CALL_PHONE: ").append(PermissionUtils.hasCallPermission(context) ? "GRANTED" : "DENIED").append("\n");
        report.append("READ_PHONE_STATE: ").append(!(PermissionUtils.hasPhoneStatePermission(context)) ? "DENIED" : "GRANTED").append("\n");
        
        // Device capabilities
        report.append("\n--- Device Capabilities ---\n");
        // The SIM list is read again here, and once more inside isDualSim, separately from the
        // reads made by the earlier slot checks.
        List<SimUtils.SimInfo> sims = SimUtils.getAvailableSims(context);
        report.append("Dual SIM: ").append(SimUtils.isDualSim(context) ? "YES" : "NO").append("\n");
        report.append("Active SIMs: ").append(sims.size()).append("\n");
        
        for (SimUtils.SimInfo sim : sims) {
            report.append("  - Slot ").append(sim.slotIndex).append(": ")
                  .append(sim.carrierName).append(" (").append(sim.phoneNumber).append(")\n");
        }
        
        // Final verdict
        report.append("\n--- Final Verdict ---\n");
        // The verdict re-runs every check through validateCallScenario, so it shows only the first
        // failure even when several sections above say INVALID.
        String validationError = validateCallScenario(context, phoneNumber, simSlotIndex);
        if (validationError.isEmpty()) {
            report.append("Status: READY TO CALL\n");
        } else {
            report.append("Status: NOT READY\n");
            report.append("Error: ").append(validationError).append("\n");
        }
        
        report.append("=== End Report ===");
        
        return report.toString();
    }
}
