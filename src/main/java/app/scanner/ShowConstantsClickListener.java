/*
 * Reads a header file bundled in the app's assets when its preference is clicked and shows its
 * full text in a message dialog titled with the file name. Any failure is logged under the
 * fragment's tag, and no dialog appears.
 */
package app.scanner;

import android.preference.Preference;

import app.core.ui.dialog.DialogHelper;
import com.brilanex.app_sdk.activities.SettingsActivity;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.utils.FileTools;

/**
 * Shows the BrilanexConstants.h asset in a message dialog.
 */
public class ShowConstantsClickListener implements Preference.OnPreferenceClickListener {

    public final SettingsActivity.SettingsFragment settingsFragment;

    public ShowConstantsClickListener(SettingsActivity.SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        try {
            String fileName = "BrilanexConstants.h";
            String fileContent = FileTools.readFromAssets(settingsFragment.getActivity(), fileName);
            DialogHelper.getInstance()
                    .createMessageDialog(settingsFragment.getActivity(), fileName, fileContent, null).show();
        } catch (Exception e) {
            String fileName = "BrilanexConstants.h";
            // The failure is only logged; the user gets no toast or dialog.
            Log.error(settingsFragment.tag, "Error opening constant file " + fileName, e);
        }
        return true;
    }
}
