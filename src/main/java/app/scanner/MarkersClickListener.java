/*
 * Lets the user pick a test-mode marker from a list when its preference is clicked. It builds a
 * cancelable dialog around an initially empty adapter and asks DataManager to load the markers
 * into that adapter through MarkersLoadCallback. The dialog is shown together with the activity's
 * progress dialog. Picking an entry goes through MarkerSelectListener to the callback, which
 * stores the marker string under "test_mode_marker" and rebinds the preference screen.
 */
package app.scanner;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.widget.ArrayAdapter;

import app.marker.ad.ResultCallback;
import app.core.ui.dialog.DialogButtonListener;
import app.core.ui.dialog.DialogHelper;
import app.core.ui.dialog.MarkerSelectListener;
import app.core.ui.dialog.MarkersLoadCallback;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.activities.SettingsActivity;
import com.brilanex.app_sdk.data.DataManager;

public class MarkersClickListener implements Preference.OnPreferenceClickListener {

    public final SettingsActivity.SettingsFragment settingsFragment;

    public MarkersClickListener(SettingsActivity.SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        DialogHelper dialogHelper = DialogHelper.getInstance();
        AppActivity activity = (AppActivity) settingsFragment.getActivity();
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(Object result, Throwable error) {
                // The error argument is not read; the result is cast straight to String and stored
                // as it comes.
                String testModeMarker = (String) result;
                SharedPreferences preferences = settingsFragment.settingsHelper.getPreferences();
                preferences.edit().putString("test_mode_marker", testModeMarker).apply();
                settingsFragment.settingsHelper.bindPreferences(settingsFragment.getPreferenceScreen());
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        // The dialog's only button is the positive one, and it carries the cancel label.
        builder.setPositiveButton(R.string.cancel, new DialogButtonListener(dialogHelper, null));
        ArrayAdapter adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        builder.setAdapter(adapter, new MarkerSelectListener(dialogHelper, adapter, callback));
        // the adapter is filled once the markers list has been loaded
        DataManager.getInstance().getMarkersList(new MarkersLoadCallback(dialogHelper, adapter, activity));
        builder.create().show();
        // The progress dialog is shown after the list dialog, while the markers load started above
        // may still be running.
        activity.getProgressDialog().show();
        return true;
    }
}
