/*
 * Reads the device's active SIM subscriptions, stores a preferred SIM slot, and places calls on a
 * chosen SIM with layered fallbacks. getAvailableSims supplies the SIM data for the picker dialog,
 * the dual-SIM check and the slot-to-account matching. makeCallWithSim cleans the number and
 * checks policy and CALL_PHONE. It then either finds a telecom phone account for the requested
 * slot or uses the default SIM, and opens the system dialer when a direct call cannot be made. The
 * preferred slot is kept in PrefsManager under one key, with -1 meaning none chosen;
 * showSimPickerDialog writes it and needsSimSelection reads it.
 */
package com.evroria.crm.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;
import android.widget.Toast;

import com.evroria.crm.data.PrefsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for SIM card operations and selection
 */
public class SimUtils {

    private static final String TAG = "SimUtils";
    /**
     * Preference key holding the chosen slot index; getPreferredSimSlot returns -1 when it was
     * never set.
     */
    private static final String PREF_PREFERRED_SIM_SLOT = "preferred_sim_slot";

    /**
     * Get list of available SIM cards
     */
    public static List<SimInfo> getAvailableSims(Context context) {
        // This list is returned on every path, possibly empty, so callers never receive null.
        List<SimInfo> simList = new ArrayList<>();

        // Without READ_PHONE_STATE the subscription query is skipped and an empty list is
        // returned; isDualSim then reports false and SimCardValidator rejects any explicit slot.
        if (!PermissionUtils.hasPhoneStatePermission(context)) {
            Log.w(TAG, "Missing READ_PHONE_STATE permission");
            return simList;
        }

        try {
            SubscriptionManager subscriptionManager = (SubscriptionManager)
                    context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

            if (subscriptionManager != null) {
                // Only active subscriptions are listed, and a null result is treated as having no
                // SIMs.
                List<SubscriptionInfo> subscriptions = subscriptionManager.getActiveSubscriptionInfoList();

                if (subscriptions != null) {
                    for (SubscriptionInfo sub : subscriptions) {
                        // The display name is converted with toString; a null name throws, and the
                        // generic catch logs it, leaving the SIMs already added in the returned
                        // list.
                        SimInfo simInfo = new SimInfo(
                                sub.getSimSlotIndex(),
                                sub.getDisplayName().toString(),
                                sub.getNumber(),
                                sub.getSubscriptionId()
                        );
                        simList.add(simInfo);
                    }
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "SecurityException fetching SIM info", e);
        } catch (Exception e) {
            Log.e(TAG, "Error fetching SIM info", e);
        }

        return simList;
    }

    /**
     * Get preferred SIM slot
     */
    public static int getPreferredSimSlot(Context context) {
        // Returns -1 when nothing is stored, which callers treat as using the system default SIM.
        return PrefsManager.getInstance(context).getInt(PREF_PREFERRED_SIM_SLOT, -1);
    }

    /**
     * Set preferred SIM slot
     */
    public static void setPreferredSimSlot(Context context, int slotIndex) {
        // The value is stored as given, with no range check, and -1 is allowed.
        PrefsManager.getInstance(context).setInt(PREF_PREFERRED_SIM_SLOT, slotIndex);
    }

    /**
     * Make call with selected SIM
     */
    public static void makeCallWithSim(Context context, String phoneNumber, int simSlotIndex) {
        // A null or empty number, or a false result from RecordingPolicy.allowCallOrExplain, ends
        // the attempt silently without launching anything.
        if (phoneNumber == null || phoneNumber.isEmpty()) return;
        if (!RecordingPolicy.allowCallOrExplain(context)) return;

        // Keeps only digits and plus signs, e.g. "+91 (98765) 43210" becomes "+919876543210";
        // input with neither becomes empty and is dropped on the next line.
        String cleanNumber = phoneNumber.replaceAll("[^0-9+]", "");
        if (cleanNumber.isEmpty()) return;

        // ACTION_DIAL needs no permission and leaves the user to press call, so it is used when
        // CALL_PHONE is not granted.
        if (!PermissionUtils.hasCallPermission(context)) {
            Log.d(TAG, "Missing CALL_PHONE, falling back to dialer");
            openDialer(context, cleanNumber);
            return;
        }

        try {
            // Every value other than -1 goes through the phone-account lookup, which itself falls
            // back to the default SIM for negative slots.
            if (simSlotIndex != -1) {
                makeCallWithSimApi23Plus(context, cleanNumber, simSlotIndex);
            } else {
                makeCallWithDefaultSim(context, cleanNumber);
            }

        } catch (Exception e) {
            // Both call helpers catch their own exceptions, so this catch handles anything still
            // thrown and falls back to the dialer.
            Log.e(TAG, "Direct call failed, trying dialer", e);
            openDialer(context, cleanNumber);
        }
    }

    /**
     * Make call using a specific SIM.
     * Tries to find the SIM PhoneAccountHandle by matching the subscriptionId of the
     * requested slot; if that fails it falls back to the slot index in the ordered list.
     */
    private static void makeCallWithSimApi23Plus(Context context, String phoneNumber, int simSlotIndex) {
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);

        // Without a TelecomManager no phone account can be chosen, so the call goes out on the
        // default SIM.
        if (telecomManager == null) {
            makeCallWithDefaultSim(context, phoneNumber);
            return;
        }

        try {
            // Check permission: PhoneAccount APIs require READ_PHONE_STATE on many devices
            if (!PermissionUtils.hasPhoneStatePermission(context)) {
                // Can't reliably inspect PhoneAccounts, use default call (system will handle)
                makeCallWithDefaultSim(context, phoneNumber);
                return;
            }

            // Returns every call-capable account, which can include accounts that are not backed
            // by a SIM, so the list is filtered below.
            List<PhoneAccountHandle> phoneAccounts = telecomManager.getCallCapablePhoneAccounts();

            PhoneAccountHandle selected = null;

            // A negative slot, or a null or empty account list, skips selection; selected stays
            // null and the call falls through to the default SIM.
            if (phoneAccounts != null && !phoneAccounts.isEmpty() && simSlotIndex >= 0) {
                // Build list of only SIM-backed accounts (CAPABILITY_SIM_SUBSCRIPTION)
                List<PhoneAccountHandle> candidateAccounts = new ArrayList<>();
                for (PhoneAccountHandle pah : phoneAccounts) {
                    try {
                        // An account whose details cannot be read is skipped instead of ending the
                        // search.
                        PhoneAccount pa = telecomManager.getPhoneAccount(pah);
                        if (pa != null && pa.hasCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)) {
                            candidateAccounts.add(pah);
                        }
                    } catch (Exception ignored) {
                        // ignore
                    }
                }

                // If candidate list is empty, fallback to full list (best-effort)
                if (candidateAccounts.isEmpty()) {
                    // If no account reports CAPABILITY_SIM_SUBSCRIPTION, every call-capable
                    // account is tried instead.
                    candidateAccounts = phoneAccounts;
                }

                // Try to find a candidate whose subscriptionId matches this slot
                List<SimInfo> sims = getAvailableSims(context);
                // -1 means no active SIM sits in the requested slot, and in that case the ID match
                // below is skipped.
                int targetSubId = -1;
                for (SimInfo si : sims) {
                    if (si.slotIndex == simSlotIndex) {
                        targetSubId = si.subscriptionId;
                        break;
                    }
                }

                if (targetSubId != -1) {
                    for (PhoneAccountHandle pah : candidateAccounts) {
                        try {
                            // Handle IDs are compared as text with the subscription ID, e.g.
                            // subscription 3 matches a handle whose ID is "3"; handles whose IDs
                            // use another format never match here.
                            if (pah.getId() != null && pah.getId().equals(String.valueOf(targetSubId))) {
                                selected = pah;
                                break;
                            }
                        } catch (Exception ignored) { }
                    }
                }

                // Fallback: best-effort ordered pick
                if (selected == null && simSlotIndex < candidateAccounts.size()) {
                    // Position fallback: slot 1 picks the second candidate account; a slot at or
                    // beyond the list size leaves selected null, and the default SIM is used.
                    selected = candidateAccounts.get(simSlotIndex);
                }
            }

            if (selected != null) {
                Intent callIntent = new Intent(Intent.ACTION_CALL,
                        Uri.parse("tel:" + Uri.encode(phoneNumber)));
                // EXTRA_PHONE_ACCOUNT_HANDLE tells the telecom framework which account to place
                // the call on, and FLAG_ACTIVITY_NEW_TASK lets the call start from a context that
                // is not an Activity.
                callIntent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, selected);
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(callIntent);
            } else {
                makeCallWithDefaultSim(context, phoneNumber);
            }

        } catch (SecurityException e) {
            // A SecurityException still tries the default SIM, while any other error goes straight
            // to the dialer.
            Log.e(TAG, "SecurityException in makeCallWithSimApi23Plus", e);
            makeCallWithDefaultSim(context, phoneNumber);
        } catch (Exception e) {
            Log.e(TAG, "Error in makeCallWithSimApi23Plus", e);
            openDialer(context, phoneNumber);
        }
    }

    /**
     * Make call with default SIM (fallback)
     */
    private static void makeCallWithDefaultSim(Context context, String phoneNumber) {
        try {
            // Without an account extra, the system chooses the SIM.
            Intent callIntent = new Intent(Intent.ACTION_CALL,
                    Uri.parse("tel:" + Uri.encode(phoneNumber)));
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(callIntent);
        } catch (SecurityException e) {
            Log.e(TAG, "SecurityException in makeCallWithDefaultSim", e);
            // A SecurityException, for example when CALL_PHONE is not granted, and any other
            // failure both fall back to the dialer.
            openDialer(context, phoneNumber);
        } catch (Exception e) {
            Log.e(TAG, "Error in makeCallWithDefaultSim", e);
            openDialer(context, phoneNumber);
        }
    }

    /**
     * Open dialer (fallback when all else fails)
     */
    public static void openDialer(Context context, String phoneNumber) {
        try {
            Intent dialerIntent = new Intent(Intent.ACTION_DIAL,
                    Uri.parse("tel:" + Uri.encode(phoneNumber)));
            dialerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dialerIntent);
        } catch (Exception e) {
            Log.e(TAG, "Could not open dialer", e);
            // As a last resort, a short toast tells the user to dial manually when the dial intent
            // cannot be started.
            android.widget.Toast.makeText(context,
                    "Please open phone app manually", android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Show SIM selection dialog
     */
    public static void showSimPickerDialog(Activity activity, Runnable onDone) {
        try {
            List<SimInfo> sims = SimUtils.getAvailableSims(activity);
            // With fewer than two SIMs there is nothing to choose: a single SIM's slot is stored
            // as the preference, no SIM leaves the preference untouched, and onDone runs at once.
            if (sims.size() < 2) {
                if (sims.size() == 1) {
                    SimUtils.setPreferredSimSlot(activity, sims.get(0).slotIndex);
                }
                if (onDone != null) onDone.run();
                return;
            }

            String[] simLabels = new String[sims.size()];
            // Defaults to the first row unless a stored preference matches one of the listed
            // slots.
            int checkedItem = 0;
            int currentPref = SimUtils.getPreferredSimSlot(activity);

            for (int i = 0; i < sims.size(); i++) {
                SimInfo si = sims.get(i);
                // Slots are numbered from one in the label, e.g. slot 0 with carrier "Carrier A"
                // and number "12345" shows as "SIM 1: Carrier A (12345)"; an empty number drops
                // the bracketed part.
                simLabels[i] = "SIM " + (si.slotIndex + 1) + ": " +
                        si.carrierName + (si.phoneNumber.isEmpty() ? "" : " (" + si.phoneNumber + ")");
                if (si.slotIndex == currentPref) checkedItem = i;
            }

            // A one-element array holds the current choice because lambdas can capture only
            // effectively final variables, yet the click handlers must update and read the choice.
            final int[] selectedIndex = new int[]{checkedItem};

            // The dialog can be cancelled only when a preference already exists, so a first-time
            // user must press Save; cancelling does not run onDone.
            new AlertDialog.Builder(activity)
                    .setTitle("Choose calling SIM")
                    .setSingleChoiceItems(simLabels, checkedItem, (dialog, which) -> {
                        selectedIndex[0] = which;
                    })
                    .setCancelable(currentPref != -1)
                    .setPositiveButton("Save", (dialog, which) -> {
                        // The row index maps back into the sims list captured when the dialog was
                        // built, so the stored value is that SIM's slot index, not the row
                        // position.
                        SimInfo chosen = sims.get(selectedIndex[0]);
                        SimUtils.setPreferredSimSlot(activity, chosen.slotIndex);
                        android.widget.Toast.makeText(activity,
                                "Calls will use " + simLabels[selectedIndex[0]],
                                android.widget.Toast.LENGTH_LONG).show();
                        if (onDone != null) onDone.run();
                    })
                    .show();
        } catch (Exception e) {
            // onDone still runs after any failure, so the caller's flow continues.
            Log.e(TAG, "SIM picker error: " + e.getMessage());
            if (onDone != null) onDone.run();
        }
    }

    /**
     * Check if user needs to select SIM (first time on dual SIM device)
     */
    public static boolean needsSimSelection(Context context) {
        try {
            int prefSim = getPreferredSimSlot(context);
            // Any stored slot other than -1 counts as a choice already made, so no prompt is
            // needed.
            if (prefSim != -1) return false;
            // Otherwise a prompt is needed only when there are two or more active SIMs.
            return isDualSim(context);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Check if device is dual SIM
     */
    public static boolean isDualSim(Context context) {
        try {
            // Counts active subscriptions, not physical slots, so a two-slot phone with one SIM
            // inserted reports false, as does any device without READ_PHONE_STATE.
            return getAvailableSims(context).size() >= 2;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * SIM Info class
     */
    public static class SimInfo {
        /**
         * Slot index reported by the subscription; this is the value stored as the preferred slot
         * and compared with requested slots.
         */
        public int slotIndex;
        public String carrierName;
        public String phoneNumber;
        /**
         * Subscription ID that makeCallWithSimApi23Plus compares with telecom PhoneAccountHandle
         * IDs.
         */
        public int subscriptionId;

        public SimInfo(int slotIndex, String carrierName, String phoneNumber, int subscriptionId) {
            this.slotIndex = slotIndex;
            // Nulls are replaced so that label code can concatenate fields and call isEmpty
            // without null checks: a null carrier becomes "Unknown" and a null number becomes
            // empty.
            this.carrierName = carrierName != null ? carrierName : "Unknown";
            this.phoneNumber = phoneNumber != null ? phoneNumber : "";
            this.subscriptionId = subscriptionId;
        }

        @Override
        public String toString() {
            // e.g. carrier "Carrier A" with no number prints "Carrier A ()".
            return String.format("%s (%s)", carrierName, phoneNumber);
        }
    }

}
