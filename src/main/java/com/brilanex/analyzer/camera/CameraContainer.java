/*
 * Defines the camera back-end interface and a static selector that keeps one live container
 * matching apiType. getInstance releases a container of the wrong kind, then either builds the
 * Camera1 container lazily, opening and releasing the camera once, or takes the Camera2 one from
 * CameraCapabilities.getInstance. Subclasses supply the hardware operations. The base class adds
 * chooseSize, which matches requested preview sizes against getPreviewSizes or falls back to the
 * preferred resolution from SettingsHelper, and loadFocusMode, which reads a stored index into
 * FocusMode.
 */
package com.brilanex.analyzer.camera;

import android.view.MotionEvent;
import android.view.View;

import com.brilanex.analyzer.gpu.GPUImage;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.utils.Size;

import app.camera.AutoFocusHandler;
import app.camera.Camera1Container;
import app.camera.CameraCapabilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class CameraContainer {
    /**
     * Holds the container last returned by getInstance; isUsingSelectedApi reads it directly, so
     * it is null until getInstance has run.
     */
    public static CameraContainer instance;

    public enum ApiType {Camera1, Camera2}
    /**
     * A change here takes effect on the next getInstance call, which then releases the container
     * of the other type before creating or fetching the new one.
     */
    public static ApiType apiType = ApiType.Camera1;
    /**
     * Returns the one shared container for the current apiType. A container of the other API type
     * is released with releaseCamera and replaced, so switching apiType between calls never leaves two
     * live containers.
     */
    public static CameraContainer getInstance() {
        switch (apiType) {
            case Camera1:
                if (instance != null && !(instance instanceof Camera1Container)) {
                    instance.releaseCamera();
                    instance = null;
                }

                if (instance == null) {
                    // Lazily create the shared Camera1 container
                    if (Camera1Container.sharedInstance == null) {
                        Camera1Container container = Camera1Container.sharedInstance = new Camera1Container();
                        try {
                            container.autoFocusHandler = new AutoFocusHandler();
                            // The camera is opened and then releaseCamera is called straight away. If
                            // either step throws, the error is only logged, and the container is
                            // still stored and returned.
                            Camera1Container.sharedInstance.openCamera();
                            Camera1Container.sharedInstance.releaseCamera();
                        } catch (Exception e) {
                            Log.error("Camera1Container", "Camera failed to open", e);
                        }
                    }
                    instance = Camera1Container.sharedInstance;
                }
                break;
            case Camera2:
                // Same replacement rule as the Camera1 branch: a container of any other class is
                // released before the Camera2 one is taken.
                if (instance != null && !(instance instanceof CameraCapabilities)) {
                    instance.releaseCamera();
                    instance = null;
                }
                if (instance == null) {
                    // The Camera2 container is not built here; it comes from CameraCapabilities'
                    // own accessor.
                    instance = CameraCapabilities.getInstance();
                }
                break;
        }
        return instance;
    }
    /**
     * loadFocusMode stores these as ordinal indices, so the order matters: auto is 0 and infinity
     * is 1.
     */
    public enum FocusMode {auto, infinity;}
    public enum WhiteBalanceMode { auto, daylight, cloudy_daylight, fluorescent, warm_fluorescent, incandescent, shade, twilight }

    public abstract float getFocalLength();
    public abstract Size[] getPreviewSizes();
    public abstract void releaseCamera();
    public abstract int getZoom();
    public abstract void setZoom(int zoomParam);
    public abstract int getExposureCompensation();
    public abstract void setExposureCompensation(int value);
    public abstract int getMinExposure();
    public abstract int getOrientation();
    public abstract void onTouchFocus(View previewScreen, MotionEvent motionEvent);
    public abstract boolean isFocusSupported();
    public abstract void setFocusMode(FocusMode focusMode);
    public abstract void setFilter(GPUImage pipeline);
    public abstract int getMaxExposure();
    public abstract int getPreviewWidth();
    public abstract int getPreviewHeight();
    public abstract boolean isTorchOn();
    public abstract WhiteBalanceMode getWhiteBalance();
    public abstract boolean applySettings();
    public abstract boolean isPreviewing();

    /**
     * Returns the first entry of sizes, in the caller's order, that equals a supported preview
     * size. If sizes is null or none match, it falls back to a search over the camera's own sizes.
     * getPreviewSizes must return a non-null array, because both loops and the final fallback read
     * it.
     */
    public Size chooseSize(Size[] sizes) {
        Size[] supportedPreviewSizes = getPreviewSizes();
        Size size = null;

        if (sizes != null)
            for (Size requestedSize : sizes) {
                for (Size supportedSize : supportedPreviewSizes) {
                    if (requestedSize.equals(supportedSize)) {
                        size = requestedSize;
                        break;
                    }
                }
                // Leaves the outer loop at the first match, so sizes earlier in the requested
                // array win over later ones.
                if (size != null) break;

            }

        if (size == null) { // No requested size is supported: pick among the camera's sizes
            int preferredResolutionHeight = SettingsHelper.getInstance().getPreferredHeight();
            int preferredResolutionWidth = SettingsHelper.getInstance().getPreferredWidth();
            // With a 0x0 ratio, the mWidth == 0 test below short-circuits, so every supported size
            // is sorted only by the preferred resolution.
            Size aspectRatioSize = new Size(0, 0);

            List<Size> bigEnough = new ArrayList<>();
            List<Size> smallEnough = new ArrayList<>();

            for (Size option : supportedPreviewSizes) {
                if (option.mWidth <= Integer.MAX_VALUE && option.mHeight <= Integer.MAX_VALUE)
                    //filter sizes according to target aspect ratio
                    if ((aspectRatioSize.mWidth == 0) || (option.mHeight == option.mWidth * aspectRatioSize.mHeight / aspectRatioSize.mWidth)) {
                        // Both dimensions must reach the preference. With preferred 1280x720, a
                        // 1024x768 size fails on width and goes to smallEnough.
                        if (option.mWidth >= preferredResolutionWidth &&
                                option.mHeight >= preferredResolutionHeight) {
                            bigEnough.add(option);
                        } else {
                            smallEnough.add(option);
                        }
                    }
            }
            if (bigEnough.size() > 0) {
                // The smallest size that meets the preferred resolution. With preferred 1280x720
                // and supported 1920x1080, 1280x720 and 640x480, the result is 1280x720.
                size = Collections.min(bigEnough, new Size.CompareSizesByArea());
            } else if (smallEnough.size() > 0) {
                // When nothing meets the preference, the largest supported size by area is taken
                // instead.
                size = Collections.max(smallEnough, new Size.CompareSizesByArea());
            } else {
                // Reached only when no supported size passed the filters; the first size the
                // camera lists is then used.
                Log.error("CameraContainer", "Couldn't find any suitable preview size");
                size = supportedPreviewSizes[0];
            }
        }
        // The prefix depends on reference equality. It reads "Temp p" only when the caller passed
        // the very array object the camera reports, and "Camera p" otherwise.
        Log.debug("CameraContainer", (supportedPreviewSizes == sizes ? "Temp p" : "Camera p") + "review size chosen: " + "width=" + size.mWidth + " height=" + size.mHeight);
        return size;
    }

    /**
     * Reads the focus mode index from a key chosen by useCamera2, with "1" (infinity) as the
     * default. A non-numeric or out-of-range value, such as "5", throws; the key is then reset to
     * "1" and infinity is applied. setFocusMode is called in every case.
     */
    public void loadFocusMode() {
        SettingsHelper settings = SettingsHelper.getInstance();
        FocusMode focusMode = FocusMode.infinity;
        String key = settings.useCamera2() ? "c2_focus_mode" : "focus_mode";

        try {
            int stored = Integer.parseInt(settings.getPreferences().getString(key, "1"));
            focusMode = FocusMode.values()[stored];
        } catch (Exception e) {
            e.printStackTrace();
            settings.getPreferences().edit().putString(key, "1").apply();
        }
        setFocusMode(focusMode);
    }

    /**
     * Compares the held instance's class with the useCamera2 setting, not with apiType. It returns
     * false while instance is null.
     */
    public boolean isUsingSelectedApi() {
        SettingsHelper settings = SettingsHelper.getInstance();
        return CameraContainer.instance instanceof Camera1Container && !settings.useCamera2()
                || CameraContainer.instance instanceof CameraCapabilities && settings.useCamera2();
    }
}
