/*
 * Shows a dialog where the user picks SIM slot 0, slot 1 or a default option, and can ask for the
 * choice to be remembered. The constructor loads the SIM list once, inflates the layout, fills up
 * to two slot rows and preselects slot 0 when any SIM exists. A radio listener keeps
 * selectedSlotIndex in step with the checked button. OK reports the index and the checkbox state
 * to the callback, Cancel reports onCancelled, and both then dismiss.
 */
package com.evroria.crm.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evroria.crm.R;
import com.evroria.crm.utils.SimUtils;

import java.util.List;

public class SimSelectorDialog extends Dialog {

    private SimSelectorCallback callback;
    private List<SimUtils.SimInfo> simList;
    /**
     * 0 or 1 for a physical slot, and -1 for the default option; it starts at -1 so an empty SIM
     * list reports the default.
     */
    private int selectedSlotIndex;

    public interface SimSelectorCallback {
        void onSimSelected(int slotIndex, boolean rememberChoice);
        void onCancelled();
    }

    public SimSelectorDialog(Context context, SimSelectorCallback callback) {
        super(context);
        this.callback = callback;
        // Read once here, so SIM changes made while the dialog is open are not reflected.
        this.simList = SimUtils.getAvailableSims(context);
        this.selectedSlotIndex = -1;

        setupDialog();
    }

    private void setupDialog() {
        setContentView(R.layout.dialog_sim_selector);
        setTitle("SIM Selection");

        RadioGroup radioGroup = findViewById(R.id.sim_radio_group);
        CheckBox rememberCheckbox = findViewById(R.id.remember_choice_checkbox);
        Button okButton = findViewById(R.id.btn_ok);
        Button cancelButton = findViewById(R.id.btn_cancel);

        populateSimSlots(radioGroup);

        // The button is checked before the group listener is attached below, so the listener does
        // not fire for it and the index is set by hand.
        if (!simList.isEmpty()) {
            RadioButton firstSim = findViewById(R.id.sim_slot_0);
            if (firstSim != null) {
                firstSim.setChecked(true);
                selectedSlotIndex = 0;
            }
        }

        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.sim_slot_0) {
                selectedSlotIndex = 0;
            } else if (checkedId == R.id.sim_slot_1) {
                selectedSlotIndex = 1;
            } else if (checkedId == R.id.sim_slot_default) {
                selectedSlotIndex = -1;
            }
        });

        // A null callback is tolerated; the dialog still dismisses. The checkbox is read only at
        // click time.
        okButton.setOnClickListener(v -> {
            if (callback != null) {
                callback.onSimSelected(selectedSlotIndex, rememberCheckbox.isChecked());
            }
            dismiss();
        });

        cancelButton.setOnClickListener(v -> {
            if (callback != null) {
                callback.onCancelled();
            }
            dismiss();
        });
    }

    /**
     * Only the first two list entries are shown, and later entries are ignored. A slot with no
     * matching entry has its radio button disabled, so it cannot be picked and the index cannot
     * point past the list.
     */
    private void populateSimSlots(RadioGroup radioGroup) {
        if (simList.size() > 0) {
            SimUtils.SimInfo sim0 = simList.get(0);
            TextView carrierName0 = findViewById(R.id.sim_slot_0_carrier);
            TextView phoneNumber0 = findViewById(R.id.sim_slot_0_phone);
            if (carrierName0 != null) {
                carrierName0.setText(sim0.carrierName);
            }
            if (phoneNumber0 != null) {
                // A null or empty number shows "Not available" instead of calling the formatter.
                String displayPhone = (sim0.phoneNumber != null && !sim0.phoneNumber.isEmpty())
                        ? formatPhoneDisplay(sim0.phoneNumber) : "Not available";
                phoneNumber0.setText(displayPhone);
            }
        } else {
            RadioButton sim0Button = findViewById(R.id.sim_slot_0);
            if (sim0Button != null) sim0Button.setEnabled(false);
        }

        if (simList.size() > 1) {
            SimUtils.SimInfo sim1 = simList.get(1);
            TextView carrierName1 = findViewById(R.id.sim_slot_1_carrier);
            TextView phoneNumber1 = findViewById(R.id.sim_slot_1_phone);
            if (carrierName1 != null) {
                carrierName1.setText(sim1.carrierName);
            }
            if (phoneNumber1 != null) {
                String displayPhone = (sim1.phoneNumber != null && !sim1.phoneNumber.isEmpty())
                        ? formatPhoneDisplay(sim1.phoneNumber) : "Not available";
                phoneNumber1.setText(displayPhone);
            }
        } else {
            RadioButton sim1Button = findViewById(R.id.sim_slot_1);
            if (sim1Button != null) sim1Button.setEnabled(false);
        }
    }

    /**
     * Format phone number for display
     * Shows the last 10 characters
     */
    private String formatPhoneDisplay(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return "Not available";
        }
        
        // If number is longer than 10 characters, show last 10
        if (phoneNumber.length() > 10) {
            // For example, "+441234567890" (13 characters) becomes "1234567890", which drops the
            // leading "+44".
            return phoneNumber.substring(phoneNumber.length() - 10);
        }
        
        return phoneNumber;
    }
}
