/*
 * Writes solid-colour PNGs into external storage and opens them through FileScanActivity's file
 * dialogs. It waits for the nine-cell marker view to take the image's colour. The test also checks
 * that a processed scan is recorded in the state preferences and that a newly built activity scans
 * the last image again. An image far below screen size must produce a size error and leave the
 * cells without colour.
 */
package com.brilanex.app_sdk.activities;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.ViewGroup;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.SettingsHelper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.TestEnv;

@RunWith(RobolectricTestRunner.class)
// Real pixels. Red and blue come out swapped on the host's native bitmaps, so the images use colours that read the same either way.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileScanActivityTest {

    /**
     * PNG is lossless, so every pixel of the saved file keeps exactly the colour given.
     */
    static File image(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The colour of the marker view's cell. */
    static int cell(FileScanActivity activity, int i) {
        // Cell i lies in row i / 3, column i % 3. For example, i = 5 is row 1, column 2.
        ViewGroup row = (ViewGroup) activity.markerWrapper.getChildAt(i / 3);
        ColorDrawable background = (ColorDrawable) row.getChildAt(i % 3).getBackground();
        // A cell with no background reads as 0, which the last check uses for an empty marker.
        return background == null ? 0 : background.getColor();
    }

    static void scan(FileScanActivity activity, int button, String name) throws Exception {
        activity.findViewById(button).performClick();
        SettingsActivityTest.pick(ShadowAlertDialog.getLatestAlertDialog(), name);
    }

    @Test
    public void scansChosenImagesAndTheLastOneAgainOnReopen() throws Exception {
        TestEnv.initApp();
        // bigger than the screen, as photos are: scanned at full size (720x1280 by default)
        image("green.png", 1000, 1700, Color.GREEN);
        // This image has exactly the default 720 x 1280 size.
        image("magenta.png", 720, 1280, Color.MAGENTA);
        image("small.png", 40, 40, Color.RED);
        FileScanActivity activity = Robolectric.buildActivity(FileScanActivity.class).setup().get();

        scan(activity, R.id.scan_image_btn, "green.png");
        // The scan runs asynchronously, so this waits on the centre cell before checking all nine.
        TestEnv.waitFor(() -> cell(activity, 4) == Color.GREEN);
        for (int i = 0; i < 9; i++) assertEquals(Color.GREEN, cell(activity, i));
        assertEquals("green.png", activity.fileNameView.getText().toString());

        scan(activity, R.id.scan_processed_btn, "magenta.png");
        TestEnv.waitFor(() -> cell(activity, 8) == Color.MAGENTA);
        assertTrue(SettingsHelper.getInstance().getStatePreferences().getBoolean("last_scanned_image_processed", false));

        FileScanActivity reopened = Robolectric.buildActivity(FileScanActivity.class).setup().get();
        // The reopened activity has no user action, so this colour can only come from rescanning
        // the remembered magenta image.
        TestEnv.waitFor(() -> cell(reopened, 0) == Color.MAGENTA);

        scan(reopened, R.id.scan_image_btn, "small.png");
        TestEnv.waitFor(() -> reopened.fileNameView.getText().toString().startsWith("Error: wrong image size"));
        // After the size error, the first cell has no background left, so the magenta from the
        // earlier scan was not kept.
        assertEquals(0, cell(reopened, 0));
    }
}
