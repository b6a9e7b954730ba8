/*
 * Drives the back camera through the Camera2 API for a GPU preview pipeline, and exposes its zoom,
 * exposure, focus, torch and white-balance state. getInstance builds the one shared instance and
 * reads the camera list once. setFilter then fixes the preview size, rotates the renderer and
 * opens the camera. Two asynchronous callbacks, camera opened and preview texture ready, each call
 * startPreview, and only the second one to arrive builds the session. The configured session
 * creates a preview request; the setters write keys into it and applyRequest resends it as the
 * repeating request, while most getters report 0 or null until a preview size is set.
 */
package app.camera;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

import app.marker.ad.ResultCallback;
import app.sdk.capture.gpu.GPUImageRenderer;
import app.sdk.capture.gpu.PreviewConfigurer;

import com.brilanex.analyzer.camera.CameraContainer;
import com.brilanex.analyzer.gpu.GPUImage;
import com.brilanex.analyzer.gpu.Rotation;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.utils.Size;

import java.util.Arrays;

/**
 * Camera2 container: the back camera through CameraManager. The members mean what they mean in
 * Camera1Container; isPreviewing is true once a preview size was configured.
 */
public class CameraCapabilities extends CameraContainer {
    public static final String TAG = "CameraCapabilities";
    /**
     * Shared instance, created on the first getInstance call.
     */
    public static CameraCapabilities instance;

    /**
     * Fallback list that getPreviewSizes returns when the camera reports no SurfaceTexture sizes;
     * setFilter passes this fixed list, not the reported one, to chooseSize.
     */
    public Size[] previewSizes = new Size[]{
            new Size(1920, 1080),
            new Size(1280, 960),
            new Size(1024, 768),
            new Size(960, 720)
    };
    public CameraManager manager;
    public String cameraId;
    public CameraCharacteristics characteristics;
    public CameraDevice camera;
    public CameraCaptureSession session;
    public CaptureRequest.Builder request;
    public Surface surface;
    /**
     * Non-null means isPreviewing is true; setFilter sets it before the camera opens, and
     * releaseCamera does not clear it.
     */
    public Size previewSize;
    public int exposureCompensation;
    /**
     * Current crop factor, clamped by setCropRegion to 1..getMaxDigitalZoom.
     */
    public float zoom = 1;
    public WhiteBalanceMode whiteBalance = WhiteBalanceMode.auto;

    public static CameraCapabilities getInstance() {
        if (instance == null) {
            instance = new CameraCapabilities();
            // Reads the camera list right after construction, so cameraId and characteristics are
            // set before setFilter or any getter runs.
            instance.loadCharacteristics();
        }
        return instance;
    }

    /**
     * Picks the back camera, or the first camera when none faces back.
     */
    public void loadCharacteristics() {
        manager = (CameraManager) GlobalData.getInstance().context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics c = manager.getCameraCharacteristics(id);
                Integer facing = c.get(CameraCharacteristics.LENS_FACING);
                // The first id is always taken, and any later back-facing id replaces it, so with
                // two back cameras the last one listed wins.
                if (cameraId == null || (facing != null && facing == CameraMetadata.LENS_FACING_BACK)) {
                    cameraId = id;
                    characteristics = c;
                }
            }
        } catch (Exception e) {
            // After a failure cameraId can stay null, and setFilter then ends in its "No camera"
            // error path.
            Log.error(TAG, "Failed reading the cameras", e);
        }
    }

    @Override
    public Size[] getPreviewSizes() {
        // Falls back to previewSizes when there are no characteristics, no stream map, or no
        // SurfaceTexture sizes in the map.
        StreamConfigurationMap map = characteristics == null ? null : characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        android.util.Size[] sizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
        if (sizes == null || sizes.length == 0) {
            return previewSizes;
        }
        // Copies each reported size into the app's Size type, keeping the camera's order.
        Size[] ret = new Size[sizes.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = new Size(sizes[i].getWidth(), sizes[i].getHeight());
        }
        return ret;
    }

    /**
     * The digital zoom factor, 1 up to getMaxDigitalZoom.
     */
    @Override
    public int getZoom() {
        // Truncates the float factor, so a zoom of 2.5 reads back as 2.
        return isPreviewing() ? (int) zoom : 0;
    }

    @Override
    public void setZoom(int zoom) {
        if (!isPreviewing())
            return;
        // Writes the crop into the request, then resends it; before a preview size exists nothing
        // changes.
        setCropRegion(zoom);
        applyRequest();
    }

    /**
     * Crops the sensor's active array to the given zoom factor, kept within 1..getMaxDigitalZoom.
     */
    public void setCropRegion(float zoomFactor) {
        // With a maximum of 4, a request of 0 becomes 1 and one of 10 becomes 4; the field changes
        // even when no request exists yet.
        zoom = Math.max(1, Math.min(zoomFactor, getMaxDigitalZoom()));
        Rect active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (active != null && request != null) {
            // Centered crop: with a 4000x3000 active array and zoom 2, w=2000 and h=1500, giving
            // the rect (1000,750)-(3000,2250).
            int w = (int) (active.width() / zoom), h = (int) (active.height() / zoom);
            request.set(CaptureRequest.SCALER_CROP_REGION, new Rect((active.width() - w) / 2, (active.height() - h) / 2, (active.width() + w) / 2, (active.height() + h) / 2));
        }
    }

    @Override
    public int getExposureCompensation() {
        return isPreviewing() ? exposureCompensation : 0;
    }

    @Override
    public void setExposureCompensation(int value) {
        if (!isPreviewing())
            return;
        // Stored even without a request, but sent to the camera only once a request exists.
        exposureCompensation = value;
        if (request != null) {
            request.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
            applyRequest();
        }
    }

    public float getMaxDigitalZoom() {
        Float zoom = characteristics == null ? null : characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // Reports 1 when the camera lists no maximum, which pins setCropRegion to the full array.
        return zoom == null ? 1 : zoom;
    }

    @Override
    public float getFocalLength() {
        float[] lengths = characteristics == null ? null : characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        // Reports the first listed focal length, or 0 when none is listed or not previewing.
        return isPreviewing() && lengths != null && lengths.length > 0 ? lengths[0] : 0;
    }

    public Range<Integer> getExposureRange() {
        Range<Integer> range = characteristics == null ? null : characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        // Uses an empty 0..0 range when unknown, so the min and max exposure both read 0.
        return range == null ? new Range<>(0, 0) : range;
    }

    @Override
    public int getMaxExposure() {
        return isPreviewing() ? getExposureRange().getUpper() : 0;
    }

    @Override
    public int getMinExposure() {
        return isPreviewing() ? getExposureRange().getLower() : 0;
    }

    @Override
    public int getPreviewWidth() {
        return isPreviewing() ? previewSize.mWidth : 0;
    }

    @Override
    public int getPreviewHeight() {
        return isPreviewing() ? previewSize.mHeight : 0;
    }

    @Override
    public int getOrientation() {
        Integer orientation = characteristics == null ? null : characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        return isPreviewing() && orientation != null ? orientation : 0;
    }

    @Override
    public WhiteBalanceMode getWhiteBalance() {
        return isPreviewing() ? whiteBalance : null;
    }

    @Override
    public boolean isTorchOn() {
        // Reads the flag back from the request builder; calling equals on the boxed constant
        // yields false when the key is unset and the builder returns null.
        return isPreviewing() && request != null && Integer.valueOf(CameraMetadata.FLASH_MODE_TORCH).equals(request.get(CaptureRequest.FLASH_MODE));
    }

    /**
     * Whether the camera can focus on a touched point, as in Camera1Container.
     */
    @Override
    public boolean isFocusSupported() {
        if (!isPreviewing())
            return false;
        // Only the plain AUTO focus mode counts; a camera that lists only other AF modes reports
        // false.
        int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (modes != null) {
            for (int mode : modes) {
                if (mode == CameraMetadata.CONTROL_AF_MODE_AUTO)
                    return true;
            }
        }
        return false;
    }

    @Override
    public boolean isPreviewing() {
        return previewSize != null;
    }


    @Override
    public void setFocusMode(FocusMode focusMode) {
        // Nothing happens before startPreview has built the request. Auto sets AF AUTO plus a
        // start trigger; any other mode turns AF off with focus distance 0, which Camera2 treats
        // as infinity.
        if (request == null)
            return;
        if (focusMode == FocusMode.auto) {
            request.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
            request.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
        } else {
            request.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
            request.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0f);
        }
        applyRequest();
    }

    /**
     * Focuses and meters on the touched point, mapped to the sensor as Camera1Container maps it
     * to -1000..1000; without a view or event the areas are cleared and the stored focus mode
     * comes back.
     */
    @Override
    public void onTouchFocus(View v, MotionEvent event) {
        MeteringRectangle[] regions = null;
        if (v != null && event != null) {
            // The view's y becomes the first coordinate and the mirrored view x the second, each
            // scaled to 0..2000. A tap at (300,400) on a 600x800 view gives xCenter 400/800*2000 =
            // 1000 and yCenter (600-300)/600*2000 = 1000.
            double xCenter = event.getY() / (double) v.getHeight() * 2000d;
            double yCenter = ((double) v.getWidth() - event.getX()) / (double) v.getWidth() * 2000d;
            // Clamps the center to 50..1950, keeping it at least 50 units from each edge.
            xCenter = Math.max(50, Math.min(1950, xCenter));
            yCenter = Math.max(50, Math.min(1950, yCenter));
            Rect active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            if (active == null) {
                // Without an active array size, a 2000x2000 array is assumed, so the 0..2000
                // values keep their scale.
                active = new Rect(0, 0, 2000, 2000);
            }
            // The clamped center minus 50 is scaled into the array. With a 4000x3000 array and
            // center (1000,1000): x = 950/2000*4000 = 1900 and y = 950/2000*3000 = 1425, and the
            // region is 200x150 with the maximum weight 1000.
            int x = (int) ((xCenter - 50) / 2000d * active.width());
            int y = (int) ((yCenter - 50) / 2000d * active.height());
            regions = new MeteringRectangle[]{new MeteringRectangle(x, y, active.width() / 20, active.height() / 20, 1000)};
            // Switching to auto focus also fires the AF start trigger before the regions are
            // written below.
            setFocusMode(FocusMode.auto);
        } else {
            // Here regions stays null, so the AF and AE regions written below are cleared.
            loadFocusMode();
        }
        if (request != null) {
            // Focus and exposure metering share the same single region.
            request.set(CaptureRequest.CONTROL_AF_REGIONS, regions);
            request.set(CaptureRequest.CONTROL_AE_REGIONS, regions);
            applyRequest();
        }
    }

    /**
     * Reapplies the saved white balance, zoom and exposure to the preview. Returns true only when
     * the camera is open and that worked.
     */
    @Override
    public boolean applySettings() {
        // Needs an open device and a built request, which exist only after startPreview's session
        // is configured.
        if (camera == null || request == null)
            return false;
        try {
            SettingsHelper settings = SettingsHelper.getInstance();
            WhiteBalanceMode prefWb = settings.getWhiteBalanceMode();
            if (prefWb != null) {
                whiteBalance = prefWb;
                // Without a saved mode, the request keeps its template white balance and the field
                // keeps its last value.
                request.set(CaptureRequest.CONTROL_AWB_MODE, toAwbMode(prefWb));
            }
            // The saved zoom is clamped and turned into a crop region, replacing any zoom set
            // before.
            setCropRegion(settings.getZoom());
            // Compensation is reset to 0 only when the setting equals the disabled string resource
            // id; otherwise the request keeps its current value.
            if (settings.exposureMode == R.string.disabled_capital) {
                exposureCompensation = 0;
                request.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
            }
            settings.syncPreferences();
            applyRequest();
            return true;
        } catch (Throwable err) {
            // Any failure, including one from the settings, is logged and reported as false.
            Log.error(TAG, "applySettings failed", err);
        }
        return false;
    }

    /**
     * Maps the app mode to a Camera2 AWB mode; auto and any mode without a case map to AWB auto.
     * applySettings never passes null here.
     */
    public static int toAwbMode(WhiteBalanceMode mode) {
        switch (mode) {
            case daylight: return CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT;
            case cloudy_daylight: return CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT;
            case fluorescent: return CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT;
            case warm_fluorescent: return CameraMetadata.CONTROL_AWB_MODE_WARM_FLUORESCENT;
            case incandescent: return CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT;
            case shade: return CameraMetadata.CONTROL_AWB_MODE_SHADE;
            case twilight: return CameraMetadata.CONTROL_AWB_MODE_TWILIGHT;
            default: return CameraMetadata.CONTROL_AWB_MODE_AUTO;
        }
    }

    /**
     * Opens the camera with the chosen preview size; the preview starts once both the camera is
     * open and the renderer has made the preview texture.
     */
    @Override
    public void setFilter(GPUImage pipeline) {
        // Closes any earlier session and device first, so a repeated call starts from a closed
        // camera.
        releaseCamera();
        try {
            if (cameraId == null)
                throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "No camera");
            SettingsHelper.getInstance().reload();
            // Setting the size makes isPreviewing true at once, before the camera is open.
            previewSize = chooseSize(previewSizes);
            GPUImageRenderer render = pipeline.renderer;
            render.flipHorizontal = false;
            render.flipVertical = false;
            Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // The sensor orientation is reduced mod 360; 90, 180 and 270 map to the matching
            // rotation, and anything else, including a missing value, gives NORMAL.
            int degrees = sensorOrientation == null ? 0 : sensorOrientation % 360;
            render.rotation = degrees == 90 ? Rotation.ROTATION_90 : degrees == 180 ? Rotation.ROTATION_180 : degrees == 270 ? Rotation.ROTATION_270 : Rotation.NORMAL;
            render.applyRotation();
            // Handed to the renderer through runOnDraw; its callback wraps the texture in a
            // Surface and then tries startPreview.
            render.runOnDraw(new PreviewConfigurer(render, previewSize.mWidth, previewSize.mHeight, new ResultCallback<SurfaceTexture>() {
                @Override
                public void onResult(SurfaceTexture texture, Throwable err) {
                    surface = new Surface(texture);
                    startPreview();
                }
            }));
            // Device callbacks run on the shared handler; onOpened stores the device and tries
            // startPreview.
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    camera = device;
                    startPreview();
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    // The device is closed and dropped, which makes startPreview and applySettings
                    // return early; the session and request stay until releaseCamera.
                    device.close();
                    camera = null;
                }

                @Override
                public void onError(CameraDevice device, int error) {
                    Log.error(TAG, "Camera error " + error);
                    device.close();
                    camera = null;
                }
            }, GlobalData.getInstance().handler);
        } catch (Exception err) {
            Log.error(TAG, "can't open the camera", err);
            // Posted to the shared handler instead of being shown from the calling thread.
            GlobalData.getInstance().handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(GlobalData.getInstance().context, "Error: Camera is not available", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    public void startPreview() {
        // Returns until both the device and the surface exist; each of the two setFilter callbacks
        // calls this.
        if (camera == null || surface == null)
            return;
        try {
            // Captured in a final local, so the session callback builds its request on the device
            // that made the session.
            final CameraDevice device = camera;
            device.createCaptureSession(Arrays.asList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession captureSession) {
                    try {
                        // The session is set before the request is built, because applyRequest,
                        // called from applySettings at the end, needs both.
                        session = captureSession;
                        request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        request.addTarget(surface);
                        loadFocusMode();
                        applySettings();
                    } catch (Exception e) {
                        Log.error(TAG, "Failed starting the preview", e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession captureSession) {
                    Log.error(TAG, "Preview session failed");
                }
            }, GlobalData.getInstance().handler);
        } catch (Exception e) {
            Log.error(TAG, "Failed creating the preview session", e);
        }
    }

    public void applyRequest() {
        // A no-op until the session is configured; values set earlier stay in the builder and go
        // out with the next call.
        if (session == null || request == null)
            return;
        try {
            // Builds a request from the builder's current values and replaces the repeating one,
            // with no capture callback.
            session.setRepeatingRequest(request.build(), null, GlobalData.getInstance().handler);
        } catch (Exception e) {
            Log.error(TAG, "Failed applying the camera settings", e);
        }
    }

    @Override
    public void releaseCamera() {
        // Closes the session before the device and ignores close errors so the remaining steps
        // still run; previewSize and surface are kept.
        if (session != null) {
            try {
                session.close();
            } catch (Exception ignored) {
            }
            session = null;
        }
        if (camera != null) {
            try {
                camera.close();
            } catch (Exception ignored) {
            }
            camera = null;
        }
        request = null;
    }
}
