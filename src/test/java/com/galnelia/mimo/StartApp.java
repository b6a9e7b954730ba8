/*
 * Boots MainActivity in Robolectric the way a device would and prints the visible text of its
 * first screen. start first fakes a granted, back-facing camera for both the old Camera API and
 * camera2 and stores the content server URL in preferences, all before buildActivity, so the setup
 * is in place when the activity starts. It then drains the main looper so posted work has run
 * before print walks the view tree.
 */
package com.galnelia.mimo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.scanner.CameraScannerFragment;
import app.sdk.marker.server.ServerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * Starts the app as a device would (README, Start): the host's part only. The content server's
 * address comes from the system property mimo.server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's grantPermissions makes permission checks for each permission in this list
        // report granted.
        shadowOf(app).grantPermissions(CameraScannerFragment.mPermissions);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // Registers camera id 0 (back-facing, rotated 90 degrees) for the android.hardware.Camera
        // API.
        ShadowCamera.addCameraInfo(0, info);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // The same back camera is registered again under id "0" for camera2, so either API finds
        // one.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        // If mimo.server is unset, getProperty gives null, and putString with null removes the
        // key. commit writes synchronously, so the value is stored before the activity is built.
        app.getSharedPreferences("Brilanex_preferences", 0).edit().putString("server_base_url", System.getProperty("mimo.server")).commit();

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks queued on the main thread during setup, so the printed screen reflects
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + " (content server " + ServerConfig.getBaseUrl() + "):");
        print(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first, parent before children. A view that is not shown returns at once, so its whole
     * subtree is skipped. Only TextViews and their subclasses with non-empty text print one
     * indented line each.
     */
    static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
