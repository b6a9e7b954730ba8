/*
 * Exports the preferences file when its preference is clicked. It shows the activity's progress
 * dialog, checks that the prefs folder and file exist, and copies the file into the external app
 * directory under a prefixed name. The copy is stored in the fragment's exportFile field and
 * attached to a send chooser. Any failure is printed, reported with a toast, and closes the
 * progress dialog; on success this method does not dismiss it.
 */
package app.scanner;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.widget.Toast;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.activities.SettingsActivity;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.utils.Devices;
import com.brilanex.app_sdk.utils.FileTools;

import java.io.File;
import java.util.Calendar;

/**
 * Copies Brilanex_preferences.xml to the external app directory and offers it through a send chooser.
 */
public class ExportSettingsClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsActivity.SettingsFragment settingsFragment;

    public ExportSettingsClickListener(SettingsActivity.SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        try {
            ((AppActivity) settingsFragment.getActivity()).getProgressDialog().show();
            File prefsFolder = settingsFragment.settingsHelper.getPrefsFolder();
            if(!prefsFolder.exists())
                throw new Exception("prefsFolder not found:" + prefsFolder.getAbsolutePath());

            // Every "v" is removed from the library version name, so "v1.2" becomes "1.2".
            String libVer = GlobalData.getInstance().context.getString(R.string.brilanex_lib_version_name).replace("v", "");
            // Fields are joined by "$". For device "X" at 1000 ms and version 1.2, the exported
            // name is "X$1000$1.2$Brilanex_preferences.xml".
            String device = Devices.getSimpleName() + "$" + Calendar.getInstance().getTimeInMillis() + "$" + libVer + "$";
            File prefsFile = new File(settingsFragment.settingsHelper.getPrefsFolder(), SettingsHelper.PREFERENCES_NAME + ".xml");
            // exportFile is assigned before the existence check below, so it is set even when that
            // check throws.
            settingsFragment.exportFile = new File(GlobalData.getInstance().getExternalAppDir(), device + prefsFile.getName());
            if (!prefsFile.exists())
                throw new Exception("prefsFile not found:" + prefsFile.getAbsolutePath());
            FileTools.copyFile(prefsFile, settingsFragment.exportFile);

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra(Intent.EXTRA_EMAIL , new String[]{"settings@mail.example"});
            i.putExtra(Intent.EXTRA_SUBJECT, "Settings for " + device);
            i.putExtra(Intent.EXTRA_TEXT, "");
            // The attachment is a file-scheme Uri pointing at the copy, not at the original
            // preferences file.
            i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(settingsFragment.exportFile));
            i.setType("text/plain");
            settingsFragment.startActivityForResult(Intent.createChooser(i, settingsFragment.getText(R.string.send_brilanex_with)), 50);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(settingsFragment.getActivity(), "Error exporting settings", Toast.LENGTH_LONG).show();
            ((AppActivity) settingsFragment.getActivity()).getProgressDialog().dismiss();
        }
        return true;
    }
}
