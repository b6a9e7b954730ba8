/*
 * Imports settings from a user-chosen .xml file when its preference is clicked. A file dialog
 * filtered to .xml passes the choice to a callback, which copies the file into the prefs folder
 * under a temporary name and loads that copy as its own SharedPreferences. All its entries are
 * merged into the main preferences through settingsHelper.importPreferences, and then the copy is
 * deleted. If the folder can't be read, a toast names it instead.
 */
package app.scanner;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.widget.Toast;

import app.core.ui.dialog.DialogHelper;
import app.core.ui.dialog.FileChooser;
import com.brilanex.app_sdk.activities.SettingsActivity;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.utils.FileTools;

import java.io.File;
import java.util.Calendar;

/**
 * Imports a chosen .xml file into the "Brilanex_preferences" settings.
 */
public class ImportSettingsClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsActivity.SettingsFragment settingsFragment;

    public ImportSettingsClickListener(SettingsActivity.SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        DialogHelper.getInstance()
                .createFileSelectDialog(this.settingsFragment.getActivity(), ".xml", new FileChooser.FileSelectCallback() {
                    @Override
                    public void onFileSelected(File file) {
                        // The activity is fetched when a file is chosen rather than when the
                        // dialog opens, and cast to AppActivity for its progress dialog.
                        AppActivity activity = (AppActivity) ImportSettingsClickListener.this.settingsFragment.getActivity();
                        activity.getProgressDialog().show();
                        // Every ".xml" in the chosen name is removed and a time prefix is added:
                        // file "a.xml" chosen at 1000 ms gives "tmp1000_a", and the copy is
                        // written as "tmp1000_a.xml".
                        String fileName = "tmp" + Calendar.getInstance().getTimeInMillis() + "_" + file.getName().replace(".xml", "");
                        if(FileTools.copyFile(file, new File(ImportSettingsClickListener.this.settingsFragment.settingsHelper.getPrefsFolder(), fileName + ".xml"))) {
                            // The copy is read back under its name without ".xml", then deleted.
                            // If the copy fails, nothing is imported.
                            SharedPreferences tempSettings = ImportSettingsClickListener.this.settingsFragment.getActivity().getSharedPreferences(fileName, Context.MODE_PRIVATE);
                            ImportSettingsClickListener.this.settingsFragment.settingsHelper.importPreferences(tempSettings.getAll(), SettingsHelper.PREFERENCES_NAME);
                            new File(ImportSettingsClickListener.this.settingsFragment.settingsHelper.getPrefsFolder(), fileName + ".xml").delete();
                        }
                        // The activity finishes with RESULT_CANCELED whether or not the import happened.
                        activity.setResult(Activity.RESULT_CANCELED);
                        activity.finish();
                    }

                    @Override
                    public void onError(File folder) {
                        // The message names the unreadable folder, so folder "docs" gives "[docs]
                        // folder can't be read!".
                        String message = "[" + folder.getName() + "] folder can't be read!";
                        Toast.makeText(ImportSettingsClickListener.this.settingsFragment.getActivity(), message, Toast.LENGTH_LONG).show();
                    }
                })
                .show();

        return true;
    }
}
