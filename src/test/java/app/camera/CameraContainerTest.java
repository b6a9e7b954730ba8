/*
 * Robolectric tests of the camera containers behind `CameraContainer.getInstance`, for both the
 * Camera1 and Camera2 APIs. `setUp` initialises the app through `TestEnv`, lays out a 1080x1920
 * view for touch coordinates, and registers a back camera with orientation 90 whose parameters
 * offer one preview size, auto and infinity focus, zoom up to 30 and a 4.5 focal length. Each test
 * starts its container the way the scanner does, then checks the applied settings, exposure and
 * zoom steps, touch focus and release. The third test covers swapping containers when `apiType`
 * changes.
 */
package app.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.util.Range;
import android.view.MotionEvent;
import android.view.View;

import com.brilanex.analyzer.camera.CameraContainer;
import com.brilanex.analyzer.gpu.GPUImage;
import com.brilanex.analyzer.gpu.Rotation;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.utils.Size;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import testsupport.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class CameraContainerTest {
    Application app;
    SettingsHelper settings;
    View preview;

    @Before
    public void setUp() throws Exception {
        app = TestEnv.initApp();
        settings = SettingsHelper.getInstance();
        preview = new View(app);
        // The size matters to touch focus: a touch at (270, 960) is a quarter across and halfway
        // down this view.
        preview.layout(0, 0, 1080, 1920);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Camera device = Camera.open(0);
        // The parameters are written on a camera that is then released, and the later asserts on
        // 1280x960 and 4.5 rely on the next open seeing them.
        Camera.Parameters p = device.getParameters();
        shadowOf(p).addSupportedPreviewSize(1280, 960);
        shadowOf(p).setSupportedFocusModes("auto", "infinity");
        p.set("zoom-supported", "true");
        p.set("max-zoom", "30");
        p.set("focal-length", "4.5");
        p.setExposureCompensation(3);
        device.release();
    }

    /**
     * Advances the main looper's clock so delayed posts, such as the focus resets, run.
     */
    void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the container as the scanner does: the filter, then a draw pass. */
    static GPUImage start(CameraContainer container) {
        // A draw pass with a null buffer and zero size is enough to set up the renderer. The
        // asserts on `surfaceTexture` and `appliedRotation` depend on it.
        GPUImage gpu = new GPUImage(null, null);
        container.setFilter(gpu);
        // Runs the work `setFilter` posted before the first frame is drawn. The idle after the
        // draw runs what the draw posted back.
        shadowOf(Looper.getMainLooper()).idle();
        gpu.renderer.onDrawFrame(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return gpu;
    }

    @Test
    public void camera1OpensAppliesSettingsStepsExposureFocusesAndReleases() {
        // Exposure mode `Disabled` should override the compensation of 3 set in `setUp` (see the 0
        // asserted below). Zoom 40 is above the camera's 30.
        settings.getPreferences().edit().putString("exposure_compensation_mode", "Disabled").putString("zoom", "40").commit();
        // a second back camera: the first one is opened
        Camera.CameraInfo second = new Camera.CameraInfo();
        second.orientation = 270;
        ShadowCamera.addCameraInfo(1, second);
        Camera1Container c = (Camera1Container) CameraContainer.getInstance();
        GPUImage gpu = start(c);
        ShadowCamera camera = shadowOf(c.camera);
        assertTrue(camera.isPreviewing());
        assertEquals(90, c.getOrientation());
        assertEquals(1280, c.getPreviewWidth());
        assertEquals(960, c.getPreviewHeight());
        assertEquals(4.5f, c.getFocalLength(), 0);
        assertTrue(c.isFocusSupported());
        assertFalse(c.isTorchOn());
        assertEquals(Rotation.ROTATION_90, gpu.renderer.appliedRotation);
        assertNotNull(gpu.renderer.surfaceTexture);

        // Applying twice in a row should succeed both times.
        assertTrue(c.applySettings());
        // White balance is changed behind the container's back, and the next `applySettings` has
        // to put it back to auto. Settings are rewritten on each call, not only when they differ.
        c.camera.getParameters().set("whitebalance", "daylight");
        assertTrue(c.applySettings());
        Camera.Parameters p = c.camera.getParameters();
        assertEquals("auto", p.getWhiteBalance());
        // The saved zoom of 40 is clamped to the camera's maximum of 30, and the clamped value is
        // written back to the settings as well.
        assertEquals(30, p.getZoom());
        assertEquals(30, c.getZoom());
        assertEquals(30f, settings.getZoom(), 0);
        assertEquals(0, p.getExposureCompensation());
        assertEquals("0", p.get("sharpness"));

        // The exposure limits are read from the camera. The step from 0 to 2 goes straight into
        // the camera parameters.
        assertEquals(6, c.getMaxExposure());
        assertEquals(-6, c.getMinExposure());
        c.setExposureCompensation(c.getExposureCompensation() + 2);
        assertEquals(2, c.camera.getParameters().getExposureCompensation());
        c.setZoom(12);
        assertEquals(12, c.camera.getParameters().getZoom());
        // The torch state is read from the container's own `parameters` object, so setting the
        // flash mode there is enough.
        c.parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        assertTrue(c.isTorchOn());

        // Once the delayed work has run, focus settles on infinity, one of the two modes `setUp`
        // offers.
        idle(200);
        assertEquals("infinity", c.camera.getParameters().getFocusMode());
        c.onTouchFocus(preview, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 270, 960, 0));
        idle(200);
        p = c.camera.getParameters();
        // Worked example: y 960 of 1920 maps to 0 on −1000..1000, and x 270 of 1080 maps to −500,
        // mirrored to 500. The result is a 100-wide square around (0, 500), used for both focus
        // and metering.
        assertEquals(new Rect(-50, 450, 50, 550), p.getFocusAreas().get(0).rect);
        assertEquals(new Rect(-50, 450, 50, 550), p.getMeteringAreas().get(0).rect);
        assertEquals("auto", p.getFocusMode());
        assertTrue(camera.hasRequestedAutoFocus());
        // A null view and event clears the touch areas and brings back infinity focus.
        c.onTouchFocus(null, null);
        idle(200);
        assertNull(c.camera.getParameters().getFocusAreas());
        assertEquals("infinity", c.camera.getParameters().getFocusMode());
        // focus support is not zoom support
        c.parameters.set("zoom-supported", "false");
        assertTrue(c.isFocusSupported());

        // Releasing must also null out `camera`, so a later start opens the device again.
        c.releaseCamera();
        assertTrue(camera.isReleased());
        assertNull(c.camera);
    }

    @Test
    public void camera2OpensAppliesSettingsStepsExposureFocusesAndReleases() {
        // The camera characteristics give the Camera2 path a back lens at 270 degrees, exposure
        // −4..4, a 4000x3000 active array and a maximum digital zoom of 4.
        CameraCharacteristics ch = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(ch).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(ch).set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        shadowOf(ch).set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-4, 4));
        shadowOf(ch).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadowOf(ch).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", ch);
        settings.getPreferences().edit().putBoolean("use_camera2", true).putString("zoom", "2").putString("white_balance", "shade").commit();
        // `setUp` has already initialised the app, so the saved `use_camera2` would only take
        // effect at the next init, which the third test checks. This test sets the API type
        // directly.
        CameraContainer.apiType = CameraContainer.ApiType.Camera2;
        CameraCapabilities c = (CameraCapabilities) CameraContainer.getInstance();
        GPUImage gpu = start(c);
        assertNotNull(c.session);
        assertEquals(270, c.getOrientation());
        assertEquals(1920, c.getPreviewWidth());
        assertEquals(1080, c.getPreviewHeight());
        assertEquals(2, c.getZoom());
        assertEquals(Rotation.ROTATION_270, gpu.renderer.appliedRotation);
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_SHADE, (int) c.request.get(CaptureRequest.CONTROL_AWB_MODE));
        // Zoom 2 on 4000x3000 gives a 2000x1500 centred crop, from (4000 − 2000) / 2 = 1000 and
        // (3000 − 1500) / 2 = 750.
        assertEquals(new Rect(1000, 750, 3000, 2250), c.request.get(CaptureRequest.SCALER_CROP_REGION));
        // Without a touch, autofocus is off.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int) c.request.get(CaptureRequest.CONTROL_AF_MODE));

        assertEquals(4, c.getMaxExposure());
        assertEquals(-4, c.getMinExposure());
        c.setExposureCompensation(c.getExposureCompensation() + 3);
        assertEquals(3, (int) c.request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        c.setZoom(4);
        // Zoom 4 gives a 1000x750 crop centred at (2000, 1500), so it runs 1500..2500 by
        // 1125..1875.
        assertEquals(new Rect(1500, 1125, 2500, 1875), c.request.get(CaptureRequest.SCALER_CROP_REGION));

        // The same touch as in the Camera1 test switches to auto focus with one focus region. A
        // null touch clears the exposure regions and turns focus off again.
        c.onTouchFocus(preview, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 270, 960, 0));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) c.request.get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(1, c.request.get(CaptureRequest.CONTROL_AF_REGIONS).length);
        c.onTouchFocus(null, null);
        assertNull(c.request.get(CaptureRequest.CONTROL_AE_REGIONS));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int) c.request.get(CaptureRequest.CONTROL_AF_MODE));

        // Release must drop both the device and its capture session.
        c.releaseCamera();
        assertNull(c.camera);
        assertNull(c.session);
    }

    @Test
    public void getInstanceSwapsContainersWhenTheApiChanges() throws Exception {
        Camera1Container c1 = (Camera1Container) CameraContainer.getInstance();
        start(c1);
        assertNotNull(c1.camera);
        // Changing `apiType` makes `getInstance` build the other container and release the old
        // one's camera.
        CameraContainer.apiType = CameraContainer.ApiType.Camera2;
        assertTrue(CameraContainer.getInstance() instanceof CameraCapabilities);
        assertNull(c1.camera);
        CameraContainer.apiType = CameraContainer.ApiType.Camera1;
        // Switching back returns the same Camera1 container, not a new one.
        assertSame(c1, CameraContainer.getInstance());
        assertTrue(c1.isUsingSelectedApi());
        // the smallest supported size that meets the preferred 1280x720
        shadowOf(c1.parameters).addSupportedPreviewSize(1920, 1080);
        shadowOf(c1.parameters).addSupportedPreviewSize(640, 480);
        // The supported sizes are 1280x960, 1920x1080 and 640x480. 640x480 is below 1280x720, and
        // 1280x960 (1,228,800 pixels) is smaller than 1920x1080 (2,073,600), so 1280x960 is
        // chosen.
        assertEquals(new Size(1280, 960), c1.chooseSize(null));
        // the next start follows the saved choice
        settings.getPreferences().edit().putBoolean("use_camera2", true).commit();
        // Saving the other choice doesn't switch the running container. It only makes
        // `isUsingSelectedApi` false, and the next init reads the saved choice.
        assertFalse(c1.isUsingSelectedApi());
        TestEnv.initApp();
        assertTrue(SettingsHelper.getInstance().isCamera2());
    }
}
