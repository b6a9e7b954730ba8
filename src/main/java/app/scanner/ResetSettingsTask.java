/*
 * Performs a confirmed settings reset. It zeroes the saved VERSION_CODE in the "SavedPrefsInfo"
 * preferences, resets defaults, clears the current settings, and asks settingsHelper to load
 * settings from the server. When the load reports back, the callback closes the progress dialog
 * and shows a warning toast if no saved name came back. It then refreshes the settings activity,
 * but only while that activity is still alive.
 */
package app.scanner;

import android.content.Context;
import android.widget.Toast;

import app.marker.ad.ResultCallback;
import com.brilanex.app_sdk.activities.SettingsActivity;
import com.brilanex.app_sdk.data.SettingsHelper;

public class ResetSettingsTask implements Runnable {
    public final ResetConfirmCallback callback;
    public final AppActivity activity;

    public ResetSettingsTask(ResetConfirmCallback callback, final AppActivity activity) {
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public void run() {
        ResultCallback loadCallback = new ResultCallback() {
            @Override
            public void onResult(Object result, Throwable error) {
                String savedName = (String) result;
                // These checks keep the callback from touching an activity that finished or was
                // destroyed while the load was running.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.getProgressDialog().dismiss();
                    if (savedName == null) {
                        Toast.makeText(activity, "Failed to load settings from server, using default local values", Toast.LENGTH_LONG).show();
                    }
                    if (!activity.isFinishing()) {
                        SettingsActivity.refresh((SettingsActivity) callback.listener.settingsFragment.getActivity());
                    }
                }
            }
        };
        SettingsHelper settingsHelper = callback.listener.settingsFragment.settingsHelper;
        settingsHelper.context.getSharedPreferences("SavedPrefsInfo", Context.MODE_PRIVATE).edit().putLong("VERSION_CODE", 0).apply();
        SettingsHelper.instance.resetDefaults();
        settingsHelper.clearSettings();
        settingsHelper.loadFromServer(loadCallback);
    }
}
