/*
 * Receives the answer from the reset confirmation dialog. On confirm it shows the progress dialog
 * and posts a ResetSettingsTask to the shared handler to run 50 ms later, instead of running the
 * reset inline.
 */
package app.scanner;

import app.marker.ad.ResultCallback;
import com.brilanex.app_sdk.data.GlobalData;

public class ResetConfirmCallback implements ResultCallback {
    public final ResetClickListener listener;

    public ResetConfirmCallback(ResetClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(Object result, Throwable error) {
        // The result must be a non-null Boolean, since unboxing null would throw.
        boolean confirmed = (Boolean) result;
        if(confirmed) {
            AppActivity activity = (AppActivity) listener.settingsFragment.getActivity();
            activity.getProgressDialog().show();
            GlobalData.getInstance().handler.postDelayed(new ResetSettingsTask(this, activity), 50);
        }
    }
}
