/*
 * Resolves a display name for a phone number by checking, in order, a user-saved name and a cached
 * result in SharedPreferences, then the device contacts, the call log and an external caller-ID
 * app's content providers, and writing the first external hit back to the cache. Every preference
 * key is built from normalizePhone, so resolve, saveUserName, hasUserSavedName and
 * getTruecallerNameForExisting share entries only through that normalized form.
 * getFreshExternalName runs the same device chain without touching preferences. compareNames, with
 * levenshteinDistance, decides whether a CRM name and an external name agree or the user must
 * pick, and getNumberFromContactsByName looks up a number from a name.
 */
package com.evroria.crm.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Log;

public class ContactNameResolver {

    private static final String TAG = "ContactNameResolver";
    private static final String TRUECALLER_AUTHORITY = "com.truecaller.android.provider";
    private static final Uri TRUECALLER_URI = Uri.parse("content://" + TRUECALLER_AUTHORITY + "/lookup");
    /**
     * All entries live in one private preference file; the three prefixes keep the kinds apart,
     * e.g. "+91 98765 43210" gives keys like "resolved_9876543210".
     */
    private static final String PREFS_NAME = "contact_name_cache";
    private static final String KEY_RESOLVED_PREFIX = "resolved_";
    private static final String KEY_USER_SAVED_PREFIX = "user_saved_";
    private static final String KEY_TRUECALLER_FETCHED_PREFIX = "tc_fetched_";

    /**
     * The source field holds one of the tags resolve assigns: "user_saved", "cache", "contacts",
     * "call_log", the caller-ID tag, or "none".
     */
    public static class ResolvedName {
        public final String name;
        public final String source;

        public ResolvedName(String name, String source) {
            this.name = name;
            this.source = source;
        }

        public boolean isFromTruecaller() {
            return "truecaller".equals(source);
        }

        public boolean isUserSaved() {
            return "user_saved".equals(source);
        }

        /**
         * Any source other than "none" counts, so a name served from the cache is reported as
         * resolved even though no lookup ran.
         */
        public boolean wasResolved() {
            return !"none".equals(source);
        }
    }

    /**
     * userMustChoose is true, and alternativeName non-null, only for the "different" strategy that
     * compareNames returns last.
     */
    public static class NameComparison {
        public final String primaryName;
        public final String alternativeName;
        public final boolean userMustChoose;
        public final String strategy;

        public NameComparison(String primaryName, String alternativeName, boolean userMustChoose, String strategy) {
            this.primaryName = primaryName;
            this.alternativeName = alternativeName;
            this.userMustChoose = userMustChoose;
            this.strategy = strategy;
        }

        /**
         * Joins both names only when an alternative exists, e.g. primary "Sales Lead" and
         * alternative "Office" give "Sales Lead / Office".
         */
        public String getCombinedDisplay() {
            if (alternativeName != null && !alternativeName.isEmpty()) {
                return primaryName + " / " + alternativeName;
            }
            return primaryName;
        }
    }

    /**
     * Resolve name for a phone number. Priority:
     * 1. User-saved name → 2. Cache → 3. Contacts → 4. CallLog → 5. Truecaller → 6. CRM fallback
     */
    public static ResolvedName resolve(Context context, String phoneNumber, String existingCrmName) {
        // With no number nothing is looked up or cached; the CRM name is passed through as is,
        // even if empty, and only null becomes "Unknown".
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return new ResolvedName(existingCrmName != null ? existingCrmName : "Unknown", "none");
        }

        String normalizedPhone = normalizePhone(phoneNumber);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // A name stored by saveUserName wins over the cache and every device source.
        String userName = prefs.getString(KEY_USER_SAVED_PREFIX + normalizedPhone, null);
        if (userName != null && !userName.isEmpty()) {
            return new ResolvedName(userName, "user_saved");
        }

        // The cache is never refreshed here, so a contact renamed later keeps its old name until
        // the entry is overwritten; getFreshExternalName reads the sources directly.
        String cachedName = prefs.getString(KEY_RESOLVED_PREFIX + normalizedPhone, null);
        if (cachedName != null && !cachedName.isEmpty()) {
            return new ResolvedName(cachedName, "cache");
        }

        // The raw number goes to the device lookups; the normalized form is used only for
        // preference keys and the call-log pattern.
        String contactName = getNameFromContacts(context, phoneNumber);
        if (contactName != null && !contactName.isEmpty()) {
            prefs.edit().putString(KEY_RESOLVED_PREFIX + normalizedPhone, contactName).apply();
            return new ResolvedName(contactName, "contacts");
        }

        String callLogName = getNameFromCallLog(context, phoneNumber);
        if (callLogName != null && !callLogName.isEmpty()) {
            prefs.edit().putString(KEY_RESOLVED_PREFIX + normalizedPhone, callLogName).apply();
            return new ResolvedName(callLogName, "call_log");
        }

        String truecallerName = getNameFromTruecaller(context, phoneNumber);
        if (truecallerName != null && !truecallerName.isEmpty()) {
            prefs.edit().putString(KEY_RESOLVED_PREFIX + normalizedPhone, truecallerName).apply();
            return new ResolvedName(truecallerName, "truecaller");
        }

        // Nothing is cached on a miss, so the next call repeats all lookups; the CRM name is used
        // unless empty or one of the two placeholder values, otherwise the raw number is shown.
        String fallback = phoneNumber;
        if (existingCrmName != null && !existingCrmName.isEmpty()
                && !existingCrmName.equals("Unknown") && !existingCrmName.equals("Unknown Lead")) {
            fallback = existingCrmName;
        }

        return new ResolvedName(fallback, "none");
    }

    /**
     * Get Truecaller name for an EXISTING contact (only if not previously fetched).
     */
    public static String getTruecallerNameForExisting(Context context, String phoneNumber) {
        // Null means either no number, an earlier fetch, or no name found; callers cannot tell
        // these apart.
        if (phoneNumber == null || phoneNumber.isEmpty()) return null;

        String normalizedPhone = normalizePhone(phoneNumber);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        boolean alreadyFetched = prefs.getBoolean(KEY_TRUECALLER_FETCHED_PREFIX + normalizedPhone, false);
        if (alreadyFetched) {
            return null;
        }

        // The flag is written before any lookup, so a number whose lookup finds nothing or fails
        // is still marked and every later call returns null; contacts and the call log are still
        // asked before the caller-ID app.
        prefs.edit().putBoolean(KEY_TRUECALLER_FETCHED_PREFIX + normalizedPhone, true).apply();

        String contactName = getNameFromContacts(context, phoneNumber);
        if (contactName != null && !contactName.isEmpty()) {
            return contactName;
        }

        String callLogName = getNameFromCallLog(context, phoneNumber);
        if (callLogName != null && !callLogName.isEmpty()) {
            return callLogName;
        }

        String truecallerName = getNameFromTruecaller(context, phoneNumber);
        return truecallerName;
    }

    /**
     * Get the CURRENT (fresh) external name from device sources only, bypassing the cache.
     */
    public static String getFreshExternalName(Context context, String phoneNumber) {
        // Same source order as resolve but it neither reads nor writes any preference entry.
        if (phoneNumber == null || phoneNumber.isEmpty()) return null;

        String contactName = getNameFromContacts(context, phoneNumber);
        if (contactName != null && !contactName.isEmpty()) return contactName;

        String callLogName = getNameFromCallLog(context, phoneNumber);
        if (callLogName != null && !callLogName.isEmpty()) return callLogName;

        String truecallerName = getNameFromTruecaller(context, phoneNumber);
        return truecallerName;
    }

    /**
     * Reverse contact lookup: find the first usable phone number for a saved
     * contact whose display name matches the given name.
     *
     * Match strategy: exact (case-insensitive) name match first, then a
     * "starts with" fallback.
     *
     * @return the trimmed phone number, or "" if none found (or contacts permission denied).
     */
    public static String getNumberFromContactsByName(Context context, String searchName) {
        // Blank input and every failure return "" rather than null.
        if (searchName == null || searchName.trim().isEmpty()) return "";
        try {
            ContentResolver resolver = context.getContentResolver();
            String name = searchName.trim();
            // Exact display-name match (case-insensitive) first, then prefix match.
            String[][] queries = {
                { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = ? COLLATE NOCASE", name },
                { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?", name + "%" }
            };
            // The exact query runs first; if it has no row or its first row has a blank number,
            // the prefix query runs, so "Sam" can match a contact named "Samuel".
            for (String[] q : queries) {
                Cursor c = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                        q[0], new String[]{q[1]}, null);
                if (c != null) {
                    try {
                        // Only the first row of each query is used; with no sort order given,
                        // which contact wins among several matches follows the provider's order.
                        if (c.moveToFirst()) {
                            String number = c.getString(0);
                            if (number != null && !number.trim().isEmpty()) {
                                Log.d(TAG, "Reverse lookup '" + name + "' -> " + number);
                                return number.trim();
                            }
                        }
                    } finally {
                        c.close();
                    }
                }
            }
        } catch (SecurityException se) {
            Log.d(TAG, "No contacts permission for reverse lookup");
        } catch (Exception e) {
            Log.e(TAG, "Reverse lookup error", e);
        }
        return "";
    }

    public static void saveUserName(Context context, String phoneNumber, String name) {
        // Ignores null or empty input so neither key can be set to an empty name.
        if (phoneNumber == null || phoneNumber.isEmpty() || name == null || name.isEmpty()) return;
        String normalizedPhone = normalizePhone(phoneNumber);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Writes the cache key too, so the resolved entry agrees with the user's choice even if
        // the user-saved key is later removed.
        prefs.edit()
                .putString(KEY_USER_SAVED_PREFIX + normalizedPhone, name)
                .putString(KEY_RESOLVED_PREFIX + normalizedPhone, name)
                .apply();
        Log.d(TAG, "User saved name for " + normalizedPhone + ": " + name);
    }

    /**
     * Uses contains, so any stored value counts; a null number is false, while an empty one checks
     * the bare prefix key.
     */
    public static boolean hasUserSavedName(Context context, String phoneNumber) {
        if (phoneNumber == null) return false;
        String normalized = normalizePhone(phoneNumber);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.contains(KEY_USER_SAVED_PREFIX + normalized);
    }

    /**
     * Check whether the phone number is in the device address book.
     */
    public static boolean isInContacts(Context context, String phoneNumber) {
        // Only a non-empty display name from getNameFromContacts counts, so a permission failure
        // also yields false.
        if (context == null || phoneNumber == null || phoneNumber.trim().isEmpty()) return false;
        String name = getNameFromContacts(context, phoneNumber);
        return name != null && !name.isEmpty();
    }

    private static String getNameFromContacts(Context context, String phoneNumber) {
        try {
            ContentResolver resolver = context.getContentResolver();
            // PhoneLookup's filter URI matches by the platform's phone-number comparison, so
            // spacing and formatting need not match; encoding keeps "+" and spaces intact in the
            // path.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phoneNumber));

            Cursor cursor = resolver.query(uri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME},
                    null, null, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        String name = cursor.getString(0);
                        if (name != null && !name.isEmpty()) {
                            Log.d(TAG, "Found name in contacts: " + name);
                            return name;
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (SecurityException e) {
            Log.d(TAG, "No contacts permission");
        } catch (Exception e) {
            Log.e(TAG, "Error looking up contacts", e);
        }
        return null;
    }

    private static String getNameFromCallLog(Context context, String phoneNumber) {
        try {
            ContentResolver resolver = context.getContentResolver();
            String normalizedPhone = normalizePhone(phoneNumber);

            // Both patterns are suffix matches: "+1 (555) 123-4567" normalizes to "+15551234567"
            // (no prefix stripped), giving "%+15551234567" and "%5551234567"; a number shorter
            // than 10 characters is used whole, so "12345" matches any logged number ending in
            // 12345.
            String selection = CallLog.Calls.NUMBER + " LIKE ? OR " +
                    CallLog.Calls.NUMBER + " LIKE ?";
            String[] selectionArgs = new String[]{
                    "%" + normalizedPhone,
                    "%" + (normalizedPhone.length() >= 10
                            ? normalizedPhone.substring(normalizedPhone.length() - 10)
                            : normalizedPhone)
            };

            // The LIMIT appended to the sort order restricts the search to the five newest
            // matching calls.
            Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER},
                    selection, selectionArgs,
                    CallLog.Calls.DATE + " DESC LIMIT 5");

            if (cursor != null) {
                try {
                    // Rows are walked newest first and the first cached name that is not empty,
                    // "Unknown" or "unknown" is returned.
                    while (cursor.moveToNext()) {
                        int nameIdx = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
                        if (nameIdx >= 0 && !cursor.isNull(nameIdx)) {
                            String name = cursor.getString(nameIdx);
                            if (name != null && !name.isEmpty() && !name.equals("Unknown") && !name.equals("unknown")) {
                                Log.d(TAG, "Found name in CallLog: " + name);
                                return name;
                            }
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (SecurityException e) {
            Log.d(TAG, "No call log permission for name lookup");
        } catch (Exception e) {
            Log.d(TAG, "CallLog name lookup failed: " + e.getMessage());
        }
        return null;
    }

    private static String getNameFromTruecaller(Context context, String phoneNumber) {
        try {
            // Skip the provider lookups entirely when Truecaller isn't installed.
            if (!isTruecallerInstalled(context)) {
                return null;
            }
            ContentResolver resolver = context.getContentResolver();

            String encodedNumber = Uri.encode(phoneNumber);
            // The number is encoded so characters like "+" stay part of one path segment.
            Uri tcUri = Uri.parse("content://" + TRUECALLER_AUTHORITY + "/lookup/" + encodedNumber);

            Cursor cursor = resolver.query(tcUri, new String[]{"name", "firstName", "lastName"},
                    null, null, null);

            if (cursor != null) {
                try {
                    // The "name" column is preferred; only when it is missing or empty are first
                    // and last names combined.
                    if (cursor.moveToFirst()) {
                        int nameIdx = cursor.getColumnIndex("name");
                        if (nameIdx >= 0) {
                            String name = cursor.getString(nameIdx);
                            if (name != null && !name.isEmpty()) {
                                Log.d(TAG, "Found name in Truecaller: " + name);
                                return name;
                            }
                        }

                        int firstIdx = cursor.getColumnIndex("firstName");
                        int lastIdx = cursor.getColumnIndex("lastName");
                        String first = "";
                        String last = "";
                        if (firstIdx >= 0 && !cursor.isNull(firstIdx)) {
                            first = cursor.getString(firstIdx);
                        }
                        if (lastIdx >= 0 && !cursor.isNull(lastIdx)) {
                            last = cursor.getString(lastIdx);
                        }
                        // Null parts become empty and the result is trimmed, e.g. first "Alex"
                        // with no last name gives "Alex", and two missing parts give "" so the
                        // branch falls through.
                        String fullName = ((first != null ? first : "") + " " + (last != null ? last : "")).trim();
                        if (!fullName.isEmpty()) {
                            Log.d(TAG, "Found name in Truecaller (first+last): " + fullName);
                            return fullName;
                        }
                    }
                } finally {
                    cursor.close();
                }
            }

            // Alternative provider: take the first non-empty name-like column.
            Uri altUri = Uri.parse("content://com.truecaller.android.phonenumberlookup/lookup/" + encodedNumber);
            // Reached only when the first provider returned no cursor or no usable name; a null
            // projection returns every column.
            Cursor altCursor = resolver.query(altUri, null, null, null, null);
            if (altCursor != null) {
                try {
                    if (altCursor.moveToFirst()) {
                        String[] cols = altCursor.getColumnNames();
                        for (String col : cols) {
                            // Columns are tested in the order the provider returns them and the
                            // first non-empty value of any column whose lowercased name contains
                            // "name" or "display" is used.
                            if (col.toLowerCase().contains("name") || col.toLowerCase().contains("display")) {
                                int idx = altCursor.getColumnIndex(col);
                                if (idx >= 0) {
                                    String val = altCursor.getString(idx);
                                    if (val != null && !val.isEmpty()) {
                                        Log.d(TAG, "Found name in Truecaller (alt): " + val);
                                        return val;
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    altCursor.close();
                }
            }

        } catch (SecurityException e) {
            Log.d(TAG, "Truecaller permission denied — user hasn't granted access");
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Truecaller provider not available");
        } catch (Exception e) {
            Log.d(TAG, "Truecaller lookup failed: " + e.getMessage());
        }
        return null;
    }

    /**
     * Any exception from getPackageInfo, including the not-found case, is treated as not
     * installed.
     */
    private static boolean isTruecallerInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.truecaller", 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Keeps only digits and "+", then strips one leading prefix when enough digits remain:
     * "+919876543210" (13 chars) and "919876543210" (12) both become "9876543210", "09876543210"
     * (11) becomes "9876543210", while "+919876" is left alone; null becomes "".
     */
    private static String normalizePhone(String phone) {
        if (phone == null) return "";
        String cleanPhone = phone.replaceAll("[^0-9+]", "");

        if (cleanPhone.startsWith("+91") && cleanPhone.length() > 12) {
            cleanPhone = cleanPhone.substring(3);
        } else if (cleanPhone.startsWith("91") && cleanPhone.length() > 11) {
            cleanPhone = cleanPhone.substring(2);
        } else if (cleanPhone.startsWith("0") && cleanPhone.length() > 10) {
            cleanPhone = cleanPhone.substring(1);
        }

        return cleanPhone;
    }

    public static NameComparison compareNames(String crmName, String externalName) {
        // Only the exact text "Unknown" counts as missing here, unlike resolve, which also skips
        // "Unknown Lead"; the external name is returned as primary even if null or empty.
        if (crmName == null || crmName.isEmpty() || crmName.equals("Unknown")) {
            return new NameComparison(externalName, null, false, "external_only");
        }

        if (externalName == null || externalName.isEmpty() || externalName.equals("Unknown")) {
            return new NameComparison(crmName, null, false, "crm_only");
        }

        // Comparisons use lowercased, trimmed copies, but the original strings are what is
        // returned.
        String crmLower = crmName.toLowerCase().trim();
        String extLower = externalName.toLowerCase().trim();

        if (crmLower.equals(extLower)) {
            return new NameComparison(crmName, null, false, "exact_match");
        }

        boolean crmContainsExt = crmLower.contains(extLower);
        boolean extContainsCrm = extLower.contains(crmLower);

        if (crmContainsExt || extContainsCrm) {
            // Length is measured on the untrimmed originals and a tie keeps the CRM name, e.g.
            // "Acme" vs "Acme Traders" gives "Acme Traders" with strategy "similar_longer".
            String longer = crmName.length() >= externalName.length() ? crmName : externalName;
            Log.d(TAG, "Similar names, picking longer: '" + longer + "' (CRM='" + crmName + "', Ext='" + externalName + "')");
            return new NameComparison(longer, null, false, "similar_longer");
        }

        String[] crmWords = crmLower.split("\\s+");
        String[] extWords = extLower.split("\\s+");
        boolean hasCommonWord = false;
        for (String cw : crmWords) {
            // Single-letter words such as initials are skipped; since the threshold is two edits,
            // any two 2-letter words match, and "sales" vs "sals" (distance 1) also counts as
            // common.
            if (cw.length() < 2) continue;
            for (String ew : extWords) {
                if (ew.length() < 2) continue;
                if (cw.equals(ew) || levenshteinDistance(cw, ew) <= 2) {
                    hasCommonWord = true;
                    break;
                }
            }
            if (hasCommonWord) break;
        }

        if (hasCommonWord) {
            String longer = crmName.length() >= externalName.length() ? crmName : externalName;
            Log.d(TAG, "Common word found, picking longer: '" + longer + "'");
            return new NameComparison(longer, null, false, "common_word_longer");
        }

        // Reached only when no word pair is within two edits, e.g. "North Branch" vs "Office", so
        // both names are returned for the user to pick.
        Log.d(TAG, "Different names, user must choose: CRM='" + crmName + "', Ext='" + externalName + "'");
        return new NameComparison(crmName, externalName, true, "different");
    }

    /**
     * Classic edit-distance table: dp[i][j] is the fewest inserts, deletes or substitutions
     * turning the first i characters of a into the first j of b, so "sals" to "sales" ends at 1;
     * time and memory grow with the product of the two lengths.
     */
    private static int levenshteinDistance(String a, String b) {
        int[][] dp = new int[a.length() + 1][b.length() + 1];
        for (int i = 0; i <= a.length(); i++) dp[i][0] = i;
        for (int j = 0; j <= b.length(); j++) dp[0][j] = j;
        for (int i = 1; i <= a.length(); i++) {
            for (int j = 1; j <= b.length(); j++) {
                int cost = (a.charAt(i - 1) == b.charAt(j - 1)) ? 0 : 1;
                dp[i][j] = Math.min(Math.min(dp[i - 1][j] + 1, dp[i][j - 1] + 1),
                        dp[i - 1][j - 1] + cost);
            }
        }
        return dp[a.length()][b.length()];
    }
}
