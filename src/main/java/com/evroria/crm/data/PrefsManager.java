/*
 * Holds the app's session, consent, recording-policy, cached-list and auto-dialer settings in one
 * SharedPreferences store. The store is encrypted when the security library can create it, and a
 * plain private file otherwise. getInstance builds the store once and hands the same object to
 * every caller. Getters read with a fixed default, and setters write asynchronously through apply.
 * A few readers derive their value from stored data: recording state combines two flags, company
 * count and call policy parse stored JSON, and role checks map the stored role string.
 * signOutKeepSettings drops only session data, while clear wipes everything.
 */
package com.evroria.crm.data;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsManager {

    private static final String PREF_NAME = "evroria_prefs";
    /**
     * hasConsent compares the stored version against this value, so raising it makes older
     * consents count as missing; a stored 1 against 2 returns false until setConsentGiven runs
     * again.
     */
    public static final int CONSENT_VERSION = 2;
    private static final String TAG = "PrefsManager";
    private static final String KEY_JWT_TOKEN = "jwt_token";
    private static final String KEY_SERVER_URL = "server_url";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_EMAIL = "user_email";
    private static final String KEY_USER_ROLE = "user_role";
    private static final String KEY_COMPANY_ID = "company_id";
    private static final String KEY_COMPANY_NAME = "company_name";
    private static final String KEY_PROCESS_ID = "process_id";
    private static final String KEY_IS_LOGGED_IN = "is_logged_in";
    private static final String KEY_LAST_SYNC_TIMESTAMP = "last_sync_timestamp";
    private static final String KEY_DISPOSITIONS = "dispositions_json";
    private static final String KEY_LEAD_STATUSES = "lead_statuses_json";
    private static final String KEY_PROCESSES = "processes_json";
    private static final String KEY_CALL_DELAY = "autodialer_call_delay";
    private static final String KEY_MAX_ATTEMPTS = "autodialer_max_attempts";
    private static final String KEY_RETRY_INTERVAL = "autodialer_retry_interval";
    private static final String KEY_WORKING_HOURS_START = "autodialer_hours_start";
    private static final String KEY_WORKING_HOURS_END = "autodialer_hours_end";
    private static PrefsManager instance;
    private final SharedPreferences prefs;
    /**
     * Tries the encrypted file "evroria_prefs_secure" first, with AES256-SIV for keys and
     * AES256-GCM for values. Any exception falls back to the plain PREF_NAME file, which is a
     * separate file, so values written to one are not visible in the other.
     */
    private PrefsManager(Context context) {
        String masterKeyAlias = null;
        SharedPreferences p = null;
        try {
            masterKeyAlias = androidx.security.crypto.MasterKeys.getOrCreate(androidx.security.crypto.MasterKeys.AES256_GCM_SPEC);
            p = androidx.security.crypto.EncryptedSharedPreferences.create(
                    "evroria_prefs_secure",
                    masterKeyAlias,
                    context,
                    androidx.security.crypto.EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    androidx.security.crypto.EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception e) {
            p = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }
        this.prefs = p;
    }

    public static synchronized PrefsManager getInstance(Context context) {
        if (instance == null) {
            // The application context is stored instead of the caller's context, so the singleton
            // does not hold a reference to a short-lived activity.
            instance = new PrefsManager(context.getApplicationContext());
        }
        return instance;
    }

    public boolean hasConsent() {
        // The default of 0 means a user who never consented reads as false.
        return prefs.getInt("consent_version", 0) >= CONSENT_VERSION;
    }

    public void setConsentGiven() {
        prefs.edit().putInt("consent_version", CONSENT_VERSION)
                .putLong("consent_at", System.currentTimeMillis()).apply();
    }

    public boolean isRecordingRequired() { return prefs.getBoolean("policy_recording_required", false); }
    public void setRecordingRequired(boolean v) { prefs.edit().putBoolean("policy_recording_required", v).apply(); }

    public boolean isRecordingBlockDialer() { return prefs.getBoolean("policy_recording_block_dialer", false); }
    public void setRecordingBlockDialer(boolean v) { prefs.edit().putBoolean("policy_recording_block_dialer", v).apply(); }

    /**
     * A policy that requires recording forces this to true, so setRecordingEnabled(false) has no
     * visible effect while setRecordingRequired(true) is stored.
     */
    public boolean isRecordingEnabled() { return prefs.getBoolean("record_calls", false) || isRecordingRequired(); }

    public void setRecordingEnabled(boolean v) { prefs.edit().putBoolean("record_calls", v).apply(); }

    public void setToken(String token) {
        prefs.edit().putString(KEY_JWT_TOKEN, token).apply();
    }

    public String getToken() {
        // Unlike the other string getters, this defaults to null, so callers must handle a missing
        // token as null rather than "".
        return prefs.getString(KEY_JWT_TOKEN, null);
    }

    public void setServerUrl(String url) {
        prefs.edit().putString(KEY_SERVER_URL, url).apply();
    }

    public String getServerUrl() {
        return prefs.getString(KEY_SERVER_URL, "");
    }

    public int getCompanyCount() {
        try {
            // Parses the stored companies JSON each call; the "[]" default gives 0, and
            // unparseable text also gives 0 instead of throwing.
            org.json.JSONArray cs = new org.json.JSONArray(getCompanies());
            return cs.length();
        } catch (Exception e) { return 0; }
    }

    public String getUserRole() {
        return prefs.getString(KEY_USER_ROLE, "");
    }

    public void setCompanyName(String companyName) {
        prefs.edit().putString(KEY_COMPANY_NAME, companyName).apply();
    }

    public String getCompanyName() {
        return prefs.getString(KEY_COMPANY_NAME, "");
    }

    public void setProcessId(String processId) {
        prefs.edit().putString(KEY_PROCESS_ID, processId).apply();
    }

    public String getProcessId() {
        return prefs.getString(KEY_PROCESS_ID, "");
    }

    public void setIsLoggedIn(boolean isLoggedIn) {
        prefs.edit().putBoolean(KEY_IS_LOGGED_IN, isLoggedIn).apply();
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    public void setLastSyncTimestamp(long timestamp) {
        prefs.edit().putLong(KEY_LAST_SYNC_TIMESTAMP, timestamp).apply();
    }

    public long getLastSyncTimestamp() {
        return prefs.getLong(KEY_LAST_SYNC_TIMESTAMP, 0);
    }

    public void setDispositions(String json) {
        prefs.edit().putString(KEY_DISPOSITIONS, json).apply();
    }

    public String getDispositions() {
        // The "[]" default lets callers parse the result as an empty JSON array before any sync
        // has stored data; the next two list getters do the same.
        return prefs.getString(KEY_DISPOSITIONS, "[]");
    }

    public void setLeadStatuses(String json) {
        prefs.edit().putString(KEY_LEAD_STATUSES, json).apply();
    }

    public String getLeadStatuses() {
        return prefs.getString(KEY_LEAD_STATUSES, "[]");
    }

    public void setProcesses(String json) {
        prefs.edit().putString(KEY_PROCESSES, json).apply();
    }

    public String getProcesses() {
        return prefs.getString(KEY_PROCESSES, "[]");
    }

    public void setCallDelay(int seconds) {
        prefs.edit().putInt(KEY_CALL_DELAY, seconds).apply();
    }

    public int getCallDelay() {
        // Goes through getInt below, so a delay stored as a string is still read; unset means 5
        // seconds.
        return getInt(KEY_CALL_DELAY, 5);
    }

    public void setMaxAttempts(int attempts) {
        prefs.edit().putInt(KEY_MAX_ATTEMPTS, attempts).apply();
    }

    public int getMaxAttempts() {
        return getInt(KEY_MAX_ATTEMPTS, 3);
    }

    public void setRetryInterval(int seconds) {
        prefs.edit().putInt(KEY_RETRY_INTERVAL, seconds).apply();
    }

    public int getRetryInterval() {
        // Unset means 300 seconds, that is five minutes between retries.
        return getInt(KEY_RETRY_INTERVAL, 300);
    }

    public void setWorkingHoursStart(String time) {
        prefs.edit().putString(KEY_WORKING_HOURS_START, time).apply();
    }

    public String getWorkingHoursStart() {
        // Stored and returned as text; unset working hours read as "09:00" to "18:00".
        return prefs.getString(KEY_WORKING_HOURS_START, "09:00");
    }

    public void setWorkingHoursEnd(String time) {
        prefs.edit().putString(KEY_WORKING_HOURS_END, time).apply();
    }

    public String getWorkingHoursEnd() {
        return prefs.getString(KEY_WORKING_HOURS_END, "18:00");
    }

    public void setInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    /**
     * SharedPreferences.getInt throws when the key holds a value of another type. This method then
     * retries the key as a string and parses it. For example, a stored "7" returns 7, while "abc"
     * or a missing key returns defaultValue.
     */
    public int getInt(String key, int defaultValue) {
        try {
            return prefs.getInt(key, defaultValue);
        } catch (Exception e) {
            android.util.Log.w("PrefsManager", "Could not read int for key: " + key + ", attempting conversion");
            String val = prefs.getString(key, null);
            if (val != null) {
                try {
                    return Integer.parseInt(val);
                } catch (NumberFormatException ex) {
                    return defaultValue;
                }
            }
            return defaultValue;
        }
    }

    /**
     * A null argument is stored as "[]", so getCompanies and getCompanyCount always receive
     * parseable text.
     */
    public void setCompanies(String json) { prefs.edit().putString("companies_json", json == null ? "[]" : json).apply(); }
    public String getCompanies() { return prefs.getString("companies_json", "[]"); }

    /**
     * A null argument is stored as "{}", so getCallPolicy can always build a JSONObject from it.
     */
    public void setCallRuleJson(String json) { prefs.edit().putString("call_rule_json", json == null ? "{}" : json).apply(); }
    public String getCallRuleJson() { return prefs.getString("call_rule_json", "{}"); }
    public String getCallPolicy() {
        // Only a "policy" of "warn", in any letter case, yields "warn". A missing key, any other
        // value or invalid JSON yields "block". For example, {"policy":"WARN"} gives "warn", and
        // {"policy":"allow"} gives "block".
        try { org.json.JSONObject o = new org.json.JSONObject(getCallRuleJson()); String p = o.optString("policy", "block"); return "warn".equalsIgnoreCase(p) ? "warn" : "block"; }
        catch (Exception e) { return "block"; }
    }

    public void setString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }
    /**
     * Removes every key, including consent, server URL and dialer settings; use
     * signOutKeepSettings to keep those.
     */
    public void clear() {
        prefs.edit().clear().apply();
    }

    public void setUserId(String userId) { prefs.edit().putString(KEY_USER_ID, userId).apply(); }
    public String getUserId() { return prefs.getString(KEY_USER_ID, ""); }

    public void setUserName(String name) { prefs.edit().putString(KEY_USER_NAME, name).apply(); }
    public String getUserName() { return prefs.getString(KEY_USER_NAME, ""); }

    public void setUserEmail(String email) { prefs.edit().putString(KEY_USER_EMAIL, email).apply(); }
    public String getUserEmail() { return prefs.getString(KEY_USER_EMAIL, ""); }

    public void setUserRole(String role) { prefs.edit().putString(KEY_USER_ROLE, role).apply(); }

    public void setCompanyId(String companyId) { prefs.edit().putString(KEY_COMPANY_ID, companyId).apply(); }
    public String getCompanyId() { return prefs.getString(KEY_COMPANY_ID, ""); }

        /**
         * Lowercases the role before matching, so "Owner" and "admin" both give "Admin". An empty
         * or unknown role falls to the default and reads as "Agent".
         */
        public String getRoleLabel() { String r = getUserRole() == null ? "" : getUserRole().toLowerCase(); switch (r) { case "super_admin": return "Super admin"; case "admin": case "owner": return "Admin"; case "manager": return "Manager"; case "agent": default: return "Agent"; } }
    /**
     * Returns true for the same four privileged roles the label maps, case-insensitively; "agent",
     * "" and unknown roles give false.
     */
    public boolean isManagerOrAdmin() { String r = getUserRole() == null ? "" : getUserRole().toLowerCase(); return "admin".equals(r) || "owner".equals(r) || "manager".equals(r) || "super_admin".equals(r); }
/**
 * Reads 0 when no issue time was ever stored or after signOutKeepSettings removes it.
 */
public long getTokenIssuedAt() { return prefs.getLong("token_issued_at", 0); }
    public void setTokenIssuedAt(long t) { prefs.edit().putLong("token_issued_at", t).apply(); }
    public void setLastRefreshRejectedAt(long t) { prefs.edit().putLong("refresh_rejected_at", t).apply(); }
    public long getLastRefreshRejectedAt() { return prefs.getLong("refresh_rejected_at", 0); }
    /**
     * Clears the token, its timestamps and the identity, company and role keys in one commit. Consent,
     * server URL, process, cached lists and dialer settings are kept. The logged-in flag is
     * written as false rather than removed.
     */
    public void signOutKeepSettings() {
        // After this runs, the removed keys read as their defaults: getToken returns null,
        // getUserRole returns "", and getRoleLabel therefore returns "Agent".
        prefs.edit().remove(KEY_JWT_TOKEN).remove("token_issued_at").remove("refresh_rejected_at")
                .remove(KEY_USER_ID).remove(KEY_USER_NAME).remove(KEY_USER_EMAIL).remove(KEY_USER_ROLE)
                .remove(KEY_COMPANY_ID).remove(KEY_COMPANY_NAME)
                .remove("v25_panel").remove("v25_level_name").remove("v25_is_owner").putBoolean(KEY_IS_LOGGED_IN, false).apply();
    }

}
