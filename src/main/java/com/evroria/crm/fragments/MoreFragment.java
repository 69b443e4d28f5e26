/*
 * Builds the account and tools screen: it shows the signed-in user's profile, a grid of shortcuts,
 * role-dependent admin and panel tools, recording and caller-ID switches, and a theme toggle. It
 * also offers bulk lead upload, manual sync and logout. onCreateView wires everything once from
 * preferences. onResume refreshes the parts that can change while the screen is hidden:
 * call-tracking state, last sync time, theme label and coach summary. Network work goes through
 * ApiClient callbacks. Each callback that touches the UI first checks isAdded(), because the
 * fragment may have detached before the response arrives.
 */
package com.evroria.crm.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.evroria.crm.LoginActivity;
import com.evroria.crm.MainActivity;
import com.evroria.crm.R;
import com.evroria.crm.data.ApiClient;
import com.evroria.crm.data.PrefsManager;
import com.evroria.crm.services.CallTrackAssistService;
import com.evroria.crm.services.GlobalCallMonitorService;
import com.evroria.crm.utils.CallRecorder;
import com.evroria.crm.utils.CompanySwitcher;
import com.evroria.crm.utils.DateUtils;
import com.evroria.crm.utils.PermissionUtils;
import com.evroria.crm.utils.SimUtils;
import com.evroria.crm.utils.ThemeManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A Fragment whose state lives almost entirely in the view references looked up in initViews and
 * in the PrefsManager and ApiClient singletons. Any view reference may be null when the inflated
 * layout lacks that id, which is why nearly every use is null-checked.
 */
public class MoreFragment extends Fragment {

    private TextView tvUserName;
    private TextView tvUserEmail;
    private TextView tvUserRole;
    private TextView tvServerUrl;
    private TextView tvAppVersion;
    private TextView tvLastSync;
    private TextView tvProfileInitials;
    private TextView tvTrackingStatus;
    private Button btnLogout;
    private Fragment currentSubFragment;

    // Menu items
    private View menuCallLogs;
    private View menuCalendar;
    private View menuFollowups;
    private View menuCallTracking;
    private View menuSync;
    private View menuAnalytics;
    private View menuCoach;
    private TextView tvCoachStatus;
    private TextView tvRecordingStatus;
    private LinearLayout adminActionsRow;

    // Grid container
    private View gridContainer;

    private PrefsManager prefsManager;
    private ApiClient apiClient;

    private TextView tvThemeIcon;
    private TextView tvThemeLabel;
    private TextView tvUserCompany;
    private View managerActionsRow;
    private View menuTeamLive;
    private View menuApprovals;
    private View themeToggleCard;
    private View menuUploadLeads;
    private View menuMyCustomers;
    private View menuPreferredSim;
    private View menuSwitchCompany;
    private SwitchCompat switchRecording;

    /**
     * Inflates the layout, then wires it in a fixed order, and returns the root view for the
     * fragment to host.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);

        // Both singletons must exist before initViews, because initViews calls
        // setupCallerIdSwitch, which reads and writes prefsManager.
        prefsManager = PrefsManager.getInstance(requireContext());
        apiClient = ApiClient.getInstance(requireContext());

        // Views are looked up first because the later setup steps only null-check and configure
        // the references filled in here.
        initViews(view);
        loadUserInfo();
        setupGridMenu();
        setupAdminFeatures();
        setupThemeToggle();

        // The logout button only asks for confirmation here; the network call and sign-out happen
        // in performLogout after the user confirms.
        if (btnLogout != null) {
            btnLogout.setOnClickListener(v -> showLogoutConfirmation());
        }

        return view;
    }

    /**
     * Resolves every view reference from the inflated root. Ids absent from the layout leave the
     * field null, which later code treats as "feature not shown".
     */
    private void initViews(View view) {
        tvUserName = view.findViewById(R.id.tv_user_name);
        tvUserEmail = view.findViewById(R.id.tv_user_email);
        tvUserRole = view.findViewById(R.id.tv_user_role);
        tvServerUrl = view.findViewById(R.id.tv_server_url);
        tvAppVersion = view.findViewById(R.id.tv_app_version);
        tvLastSync = view.findViewById(R.id.tv_last_sync);
        tvProfileInitials = view.findViewById(R.id.tv_profile_initials);
        tvTrackingStatus = view.findViewById(R.id.tv_tracking_status);
        btnLogout = view.findViewById(R.id.btn_logout);

        // Grid menu items
        menuCallLogs = view.findViewById(R.id.menu_call_logs);
        menuCalendar = view.findViewById(R.id.menu_calendar);
        menuFollowups = view.findViewById(R.id.menu_followups);
        menuCallTracking = view.findViewById(R.id.menu_call_tracking);
        menuSync = view.findViewById(R.id.menu_sync);
        menuAnalytics = view.findViewById(R.id.menu_analytics);
        menuUploadLeads = view.findViewById(R.id.menu_upload_leads);

        menuMyCustomers = view.findViewById(R.id.menu_my_customers);
        menuPreferredSim = view.findViewById(R.id.menu_preferred_sim);
        menuCoach = view.findViewById(R.id.menu_coach);
        // The performance tile is kept in a local variable and wired immediately, since no other
        // method needs it. It opens only when the host is MainActivity, so nothing happens under
        // any other host activity.
        View menuPerf = view.findViewById(R.id.menu_performance);
        if (menuPerf != null) menuPerf.setOnClickListener(v -> {
            if (getActivity() instanceof MainActivity)
                ((MainActivity) getActivity()).openSubScreen(new MyPerformanceFragment(), "My performance");
        });
        tvCoachStatus = view.findViewById(R.id.tv_coach_status);
        adminActionsRow = view.findViewById(R.id.admin_actions_row);
        managerActionsRow = view.findViewById(R.id.manager_actions_row);
        menuTeamLive = view.findViewById(R.id.menu_team_live);
        menuApprovals = view.findViewById(R.id.menu_approvals);
        menuSwitchCompany = view.findViewById(R.id.menu_switch_company);
        tvUserCompany = view.findViewById(R.id.tv_user_company);

        // Theme toggle
        themeToggleCard = view.findViewById(R.id.theme_toggle_card);
        tvThemeIcon = view.findViewById(R.id.tv_theme_icon);
        tvThemeLabel = view.findViewById(R.id.tv_theme_label);

        switchRecording = view.findViewById(R.id.switch_recording);
        // Called in the middle of the lookups with the root view, because that switch is found and
        // configured inside setupCallerIdSwitch rather than stored in a field.
        setupCallerIdSwitch(view);
        tvRecordingStatus = view.findViewById(R.id.tv_recording_status);
    }

    /**
     * Fills the profile header from stored preferences. Each empty value gets a readable
     * placeholder, such as "Unknown User" for an empty name or "Not configured" for an empty
     * server URL.
     */
    private void loadUserInfo() {
        String userName = prefsManager.getUserName();
        String userEmail = prefsManager.getUserEmail();
        prefsManager.getUserRole();
        String serverUrl = prefsManager.getServerUrl();
        long lastSyncTimestamp = prefsManager.getLastSyncTimestamp();

        // Display user name
        if (tvUserName != null) {
            tvUserName.setText(userName.isEmpty() ? "Unknown User" : userName);
        }

        // Display email
        if (tvUserEmail != null) {
            tvUserEmail.setText(userEmail.isEmpty() ? "No email" : userEmail);
        }

        // Display the panel label for the user's role
        if (tvUserRole != null) {
            // The role line shows the panel label from V25State rather than the raw role string
            // read from preferences.
            tvUserRole.setText(com.evroria.crm.v25.V25State.panelLabel(requireContext()));
        }
        // An empty or missing company name hides the line entirely instead of leaving a blank gap.
        // A non-empty name is shown upper-cased, so "acme" becomes "ACME".
        if (tvUserCompany != null) {
            String co = prefsManager.getCompanyName();
            tvUserCompany.setText(co == null || co.isEmpty() ? "" : co.toUpperCase());
            tvUserCompany.setVisibility(co == null || co.isEmpty() ? View.GONE : View.VISIBLE);
        }

        // Display server URL
        if (tvServerUrl != null) {
            tvServerUrl.setText(serverUrl.isEmpty() ? "Not configured" : serverUrl);
        }

        // Display app version
        if (tvAppVersion != null) {
            tvAppVersion.setText("v2.11.0");
        }

        // Display last sync
        if (tvLastSync != null) {
            tvLastSync.setText(DateUtils.formatLastSyncTime(lastSyncTimestamp));
        }

        // Set profile initials
        String initials = getInitials(userName);
        if (tvProfileInitials != null) {
            tvProfileInitials.setText(initials);
        }
    }

    /**
     * Attaches click handlers to the fixed grid tiles. Tiles either open a sub-screen through
     * MainActivity, switch a bottom-navigation tab, open system accessibility settings, or start a
     * sync.
     */
    private void setupGridMenu() {
        // Call Logs
        if (menuCallLogs != null) {
            menuCallLogs.setOnClickListener(v -> openCallLogs());
        }

        // Calendar
        if (menuCalendar != null) {
            menuCalendar.setOnClickListener(v -> openCalendar());
        }

        // Follow-ups — switch to bottom nav tab
        if (menuFollowups != null) {
            menuFollowups.setOnClickListener(v -> {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).switchToTab(R.id.nav_followups);
                }
            });
        }

        // Call Tracking — open accessibility settings
        if (menuCallTracking != null) {
            menuCallTracking.setOnClickListener(v -> CallTrackAssistService.openAccessibilitySettings(requireContext()));
        }

        // Sync
        if (menuSync != null) {
            menuSync.setOnClickListener(v -> performSync());
        }

        // Analytics — switch to Dashboard tab
        if (menuAnalytics != null) {
            menuAnalytics.setOnClickListener(v -> {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).switchToTab(R.id.nav_dashboard);
                }
            });
        }

        // The coach tile only navigates; its subtitle is filled separately by updateCoachStatus on
        // every resume.
        if (menuCoach != null) {
            menuCoach.setOnClickListener(v -> openCoach());
        }
    }

    /** Adds a card of panel-specific tools (admin, team leader or accounts)
     *  right after the manager actions row. */
    private void addRoleTools() {
        // Needs both the anchor row and an attached context. The parent lookup below fails quietly
        // when the row is not yet in a hierarchy.
        if (managerActionsRow == null || getContext() == null) return;
        ViewGroup parent = (ViewGroup) managerActionsRow.getParent();
        if (parent == null) return;
        // setupAdminFeatures can run again from the company-refresh callback. The tag check keeps
        // a second run from inserting a duplicate card.
        if (parent.findViewWithTag("v25_tools") != null) return;   // already added
        Context ctx = requireContext();
        // The panel string picks which rows are built. Any panel other than admin, team_leader or
        // accounts produces no rows, and the method returns before adding anything.
        String panel = com.evroria.crm.v25.V25State.panel(ctx);
        LinearLayout box = com.evroria.crm.v25.Ui.column(ctx, 0);
        box.setTag("v25_tools");
        // Each row is an untyped array in the order icon, title, subtitle, Runnable; the loop
        // below casts each slot back to that type, so the order must be kept.
        List<Object[]> rows = new ArrayList<>();               // {icon, title, sub, Runnable}
        if ("admin".equals(panel)) {
            // For admins, setupDone decides placement. An unfinished setup puts "Finish setup"
            // first, while a finished one adds "Re-run setup" lower down. Both launch
            // SetupActivity in the same rerun mode.
            if (!com.evroria.crm.v25.V25State.setupDone(ctx))
                rows.add(new Object[]{"✎", "Finish setup (2 minutes)",
                        "What you sell and who you sell to — we add the right lead details, stages and messages",
                        (Runnable) () -> startActivity(new Intent(ctx, com.evroria.crm.v25.SetupActivity.class).putExtra("mode", "rerun"))});
            rows.add(new Object[]{"⚇", "People",
                    "Add a person, send the WhatsApp invite, switch someone on or off",
                    (Runnable) () -> startActivity(new Intent(ctx, com.evroria.crm.v25.PanelActivity.class).putExtra("screen", "team"))});
            rows.add(new Object[]{"₹", "Plan & billing",
                    "Users, AI allowance, what happens after the beta",
                    (Runnable) () -> startActivity(new Intent(ctx, com.evroria.crm.v25.PanelActivity.class).putExtra("screen", "plan"))});
            rows.add(new Object[]{"✦", "Marketplace", "Extras for your team",
                    (Runnable) () -> startActivity(new Intent(ctx, com.evroria.crm.v25.PanelActivity.class).putExtra("screen", "marketplace"))});
            if (com.evroria.crm.v25.V25State.setupDone(ctx))
                rows.add(new Object[]{"↻", "Re-run setup",
                        "Change what you sell or who you sell to — only adds what is missing",
                        (Runnable) () -> startActivity(new Intent(ctx, com.evroria.crm.v25.SetupActivity.class).putExtra("mode", "rerun"))});
            // The web settings row opens a browser view intent. Any exception from starting it,
            // for example when no app can handle the link, is swallowed so the tap does nothing
            // instead of crashing.
            rows.add(new Object[]{"⚙", "All settings (web)",
                    "Calling rules, lead sharing, fields, integrations — open on the web panel",
                    (Runnable) () -> {
                        try { startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://panel.example/v2/#/settings"))); } catch (Exception ignored) {}
                    }});
        } else if ("team_leader".equals(panel)) {
            rows.add(new Object[]{"◎", "Team targets", "Daily calls each person in your team should make",
                    (Runnable) () -> startActivity(new Intent(ctx, com.evroria.crm.v25.PanelActivity.class).putExtra("screen", "targets"))});
        } else if ("accounts".equals(panel)) {
            // Accounts users reach the same ApprovalsFragment sub-screen that admins open from the
            // manager row.
            rows.add(new Object[]{"₹", "Payments to confirm",
                    "Sales your callers closed — confirm when the money is in",
                    (Runnable) () -> {
                        if (getActivity() instanceof MainActivity)
                            ((MainActivity) getActivity()).openSubScreen(new ApprovalsFragment(), "Approvals");
                    }});
        }
        // With no rows there is no card at all, so non-matching panels leave the layout untouched.
        if (rows.isEmpty()) return;
        LinearLayout card = com.evroria.crm.v25.Ui.card(ctx, box);
        // The card heading follows the same panel test. Reaching this line means the panel is one
        // of the three known ones, so the final "Accounts" branch is only taken for accounts.
        card.addView(com.evroria.crm.v25.Ui.label(ctx,
                "admin".equals(panel) ? "Run your company" : "team_leader".equals(panel) ? "Your team" : "Accounts"));
        // Each row is an icon on the left and a title plus subtitle column that takes the
        // remaining width (weight 1 with zero width). The whole row is clickable.
        for (Object[] r : rows) {
            LinearLayout i = com.evroria.crm.v25.Ui.row(ctx);
            i.setPadding(0, com.evroria.crm.v25.Ui.dp(ctx, 10), 0, com.evroria.crm.v25.Ui.dp(ctx, 10));
            TextView ic = com.evroria.crm.v25.Ui.text(ctx, (String) r[0], 20, R.color.primary);
            ic.setPadding(0, 0, com.evroria.crm.v25.Ui.dp(ctx, 12), 0);
            i.addView(ic);
            LinearLayout t = com.evroria.crm.v25.Ui.column(ctx, 0);
            t.addView(com.evroria.crm.v25.Ui.heading(ctx, (String) r[1]));
            t.addView(com.evroria.crm.v25.Ui.small(ctx, (String) r[2]));
            i.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // The Runnable is copied into a local before the lambda so the listener captures that
            // row's action rather than the loop variable.
            Runnable go = (Runnable) r[3];
            i.setOnClickListener(v -> go.run());
            card.addView(i);
        }
        // Inserting at the anchor's index plus one places the tagged box directly after the
        // manager actions row. For example, anchor at index 3 gives insertion at 4, pushing later
        // siblings down.
        int idx = parent.indexOfChild(managerActionsRow);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Side margins of 16dp and a top margin of half that (8dp), with none below.
        int m = com.evroria.crm.v25.Ui.dp(ctx, 16);
        lp.setMargins(m, m / 2, m, 0);
        parent.addView(box, idx + 1, lp);
    }

    /**
     * Sets visibility and handlers for role-dependent items, the recording switch and several list
     * rows. It can run more than once, since the company refresh callback re-invokes it. Every
     * listener is re-assigned, and addRoleTools guards itself with a tag.
     */
    private void setupAdminFeatures() {
        // The role is lower-cased so "Admin" and "ADMIN" match. Any of the four listed roles
        // counts as admin for every check in this method.
        String role = prefsManager.getUserRole().toLowerCase();
        boolean isAdmin = role.equals("admin") || role.equals("super_admin") || role.equals("owner") || role.equals("manager");

        if (adminActionsRow != null) {
            adminActionsRow.setVisibility(View.VISIBLE);
        }

        // Upload leads — admins only.
        if (menuUploadLeads != null) menuUploadLeads.setVisibility(isAdmin ? View.VISIBLE : View.GONE);

        // Role tools — injected after the manager actions row
        addRoleTools();

        // Users who belong to several companies get a "Switch company" row.
        // The manager section stays hidden unless the user is an admin or can switch.
        boolean canSwitch = CompanySwitcher.canSwitch(prefsManager);
        // When switching is not yet possible, the company list may simply not be loaded. The
        // callback re-runs this whole method once the refresh finishes, but only if the fragment
        // is still attached.
        if (!canSwitch) {
            CompanySwitcher.refreshIfMissing(requireContext(), () -> {
                if (isAdded()) setupAdminFeatures();
            });
        }
        // The manager row appears for admins or for anyone who can switch company. Its individual
        // items are then shown or hidden one by one below.
        if (managerActionsRow != null) {
            managerActionsRow.setVisibility((isAdmin || canSwitch) ? View.VISIBLE : View.GONE);
        }

        if (menuTeamLive != null) {
            menuTeamLive.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
            menuTeamLive.setOnClickListener(v -> {
                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).openSubScreen(new TeamFragment(), "Team live");
            });
        }
        if (menuApprovals != null) {
            menuApprovals.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
            menuApprovals.setOnClickListener(v -> {
                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).openSubScreen(new ApprovalsFragment(), "Approvals");
            });
        }
        if (menuSwitchCompany != null) {
            menuSwitchCompany.setVisibility(canSwitch ? View.VISIBLE : View.GONE);
            menuSwitchCompany.setOnClickListener(v -> {
                if (getActivity() != null) CompanySwitcher.showPicker(getActivity());
            });
        }

        // Upload leads (mobile — admin only)
        if (menuUploadLeads != null) menuUploadLeads.setOnClickListener(v -> showLeadUploadDialog());

        // My Customers — switch to Leads tab
        if (menuMyCustomers != null) {
            menuMyCustomers.setOnClickListener(v -> {
                // The static flag on LeadsFragment is set before the tab switch, so it is already
                // true when the Leads tab is brought up.
                LeadsFragment.OPEN_CUSTOMERS = true;
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).switchToTab(R.id.nav_leads);
                }
            });
        }

        // Preferred SIM
        if (menuPreferredSim != null) {
            // Passing null as the second argument leaves the picker without a follow-up action
            // here.
            menuPreferredSim.setOnClickListener(v -> SimUtils.showSimPickerDialog(requireActivity(), null));
        }

        // Recording toggle + status
        if (switchRecording != null && prefsManager.isRecordingRequired()) {
            // Company policy: recording is mandatory → locked on for the user
            switchRecording.setChecked(true);
            // Company policy wins over the user's own setting: the switch is forced on and
            // disabled, and no change listener is attached in this branch.
            switchRecording.setEnabled(false);
            updateRecordingStatusText(true);
            // The explanatory hint is found by tag among the switch's parent's children. A missing
            // parent or hint just leaves the default text, and any failure is ignored.
            try { View row = (View) switchRecording.getParent();
                TextView hint = row != null ? row.findViewWithTag("recording_hint") : null;
                if (hint != null) hint.setText("Required by your company — cannot be switched off");
            } catch (Throwable ignored) {}
        } else if (switchRecording != null) {
            // The switch state is set before the listener is attached, so this initial setChecked
            // does not store anything.
            switchRecording.setChecked(prefsManager.isRecordingEnabled());
            updateRecordingStatusText(prefsManager.isRecordingEnabled());
            switchRecording.setOnCheckedChangeListener((b, on) -> {
                if (on && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    // The permission dialog is asynchronous. The preference below is saved
                    // immediately either way, and the result comes back in
                    // onRequestPermissionsResult under request code 7701.
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 7701);
                }
                // Saving the setting and refreshing the status text happen on both on and off, and
                // the call monitor service is restarted after each change.
                prefsManager.setRecordingEnabled(on);
                updateRecordingStatusText(on);
                // refresh the call monitor service with the new setting
                try { GlobalCallMonitorService.startIfLoggedIn(requireContext()); } catch (Throwable ignored) {}
                if (on) android.widget.Toast.makeText(requireContext(),
                        "Recording quality depends on the phone. Keep Accessibility enabled for best results.",
                        android.widget.Toast.LENGTH_LONG).show();
            });
        }
    }

    /** Floating caller-ID card policy — enabling requests overlay permission. */
    private void setupCallerIdSwitch(View view) {
        // The switch is looked up locally and never stored; without it in the layout the caller-ID
        // setting is not shown at all.
        SwitchCompat sw = view.findViewById(R.id.switch_caller_id);
        if (sw == null) return;
        // Stored as an int flag where 1 means on. The default of 1 makes the card enabled for a
        // user who has never touched the switch.
        sw.setChecked(prefsManager.getInt("caller_id_overlay", 1) == 1);
        sw.setOnCheckedChangeListener((b, on) -> {
            // The preference is written before any permission check, so it stays on even if the
            // user then declines the overlay permission.
            prefsManager.setInt("caller_id_overlay", on ? 1 : 0);
            if (on && !PermissionUtils.canDrawOverlays(requireContext())) {
                android.widget.Toast.makeText(requireContext(),
                        "Allow \"Display over other apps\" so the card can appear during calls",
                        android.widget.Toast.LENGTH_LONG).show();
                try { PermissionUtils.requestOverlayPermission(requireActivity(), 7702); } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Builds the recording status line. When on, at most one extra note is chosen in priority
     * order, and an upload-now tap handler is attached when recordings are queued.
     */
    private void updateRecordingStatusText(boolean on) {
        if (tvRecordingStatus == null) return;
        // Turning off also leaves any earlier tap handler untouched, because this branch returns
        // before the listener code.
        if (!on) { tvRecordingStatus.setText("Off — calls are not recorded"); return; }
        String extra = "";
        // Later checks overwrite the note rather than add to it. A missing microphone permission
        // or a failure newer than the last success therefore replaces the "waiting to upload"
        // note.
        try {
            int pending = com.evroria.crm.utils.RecordingQueue.pendingCount(requireContext());
            if (pending > 0) extra = " · " + pending + " waiting to upload";
            JSONObject health = CallRecorder.health(requireContext());
            // A failure counts as current only when its timestamp is newer than the last success.
            // Both default to 0, so a health object without either key adds nothing.
            if (!health.optBoolean("permission", true)) extra = " · microphone permission missing";
            else if (health.optLong("last_error_at", 0) > health.optLong("last_ok_at", 0)) {
                extra = " · last call: " + health.optString("last_error", "recorder failed");
            }
        } catch (Throwable ignored) {}
        tvRecordingStatus.setText("On — every work call is recorded and uploaded to the CRM" + extra);
        // If recordings are waiting, a tap on the status uploads the queue now.
        try {
            // The queue is read again here, and this second count is the one the toast quotes.
            // With 2 pending and healthy recording, the line ends "· 2 waiting to upload · tap to
            // upload now".
            int pending = com.evroria.crm.utils.RecordingQueue.pendingCount(requireContext());
            if (pending > 0) {
                tvRecordingStatus.append(" · tap to upload now");
                // The tap starts the upload and shows a toast, but does not rebuild the status
                // text; the pending note stays until the next refresh.
                tvRecordingStatus.setOnClickListener(v -> {
                    com.evroria.crm.utils.RecordingQueue.uploadNow(requireContext());
                    android.widget.Toast.makeText(requireContext(),
                            "Uploading " + pending + " recording(s)…",
                            android.widget.Toast.LENGTH_SHORT).show();
                });
            } else {
                tvRecordingStatus.setOnClickListener(null);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Handles the results of permission requests made from this fragment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 7701, the microphone request from the recording switch, is handled.
        // The service is restarted and the status redrawn whether or not the permission was
        // granted, so the text reflects the real outcome.
        if (requestCode == 7701) {
            try { GlobalCallMonitorService.startIfLoggedIn(requireContext()); } catch (Throwable ignored) {}
            updateRecordingStatusText(prefsManager.isRecordingEnabled());
        }
    }

    /**
     * Builds the upload dialog in code: an instructions label, a multi-line text box, three
     * distribution choices and a live preview line. Upload hands the text and chosen method to
     * parseAndUploadLeads.
     */
    private void showLeadUploadDialog() {
        // Build dialog layout programmatically
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 32, 48, 16);

        // Instructions
        TextView instructions = new TextView(requireContext());
        instructions.setText("Paste leads (one per line):\nFormat: Name, Phone, Email (optional)\n\nExample:\nJohn Doe, 9876543210\nJane Smith, 9876543211, jane@mail.example");
        instructions.setTextSize(13);
        layout.addView(instructions);

        // Editable text area
        EditText editLeads = new EditText(requireContext());
        editLeads.setHint("Name, Phone\nName, Phone, Email\n...");
        editLeads.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editLeads.setMinLines(5);
        editLeads.setMaxLines(10);
        editLeads.setGravity(android.view.Gravity.TOP);
        editLeads.setVerticalScrollBarEnabled(true);
        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        editParams.topMargin = 16;
        editLeads.setLayoutParams(editParams);
        layout.addView(editLeads);

        // Distribution method label
        TextView distLabel = new TextView(requireContext());
        distLabel.setText("Distribution Method:");
        distLabel.setTextSize(14);
        distLabel.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams dlParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dlParams.topMargin = 24;
        distLabel.setLayoutParams(dlParams);
        layout.addView(distLabel);

        // Distribution radio group
        RadioGroup radioGroup = new RadioGroup(requireContext());
        radioGroup.setOrientation(RadioGroup.VERTICAL);

        RadioButton rbPool = new RadioButton(requireContext());
        rbPool.setText("Common Pool (agents claim leads themselves)");
        rbPool.setTextSize(13);
        // Generated ids let the RadioGroup track which button is checked; the preview and upload
        // handlers compare against these same ids.
        rbPool.setId(View.generateViewId());
        // Common pool is checked first, so the preview starts hidden and an untouched dialog
        // uploads to the pool.
        rbPool.setChecked(true);
        radioGroup.addView(rbPool);

        RadioButton rbEqual = new RadioButton(requireContext());
        rbEqual.setText("Equal Distribution (split equally among agents)");
        rbEqual.setTextSize(13);
        rbEqual.setId(View.generateViewId());
        radioGroup.addView(rbEqual);

        RadioButton rbRoundRobin = new RadioButton(requireContext());
        rbRoundRobin.setText("Round Robin (distribute one by one in sequence)");
        rbRoundRobin.setTextSize(13);
        rbRoundRobin.setId(View.generateViewId());
        radioGroup.addView(rbRoundRobin);

        LinearLayout.LayoutParams rgParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rgParams.topMargin = 8;
        radioGroup.setLayoutParams(rgParams);
        layout.addView(radioGroup);

        // Distribution preview
        TextView tvDistPreview = new TextView(requireContext());
        tvDistPreview.setTextSize(12);
        tvDistPreview.setTextColor(0xFF4CAF50);
        tvDistPreview.setVisibility(View.GONE);
        LinearLayout.LayoutParams pvParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pvParams.topMargin = 8;
        tvDistPreview.setLayoutParams(pvParams);
        layout.addView(tvDistPreview);

        // Update distribution preview when leads text or method changes
        final int poolId = rbPool.getId();
        final int equalId = rbEqual.getId();
        final int roundRobinId = rbRoundRobin.getId();
        // The pool choice never shows a preview. For the other two, the preview counts every
        // non-blank line, including lines that parsing later drops for lacking a phone field. For
        // example, three filled lines with equal distribution read "3 leads will be assigned via
        // equal distribution among your active agents".
        Runnable updatePreview = () -> {
            int selected = radioGroup.getCheckedRadioButtonId();
            if (selected == poolId) {
                tvDistPreview.setVisibility(View.GONE);
            } else {
                String leadsText = editLeads.getText().toString().trim();
                int leadCount = 0;
                if (!leadsText.isEmpty()) {
                    String[] lines = leadsText.split("\\n");
                    for (String line : lines) {
                        if (!line.trim().isEmpty()) leadCount++;
                    }
                }
                if (leadCount > 0) {
                    // Anything checked other than pool or equal is described as round robin.
                    String method = selected == equalId ? "equal distribution" : "round robin";
                    tvDistPreview.setText(leadCount + " leads will be assigned via " + method + " among your active agents");
                    tvDistPreview.setVisibility(View.VISIBLE);
                } else {
                    tvDistPreview.setVisibility(View.GONE);
                }
            }
        };
        // The preview is recomputed on every method change and every keystroke, so it always
        // matches the current text.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> updatePreview.run());
        editLeads.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { updatePreview.run(); }
            @Override public void afterTextChanged(Editable s) {}
        });

        // ScrollView wrapper
        ScrollView scrollView = new ScrollView(requireContext());
        scrollView.addView(layout);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle("Upload Leads")
                .setView(scrollView);

        // The dialog's positive button rejects blank input with a toast; otherwise it maps the
        // checked button to the string sent to the server.
        builder.setPositiveButton("Upload", (dialog, which) -> {
            String text = editLeads.getText().toString().trim();
            if (text.isEmpty()) {
                Toast.makeText(requireContext(), "No leads entered", Toast.LENGTH_SHORT).show();
                return;
            }
            // If no button is checked, the final else falls back to "pool".
            int selectedId = radioGroup.getCheckedRadioButtonId();
            String distMethod;
            if (selectedId == equalId) {
                distMethod = "equal";
            } else if (selectedId == roundRobinId) {
                distMethod = "round_robin";
            } else {
                distMethod = "pool";
            }
            parseAndUploadLeads(text, distMethod);
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Turns pasted text into a JSON array of leads and posts it with the distribution method.
     * Lines with fewer than two fields are silently skipped. Any exception while building the JSON
     * is reported as a parsing error.
     */
    private void parseAndUploadLeads(String rawText, String distributionMethod) {
        try {
            // Only newline characters split lines; each line is then trimmed, so a stray trailing
            // carriage return or spaces do not end up in a field.
            String[] lines = rawText.split("\\n");
            JSONArray leadsArray = new JSONArray();

            for (String line : lines) {
                line = line.trim();
                if (line.isEmpty()) continue;
                // Comma-separated; quoted fields may contain commas
                List<String> parts = splitCsvLine(line);
                // Fields are positional: the first is the name and the second the mobile number. A
                // third becomes the email even if it is empty, and anything after the third is
                // ignored.
                if (parts.size() >= 2) {
                    JSONObject lead = new JSONObject();
                    lead.put("name", parts.get(0).trim());
                    lead.put("mobile_number", parts.get(1).trim());
                    if (parts.size() >= 3) lead.put("email", parts.get(2).trim());
                    lead.put("source", "Mobile Upload");
                    leadsArray.put(lead);
                }
            }

            // When every line was skipped, nothing is sent and the user is shown the expected
            // format.
            if (leadsArray.length() == 0) {
                Toast.makeText(requireContext(), "No valid leads found. Use format: Name, Phone", Toast.LENGTH_LONG).show();
                return;
            }

            JSONObject body = new JSONObject();
            body.put("leads", leadsArray);
            // to_pool is true only for the "pool" method; equal and round robin both send false
            // with their method name.
            body.put("to_pool", "pool".equals(distributionMethod));
            body.put("distribution_method", distributionMethod);

            String methodLabel = "pool".equals(distributionMethod) ? "to common pool"
                : "equal".equals(distributionMethod) ? "with equal distribution" : "with round robin";
            Toast.makeText(requireContext(), "Uploading " + leadsArray.length() + " leads " + methodLabel + "...", Toast.LENGTH_SHORT).show();

            // The toast above reports the count before the request completes; the server's own
            // message follows in the callback.
            apiClient.post("/mobile/leads/upload", body, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (!isAdded()) return;
                    // Only a response flagged success counts. Otherwise the server's error text,
                    // or "Upload failed", is shown.
                    if (response.optBoolean("success", false)) {
                        JSONObject data = response.optJSONObject("data");
                        if (data != null) {
                            String msg = data.optString("message", "Upload complete");
                            int distributed = data.optInt("distributed_count", 0);
                            int agentCount = data.optInt("agent_count", 0);
                            // The per-agent figure is integer division: 10 leads over 3 agents
                            // shows "~3 each". The agent count check prevents a division by zero.
                            if (distributed > 0 && agentCount > 0) {
                                msg += "\n" + distributed + " leads distributed to " + agentCount + " agents (~" + (distributed / agentCount) + " each)";
                            }
                            Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(requireContext(), "Leads uploaded successfully", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        String error = response.optString("error", "Upload failed");
                        Toast.makeText(requireContext(), error, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(String error) {
                    if (!isAdded()) return;
                    Toast.makeText(requireContext(), "Upload failed: " + error, Toast.LENGTH_LONG).show();
                }
            });

        } catch (Exception e) {
            // Reached for exceptions raised while building the request, such as a JSONException
            // from put.
            Toast.makeText(requireContext(), "Error parsing leads: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Splits one line on commas outside double quotes. Quote characters themselves are dropped and
     * each field is trimmed. For example, Doe, "Smith, Jr", 98765 gives Doe, Smith, Jr and 98765,
     * and a trailing comma as in A,B, adds an empty third field.
     */
    private List<String> splitCsvLine(String line) {
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Each quote flips the state, so a doubled quote "" opens and closes again and
            // contributes nothing to the field.
            if (c == '"') {
                inQuotes = !inQuotes;
            } else if (c == ',' && !inQuotes) {
                result.add(current.toString().trim());
                current = new StringBuilder();
            } else {
                current.append(c);
            }
        }
        // The last field has no comma after it and is added here, so the result always holds at
        // least one element, even for an empty line.
        result.add(current.toString().trim());
        return result;
    }

    /**
     * Sets the current label, then makes the card toggle the theme.
     */
    private void setupThemeToggle() {
        updateThemeUI();
        if (themeToggleCard != null) {
            themeToggleCard.setOnClickListener(v -> {
                // Only the preference is toggled here; the label is redrawn by updateThemeUI,
                // which runs again on the next resume.
                ThemeManager.toggleTheme(requireContext());
            });
        }
    }

    /**
     * The isAdded check lets this run safely from onResume or a late call without a context.
     */
    private void updateThemeUI() {
        if (!isAdded()) return;
        boolean isDark = ThemeManager.isDarkMode(requireContext());
        if (tvThemeIcon != null) {
            tvThemeIcon.setText(isDark ? "🌙" : "☀️");
        }
        if (tvThemeLabel != null) {
            tvThemeLabel.setText(isDark ? "Dark Mode" : "Light Mode");
        }
    }

    /**
     * These four refreshes cover state that can change while the screen is hidden: accessibility
     * settings, background syncs, the theme and the coach's counts.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateCallTrackingStatus();
        updateLastSync();
        updateThemeUI();
        updateCoachStatus();
    }

    /**
     * Shows a one-line summary of the coach snapshot: chip text, call count and WhatsApp count.
     * For example, 1 call and no messages gives "<chip> · 1 call today", while 3 calls and 2
     * messages gives "<chip> · 3 calls · 2 WhatsApp today".
     */
    private void updateCoachStatus() {
        if (tvCoachStatus == null || !isAdded()) return;
        try {
            com.evroria.crm.coach.CoachEngine eng = com.evroria.crm.coach.CoachEngine.get(requireContext());
            org.json.JSONObject snap = eng.snapshot();
            // A null snapshot or a missing "enabled" flag both count as off and show the fixed
            // idle text.
            boolean on = snap != null && snap.optBoolean("enabled", false);
            if (!on) { tvCoachStatus.setText("Your day as your team lead sees it · take a break"); return; }
            // The chip text comes from CoachFragment's own chip logic, so this summary and the
            // coach screen show the same label.
            String chip = CoachFragment.chipSpec(snap).text;
            int calls = snap.optInt("calls_today", 0);
            int wa = snap.optInt("wa_messages", 0);
            StringBuilder sb = new StringBuilder(chip);
            sb.append(" · ").append(calls).append(calls == 1 ? " call" : " calls");
            if (wa > 0) sb.append(" · ").append(wa).append(" WhatsApp");
            sb.append(" today");
            tvCoachStatus.setText(sb.toString());
        } catch (Throwable t) {
            // Any failure reading the coach falls back to the same idle text as the disabled case.
            tvCoachStatus.setText("Your day as your team lead sees it · take a break");
        }
    }

    /**
     * Reads whether the accessibility service is enabled at this moment. The label and its color
     * are set together, with one opaque color for each state.
     */
    private void updateCallTrackingStatus() {
        if (tvTrackingStatus == null || !isAdded()) return;
        boolean enabled = CallTrackAssistService.isServiceEnabled(requireContext());
        tvTrackingStatus.setText(enabled ? "Enabled" : "Disabled");
        tvTrackingStatus.setTextColor(enabled ? 0xFF10B981 : 0xFFEF4444);
    }

    /**
     * Re-reads the stored timestamp so a sync completed elsewhere, or by performSync below, shows
     * up.
     */
    private void updateLastSync() {
        if (tvLastSync != null) {
            long lastSyncTimestamp = prefsManager.getLastSyncTimestamp();
            tvLastSync.setText(DateUtils.formatLastSyncTime(lastSyncTimestamp));
        }
    }

    /**
     * The sub-screen helpers only work inside MainActivity; under any other host they do nothing.
     */
    private void openCallLogs() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).openSubScreen(new CallLogsFragment(), "Call Logs");
        }
    }

    private void openCalendar() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).openSubScreen(new CalendarFragment(), "Calendar");
        }
    }

    private void openCoach() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).openSubScreen(new CoachFragment(),
                    "Coach");
        }
    }

    /**
     * Uses the first letter of the first and last words, upper-cased. "ada mary lovelace" gives
     * "AL", "ada" gives "A", and a null or empty name gives "U".
     */
    private String getInitials(String fullName) {
        if (fullName == null || fullName.isEmpty()) return "U";
        // Splitting on runs of whitespace keeps double spaces from producing empty words in
        // between.
        String[] parts = fullName.trim().split("\\s+");
        StringBuilder initials = new StringBuilder();
        if (parts.length > 0) {
            initials.append(parts[0].charAt(0));
        }
        // Middle words are skipped; only the last word adds a second letter.
        if (parts.length > 1) {
            initials.append(parts[parts.length - 1].charAt(0));
        }
        return initials.toString().toUpperCase();
    }

    private void showLogoutConfirmation() {
        new AlertDialog.Builder(requireContext())
                .setTitle("Logout")
                .setMessage("Are you sure you want to logout?")
                .setPositiveButton("Yes", (dialog, which) -> performLogout())
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Tells the server about the logout, then signs out locally whatever the outcome.
     */
    private void performLogout() {
        // The application context is taken now, while the fragment is attached, because the
        // callback may run after the fragment is gone.
        final Context appContext = requireContext().getApplicationContext();
        apiClient.post("/mobile/logout", new JSONObject(), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Success and error both finish the logout, so an unreachable server never leaves
                // the user signed in on the device.
                completeLogout(appContext);
            }

            @Override
            public void onError(String error) {
                completeLogout(appContext);
            }
        });
    }

    private void completeLogout(Context appContext) {
        // Settings are kept while the session is cleared. The new-task and clear-task flags drop
        // the back stack, so Back cannot return to a signed-in screen. The application context
        // still starts the sign-in screen when this screen is already gone.
        prefsManager.signOutKeepSettings();
        Intent intent = new Intent(appContext, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        appContext.startActivity(intent);
        if (isAdded()) requireActivity().finish();
    }

    /**
     * Downloads reference lists and panel state and stores them in preferences. A failed request
     * shows an error toast if still attached; a response not flagged success, or without data,
     * changes nothing and shows nothing.
     */
    private void performSync() {
        Toast.makeText(requireContext(), "Syncing...", Toast.LENGTH_SHORT).show();
        apiClient.get("/mobile/sync", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!isAdded()) return;
                // Only a success flag with a data object leads to any stored change.
                if (response.optBoolean("success", false)) {
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        JSONArray arr;
                        // Each list is replaced only when present in the response. A missing key
                        // keeps the previously stored value rather than clearing it.
                        arr = data.optJSONArray("dispositions");
                        if (arr != null) prefsManager.setDispositions(arr.toString());
                        arr = data.optJSONArray("lead_statuses");
                        if (arr != null) prefsManager.setLeadStatuses(arr.toString());
                        arr = data.optJSONArray("processes");
                        if (arr != null) prefsManager.setProcesses(arr.toString());
                        // Store the panel state from the sync data
                        com.evroria.crm.v25.V25State.store(requireContext(), data);
                        // The sync time is recorded only after all values are stored, then shown
                        // right away through updateLastSync.
                        prefsManager.setLastSyncTimestamp(System.currentTimeMillis());
                        updateLastSync();
                        Toast.makeText(requireContext(), "Sync successful", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(String error) {
                if (!isAdded()) return;
                Toast.makeText(requireContext(), "Sync failed: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
