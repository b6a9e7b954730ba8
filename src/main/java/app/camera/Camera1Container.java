/*
 * Wraps a legacy android.hardware.Camera as the source for a GPU preview pipeline. setFilter makes
 * up to ten attempts to open the camera. Each attempt sets the renderer's rotation, has the
 * renderer hand back a SurfaceTexture to attach as the preview target, and starts the preview. The
 * cached parameters field is what the getters read and what the setters change and then push
 * through applyParameters. Focus changes go through ResetFocusTask and the AutoFocusHandler, which
 * openCamera hands the opened camera, so autoFocusHandler must be assigned before setFilter runs.
 */
package app.camera;

import app.sdk.capture.gpu.GPUImageRenderer;
import app.sdk.capture.gpu.PreviewConfigurer;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import app.marker.ad.ResultCallback;

import com.brilanex.analyzer.camera.CameraContainer;
import com.brilanex.analyzer.gpu.GPUImage;
import com.brilanex.analyzer.gpu.Rotation;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.utils.Area;
import com.brilanex.app_sdk.utils.Size;

import java.util.ArrayList;
import java.util.List;

public class Camera1Container extends CameraContainer {
    //---------------------------------------------------------------------------------------------
    public static Camera1Container sharedInstance;
    /**
     * Default preview sizes, largest first. getPreviewSizes returns them while nothing is
     * previewing, and openCamera passes them to chooseSize.
     */
    public Size [] previewSizes = new Size [] {
            new Size(1920, 1080),
            new Size(1280, 960),
            new Size(1024, 768),
            new Size(960, 720)
    };
    //---------------------------------------------------------------------------------------------
    public android.hardware.Camera camera;
    /** The id that openCamera opened. */
    public int cameraId;
    /**
     * Cached camera parameters shared by the getters and setters. It can hold values the camera
     * refused, because applyParameters caches before applying.
     */
    public Camera.Parameters parameters;
    /**
     * Must be non-null before openCamera, which hands it the opened camera; setFocusMode does
     * nothing while it is null.
     */
    public AutoFocusHandler autoFocusHandler;
    //---------------------------------------------------------------------------------------------
    @Override
    public Size[] getPreviewSizes() {
        Size [] ret;
        // While previewing, the list is built from the camera's supported sizes; otherwise the
        // default array itself is returned, not a copy.
        if (isPreviewing()) {
            List<Camera.Size> list = this.parameters.getSupportedPreviewSizes();
            ret = new Size[list.size()];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = new Size(list.get(i).width, list.get(i).height);
            }
        }
        else
            ret = this.previewSizes;
        return ret;
    }
    @Override
    public int getZoom() {
        // This and the numeric getters that follow return 0 when no parameters are cached.
        return isPreviewing() ? this.parameters.getZoom() : 0;
    }
    @Override
    public void setZoom(int zoom) {
        // Setters are ignored until a camera has been opened; otherwise the change goes into the
        // cache and is pushed to the camera.
        if (!isPreviewing())
            return;
        this.parameters.setZoom(zoom);
        applyParameters(this.parameters);
    }
    @Override
    public int getExposureCompensation() {
        return isPreviewing() ? this.parameters.getExposureCompensation() : 0;
    }
    @Override
    public void setExposureCompensation(int value) {
        if (!isPreviewing())
            return;
        this.parameters.setExposureCompensation(value);
        applyParameters(this.parameters);
    }
    @Override
    public float getFocalLength() {
        return isPreviewing() ? this.parameters.getFocalLength() : 0;
    }
    @Override
    public int getMaxExposure() {
        return isPreviewing() ? this.parameters.getMaxExposureCompensation() : 0;
    }
    @Override
    public int getMinExposure() {
        return isPreviewing() ? this.parameters.getMinExposureCompensation() : 0;
    }
    @Override
    public int getPreviewHeight() {
        return isPreviewing() ? this.parameters.getPreviewSize().height : 0;
    }
    @Override
    public int getOrientation() {
        if (!isPreviewing())
            return 0;
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(this.cameraId, info);
        return info.orientation;
    }
    @Override
    public int getPreviewWidth() {
        return isPreviewing() ? this.parameters.getPreviewSize().width : 0;
    }
    @Override
    public WhiteBalanceMode getWhiteBalance() {
        // A mode not listed here, or none at all, yields null, which applySettings treats as a
        // reason to leave white balance alone.
        if (isPreviewing() && this.parameters.getWhiteBalance() != null) {
            switch (this.parameters.getWhiteBalance()) {
                case android.hardware.Camera.Parameters.WHITE_BALANCE_AUTO:
                    return WhiteBalanceMode.auto;
                case android.hardware.Camera.Parameters.WHITE_BALANCE_DAYLIGHT:
                    return WhiteBalanceMode.daylight;
                case android.hardware.Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT:
                    return WhiteBalanceMode.cloudy_daylight;
                case Camera.Parameters.WHITE_BALANCE_FLUORESCENT:
                    return WhiteBalanceMode.fluorescent;
                case android.hardware.Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT:
                    return WhiteBalanceMode.warm_fluorescent;
                case android.hardware.Camera.Parameters.WHITE_BALANCE_INCANDESCENT:
                    return WhiteBalanceMode.incandescent;
                case android.hardware.Camera.Parameters.WHITE_BALANCE_SHADE:
                    return WhiteBalanceMode.shade;
                case android.hardware.Camera.Parameters.WHITE_BALANCE_TWILIGHT:
                    return WhiteBalanceMode.twilight;
            }
        }
        return null;
    }
    /////////////////////////////////
    @Override
    public boolean isTorchOn() {
        return isPreviewing() && Camera.Parameters.FLASH_MODE_TORCH.equals(this.parameters.getFlashMode());
    }
    @Override
    public boolean isPreviewing() {
        // releaseCamera clears camera but not parameters, so this stays true after a release.
        return this.parameters != null;
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public boolean isFocusSupported() {
        if (!isPreviewing())
            return false;
        // True only when the list contains "auto"; a device that reports no list counts as
        // unsupported.
        List<String> list = this.parameters.getSupportedFocusModes();
        return list != null && list.contains("auto");
    }
    @Override
    public void setFocusMode(FocusMode focusMode) {
        if (autoFocusHandler != null) {
            final ResultCallback<Boolean> callback = new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean result, Throwable err) {

                }

            };



            // The ResetFocusTask runs on the shared handler 100 ms later and reads fresh camera
            // parameters at that point. The callback ignores its result, so failures reach only
            // the task's log.
            autoFocusHandler.globalData.handler.postDelayed(new ResetFocusTask(autoFocusHandler, focusMode, callback), 100);
        }
    }
    /////////////////////////////////////
    @Override
    public void onTouchFocus(View v, MotionEvent event) {
        List<Area> areas;
        if (v != null && event != null) {
            areas = new ArrayList<Area>(1);
            // The axes are swapped: touch y becomes the area's x, and the mirrored touch x becomes
            // its y, each scaled to 0..2000 across the view.
            double yCenter = event.getX();
            double xCenter = event.getY();
            int width = v.getWidth();
            int height = v.getHeight();
            xCenter = xCenter / height * 2000d;
            yCenter = width - yCenter;
            yCenter = yCenter / width * 2000d;
            // Clamping to 50..1950 keeps the 100-unit square inside the camera's -1000..1000 area
            // range after the 1000 shift. For example, on a 1080x1920 view a touch at (270, 960)
            // gives xCenter 1000 and yCenter 1500, so the rect is (-50, 450, 50, 550).
            if (xCenter < 50)
                xCenter = 50;
            else if (xCenter > 1950)
                xCenter = 1950;
            if (yCenter < 50)
                yCenter = 50;
            else if (yCenter > 1950)
                yCenter = 1950;
            Rect rect = new Rect((int)(xCenter - 1000) - 50, (int)(yCenter - 1000) - 50, (int)(xCenter - 1000) + 50, (int)(yCenter - 1000) + 50);
            areas.add(new Area(rect, 1000));
            // Restarts the autofocus loop in auto mode; its next pass uses the area applied below.
            setFocusMode(FocusMode.auto);
        }
        else {
            // Without a touch the areas become null, which hands the choice of focus and metering
            // areas back to the camera, and the stored focus mode is reloaded.
            areas = null;
            loadFocusMode();
        }
        if (isPreviewing()) {
            // Focus and metering areas are set on the same cached object and pushed twice, and the
            // second push carries both.
            this.parameters.setFocusAreas(toCameraAreas(areas));
            applyParameters(this.parameters);
        }
        if (isPreviewing()) {
            this.parameters.setMeteringAreas(toCameraAreas(areas));
            applyParameters(this.parameters);
        }
    }
    public final List<Camera.Area> toCameraAreas(List<Area> areas) {
        // Null stays null so callers can clear the areas; otherwise each Area's rect and weight
        // are copied into a Camera.Area.
        if (areas == null)
            return null;
        ArrayList<Camera.Area> list = new ArrayList<Camera.Area>(areas.size());
        for (Area area : areas)
            list.add(new Camera.Area(area.rect, area.weight));
        return list;
    }
    public void applyParameters(Camera.Parameters parameters) {
        // The cache is updated before the camera is touched. Getters therefore report the
        // requested values even with no camera, or when setParameters throws, which is dropped
        // here.
        this.parameters = parameters;
        if (this.camera != null) {
            try {
                this.camera.setParameters(parameters);
            }
            catch (Throwable ignored) {
            }
        }
    }
    @Override
    public boolean applySettings() {
        // Needs an open camera, and starts from the camera's current parameters rather than the
        // cache.
        if (this.camera == null)
            return false;
        Camera.Parameters p = null;
        try {
            SettingsHelper settings = SettingsHelper.getInstance();
            p = this.camera.getParameters();
            if (p == null)
                throw new Exception("camera.getParameters() returned null");
            // The current mode comes from the cache via getWhiteBalance. The preference is applied
            // only when that mode is known, the preference is set, and the two differ.
            WhiteBalanceMode wb = getWhiteBalance();
            WhiteBalanceMode prefWb = settings.getWhiteBalanceMode();
            if (wb != null && wb != prefWb && prefWb != null) {
                switch (prefWb) {
                    case auto: p.setWhiteBalance(android.hardware.Camera.Parameters.WHITE_BALANCE_AUTO); break;
                    case cloudy_daylight: p.setWhiteBalance(android.hardware.Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT); break;
                    case daylight: p.setWhiteBalance(android.hardware.Camera.Parameters.WHITE_BALANCE_DAYLIGHT); break;
                    case fluorescent: p.setWhiteBalance(android.hardware.Camera.Parameters.WHITE_BALANCE_FLUORESCENT); break;
                    case incandescent: p.setWhiteBalance(android.hardware.Camera.Parameters.WHITE_BALANCE_INCANDESCENT); break;
                    case shade: p.setWhiteBalance(android.hardware.Camera.Parameters.WHITE_BALANCE_SHADE); break;
                    case twilight: p.setWhiteBalance(android.hardware.Camera.Parameters.WHITE_BALANCE_TWILIGHT); break;
                    case warm_fluorescent: p.setWhiteBalance(android.hardware.Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT); break;
                }
            }
            if (p.isZoomSupported()) {
                int zoom = p.getZoom();
                int pref = (int) settings.getZoom();
                // A preferred zoom above the maximum is clamped and written back. For example, a
                // preference of 40 with a maximum of 30 sets 30 on both the camera and the
                // settings.
                if (pref > p.getMaxZoom()) {
                    pref = p.getMaxZoom();
                    settings.setZoom(pref);
                }
                if (zoom != pref)
                    p.setZoom(pref);
            }
            // Compares against a string resource id, not text; in that mode exposure compensation
            // is reset to 0.
            if (settings.exposureMode == R.string.disabled_capital)
                p.setExposureCompensation(0);
            settings.syncPreferences();
            SharedPreferences sp = settings.getPreferences();
            // On unless the preference is stored as false. The minimum is read under either of two
            // key spellings, and "0" is used when neither exists.
            if (sp.getBoolean("set_sharpness_to_minimum", true)) {
                String v = p.get("min-sharpness");
                if (v == null)
                    v = p.get("sharpness-min");
                if (v == null)
                    v = "0";
                p.set("sharpness", v);
            }
            // The cache takes p even if the camera then refuses it, in which case the method
            // reports false.
            this.parameters = p;
            if (this.camera != null) {
                try {
                    this.camera.setParameters(p);
                }
                catch (Throwable refused) {
                    return false;
                }
            }
            return true;
        }
        catch (Throwable err) {
            // Any other failure, including a null from getParameters, is printed and reported as
            // false.
            err.printStackTrace();
        }
        return false;
    }

    @Override
    public void setFilter(GPUImage pipeline){
        // Up to ten attempts. Each starts by releasing whatever camera the last attempt left open,
        // and a success breaks out of the loop.
        for (int i = 10; i > 0; i--) {
            try {
                releaseCamera();
                openCamera();
                // Settings are reloaded and the focus mode restored on each attempt, after
                // openCamera has set the preview size.
                SettingsHelper.getInstance().reload();
                loadFocusMode();
                GLSurfaceView view = pipeline.glSurfaceView;
                GPUImageRenderer render = pipeline.renderer;

                if (view != null)
                    view.setRenderMode(android.opengl.GLSurfaceView.RENDERMODE_CONTINUOUSLY);

                render.flipHorizontal = false;
                render.flipVertical = false;
                int degrees;
                android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
                android.hardware.Camera.getCameraInfo(this.cameraId, info);
                // Both branches reduce to orientation mod 360, so the renderer turns by the sensor
                // orientation. For example, a back camera at 90 gives 450 % 360 = 90 and
                // ROTATION_90, while any value that is not a multiple of 90 stays NORMAL.
                if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT)
                    degrees = info.orientation;
                else
                    degrees = info.orientation + 360;
                degrees = degrees % 360;
                Rotation rotation = Rotation.NORMAL;
                switch (degrees) {
                    case 90: rotation = Rotation.ROTATION_90; break;
                    case 180: rotation = Rotation.ROTATION_180; break;
                    case 270: rotation = Rotation.ROTATION_270; break;
                }
                render.rotation = rotation;
                render.applyRotation();
                int width = isPreviewing() ? this.parameters.getPreviewSize().width : 0;
                int height = isPreviewing() ? this.parameters.getPreviewSize().height : 0;
                // The renderer runs PreviewConfigurer through runOnDraw. The callback reads the
                // camera field when it fires, so the texture goes to the camera open at that
                // moment.
                render.runOnDraw(new PreviewConfigurer(render, width, height, new ResultCallback<SurfaceTexture>() {
                    @Override
                    public void onResult(SurfaceTexture texture, Throwable err) {
                        try {
                            camera.setPreviewTexture(texture);
                        } catch (Exception err2) {
                            Log.error("Camera1Container", "Failed to setPreviewTexture", err2);
                        }

                    }
                }));
                this.camera.startPreview();
                break;
            } catch (Exception err) {
                // A failed attempt releases the camera so the next one starts closed; after ten
                // failures camera is null.
                Log.error("CameraInput", "can't init mCamera", err);
                releaseCamera();
            }
        }
        if (this.camera == null) {
            GlobalData.getInstance().handler.post(new Runnable() {
                @Override
                public void run() {
                    android.widget.Toast.makeText(GlobalData.getInstance().context, "Error: Camera is not available", android.widget.Toast.LENGTH_LONG).show();
                }
            });
        }

    }
    @Override
    public void releaseCamera() {
        // Each step has its own try, so a failure in one does not skip the later ones. The preview
        // callback is cleared before the preview stops and the camera is released, and errors
        // whose message mentions release() are not logged.
        if (this.camera != null) {
            try {
                this.camera.setPreviewCallback(null);
            }
            catch (Exception err) {
                String msg = err.getMessage();
                if (msg == null || !msg.contains("release()"))
                    Log.error("Camera1Container", "CameraContainer.releaseCamera()", err);
            }
            try {
                this.camera.stopPreview();
            }
            catch (Exception err)
            {
                String msg = err.getMessage();
                if (msg == null || !msg.contains("release()"))
                    Log.error("Camera1Container", "CameraContainer.releaseCamera()", err);
            }
            try {
                this.camera.release();
            }
            catch (Exception err) {
                String msg = err.getMessage();
                if (msg == null || !msg.contains("release()"))
                    Log.error("Camera1Container", "CameraContainer.releaseCamera()", err);
            }
            // Nulled even when a step threw, so a later open never reuses this object.
            this.camera = null;
        }
    }
    //---------------------------------------------------------------------------------------------
    public final void openCamera () {
        int cameraCount = android.hardware.Camera.getNumberOfCameras();
        android.hardware.Camera openedCamera = null;
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        // The first back-facing camera is opened. Any exception stops the scan of further ids.
        for (int i = 0; i < cameraCount && openedCamera == null; i++){
            try {
                android.hardware.Camera.getCameraInfo(i, info);
                if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK)
                    openedCamera = android.hardware.Camera.open(this.cameraId = i);
            } catch (Exception err) { break; }
        }
        // Falls back to camera 0 when no back-facing camera was opened. With no cameras at all,
        // openedCamera stays null and the next line throws, which setFilter catches as a failed
        // attempt.
        if (openedCamera == null && cameraCount > 0)
            openedCamera = Camera.open(this.cameraId = 0);
        this.camera = openedCamera;
        android.hardware.Camera.Parameters parameters = openedCamera.getParameters();

        Size size = chooseSize(previewSizes);
        parameters.setPreviewSize(size.mWidth, size.mHeight);

        this.parameters = parameters;
        if (this.camera != null) {
            try {
                this.camera.setParameters(parameters);
            }
            catch (Throwable ignored) {
            }
        }
        // Gives the autofocus loop and ResetFocusTask the newly opened camera. It throws if
        // autoFocusHandler is null, which setFilter then treats as a failed attempt.
        this.autoFocusHandler.camera = this.camera;

    }

}
