/*
 * Builds and shows a dialog of device facts when its preference is clicked: the Android release
 * with its API level, and on API 21 and later the Camera2 hardware support level. That level is
 * read from the shared CameraCapabilities characteristics. Facts are first gathered as label/value
 * pairs and then joined into the dialog text, with underscores in labels shown as spaces.
 */
package app.scanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Build;
import android.preference.Preference;
import android.util.Pair;

import app.camera.CameraCapabilities;
import app.core.ui.dialog.DialogButtonListener;
import app.core.ui.dialog.DialogHelper;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.activities.SettingsActivity;

import java.util.ArrayList;

public class DeviceInfoClickListener implements Preference.OnPreferenceClickListener {

    public final SettingsActivity.SettingsFragment settingsFragment;

    public DeviceInfoClickListener(SettingsActivity.SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        DialogHelper dialogHelper = DialogHelper.getInstance();
        Activity activity = settingsFragment.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok, new DialogButtonListener(dialogHelper, null));
        builder.setTitle("Device Info");
        ArrayList<Pair<String, String>> infoList = new ArrayList<>();
        infoList.add(new Pair<>("Android_Version",
                Build.VERSION.RELEASE + "  (API " + Build.VERSION.SDK_INT + ")"));
        // CameraCharacteristics exists only from API 21, so older devices get just the Android
        // version entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Integer level = CameraCapabilities.getInstance().characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            // hardwareLevel stays null when the characteristic is absent, and that null is shown
            // as "Unsupported" below.
            String hardwareLevel = null;
            if (level != null) {
                switch (level) {
                    case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                        hardwareLevel = "INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED";
                        break;
                    case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                        hardwareLevel = "INFO_SUPPORTED_HARDWARE_LEVEL_FULL";
                        break;
                    case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                        hardwareLevel = "INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY";
                        break;
                    case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3:
                        hardwareLevel = "INFO_SUPPORTED_HARDWARE_LEVEL_3";
                        break;
                    default:
                        // A level not matched above is shown with its raw number, so a level of 7
                        // gives "UNKNOWN_VALUE_7".
                        hardwareLevel = "UNKNOWN_VALUE_" + level;
                        break;
                }
            }
            infoList.add(new Pair<>("Camera2_API", hardwareLevel == null ? "Unsupported" : hardwareLevel));
        }
        StringBuilder sbLines = new StringBuilder();
        for (Pair<String, String> line : infoList) {
            // Each pair becomes a label line, a value line and a blank line, so
            // ("Android_Version", "10  (API 29)") yields "Android Version:\n10  (API 29)\n\n".
            sbLines.append(line.first.replaceAll("_", " ") + ":\n" + line.second + "\n\n");
        }
        builder.setMessage(sbLines.toString());
        builder.create().show();
        return true;
    }
}
