package app.sdk.capture.gpu;

import android.graphics.SurfaceTexture;

import com.brilanex.analyzer.gpu.GPUImage;
import com.brilanex.analyzer.gpu.Rotation;

import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * Stand-in for the GL renderer of the camera preview (see README): it draws nothing. Each draw
 * pass runs the tasks queued with runOnDraw, then hands the frame's RGBA pixels to the pipeline.
 */
public class GPUImageRenderer {
    public final GPUImage pipeline;
    public final LinkedList<Runnable> runOnDraw = new LinkedList<>();
    public boolean flipHorizontal;
    public boolean flipVertical;
    public Rotation rotation = Rotation.NORMAL;
    /**
     * The rotation the frames are turned by, set by applyRotation.
     */
    public Rotation appliedRotation = Rotation.NORMAL;
    public SurfaceTexture surfaceTexture;

    public GPUImageRenderer(GPUImage pipeline) {
        this.pipeline = pipeline;
    }

    public void applyRotation() {
        appliedRotation = rotation;
    }

    public void runOnDraw(Runnable runnable) {
        synchronized (runOnDraw) {
            runOnDraw.add(runnable);
        }
    }

    /**
     * One draw pass: the queued tasks, then the frame (when there is one) to the pipeline.
     */
    public void onDrawFrame(ByteBuffer rgba, int width, int height) {
        while (true) {
            Runnable task;
            synchronized (runOnDraw) {
                task = runOnDraw.poll();
            }
            if (task == null) break;
            task.run();
        }
        if (rgba != null) {
            pipeline.processFrame(rgba, width, height);
        }
    }
}
