/*
 * Hosts a PreferenceFragment over the Brilanex_preferences file. The fragment loads
 * res/xml/preferences, shows each value as its summary and gives each tool's preference key its
 * own click listener from app.scanner. refresh swaps in a new fragment, which reads and binds
 * every value again. The fragment also closes the progress dialog when the export chooser returns.
 */
package com.brilanex.app_sdk.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import app.scanner.AppActivity;
import app.scanner.CameraApiClickListener;
import app.scanner.ColorMatrixClickListener;
import app.scanner.DeviceInfoClickListener;
import app.scanner.ExportSettingsClickListener;
import app.scanner.FileScanClickListener;
import app.scanner.ForgetRecentScansClickListener;
import app.scanner.ImportSettingsClickListener;
import app.scanner.MarkersClickListener;
import app.scanner.ResetClickListener;
import app.scanner.SettingsUpdateInfoClickListener;
import app.scanner.ShowConstantsClickListener;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.SettingsHelper;

import java.io.File;

/**
 * The settings screen: the preferences of res/xml/preferences and the tools behind them.
 */
public class SettingsActivity extends AppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refresh(this);
    }

    /**
     * Shows the settings again with their current values.
     */
    public static void refresh(SettingsActivity activity) {
        // A fresh fragment is what brings the current values back, since summaries are set only
        // once, when a fragment is created.
        activity.getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    public static class SettingsFragment extends PreferenceFragment {
        public SettingsHelper settingsHelper = SettingsHelper.getInstance();
        public File exportFile;
        public String tag = "SettingsFragment";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before addPreferencesFromResource, so that the screen reads and writes the
            // same file SettingsHelper uses instead of the default shared preferences.
            getPreferenceManager().setSharedPreferencesName(SettingsHelper.PREFERENCES_NAME);
            addPreferencesFromResource(R.xml.preferences);
            // Summaries are set once here, and nothing in the fragment updates them when a value
            // changes.
            settingsHelper.bindPreferences(getPreferenceScreen());
            listen("use_camera2", new CameraApiClickListener(this));
            listen("test_mode_marker", new MarkersClickListener(this));
            listen("color_matrix", new ColorMatrixClickListener(this));
            listen("file_scan", new FileScanClickListener(this));
            listen("device_info", new DeviceInfoClickListener(this));
            listen("export_settings", new ExportSettingsClickListener(this));
            listen("import_settings", new ImportSettingsClickListener(this));
            listen("forget_recent_scans", new ForgetRecentScansClickListener(this));
            listen("reset_settings", new ResetClickListener(this));
            listen("settings_update_info", new SettingsUpdateInfoClickListener(this));
            listen("show_constants", new ShowConstantsClickListener(this));
        }

        public void listen(String key, Preference.OnPreferenceClickListener listener) {
            // Each key passed must exist in res/xml/preferences, since the listener is set on what
            // findPreference returns.
            findPreference(key).setOnPreferenceClickListener(listener);
        }

        /**
         * Back from the export chooser (50): the progress dialog that the export showed closes.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // The result code is not checked, so a cancelled chooser closes the dialog as well;
            // other request codes pass through untouched.
            if (requestCode == 50) {
                ((AppActivity) getActivity()).getProgressDialog().dismiss();
            }
        }
    }
}
