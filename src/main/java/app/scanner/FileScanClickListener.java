/*
 * Opens the file-scan screen when its preference is clicked. FileScanActivity is started from the
 * hosting settings fragment, so its result returns to that fragment under request code 80.
 */
package app.scanner;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;

import com.brilanex.app_sdk.activities.FileScanActivity;
import com.brilanex.app_sdk.activities.SettingsActivity;

public class FileScanClickListener implements Preference.OnPreferenceClickListener {

    public final SettingsActivity.SettingsFragment settingsFragment;

    public FileScanClickListener(SettingsActivity.SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Activity activity = settingsFragment.getActivity();
        Intent intent = new Intent(activity, FileScanActivity.class);
        settingsFragment.startActivityForResult(intent, 80);
        return true;
    }
}
