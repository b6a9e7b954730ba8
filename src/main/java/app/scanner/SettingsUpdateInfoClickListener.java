/*
 * Shows a dialog of settings update information when its preference is clicked. The label/value
 * pairs come from SettingsHelper.getSettingsInfo and are formatted one entry at a time, with
 * underscores in labels shown as spaces.
 */
package app.scanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.Preference;
import android.util.Pair;

import app.core.ui.dialog.DialogHelper;
import app.core.ui.dialog.DialogButtonListener;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.activities.SettingsActivity;
import com.brilanex.app_sdk.data.SettingsHelper;

import java.util.ArrayList;

public class SettingsUpdateInfoClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsActivity.SettingsFragment settingsFragment;

    public SettingsUpdateInfoClickListener(SettingsActivity.SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        DialogHelper dialogHelper = DialogHelper.getInstance();
        Activity activity = settingsFragment.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok, new DialogButtonListener(dialogHelper, null));
        builder.setTitle("Settings Update Info");
        ArrayList<Pair<String, String>> infoList = SettingsHelper.getInstance().getSettingsInfo();
        StringBuilder sbLines = new StringBuilder();
        for (Pair<String, String> line : infoList) {
            // Each pair gives a label line, a value line and a blank line, so ("Last_Update",
            // "none") gives "Last Update:\nnone\n\n". An empty list gives an empty message.
            sbLines.append(line.first.replaceAll("_", " ") + ":\n" + line.second + "\n\n");
        }
        builder.setMessage(sbLines.toString());
        builder.create().show();
        return true;
    }
}
