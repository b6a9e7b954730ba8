/*
 * Clears the shared recent-scans container when its preference is clicked, then confirms it with a
 * message dialog that has an empty title. The clear runs before any dialog is built, so it takes
 * effect whether or not the dialog shows.
 */
package app.scanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.Preference;

import app.core.ui.dialog.DialogHelper;
import com.brilanex.app_sdk.activities.SettingsActivity;
import com.brilanex.app_sdk.data.RecentScansContainer;

public class ForgetRecentScansClickListener implements Preference.OnPreferenceClickListener {

    public final SettingsActivity.SettingsFragment settingsFragment;

    public ForgetRecentScansClickListener(SettingsActivity.SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        RecentScansContainer.getInstance().clear();
        Activity activity = settingsFragment.getActivity();
        DialogHelper dialogHelper = DialogHelper.getInstance();
        AlertDialog dialog = dialogHelper.createMessageDialog(activity, "", "Recent Scans forgotten.", null);
        dialog.show();
        return true;
    }
}
