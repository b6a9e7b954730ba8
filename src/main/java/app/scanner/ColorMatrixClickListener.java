/*
 * Opens the color-matrix settings screen when its preference is clicked, launching
 * ColorMatrixSettingsActivity from the hosting settings fragment.
 */
package app.scanner;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;

import com.brilanex.app_sdk.activities.ColorMatrixSettingsActivity;
import com.brilanex.app_sdk.activities.SettingsActivity;

public class ColorMatrixClickListener implements Preference.OnPreferenceClickListener {

    public final SettingsActivity.SettingsFragment settingsFragment;

    public ColorMatrixClickListener(SettingsActivity.SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Activity activity = settingsFragment.getActivity();
        Intent intent = new Intent(activity, ColorMatrixSettingsActivity.class);
        // Starting through the fragment rather than the activity sends the result to the
        // fragment's onActivityResult, under request code 40.
        this.settingsFragment.startActivityForResult(intent, 40);
        return true;
    }
}
