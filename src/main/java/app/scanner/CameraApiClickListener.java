/*
 * Switches the camera API from a settings checkbox. On click, a checked box sets the shared static
 * CameraContainer.apiType to Camera2 and an unchecked one sets it to Camera1, then the settings
 * activity is refreshed.
 */
package app.scanner;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.brilanex.analyzer.camera.CameraContainer;
import com.brilanex.app_sdk.activities.SettingsActivity;

public class CameraApiClickListener implements Preference.OnPreferenceClickListener {

    public final SettingsActivity.SettingsFragment settingsFragment;

    public CameraApiClickListener(SettingsActivity.SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The cast assumes this listener is attached only to a CheckBoxPreference.
        CheckBoxPreference checkPref = (CheckBoxPreference) preference;
        CameraContainer.apiType = checkPref.isChecked()? CameraContainer.ApiType.Camera2: CameraContainer.ApiType.Camera1;
        SettingsActivity.refresh((SettingsActivity) settingsFragment.getActivity());
        return true;
    }
}
