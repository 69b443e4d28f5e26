package com.evroria.crm;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.evroria.crm.data.ApiClient;
import com.evroria.crm.data.PrefsManager;
import com.evroria.crm.fragments.DashboardFragment;
import com.evroria.crm.fragments.DialerFragment;
import com.evroria.crm.fragments.FollowUpsFragment;
import com.evroria.crm.fragments.LeadsFragment;
import com.evroria.crm.fragments.MoreFragment;
import com.evroria.crm.services.CallTrackAssistService;
import com.evroria.crm.services.GlobalCallMonitorService;
import com.evroria.crm.services.LocationTrackingService;
import com.evroria.crm.services.RecordingUploadService;
import com.evroria.crm.services.SyncService;
import com.evroria.crm.utils.PermissionUtils;
import com.evroria.crm.utils.SimUtils;

import org.json.JSONObject;

/**
 * Single activity that hosts the five bottom-navigation tabs and a stack of sub-screens. It also
 * gates the app on login and consent, and sends a heartbeat every minute while in the foreground.
 */
public class MainActivity extends AppCompatActivity {
    
    private static final String TAG = "MainActivity";
    private static final int PERMISSIONS_REQUEST_CODE = 1000;
    private static final int BACKGROUND_LOCATION_REQUEST_CODE = 1001;

    /**
     * Bundle key for the selected tab, so a recreated activity reopens on the same tab.
     */
    private static final String KEY_CURRENT_TAB = "current_tab";

    /**
     * Each tab fragment is added under a fixed tag. After recreation, onCreate finds the existing
     * instances by these tags instead of creating duplicates.
     */
    private static final String TAG_DASHBOARD = "frag_dashboard";
    private static final String TAG_LEADS = "frag_leads";
    private static final String TAG_DIALER = "frag_dialer";
    private static final String TAG_FOLLOWUPS = "frag_followups";
    private static final String TAG_MORE = "frag_more";

    private FrameLayout fragmentContainer;
    private BottomNavigationView bottomNavigation;
    
    private FragmentManager fragmentManager;

    private Fragment activeFragment;
    private Fragment dashboardFragment;
    private Fragment leadsFragment;
    private Fragment dialerFragment;
    private Fragment followUpsFragment;
    private Fragment moreFragment;

       /**
        * Top of the sub-screen stack. Non-null exactly when a sub-screen covers the tab content
        * and the bottom navigation is hidden.
        */
       private Fragment subScreenFragment;
    private String subScreenTitle;

    private int currentTab = R.id.nav_dashboard;
    private boolean backPressedOnce = false;
    private ApiClient apiClient;
    private PrefsManager prefsManager;
    
    private Handler heartbeatHandler = new Handler(Looper.getMainLooper());
    /**
     * Sends one heartbeat and schedules the next one 60 s later. onResume starts the loop and
     * onPause removes it, so heartbeats go out only while the activity is in the foreground.
     */
    private Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            sendHeartbeat();
            heartbeatHandler.postDelayed(this, 60000); 
        }
    };

    /**
     * Sub-screens that lie under subScreenFragment, most recent first. Its size decides the tag of
     * the next sub-screen.
     */
    private final java.util.ArrayDeque<Fragment> subScreenStack =
            new java.util.ArrayDeque<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved light/dark choice applies from the first screen.
        com.evroria.crm.utils.ThemeManager.applyTheme(this);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_main);

        apiClient = ApiClient.getInstance(this);
        prefsManager = PrefsManager.getInstance(this);
        fragmentContainer = findViewById(R.id.fragment_container);
        bottomNavigation = findViewById(R.id.bottom_nav);
        fragmentManager = getSupportFragmentManager();

        // Fragment setup failures are logged rather than thrown, so the permission request and the
        // coach start below still run.
        try {
            if (savedInstanceState != null) {
                currentTab = savedInstanceState.getInt(KEY_CURRENT_TAB, R.id.nav_dashboard);
                dashboardFragment = fragmentManager.findFragmentByTag(TAG_DASHBOARD);
                leadsFragment = fragmentManager.findFragmentByTag(TAG_LEADS);
                dialerFragment = fragmentManager.findFragmentByTag(TAG_DIALER);
                followUpsFragment = fragmentManager.findFragmentByTag(TAG_FOLLOWUPS);
                moreFragment = fragmentManager.findFragmentByTag(TAG_MORE);
}

            if (dashboardFragment == null) dashboardFragment = new DashboardFragment();
            if (leadsFragment == null) leadsFragment = new LeadsFragment();
            if (dialerFragment == null) dialerFragment = new DialerFragment();
            if (followUpsFragment == null) followUpsFragment = new FollowUpsFragment();
            if (moreFragment == null) moreFragment = new MoreFragment();

            // The listener is set before setSelectedItemId below. Because currentTab already
            // equals the restored id, the selection returns early and does not run a second
            // transaction.
            bottomNavigation.setOnItemSelectedListener(this::onNavigationItemSelected);

            if (savedInstanceState == null) {
                // Fresh start: all five fragments are added once and the four non-dashboard ones
                // hidden. After that, tab switches only show and hide, so each tab keeps its
                // state. The dashboard is added last and left visible.
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(R.id.fragment_container, moreFragment, TAG_MORE).hide(moreFragment);
                ft.add(R.id.fragment_container, followUpsFragment, TAG_FOLLOWUPS).hide(followUpsFragment);
                ft.add(R.id.fragment_container, dialerFragment, TAG_DIALER).hide(dialerFragment);
                ft.add(R.id.fragment_container, leadsFragment, TAG_LEADS).hide(leadsFragment);
                ft.add(R.id.fragment_container, dashboardFragment, TAG_DASHBOARD);
                ft.commitAllowingStateLoss();
                activeFragment = dashboardFragment;
            } else {
                // Restored start: the FragmentManager has already re-attached the tagged
                // fragments. Only the restored tab is shown, unless a restored sub-screen
                // covers it, and the others are hidden.
                activeFragment = getFragmentForId(currentTab);
                
                // Sub-screens left open are found again by the tags openSubScreen gave them.
                Fragment sub = fragmentManager.findFragmentByTag("sub_screen");
                for (int i = 1; sub != null; i++) {
                    Fragment next = fragmentManager.findFragmentByTag("sub_screen_" + i);
                    if (next == null) subScreenFragment = sub;
                    else subScreenStack.push(sub);
                    sub = next;
                }
                if (subScreenFragment != null && bottomNavigation != null) {
                    bottomNavigation.setVisibility(View.GONE);
                }

                FragmentTransaction ft = fragmentManager.beginTransaction();
                Fragment[] fragments = {dashboardFragment, leadsFragment, dialerFragment, followUpsFragment, moreFragment};
                for (Fragment f : fragments) {
                    if (f != null && f == activeFragment && subScreenFragment == null) ft.show(f);
                    else if (f != null) ft.hide(f);
                }
                ft.commitAllowingStateLoss();
            }
            
            // Keeps the bottom bar highlight in step with the fragment that is actually visible.
            bottomNavigation.setSelectedItemId(currentTab);
            if (savedInstanceState == null) openTabFromIntent(getIntent());
            
        } catch (Exception e) {
            Log.e(TAG, "Error initializing fragments", e);
        }

        try {
            PermissionUtils.requestAppPermissions(this, PERMISSIONS_REQUEST_CODE);
        } catch (Exception e) {
            Log.e(TAG, "Error requesting permissions", e);
        }

        // Start the coaching engine
        try {
            // Throwable is caught so that a failing coach engine cannot stop the activity from
            // opening.
            com.evroria.crm.coach.CoachEngine.get(this).start();
        } catch (Throwable t) {
            Log.e(TAG, "Error starting CoachEngine: " + t.getMessage());
        }
    }

    /** A coach notification reuses this activity (SINGLE_TOP) and names the tab to open. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openTabFromIntent(intent);
    }

    /** Opens the tab named by a coach notification's open_tab extra (with from_coach set). */
    private void openTabFromIntent(Intent intent) {
        if (intent == null || !intent.getBooleanExtra("from_coach", false)) return;
        String tab = intent.getStringExtra("open_tab");
        if (tab == null) return;
        int id = "dialer".equals(tab) ? R.id.nav_dialer : "leads".equals(tab) ? R.id.nav_leads
                : "followups".equals(tab) ? R.id.nav_followups : "more".equals(tab) ? R.id.nav_more
                : R.id.nav_dashboard;
        int sub = 0;
        while (subScreenFragment != null && sub++ < 10) closeSubScreen();
        switchToTab(id);
    }

    // Report user activity to the coach engine on every touch down.
    @Override
    public boolean dispatchTouchEvent(android.view.MotionEvent ev) {
        try {
            // Only ACTION_DOWN is reported, so each gesture sends one activity signal. Errors are
            // swallowed so that touch delivery continues.
            if (ev != null && ev.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
                com.evroria.crm.coach.CoachEngine.get(this).signal("app_active", null);
            }
        } catch (Throwable ignored) {}
        return super.dispatchTouchEvent(ev);
    }

    private android.app.AlertDialog outdatedDialog;
    private android.app.AlertDialog reconsentDialog;

    
    private void showOutdatedDialog(String message) {
        if (isFinishing() || isDestroyed()) return;
        // Repeated 426 answers from later heartbeats do not stack dialogs while one is still
        // visible.
        if (outdatedDialog != null && outdatedDialog.isShowing()) return;
        try {
            outdatedDialog = new android.app.AlertDialog.Builder(this)
                    .setTitle("Please update the app")
                    .setMessage((message == null || message.isEmpty())
                            ? "This version of the app is no longer supported. Please install the latest Evroria app."
                            : message)
                    .setPositiveButton("OK", null)
                    .show();
        } catch (Exception e) {
            Log.w(TAG, "outdated dialog: " + e.getMessage());
        }
    }

    
    private void showWhatsNewOnce() {
        try {
            // The seen code is stored before the dialog is shown, so each value of CURRENT is
            // shown at most once per install, even if the dialog fails. Raising it shows the notes
            // again.
            final int CURRENT = 33;
            android.content.SharedPreferences sp = getSharedPreferences("yk_whats_new", MODE_PRIVATE);
            int seen = sp.getInt("seen_version_code", 0);
            if (seen >= CURRENT) return;
            sp.edit().putInt("seen_version_code", CURRENT).apply();
            // With seen == 0 and no login, the code is recorded silently and nothing is shown.
            if (seen == 0 && !prefsManager.isLoggedIn()) return;
            new AlertDialog.Builder(this)
                .setTitle("What's new in 2.11.0")
                .setMessage(
                    "WhatsApp calls counted right\n\n" +
                    "• Talk time is shown in two parts: SIM calls, and WhatsApp calls (marked \"approx.\" — WhatsApp keeps no call log on the phone).\n" +
                    "• A WhatsApp call during a SIM call (or a SIM call during a WhatsApp call) is saved as two separate calls, each with its own time and number.\n" +
                    "• A WhatsApp call that only rang is never counted as talk time; a missed WhatsApp call seen only as a notification is saved as missed.\n" +
                    "• WhatsApp calls without a number are saved too (add the outcome from \"Calls need an outcome\").\n" +
                    "• Your phone sends a daily call summary so the office can check that every call reached the CRM.\n\n" +
                    "Calling made simpler\n\n" +
                    "• Call your clients by hand as often as you need — payment follow-ups, ongoing talks, call backs. No limit, no warning.\n" +
                    "• The auto-dialer never calls the same number twice in a day (only a call back the customer asked for, 3 hours later). It skips anyone already called today (by you or a colleague, from the app or the phone's own dialer) and anyone you already spoke to today, also on WhatsApp.\n" +
                    "• A missed call or a missed WhatsApp call does not stop the auto-dialer from calling that number.\n" +
                    "• Calls with your seniors, team leaders and colleagues are marked \"internal\": they never create a lead and do not count as client talk time.\n" +
                    "• Numbers on the Do-Not-Call list still cannot be called.\n\n" +
                    "Call accuracy update\n\n" +
                    "• One call = one record. Talk time always comes from your phone's own call log.\n" +
                    "• Calls that ring while you are on another call (call waiting, promo calls, 2nd SIM) are saved as \"rang during another call\" — " +
                    "no status page, they never take your real call's name, time or recording.\n" +
                    "• The status page is always for the call you were actually on.\n" +
                    "• Recording runs from the start to the real end of the call, even with call waiting.\n" +
                    "• Auto-dialer checks with the server before every dial and never re-dials a number on Resume.\n" +
                    "• \"Calls need an outcome\" list on the home screen — nothing expires. Mark a call \"Personal\" from there.\n" +
                    "• \"Recordings waiting\" with an \"Upload now\" button. A recording is removed from the phone only after the server has it.\n" +
                    "• Calls made offline, while the app was closed or the phone restarted reach the CRM once, with the right time.")
                .setPositiveButton("OK", null)
                .show();
        } catch (Exception e) {
            android.util.Log.w(TAG, "what's new: " + e.getMessage());
        }
    }

    private void showReconsentDialog() {
        if (reconsentDialog != null && reconsentDialog.isShowing()) return;
        try {
            // The dialog is not cancellable, so the user can only leave it through one of the
            // buttons.
            reconsentDialog = new android.app.AlertDialog.Builder(this)
                    .setTitle("What's new in what the app collects")
                    .setMessage(LoginActivity.consentText())
                    .setCancelable(false)
                    .setPositiveButton("Agree & continue", (dialog, which) -> {
                        prefsManager.setConsentGiven();
                        // recreate() runs onResume again, which now passes the consent gate and
                        // goes on to the heartbeat and services.
                        recreate();
                    })
                    .setNegativeButton("Sign out", (dialog, which) -> {
                        try {
                            prefsManager.clear();
                        } catch (Exception ignored) {}
                        startActivity(new Intent(this, LoginActivity.class));
                        finish();
                    })
                    .setNeutralButton("Privacy policy", (dialog, which) -> {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://crm.example/privacy.html")));
                        } catch (Exception ignored) {}
                    })
                    .show();
        } catch (Exception e) {
            Log.e(TAG, "reconsent: " + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The pending customer decision, the call-log sync and the SIM check run before the login
        // gate.
        checkPendingCustomerDecision();
        // Sync the device call log on every resume
        try {
            if (prefsManager != null && prefsManager.isLoggedIn()) com.evroria.crm.capture.CallLogSync.request(this, "app open");
        } catch (Throwable ignored) {}

        try {
            if (prefsManager != null && prefsManager.isLoggedIn() &&
                    PermissionUtils.hasPhoneStatePermission(this) &&
                    PermissionUtils.hasCallPermission(this) &&
                    SimUtils.needsSimSelection(this)) {
                SimUtils.showSimPickerDialog(this, null);
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "SIM check error: " + e.getMessage());
        }

                // A user who is not logged in is sent to login before the heartbeat, services or
                // prompts start.
                if (!prefsManager.isLoggedIn()) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // Consent gate: blocks the app until the user accepts.
        if (!prefsManager.hasConsent()) {
            showReconsentDialog();
            return;
        }
        
        // Posting right away sends the first heartbeat on resume. The runnable then repeats every
        // 60 s.
        heartbeatHandler.post(heartbeatRunnable);

        showWhatsNewOnce();

        try {
            GlobalCallMonitorService.startIfLoggedIn(this);
        } catch (Exception e) {
            Log.e(TAG, "Error starting GlobalCallMonitorService", e);
        }

        try {
            LocationTrackingService.startIfLoggedIn(this);
        } catch (Exception e) {
            Log.e(TAG, "Error starting LocationTrackingService", e);
        }

        try {
            RecordingUploadService.startIfLoggedIn(this);
        } catch (Exception e) {
            Log.e(TAG, "Error starting RecordingUploadService", e);
        }
        
        try {
            SyncService.enqueueWork(this, new Intent());
        } catch (Exception e) {
            Log.e(TAG, "Error starting SyncService", e);
        }

        // Catch up on call logs in the background
        new Thread(() -> com.evroria.crm.utils.CallAutoLog.catchUp(
                getApplicationContext()), "yk-catchup").start();

        try {
            if (PermissionUtils.hasFineLocationPermission(this) && !PermissionUtils.hasBackgroundLocationPermission(this)) {
                PermissionUtils.requestBackgroundLocationPermission(this, BACKGROUND_LOCATION_REQUEST_CODE);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error requesting background location", e);
        }

        // runDbMigrationOnce runs on every resume until each step has succeeded once.
        try {
            runDbMigrationOnce();
        } catch (Exception e) {
            Log.e(TAG, "Error running DB migration", e);
        }

        try {
            checkCallTrackAssist();
        } catch (Exception e) {
            Log.e(TAG, "Error checking CallTrackAssist", e);
        }

        try {
            checkOverlayPermission();
        } catch (Exception e) {
            Log.e(TAG, "Error checking overlay permission", e);
        }
        
        try {
            checkCallRecordingGuide();
        } catch (Exception e) {
            Log.e(TAG, "Error checking call recording guide", e);
        }
    }

    private void checkCallTrackAssist() {
        // First check if service is enabled
        if (CallTrackAssistService.isServiceEnabled(this)) {
            return; // Already enabled, nothing to do
        }

        // Check if we've already prompted in this session (avoid nagging)
        boolean alreadyPrompted = getSharedPreferences("app_state", MODE_PRIVATE)
                .getBoolean("accessibility_prompted_this_session", false);
        if (alreadyPrompted) return;

        // Mark as prompted for this session
        getSharedPreferences("app_state", MODE_PRIVATE)
                .edit()
                .putBoolean("accessibility_prompted_this_session", true)
                .apply();

        // Show explanation dialog
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Enable Call Track Assist")
                .setMessage("To reliably detect when calls end and show the disposition screen, please enable Evroria Call Track Assist in Accessibility Settings.\n\n" +
                        "This works on all phone brands including Xiaomi, Samsung, Oppo, and Vivo.\n\n" +
                        "Steps:\n" +
                        "1. Tap 'Open Settings'\n" +
                        "2. Find 'Evroria Call Track Assist'\n" +
                        "3. Turn it ON\n" +
                        "4. Confirm when prompted")
                .setPositiveButton("Open Settings", (dialog, which) -> {
                    CallTrackAssistService.openAccessibilitySettings(this);
                })
                .setNegativeButton("Later", null)
                .setCancelable(true)
                .show();
    }

    private void checkOverlayPermission() {
        if (PermissionUtils.canDrawOverlays(this)) return;
        
        // Check if we've already prompted in this session
        boolean alreadyPrompted = getSharedPreferences("app_state", MODE_PRIVATE)
            .getBoolean("overlay_prompted_this_session", false);
        if (alreadyPrompted) return;
        
        // Mark as prompted for this session
        getSharedPreferences("app_state", MODE_PRIVATE)
            .edit()
            .putBoolean("overlay_prompted_this_session", true)
            .apply();
        
        // Show prompt after a short delay
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!isFinishing() && !isDestroyed()) {
                new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("Allow Display Over Other Apps")
                    .setMessage("To show the call disposition screen even when Evroria is in the background, please enable 'Display over other apps'.\n\n" +
                                "This ensures you never miss logging a call status.")
                    .setPositiveButton("Enable", (dialog, which) -> {
                        PermissionUtils.requestOverlayPermission(this, 1002);
                    })
                    .setNegativeButton("Later", null)
                    .setCancelable(true)
                    .show();
            }
        }, 2000); // Show after 2 seconds
    }
    
    /**
     * Shows a one-time guide for enabling call recording in the phone's own dialer.
     */
    private void checkCallRecordingGuide() {
        // Check if we've already shown this guide
        boolean alreadyShown = getSharedPreferences("app_state", MODE_PRIVATE)
            .getBoolean("recording_guide_shown", false);
        if (alreadyShown) return;
        
        // Show guide after a delay (after overlay check)
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!isFinishing() && !isDestroyed()) {
                // Mark as shown
                getSharedPreferences("app_state", MODE_PRIVATE)
                    .edit()
                    .putBoolean("recording_guide_shown", true)
                    .apply();
                
                // Detect device brand for specific instructions
                String deviceBrand = android.os.Build.MANUFACTURER.toLowerCase();
                String instructions;
                
                if (deviceBrand.contains("samsung")) {
                    instructions = "Samsung: Open Phone app → Settings → Record calls → Enable auto-recording";
                } else if (deviceBrand.contains("xiaomi") || deviceBrand.contains("redmi") || deviceBrand.contains("poco")) {
                    instructions = "Xiaomi/MIUI: Open Phone app → Settings → Call recording → Enable auto-recording";
                } else if (deviceBrand.contains("oppo") || deviceBrand.contains("realme")) {
                    instructions = "Oppo/Realme: Open Phone app → Settings → Record calls → Auto record calls";
                } else if (deviceBrand.contains("vivo")) {
                    instructions = "Vivo: Open Phone app → Settings → Record calls → Enable auto-recording";
                } else if (deviceBrand.contains("oneplus")) {
                    instructions = "OnePlus: Open Phone app → Settings → Record calls → Auto record calls";
                } else {
                    instructions = "Open your Phone/Dialer app → Settings → Call recording → Enable auto-recording";
                }
                
                new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("Enable Call Recording")
                    .setMessage("To upload call recordings to the CRM, please enable call recording on your device:\n\n" +
                                instructions + "\n\n" +
                                "Once enabled, Evroria will automatically detect and upload recordings to your CRM dashboard.\n\n" +
                                "Note: Call recording laws vary by region. Please ensure compliance with local laws.")
                    .setPositiveButton("Open Phone Settings", (dialog, which) -> {
                        try {
                            // ACTION_DIAL only opens the dialer. The toast covers devices that
                            // have no activity able to handle it.
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(this, "Please open your Phone app settings manually", Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNegativeButton("Got It", null)
                    .setCancelable(true)
                    .show();
            }
        }, 4000); // Show after 4 seconds (after other permissions)
    }
    
    private void runDbMigrationOnce() {
        android.content.SharedPreferences sp = getSharedPreferences("app_state", MODE_PRIVATE);
        // Each migration sets its own flag, and only on success. A failed step is retried on a
        // later resume while the other step stays done.
        if (!sp.getBoolean("db_migration_v2_done", false)) {
            ApiClient.getInstance(this).post("/mobile/db/migrate", new org.json.JSONObject(), new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(org.json.JSONObject response) {
                    Log.d(TAG, "DB migration v2 success: " + response.optString("message", ""));
                    getSharedPreferences("app_state", MODE_PRIVATE).edit().putBoolean("db_migration_v2_done", true).apply();
                }
                @Override
                public void onError(String error) {
                    Log.e(TAG, "DB migration v2 error (will retry next launch): " + error);
                }
            });
        }
        // Location migration
        if (!sp.getBoolean("db_migration_v3_location_done", false)) {
            ApiClient.getInstance(this).post("/mobile/db/migrate-location", new org.json.JSONObject(), new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(org.json.JSONObject response) {
                    Log.d(TAG, "DB migration v3 (location) success: " + response.optString("message", ""));
                    getSharedPreferences("app_state", MODE_PRIVATE).edit().putBoolean("db_migration_v3_location_done", true).apply();
                }
                @Override
                public void onError(String error) {
                    Log.e(TAG, "DB migration v3 error (will retry next launch): " + error);
                }
            });
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        heartbeatHandler.removeCallbacks(heartbeatRunnable);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing all callbacks also cancels a pending startRecallSession task, which onPause
        // leaves in place.
        heartbeatHandler.removeCallbacksAndMessages(null);
    }
    
    /**
     * Sends heartbeat to server to keep device status active
     * Called periodically every minute
     */
    private void sendHeartbeat() {
        // Refresh the token if it is stale
        ApiClient.getInstance(this).refreshIfStale();
        try {
            org.json.JSONObject body = new org.json.JSONObject();
            body.put("status", "available");
            body.put("battery_level", getBatteryLevel());
            body.put("network_type", getNetworkType());
            // This version string is the one the server checks. An HTTP 426 answer means this
            // version is no longer accepted.
            body.put("app_version", "2.11.0");
            try { body.put("coach", com.evroria.crm.coach.CoachEngine.get(this).snapshot()); } catch (Throwable te) { android.util.Log.w(TAG, "Coach snapshot unavailable for heartbeat: " + te.getMessage()); }
            // The recording queue is flushed on each heartbeat, so pending uploads are retried
            // about once a minute.
            try { body.put("recording", com.evroria.crm.utils.CallRecorder.health(this)); com.evroria.crm.utils.RecordingQueue.flush(this); } catch (Throwable te) { android.util.Log.w(TAG, "recording health: " + te.getMessage()); }

            // Phone's daily call summary, sent only when there is one.
            try {
                org.json.JSONArray ps = com.evroria.crm.capture.CaptureSummary.forHeartbeat(this);
                // The key is left out when there is no summary, rather than sent as an empty
                // array.
                if (ps != null && ps.length() > 0) body.put("phone_summary", ps);
            } catch (Throwable te) { android.util.Log.w(TAG, "phone_summary: " + te.getMessage()); }

            // Captured before the request, so CallKeys sees when the heartbeat left rather than
            // when the answer came back.
            final long hbSentAt = System.currentTimeMillis();
            apiClient.post("/mobile/heartbeat", body, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(org.json.JSONObject response) {
                    JSONObject data = response.optJSONObject("data");
                    // These two calls store server state and run before the finishing check, so a
                    // late answer is still recorded.
                    com.evroria.crm.utils.CallKeys.observe(MainActivity.this, data, hbSentAt);
                    // Runs even when the activity is finishing.
                    com.evroria.crm.capture.CaptureSummary.onHeartbeatAnswer(MainActivity.this, data);
                    if (isFinishing() || isDestroyed()) return;
                    if (data != null) {
                        // A missing count is treated as 0, which hides the follow-up badge.
                        int pendingFu = data.optInt("pending_followups", 0);
                        updateFollowupBadge(pendingFu);
                        // Apply the server's recording policy
                        com.evroria.crm.utils.RecordingPolicy.apply(MainActivity.this, data.optJSONObject("policy"));
                        // Deliver messages pushed by the server
                        try {
                            org.json.JSONArray msgs = data.optJSONArray("messages");
                            if (msgs != null && msgs.length() > 0) com.evroria.crm.coach.CoachEngine.get(MainActivity.this).deliverMessages(msgs);
                        } catch (Throwable t) { android.util.Log.w(TAG, "messages: " + t.getMessage()); }
                    }
                }
                @Override
                public void onError(String error) { Log.w(TAG, "Heartbeat failed: " + error); }
                @Override
                public void onHttpError(int code, String error) {
                    Log.w(TAG, "Heartbeat failed (" + code + "): " + error);
                    // HTTP 426: this app version is no longer supported
                    if (code == 426) showOutdatedDialog(error);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Heartbeat error", e);
        }
    }
    
    /**
     * Battery percentage from the sticky ACTION_BATTERY_CHANGED broadcast. A null receiver only
     * reads the last value and registers nothing. For example, level 45 with scale 100 gives 45,
     * and level 3 with scale 4 gives 75. Returns -1 when no value can be read.
     */
    private int getBatteryLevel() {
        try {
            android.content.IntentFilter ifilter = new android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED);
            android.content.Intent batteryStatus = registerReceiver(null, ifilter);
            if (batteryStatus != null) {
                int level = batteryStatus.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1);
                if (scale > 0) {
                    return (int) ((level / (float) scale) * 100);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting battery level", e);
        }
        return -1;
    }
    
    /**
     * Returns "unknown" when the service is missing or fails, "none" with no active network, and
     * otherwise "wifi", "mobile" or "other". Wifi is checked first when both transports are
     * present.
     */
    private String getNetworkType() {
        try {
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager) 
                    getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            if (cm == null) return "unknown";
            android.net.NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (nc == null) return "none";
            if (nc.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            if (nc.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)) return "mobile";
            return "other";
        } catch (Exception e) {
            return "unknown";
        }
    }
    
    private void updateFollowupBadge(int count) {
        if (bottomNavigation == null) return;
        
        try {
            BadgeDrawable badge = bottomNavigation.getOrCreateBadge(R.id.nav_followups);
            // A count of 0 or less hides the badge and clears its number, so no "0" badge appears.
            if (count > 0) {
                badge.setVisible(true);
                badge.setNumber(count);
            } else {
                badge.setVisible(false);
                badge.clearNumber();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error updating badge", e);
        }
    }
    
    private boolean onNavigationItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        
        // Re-selecting the current tab does nothing and keeps the highlight.
        if (itemId == currentTab) {
            return true;
        }
        
        Fragment target = getFragmentForId(itemId);
        if (target != null && target != activeFragment) {
            fragmentManager.beginTransaction()
                .hide(activeFragment)
                .show(target)
                .commit();
            activeFragment = target;
            currentTab = itemId;
            return true;
        }
        // Returning false leaves the bottom bar highlight on the previous tab.
        return false;
    }
    
    private Fragment getFragmentForId(int itemId) {
        if (itemId == R.id.nav_dashboard) return dashboardFragment;
        if (itemId == R.id.nav_leads) return leadsFragment;
        if (itemId == R.id.nav_dialer) return dialerFragment;
        if (itemId == R.id.nav_followups) return followUpsFragment;
        if (itemId == R.id.nav_more) return moreFragment;
        // Unknown ids fall back to the dashboard.
        return dashboardFragment;
    }
    
    public void switchToTab(int itemId) {
        if (bottomNavigation != null) {
            bottomNavigation.setSelectedItemId(itemId);
        }
    }
    
    public void dialNumber(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.isEmpty()) return;
        switchToTab(R.id.nav_dialer);
        // The number is set directly on the dialer instance held by this activity.
        if (dialerFragment instanceof DialerFragment) {
            ((DialerFragment) dialerFragment).setDialNumber(phoneNumber);
        }
    }
    
    /**
     * Opens a sub-screen fragment (like Profile, Collections) over the current content.
     * The bottom nav is hidden and back button closes it.
     */
    public void openSubScreen(Fragment fragment, String title) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(
            android.R.anim.fade_in, android.R.anim.fade_out,
            android.R.anim.fade_in, android.R.anim.fade_out
        );

                if (subScreenFragment != null) {
            ft.hide(subScreenFragment);
            subScreenStack.push(subScreenFragment);
        } else if (activeFragment != null) {
            ft.hide(activeFragment);
        }

        subScreenFragment = fragment;
        subScreenTitle = title;

        String tag = "sub_screen" + (subScreenStack.isEmpty() ? "" : "_" + subScreenStack.size());
        ft.add(R.id.fragment_container, fragment, tag);
        ft.addToBackStack(tag);
        ft.commit();

                if (bottomNavigation != null) {
            bottomNavigation.setVisibility(View.GONE);
        }
    }
    
    /**
     * Closes the current sub-screen and returns to the tab content
     */
    public void closeSubScreen() {
        if (subScreenFragment != null) {
            // The tag is rebuilt with the stack size before popping, so it matches the tag
            // openSubScreen gave this screen. For example, with one entry stacked it pops
            // "sub_screen_1" together with all entries above it.
            String tag = "sub_screen" + (subScreenStack.isEmpty() ? "" : "_" + subScreenStack.size());
            fragmentManager.popBackStack(tag,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);

            // The screen underneath becomes the top again. Only when the stack is empty does the
            // tab content and bottom bar return.
            if (!subScreenStack.isEmpty()) {
                subScreenFragment = subScreenStack.pop();
                fragmentManager.beginTransaction()
                    .show(subScreenFragment)
                    .commit();
            } else {
                subScreenFragment = null;
                subScreenTitle = null;

                if (bottomNavigation != null) {
                    bottomNavigation.setVisibility(View.VISIBLE);
                }
                if (activeFragment != null) {
                    fragmentManager.beginTransaction()
                        .show(activeFragment)
                        .commit();
                }
            }
        }
    }
    
    /**
     * Returns true if a sub-screen is currently open
     */
    public boolean isSubScreenOpen() {
        return subScreenFragment != null;
    }
    
    /**
     * Starts a guided recall session. Closes any open sub-screens, switches to the
     * Dialer tab, and starts the dialer's list session over the given lead ids.
     */
    public void startRecallSession(java.util.List<String> leadIds, String label) {
        // A null or empty id list starts nothing and leaves the current screen unchanged.
        if (leadIds == null || leadIds.isEmpty()) return;
        // Close any open sub-screens first so the Dialer is the top-level content
                int sub = 0;
        while (subScreenFragment != null && sub++ < 10) closeSubScreen();
        switchToTab(R.id.nav_dialer);
        if (dialerFragment instanceof DialerFragment) {
            // The ids are copied so that later changes to the caller's list do not affect the
            // session.
            final java.util.List<String> ids = new java.util.ArrayList<>(leadIds);
            // Defer briefly so the tab switch + fragment attach have completed
            heartbeatHandler.postDelayed(() -> {
                try {
                    ((DialerFragment) dialerFragment).startListSession(ids, label);
                } catch (Throwable t) {
                    Log.e(TAG, "recall session: " + t.getMessage());
                }
            }, 250);
        }
    }

    /**
     * Shows the pending customer decision saved by the call monitor, once, and sends
     * the chosen action to the server.
     */
    private void checkPendingCustomerDecision() {
        try {
            android.content.SharedPreferences sp =
                getSharedPreferences("global_call_monitor_prefs", MODE_PRIVATE);
            String raw = sp.getString("pending_decision", "");
            if (raw == null || raw.isEmpty()) return;
            // The decision is cleared before parsing, so malformed JSON is dropped instead of
            // failing on every resume, and the dialog appears at most once per saved decision.
            sp.edit().putString("pending_decision", "").apply(); // consume once
            org.json.JSONObject c = new org.json.JSONObject(raw);
            final String leadId = c.optString("lead_id");
            String msg = com.evroria.crm.utils.LeadPlaybook.decisionMessage(c);
            final String[] options = {
                "📞 Keep trying (remind me later)",
                "👥 Assign to a teammate",
                "⚰ Mark as DEAD client",
                "🔓 Free the client to the pool"
            };
            // A dialog with a message leaves its item list out, so the message goes in the title.
            android.widget.TextView head = new android.widget.TextView(this);
            head.setText("⚠ Customer needs a decision\n\n" + msg);
            int pad = (int) (20 * getResources().getDisplayMetrics().density);
            head.setPadding(pad, pad, pad, 0);
            new androidx.appcompat.app.AlertDialog.Builder(this)
                .setCustomTitle(head)
                .setItems(options, (dlg, which) -> {
                    // Index 0, "Keep trying", and the Later button both send "ignore".
                    String action;
                    if (which == 1) action = "reassign";
                    else if (which == 2) action = "dead";
                    else if (which == 3) action = "free";
                    else action = "ignore";
                    sendCustomerDecision(leadId, action);
                })
                .setNegativeButton("Later", (d, w) -> sendCustomerDecision(leadId, "ignore"))
                .show();
        } catch (Exception e) {
            android.util.Log.e(TAG, "decision dialog error: " + e.getMessage());
        }
    }

    private void sendCustomerDecision(String leadId, String action) {
        try {
            org.json.JSONObject body = new org.json.JSONObject();
            body.put("lead_id", leadId);
            body.put("action", action);
            ApiClient.getInstance(this).post("/mobile/customers/decision", body,
                new ApiClient.ApiCallback() {
                    @Override public void onSuccess(org.json.JSONObject r) {
                        runOnUiThread(() -> {
                            // Pull the message from data
                            org.json.JSONObject data = r.optJSONObject("data");
                            String m = "Done";
                            // Without data, the toast shows "Done".
                            if (data != null) m = data.optString("message", "Done");
                            Toast.makeText(MainActivity.this, m, Toast.LENGTH_LONG).show();
                        });
                    }
                    @Override public void onError(String e) {
                        runOnUiThread(() -> Toast.makeText(MainActivity.this,
                                "Failed: " + e, Toast.LENGTH_LONG).show());
                    }
                });
        } catch (Exception e) {
            android.util.Log.e(TAG, "decision send error: " + e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, 
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // An empty grantResults array leaves allGranted true. The toast is skipped and the SIM
            // picker check still runs.
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            
            if (!allGranted) {
                Toast.makeText(this, "Some permissions were denied. Call features may not work properly.", 
                        Toast.LENGTH_LONG).show();
            }
            
            try {
                if (allGranted && SimUtils.needsSimSelection(this)) {
                    SimUtils.showSimPickerDialog(this, null);
                }
            } catch (Exception e) {
                Log.e(TAG, "SIM picker error: " + e.getMessage());
            }
        }
    }
    
    @Override
    public void onBackPressed() {
                if (isSubScreenOpen()) {
            closeSubScreen();
            return;
        }
        
        // Back on any other tab returns to the dashboard before the exit confirmation starts.
        // The selection listener moves currentTab and shows the dashboard fragment.
        if (currentTab != R.id.nav_dashboard) {
            bottomNavigation.setSelectedItemId(R.id.nav_dashboard);
        } else {
            // A second back press within 2000 ms of the first one leaves the activity.
            if (backPressedOnce) {
                super.onBackPressed();
            } else {
                backPressedOnce = true;
                Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show();
                new Handler(Looper.getMainLooper()).postDelayed(() -> backPressedOnce = false, 2000);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CURRENT_TAB, currentTab);
    }
}
