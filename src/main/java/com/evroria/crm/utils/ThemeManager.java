/*
 * Stores the light or dark choice in the "theme_prefs" SharedPreferences file and applies it
 * through AppCompatDelegate's process-wide night mode. Dark is the default until setTheme writes a
 * mode. setTheme also sets a flag, so hasChosenTheme can tell a stored choice from that default,
 * and both toggleTheme and the chooser dialog go through setTheme.
 */
package com.evroria.crm.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

public class ThemeManager {

    /**
     * Stored as AppCompat's own night-mode ints, so a saved value can be passed straight to
     * setDefaultNightMode.
     */
    public static final int MODE_LIGHT = AppCompatDelegate.MODE_NIGHT_NO;
    public static final int MODE_DARK = AppCompatDelegate.MODE_NIGHT_YES;

    private static final String PREFS_NAME = "theme_prefs";
    private static final String KEY_THEME_MODE = "theme_mode";
    /**
     * A separate flag is needed because a stored dark mode alone cannot show whether the user
     * picked it or it is the default.
     */
    private static final String KEY_THEME_CHOSEN = "theme_chosen";

    /**
     * Apply saved theme
     */
    public static void applyTheme(Context context) {
        int mode = getSavedMode(context);
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    /**
     * Get saved theme mode (defaults to DARK)
     */
    public static int getSavedMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Falls back to MODE_DARK when nothing has been saved yet.
        return prefs.getInt(KEY_THEME_MODE, MODE_DARK);
    }

    /**
     * Check if currently in dark mode
     */
    public static boolean isDarkMode(Context context) {
        return getSavedMode(context) == MODE_DARK;
    }

    /**
     * Check if user already chose a theme
     */
    public static boolean hasChosenTheme(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_THEME_CHOSEN, false);
    }

    /**
     * Set and apply theme
     */
    public static void setTheme(Context context, int mode) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply writes in the background; the night mode is set straight away without waiting for
        // the write.
        prefs.edit()
            .putInt(KEY_THEME_MODE, mode)
            .putBoolean(KEY_THEME_CHOSEN, true)
            .apply();
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    /**
     * Toggle between light and dark
     */
    public static void toggleTheme(Context context) {
        int current = getSavedMode(context);
        // Dark becomes light; any other stored value, light included, becomes dark.
        int newMode = (current == MODE_DARK) ? MODE_LIGHT : MODE_DARK;
        setTheme(context, newMode);
    }

    /**
     * Show theme chooser dialog
     */
    public static void showThemeChooser(Activity activity) {
        // Not cancelable, so the user must press one of the two buttons, and either one marks the
        // theme as chosen.
        new AlertDialog.Builder(activity)
            .setTitle("Choose Your Theme")
            .setMessage("How would you like the app to look?")
            .setPositiveButton("Dark Mode", (dialog, which) -> setTheme(activity, MODE_DARK))
            .setNegativeButton("Light Mode", (dialog, which) -> setTheme(activity, MODE_LIGHT))
            .setCancelable(false)
            .show();
    }
}
