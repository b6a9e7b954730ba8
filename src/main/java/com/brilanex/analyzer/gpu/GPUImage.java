package com.brilanex.analyzer.gpu;

import android.opengl.GLSurfaceView;

import app.data.CameraProfile;
import app.marker.ad.ResultCallback;
import app.sdk.capture.gpu.GPUImageRenderer;

import com.brilanex.analyzer.JniConnector;
import com.brilanex.app_sdk.loggers.Log;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The frame pipeline: each RGBA frame goes through the native engine and a barcode reader, and
 * the outcome reaches the listener as a CameraProfile.
 */
public class GPUImage {
    public static final String TAG = "GPUImage";
    public GLSurfaceView glSurfaceView;
    public GPUImageRenderer renderer;
    public ResultCallback<CameraProfile> listener;
    public ByteBuffer resultBuffer;

    public GPUImage(GLSurfaceView glSurfaceView, ResultCallback<CameraProfile> listener) {
        this.glSurfaceView = glSurfaceView;
        this.listener = listener;
        this.renderer = new GPUImageRenderer(this);
    }

    /**
     * Fills the profile of one frame: engineValues are the engine's 33 values, engineLog its log,
     * barcodeText and barcodeFormat a barcode's text and format. startMillis is when the frame
     * came, analysisStartMillis when its analysis began and analysisEndMillis when it ended.
     */
    public void processFrame(ByteBuffer rgba, int width, int height) {
        CameraProfile profile = new CameraProfile();
        profile.startMillis = System.currentTimeMillis();
        if (!rgba.isDirect()) {
            ByteBuffer direct = ByteBuffer.allocateDirect(rgba.remaining());
            direct.put(rgba.duplicate()).flip();
            rgba = direct;
        }
        if (resultBuffer == null || resultBuffer.capacity() < rgba.capacity()) {
            resultBuffer = ByteBuffer.allocateDirect(rgba.capacity());
        }
        int[] values = new int[33];
        profile.analysisStartMillis = System.currentTimeMillis();
        JniConnector connector = JniConnector.getInstance();
        connector.analyzeProcessedBuffer(rgba, resultBuffer, values, width, height);
        profile.engineValues = values;
        profile.engineLog = new String(connector.getCoreLogBuffer(), StandardCharsets.UTF_8);
        // the engine found the grid's colour points when any of its cells has a colour
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                profile.isCalibrated |= values[8 * r + c] != 0;
            }
        }
        readBarcode(profile, rgba, width, height);
        profile.analysisEndMillis = System.currentTimeMillis();
        if (listener != null) {
            listener.onResult(profile, null);
        }
    }

    public void readBarcode(CameraProfile profile, ByteBuffer rgba, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int p = i * 4;
            pixels[i] = 0xFF000000 | (rgba.get(p) & 0xFF) << 16 | (rgba.get(p + 1) & 0xFF) << 8 | (rgba.get(p + 2) & 0xFF);
        }
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
            profile.barcodeText = result.getText();
            profile.barcodeFormat = result.getBarcodeFormat().toString();
        } catch (Exception e) {
            Log.debug(TAG, "no barcode in frame");
        }
    }
}
