/*
 * Starts a settings reset when its preference is clicked by showing a confirmation dialog whose
 * answer goes to a ResetConfirmCallback that holds this listener. That callback and
 * ResetSettingsTask reach the fragment through this listener's settingsFragment field.
 */
package app.scanner;

import android.preference.Preference;

import app.core.ui.dialog.DialogHelper;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.activities.SettingsActivity;

public class ResetClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsActivity.SettingsFragment settingsFragment;

    public ResetClickListener(SettingsActivity.SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        ResetConfirmCallback callback = new ResetConfirmCallback(this);
        DialogHelper.getInstance().createConfirmDialog(settingsFragment.getActivity(),
                settingsFragment.getString(R.string.are_you_sure_text), callback).show();
        return true;
    }
}
