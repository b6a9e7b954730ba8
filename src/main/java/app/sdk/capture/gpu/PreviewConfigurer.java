package app.sdk.capture.gpu;

import android.graphics.SurfaceTexture;

import app.marker.ad.ResultCallback;

/**
 * Run on the renderer's draw pass: makes the preview texture of the given size, keeps it on the
 * renderer and hands it to the camera through the callback.
 */
public class PreviewConfigurer implements Runnable {
    public final GPUImageRenderer renderer;
    public final int width;
    public final int height;
    public final ResultCallback<SurfaceTexture> callback;

    public PreviewConfigurer(GPUImageRenderer renderer, int width, int height, ResultCallback<SurfaceTexture> callback) {
        this.renderer = renderer;
        this.width = width;
        this.height = height;
        this.callback = callback;
    }

    @Override
    public void run() {
        SurfaceTexture texture = new SurfaceTexture(0);
        texture.setDefaultBufferSize(width, height);
        renderer.surfaceTexture = texture;
        callback.onResult(texture, null);
    }
}
