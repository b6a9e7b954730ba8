/*
 * Drives the scanner screen through `MainActivity` under Robolectric with native graphics.
 * `launch` grants the camera permissions, adds a back camera, writes the given settings and starts
 * the activity. Frames are RGBA byte buffers, either a 4x4 colour grid or a ZXing-drawn QR code,
 * handed to the renderer's `onDrawFrame`; the main looper is then idled so results reach the
 * fragment. Ad pages and events go through `TestEnv`'s server. The tests cover marker ads,
 * barcodes, the app-launch splash, touch focus and crop, exposure stepping, problem reports, the
 * FPS, log and marker views, the CMS status line, and the settings listener.
 */
package app.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.camera.Camera1Container;
import app.marker.ad.MarkerRequest;

import com.brilanex.analyzer.MarkerInfo;
import com.brilanex.app_sdk.R;
import com.brilanex.analyzer.camera.CameraContainer;
import com.brilanex.app_sdk.activities.BrilanexAdActivity;
import com.brilanex.app_sdk.activities.SettingsActivity;
import com.brilanex.app_sdk.data.DataManager;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.utils.MotionDetector;
import com.brilanex.sdk.Brilanex;
import com.galnelia.mimo.MainActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import testsupport.TestEnv;

/**
 * The scanner screen as the app starts it: frames are handed to the pipeline as the renderer
 * hands them, the stub engine analyses them and the stub server serves the ads.
 */
@RunWith(RobolectricTestRunner.class)
// The engine stand-in loads into one class loader only: the sandbox of the other tests that use it.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerFragmentTest {
    /** Colour indices of the 4x4 grid of a marker (no cell 0). */
    static final int[] MARKER = {1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6, 1, 2, 3, 4};
    /**
     * Every cell of this grid has colour index 0.
     */
    static final int[] BLANK = new int[16];
    Activity activity;
    ScannerFragment fragment;

    /** MainActivity with these settings (key, value...) on a device with a back camera; returns its scanner. */
    public static ScannerFragment launch(String... settings) throws Exception {
        Application app = TestEnv.initApp();
        // Permissions are granted up front, yet the activity still fires its request intent, which
        // `launch` checks below.
        shadowOf(app).grantPermissions(CameraScannerFragment.mPermissions);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera camera = Camera.open(0);
        // as cameras do, it reports its white balance
        camera.getParameters().setWhiteBalance("auto");
        camera.release();
        // Settings come in key, value pairs. "true" and "false" are stored as booleans and
        // everything else as strings, so numbers such as "100" are saved as text. An odd count
        // throws on the missing value.
        for (int i = 0; i < settings.length; i += 2) {
            String value = settings[i + 1];
            if (value.equals("true") || value.equals("false")) SettingsHelper.getInstance().getPreferences().edit().putBoolean(settings[i], value.equals("true")).commit();
            else SettingsHelper.getInstance().getPreferences().edit().putString(settings[i], value).commit();
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent permissions = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", permissions.getAction());
        // `MainActivity` puts the scanner in `android.R.id.content`, so it is looked up there.
        return (ScannerFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The scanner, past its first frame. */
    void start(String... settings) throws Exception {
        fragment = launch(settings);
        activity = fragment.getActivity();
        // One second lets start-up work settle. The blank frame then confirms the scanner takes
        // frames.
        idle(1000);
        frame(BLANK);
        assertTrue(fragment.mShouldProcessFrame);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A 64x64 RGBA frame whose central 4x4 grid of 8-pixel cells has these colour indices. */
    void frame(int[] cells) {
        ByteBuffer frame = ByteBuffer.allocateDirect(64 * 64 * 4);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                // Only the central 32x32 square carries the grid; every other pixel is colour 0,
                // written as 0,0,0,255.
                boolean in = x >= 16 && x < 48 && y >= 16 && y < 48;
                // Worked example: pixel (20, 37) is in cell (37 − 16) / 8 · 4 + (20 − 16) / 8 = 8,
                // so it takes the colour of `cells[8]`.
                int color = in ? MarkerInfo.colorTable[cells[(y - 16) / 8 * 4 + (x - 16) / 8]] : 0;
                // Bytes are written red, green, blue, then opaque alpha, taken from bits 16, 8 and
                // 0 of the colour.
                frame.put((byte) (color >> 16)).put((byte) (color >> 8)).put((byte) color).put((byte) 255);
            }
        }
        frame.rewind();
        draw(frame, 64);
    }

    void draw(ByteBuffer frame, int size) {
        fragment.gpuImage.renderer.onDrawFrame(frame, size, size);
        // `idle(0)` runs what the frame posted to the main thread, without moving the clock.
        idle(0);
    }

    /** A frame of a QR code of the text. */
    void qr(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 120, 120);
        ByteBuffer frame = ByteBuffer.allocateDirect(120 * 120 * 4);
        for (int i = 0; i < 120 * 120; i++) {
            // Dark modules become black pixels and light ones white. `i % 120` is the column and
            // `i / 120` the row.
            byte v = (byte) (matrix.get(i % 120, i / 120) ? 0 : 255);
            frame.put(v).put(v).put(v).put((byte) 255);
        }
        frame.rewind();
        draw(frame, 120);
    }

    static String markerId(int[] cells) {
        int[] values = new int[33];
        // Packs the cells the same way `WebAdManagerTest` does (cell value · 32 in 8-value rows),
        // so the id names the page the scan of that grid should fetch.
        for (int i = 0; i < 16; i++) values[8 * (i / 4) + i % 4] = cells[i] * 32;
        values[32] = 4;
        MarkerRequest request = new MarkerRequest();
        request.markerInfo = MarkerInfo.fromArray(values, MarkerInfo.InputArrayType.Full4CVPs32bytes);
        return request.getMarkerId();
    }

    String started() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Takes the next started intent. An explicit intent gives its class name, an implicit one
        // gives "action data", and nothing started gives null.
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData();
    }

    @Test
    public void colourMarkerColoursTheMarkerViewAndOpensItsAd() throws Exception {
        start();
        TestEnv.put("ads/" + markerId(MARKER) + ".json", "{\"metadata\":{\"campaignName\":\"Spring\"},\"pages\":[{\"id\":\"p1\"}]}");
        frame(MARKER);
        // A detected marker pauses frame processing until scanning resumes.
        assertFalse(fragment.mShouldProcessFrame);
        ViewGroup row = (ViewGroup) fragment.mMarkerImage.getChildAt(0);
        // The first cell of the marker view's first row carries the colour of grid cell 8 (third
        // row, first column), not cell 0.
        assertEquals(MarkerInfo.colorTable[MARKER[8]], ((ColorDrawable) row.getChildAt(0).getBackground()).getColor());
        assertEquals(View.VISIBLE, fragment.mMarkerImage.getVisibility());
        // The progress bar going away marks the end of the ad load, after which the ad activity
        // has been started.
        TestEnv.waitFor(() -> fragment.mProgressBar.getVisibility() == View.GONE);
        assertEquals(BrilanexAdActivity.class.getName(), started());
        // Two seconds on, frame processing is back on.
        idle(2000);
        assertTrue(fragment.mShouldProcessFrame);

        // with no ad page, scanning resumes without loading an ad
        SettingsHelper.getInstance().getPreferences().edit().putString("web_ad_page", "0").commit();
        frame(MARKER);
        idle(2000);
        assertTrue(fragment.mShouldProcessFrame);
        assertNull(started());
        // and so it does with web ads off
        SettingsHelper.getInstance().getPreferences().edit().putString("web_ad_page", "1").putBoolean("web_ads_enabled", false).commit();
        frame(MARKER);
        idle(2000);
        assertTrue(fragment.mShouldProcessFrame);
        assertNull(started());
    }

    @Test
    public void barcodeUrlOpensTextToastsAndTheCallbackGetsIt() throws Exception {
        start();
        qr("https://example.org/x");
        assertEquals(Intent.ACTION_VIEW + " https://example.org/x", started());
        // Opening the URL pauses scanning as well. `enableFrameProcess(0)` turns it back on at
        // once, without the usual wait.
        assertFalse(fragment.mShouldProcessFrame);

        fragment.enableFrameProcess(0);
        idle(0);
        qr("hello");
        // Plain text isn't opened; it is shown in a toast with the "Barcode: " prefix.
        assertEquals("Barcode: hello", ShadowToast.getTextOfLatestToast());
        assertNull(started());
        idle(2000);
        assertTrue(fragment.mShouldProcessFrame);

        List<String> detected = new ArrayList<>();
        // An app callback set later replaces the scanner's own. It gets the barcode format as
        // serial, the text, and a null error.
        Brilanex.getInstance().setBrilanexScannerCallback((serial, text, error) -> detected.add(serial + " " + text + " " + error));
        qr("hello");
        assertEquals("[QR_CODE hello null]", detected.toString());
    }

    @Test
    public void appLaunchSplashActsOncePerNumber() throws Exception {
        start();
        // The app-launch JSON, filled with splash number, type, URL and marker id.
        String launch = "{\"brilanexAppLaunch\":{\"splashNumber\":%d,\"type\":\"%s\",\"url\":\"%s\",\"marker\":\"%s\"}}";
        // the app sets the scanner as the SDK's callback, for the first scanned code only
        qr(String.format(launch, 2, "url", "http://x.org/s", ""));
        assertEquals(Intent.ACTION_VIEW + " http://x.org/s", started());
        idle(2000);
        // The second QR scan doesn't reach the scanner, so splash 3 opens nothing here.
        qr(String.format(launch, 3, "url", "http://x.org/t", ""));
        assertNull(started());
        idle(2000);
        // Calling the scanner directly with splash 2 again does nothing: each number is acted on
        // once.
        fragment.onMarkerDetect(null, String.format(launch, 2, "url", "http://x.org/t", ""), null);
        assertNull(started());

        TestEnv.put("ads/M7.json", "{\"metadata\":{\"campaignName\":\"Spring\"},\"pages\":[{\"id\":\"p1\"}]}");
        // A new number of the marker type loads the ad of marker M7, which arrives asynchronously,
        // so the started activity is polled for.
        fragment.onMarkerDetect(null, String.format(launch, 3, "marker", "", "M7"), null);
        String[] ad = new String[1];
        TestEnv.waitFor(() -> (ad[0] = started()) != null);
        assertEquals(BrilanexAdActivity.class.getName(), ad[0]);

        // the launch marker's beep is skipped, once
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        qr("hello");
        // The first code scanned after the launch marker makes no vibration. The one after the
        // two-second pause does.
        assertFalse(shadowOf(vibrator).isVibrating());
        idle(2000);
        qr("hello");
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    MotionEvent touch(float x, float y) {
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        fragment.mSurfaceView.dispatchTouchEvent(down);
        return down;
    }

    @Test
    public void touchFocusesAndMovesTheFocusSquareAndCropInsideTheSurface() throws Exception {
        // Touch moves the crop area, here 100x80, and the crop marker is drawn.
        start("touch_marker_to_change_crop_area", "true", "crop_marker_enabled", "true", "crop_width", "100", "crop_height", "80");
        Camera1Container camera = (Camera1Container) CameraContainer.getInstance();
        View focus = fragment.findViewById(com.brilanex.app_sdk.R.id.focusRect);
        // `side` is the focus square's width, used to check that its translation centres it on the
        // touch.
        int w = fragment.mSurfaceView.getWidth(), h = fragment.mSurfaceView.getHeight(), side = focus.getLayoutParams().width;
        touch(w / 4f, h / 2f);
        // touch y, and x mirrored, scaled to -1000..1000
        assertEquals(new Rect(-50, 450, 50, 550), camera.parameters.getFocusAreas().get(0).rect);
        assertEquals(camera.parameters.getFocusAreas().get(0).rect, camera.parameters.getMeteringAreas().get(0).rect);
        // The crop centre follows the touch point.
        assertEquals(w / 4 + " " + h / 2, fragment.cropCenterX + " " + fragment.cropCenterY);
        assertEquals(View.VISIBLE, focus.getVisibility());
        assertEquals(w / 4 - side / 2, (int) focus.getTranslationX());

        touch(1, h - 1);
        // A touch near the bottom-left corner clamps the square to x = 0 and y = h − side, keeping
        // it inside the surface.
        assertEquals(0 + " " + (h - side), (int) focus.getTranslationX() + " " + (int) focus.getTranslationY());
        // The crop rectangle is clamped the same way, to the last 80 pixels at the bottom. The
        // marker view's top margin follows its top edge.
        assertEquals(new Rect(0, h - 80, 100, h), fragment.mCropMarkerView.cropRect);
        assertEquals(h - 80, ((ViewGroup.MarginLayoutParams) fragment.mCropMarkerView.markerView.getLayoutParams()).topMargin);
        touch(w - 1, 1);
        assertEquals((w - side) + " 0", (int) focus.getTranslationX() + " " + (int) focus.getTranslationY());
        // The top-right corner clamps to x from w − 100 to w and y from 0 to 80.
        assertEquals(new Rect(w - 100, 0, w, 80), fragment.mCropMarkerView.cropRect);

        // 6 s on, focus and crop are back to normal
        idle(6000);
        assertEquals(View.GONE, focus.getVisibility());
        assertNull(camera.parameters.getFocusAreas());
        // The crop centre returns to the middle of the surface.
        assertEquals(w / 2 + " " + h / 2, fragment.cropCenterX + " " + fragment.cropCenterY);
    }

    static String events() {
        // Read failures become an empty string, so the call can be used inside `waitFor`
        // conditions.
        try {
            return TestEnv.events();
        } catch (Exception e) {
            return "";
        }
    }

    int exposure() {
        return CameraContainer.getInstance().getExposureCompensation();
    }

    void step(int[] cells) throws Exception {
        // Spaces frames at least 3 ms apart in wall-clock time.
        Thread.sleep(3);
        frame(cells);
    }

    @Test
    public void exposureStepsWrapsHoldsAndFollowsTheButtons() throws Exception {
        // Zero delays make each frame take an exposure step at once. With `skip_on_motion` false,
        // frames are still processed while moving.
        start("Delay_Exposure_Compensation_Factor", "0", "Delay_before_contunues_mode_resumes", "0",
                "Continues_Exposure_Compensation_smart_mode", "true", "skip_on_motion", "false");
        // continuous: steps 1 per frame while not calibrated, wrapping from max 3 to min 0
        StringBuilder exposures = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            step(BLANK);
            exposures.append(exposure());
        }
        // From 0, five frames step to 1, 2, 3, wrap to 0, then reach 1.
        assertEquals("12301", exposures.toString());
        assertEquals("1", fragment.mExposureTxt.getText().toString());
        int[] calibrated = MARKER.clone();
        // Setting cell 0 to index 0 makes the calibrated frame, and it holds exposure at 1.
        calibrated[0] = 0;
        step(calibrated);
        assertEquals(1, exposure());
        // smart mode: back to 0 while the device moves
        MotionDetector.getInstance().moving = true;
        step(BLANK);
        step(BLANK);
        // Two frames while moving bring exposure to 0. When motion stops, it returns to 1.
        assertEquals(0, exposure());
        MotionDetector.getInstance().moving = false;
        step(BLANK);
        assertEquals(1, exposure());

        // the buttons switch to manual and step within the camera's limits (-6..6)
        for (int i = 0; i < 7; i++) {
            fragment.mIncreaseExposureBtn.performClick();
            step(BLANK);
        }
        // Starting from 1, seven presses would reach 8, but exposure stops at the camera's 6. The
        // first press switches the mode to manual, and at the maximum the increase button is
        // disabled.
        assertEquals(6, exposure());
        assertEquals(R.string.manual_capital, SettingsHelper.getInstance().exposureMode);
        assertFalse(fragment.mIncreaseExposureBtn.isEnabled());
        fragment.mDecreaseExposureBtn.performClick();
        step(BLANK);
        step(BLANK);
        // The step lands one frame after the press, so two frames are drawn before checking 5.
        assertEquals(5, exposure());
        assertTrue(fragment.mIncreaseExposureBtn.isEnabled());
        for (int i = 0; i < 12; i++) {
            fragment.mDecreaseExposureBtn.performClick();
            step(BLANK);
        }
        // Twelve presses from 5 would reach −7, but exposure stops at −6 and the decrease button
        // is disabled.
        assertEquals(-6, exposure());
        assertFalse(fragment.mDecreaseExposureBtn.isEnabled());
    }

    @Test
    public void reportAProblemUploadsPhotoSettingsAndEngineLog() throws Exception {
        start("Show_shoot_button", "true", "wait_for_false", "true", "web_ad_page", "0");
        fragment.mShootBtn.performClick();
        // With `wait_for_false` on, the shoot button arms a capture and waits.
        assertEquals("Waiting for false detection", ShadowToast.getTextOfLatestToast());
        frame(MARKER);
        // A marker frame leaves a picture callback pending, and the next blank frame consumes it.
        assertNotNull(fragment.pictureCallback);
        frame(BLANK);
        assertNull(fragment.pictureCallback);
        TestEnv.waitFor(() -> events().contains("REPORT_A_PROBLEM"));
        JSONObject report = null;
        for (String line : TestEnv.events().split("\n")) {
            // Uses the parameters of the last matching line, if the event is logged more than
            // once.
            if (line.contains("REPORT_A_PROBLEM")) report = new JSONObject(line).getJSONObject("params").getJSONObject("Parameters");
        }
        String[] names = {"image", "settings", "engineLog"};
        List<File> files = new ArrayList<>();
        for (String name : names) {
            String url = report.getString(name);
            assertTrue(url, url.startsWith(TestEnv.url() + "/uploads/"));
            // The path is the part of the URL after the server base, read from the server's data
            // directory.
            files.add(new File(TestEnv.dataDir, url.substring(TestEnv.url().length())));
        }
        // The uploaded image is as wide as the 64-pixel frame.
        assertEquals(64, ImageIO.read(files.get(0)).getWidth());
        assertTrue(new String(Files.readAllBytes(files.get(1).toPath()), "UTF-8").contains("wait_for_false"));
        // The engine log of the blank frame is nine zeros and a newline.
        assertEquals("0,0,0,0,0,0,0,0,0\n", new String(Files.readAllBytes(files.get(2).toPath()), "UTF-8"));
    }

    @Test
    public void fpsEngineLogMarkersAndViewModesShow() throws Exception {
        start("show_fps", "true", "show_engine_log", "true", "marker_mode", "2", "auto_hide_markers", "true", "green_log_marker", "353031242");
        int[] cells = MARKER.clone();
        cells[0] = 0;
        // frames that took under 1 ms are left out of the averages
        for (int i = 0; i < 5 && fragment.mAvgProcessTimeTextView.getText().length() == 0; i++) frame(cells);
        assertEquals(View.VISIBLE, fragment.mFpsWrapper.getVisibility());
        assertTrue(fragment.mAvgProcessTimeTextView.getText().toString().matches("\\d+"));
        Spanned log = (Spanned) fragment.mEngineLogTextView.getText();
        assertEquals("3,5,3,0,3,1,2,4,2\n", log.toString());
        ForegroundColorSpan green = log.getSpans(0, log.length(), ForegroundColorSpan.class)[0];
        // The log line is spanned green from its start to just before its newline. The blank
        // frame's line below gets no span.
        assertEquals(0xFF00FF00 + " 0 " + (log.length() - 1), green.getForegroundColor() + " " + log.getSpanStart(green) + " " + log.getSpanEnd(green));
        ViewGroup markers = fragment.mViewMultipleMarkers.container;
        // Marker mode "2" shows the multiple-marker list with one entry.
        assertEquals(View.VISIBLE + " " + 1, markers.getVisibility() + " " + markers.getChildCount());
        ViewGroup row = (ViewGroup) ((ViewGroup) markers.getChildAt(0)).getChildAt(1);
        assertEquals(MarkerInfo.colorTable[1], ((ColorDrawable) row.getChildAt(2).getBackground()).getColor());
        frame(BLANK);
        assertEquals(0, new SpannableString(fragment.mEngineLogTextView.getText()).getSpans(0, 9, ForegroundColorSpan.class).length);
        // a frame the pipeline could not read reaches the scanner without a result
        fragment.onFrameProcessComplete(null, new Exception("no frame"));
        idle(0);
        // with auto-hide off, the list of a scanned marker stays shown
        SettingsHelper.getInstance().getPreferences().edit().putBoolean("auto_hide_markers", false).putString("web_ad_page", "0").commit();
        markers.setVisibility(View.GONE);
        frame(MARKER);
        // With auto-hide off, the list made visible by the scan stays visible.
        assertEquals(View.VISIBLE, markers.getVisibility());

        View controls = fragment.findViewById(R.id.controls);
        String[] shown = new String[3];
        for (SettingsHelper.ScannerViewMode mode : SettingsHelper.ScannerViewMode.values()) {
            SettingsHelper.getInstance().setViewMode(mode);
            fragment.updateScannerViewMode();
            shown[mode.ordinal()] = fragment.mBottomBar.getVisibility() + " " + fragment.mBottomBarText.getVisibility() + " " + controls.getVisibility();
        }
        // Visibility 0 is `VISIBLE` and 8 is `GONE`. In mode order: the first mode hides both
        // bottom bars and shows the controls, the second shows all three, and the third shows the
        // bars and hides the controls.
        assertArrayEquals(new String[]{"8 8 0", "0 0 0", "0 0 8"}, shown);

    }

    @Test
    public void cmsStatusShowsAndFadesAndSettingsButtonOpensSettings() throws Exception {
        start("CMS_Load_Status", "true");
        // Waits for the data manager to finish, then three seconds so any status shown during
        // loading has faded.
        TestEnv.waitFor(() -> DataManager.getInstance().getState() == DataManager.State.Idle);
        idle(3000);
        assertEquals(View.INVISIBLE, fragment.mCmsUpdaterLogTextView.getVisibility());
        DataManager.getInstance().sendDataUpdateStatus("Get marker success");
        idle(0);
        // A status update is shown at once, then hidden again three seconds later.
        assertEquals(View.VISIBLE, fragment.mCmsUpdaterLogTextView.getVisibility());
        assertEquals("Get marker success", fragment.mCmsUpdaterLogTextView.getText().toString());
        idle(3000);
        assertEquals(View.INVISIBLE, fragment.mCmsUpdaterLogTextView.getVisibility());

        fragment.findViewById(R.id.settings_btn).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // the settings listener goes with the scanner's view
        assertTrue(SettingsHelper.getInstance().changeListeners.contains(fragment.mSettingsChangeListener));
        activity.getFragmentManager().beginTransaction().remove(fragment).commit();
        activity.getFragmentManager().executePendingTransactions();
        // Removing the fragment unregisters its listener from the settings.
        assertFalse(SettingsHelper.getInstance().changeListeners.contains(fragment.mSettingsChangeListener));
    }
}
