/*
 * Handles FileChooser results for the file scan screen. The chosen file's path and the processed
 * flag are saved in the state preferences before the activity loads the image; an unreadable
 * folder is reported as a toast.
 */
package app.marker.ui;

import android.widget.Toast;

import app.core.ui.dialog.FileChooser;

import com.brilanex.app_sdk.activities.FileScanActivity;

import java.io.File;

/**
 * Scans the chosen image, and keeps it so that FileScanActivity scans it again when it reopens.
 */
public class ScanFileCallback implements FileChooser.FileSelectCallback {
    public final FileScanActivity activity;
    public final boolean processed;

    public ScanFileCallback(FileScanActivity activity, boolean processed) {
        this.activity = activity;
        this.processed = processed;
    }

    @Override
    public void onFileSelected(File file) {
        // apply writes in the background, so loadImage runs without waiting for the save.
        activity.settings.getStatePreferences().edit().putString("last_scanned_image", file.getPath())
                .putBoolean("last_scanned_image_processed", processed).apply();
        activity.loadImage(file, processed);
    }

    @Override
    public void onError(File folder) {
        Toast.makeText(activity, "[" + folder.getName() + "] folder can't be read!", Toast.LENGTH_LONG).show();
    }
}
