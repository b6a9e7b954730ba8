/*
 * Builds one status line from the shared SettingsHelper: the camera API in use, the exposure
 * mode's label, the crop size and the marker mode. Call refresh again after a setting changes,
 * because nothing here listens for changes.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.SettingsHelper;

/**
 * A line of the scanner's key settings over the preview, outside the normal view mode.
 */
public class SettingsViewer {
    public final TextView textView;

    public SettingsViewer(View rootView) {
        textView = (TextView) rootView.findViewById(R.id.settings_viewer);
    }

    public void refresh() {
        SettingsHelper settings = SettingsHelper.getInstance();
        // exposureMode holds a string resource id, so it is resolved through the view's context.
        textView.setText("Camera" + (settings.isCamera2() ? "2" : "1")
                + " | exposure " + textView.getContext().getString(settings.exposureMode)
                + " | crop " + settings.getReqWidth() + "x" + settings.getReqHeight()
                + " | marker mode " + settings.markerMode);
        textView.setVisibility(settings.getViewMode() == SettingsHelper.ScannerViewMode.Normal ? View.GONE : View.VISIBLE);
    }
}
