package app.scanner;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.data.CameraProfile;
import app.marker.ad.ResultCallback;
import app.marker.ad.Vector3;

import com.brilanex.analyzer.JniConnector;
import com.brilanex.analyzer.camera.CameraContainer;
import com.brilanex.analyzer.gpu.GPUImage;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.utils.Devices;
import com.brilanex.app_sdk.utils.FileTools;
import com.brilanex.app_sdk.views.CropMarkerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The app's camera scanner: the camera's frames go through the GPU pipeline to
 * onFrameProcessComplete.
 */
public class ScannerFragment extends CameraScannerFragment {
    public GPUImage gpuImage;
    public ByteBuffer lastFrame;
    public int lastFrameWidth;
    public int lastFrameHeight;
    public int cropCenterX;
    public int cropCenterY;
    /**
     * Set by takePicture until a frame meets the capture condition.
     */
    public ResultCallback<ArrayList<File>> pictureCallback;
    public int detections;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mCropMarkerView = (CropMarkerView) findViewById(R.id.crop_marker);
        mCropMarkerView.markerView = findViewById(R.id.crop_marker_frame);
        gpuImage = new GPUImage(mSurfaceView, new ResultCallback<CameraProfile>() {
            @Override
            public void onResult(CameraProfile profile, Throwable error) {
                checkPicture(profile);
                onFrameProcessComplete(profile, error);
            }
        }) {
            @Override
            public void processFrame(ByteBuffer rgba, int width, int height) {
                lastFrame = rgba;
                lastFrameWidth = width;
                lastFrameHeight = height;
                super.processFrame(rgba, width, height);
            }
        };
        // The GL thread's draw pass runs the tasks queued on the renderer.
        mSurfaceView.setEGLContextClientVersion(2);
        mSurfaceView.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                gpuImage.renderer.onDrawFrame(null, 0, 0);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mSurfaceView.onResume();
        CameraContainer.getInstance().setFilter(gpuImage);
    }

    @Override
    public void onPause() {
        CameraContainer.getInstance().releaseCamera();
        mSurfaceView.onPause();
        super.onPause();
    }

    /**
     * The capture waits for the next frame, or with waitForFalse for a frame with no detection,
     * or with requiredDetections until that many frames had one (either, when both are set).
     */
    @Override
    public void takePicture(ResultCallback<ArrayList<File>> callback) {
        detections = 0;
        pictureCallback = callback;
    }

    /**
     * Run on each analysed frame: writes the pending picture when the frame meets its condition.
     */
    public void checkPicture(CameraProfile profile) {
        ResultCallback<ArrayList<File>> callback = pictureCallback;
        if (callback == null) return;
        if (profile.isMarkerDetected()) detections++;
        boolean waitForFalse = mSettingsHelper.waitForFalse;
        boolean waitForDetections = mSettingsHelper.requiredDetections > 0;
        boolean ready = !waitForFalse && !waitForDetections
                || waitForFalse && !profile.isMarkerDetected()
                || waitForDetections && detections >= mSettingsHelper.requiredDetections;
        if (!ready) return;
        pictureCallback = null;
        try {
            callback.onResult(writeReportFiles(), null);
        } catch (Exception e) {
            callback.onResult(null, e);
        }
    }

    /**
     * Photo.png (the last frame), Settings.xml (the settings file) and Engine.log, in the app's
     * folder with the device's name first, so that TempFileCleaner removes them.
     */
    public ArrayList<File> writeReportFiles() throws IOException {
        String dir = mGlobalData.getExternalAppDir();
        if (dir == null) throw new IOException("No storage");
        String prefix = dir + File.separator + Devices.getName() + "_";
        ArrayList<File> files = new ArrayList<>();
        files.add(new File(prefix + "Photo.png"));
        files.add(new File(prefix + "Settings.xml"));
        files.add(new File(prefix + "Engine.log"));
        Bitmap bitmap = Bitmap.createBitmap(lastFrameWidth, lastFrameHeight, Bitmap.Config.ARGB_8888);
        ByteBuffer frame = lastFrame.duplicate();
        frame.rewind();
        bitmap.copyPixelsFromBuffer(frame);
        try (OutputStream out = new FileOutputStream(files.get(0))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        if (!FileTools.copyFile(new File(mSettingsHelper.getPrefsFolder(), SettingsHelper.PREFERENCES_NAME + ".xml"), files.get(1))) {
            throw new IOException("Settings not copied");
        }
        try (OutputStream out = new FileOutputStream(files.get(2))) {
            out.write(JniConnector.getInstance().getCoreLogBuffer());
        }
        return files;
    }

    @Override
    public void setCropCenter(int x, int y) {
        cropCenterX = x;
        cropCenterY = y;
    }

    /**
     * Applies the camera settings, and the colour points and probe size to the engine.
     */
    @Override
    public void refreshCameraSettings() {
        CameraContainer.getInstance().applySettings();
        Vector3[] cvps = {mSettingsHelper.getPrimaryCvp(), mSettingsHelper.getSecondaryCvp(), mSettingsHelper.getTertiaryCvp(), mSettingsHelper.getFourthCvp()};
        // By axis: the four x values, then the four y values, then the four z values.
        float[] planeData = new float[12];
        for (int i = 0; i < 4; i++) {
            planeData[i] = cvps[i].x;
            planeData[4 + i] = cvps[i].y;
            planeData[8 + i] = cvps[i].z;
        }
        try {
            JniConnector.getInstance().setDetectParams(planeData, mSettingsHelper.getInt("Prob_Size", 4));
        } catch (Throwable e) {
            Log.error("JniConnector", "setDetectParams JNI error", e);
        }
    }
}
