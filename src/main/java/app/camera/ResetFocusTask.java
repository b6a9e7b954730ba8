/*
 * Switches the camera's focus mode on the shared handler and restarts or stops the autofocus loop
 * to match. It first removes any pending focus pass, then checks the requested mode against the
 * focus modes in the cached Camera1Container parameters; only auto and infinity can ever count as
 * available. A supported mode is set on fresh camera parameters and applied through the container.
 * For auto, any running focus is cancelled and the loop is posted again; for infinity the loop
 * stays stopped.
 */
package app.camera;

import android.hardware.Camera;

import app.marker.ad.ResultCallback;

import com.brilanex.analyzer.camera.CameraContainer;
import com.brilanex.app_sdk.loggers.Log;

import java.util.LinkedList;
import java.util.List;

public class ResetFocusTask implements Runnable {
	//---------------------------------------------------------------------------------------------
	public final AutoFocusHandler handler;
	public final ResultCallback<Boolean> callback;
	public final CameraContainer.FocusMode mode;
	//---------------------------------------------------------------------------------------------
	public ResetFocusTask(AutoFocusHandler handler, CameraContainer.FocusMode mode, ResultCallback<Boolean> callback){
		this.handler = handler;
		this.mode = mode;
		this.callback = callback;
	}

	@Override
	public void run() {

		handler.globalData.handler.removeCallbacks(handler.focusRunnable);
		// With no camera the callback is not called.
		if (handler.camera == null) {
			return;
		}

		Throwable error = null;

		try {
			// CameraContainer.getInstance() must be a Camera1Container, or the cast throws and is
			// reported as an error.
			final Camera1Container container = (Camera1Container)CameraContainer.getInstance();

			List<String> supportedModes = container.parameters.getSupportedFocusModes();
			LinkedList<CameraContainer.FocusMode> availableModes = new LinkedList<>();
			if (supportedModes != null) {
				for (CameraContainer.FocusMode focusMode : CameraContainer.FocusMode.values()) {
					switch (focusMode) {
						case auto:
							if (supportedModes.contains("auto")) {
								availableModes.add(focusMode);
							}
							break;
						case infinity:
							if (supportedModes.contains("infinity")) {
								availableModes.add(focusMode);
							}
							break;
					}
				}
			}
			if (availableModes.contains(mode)) {
				final Camera.Parameters params = handler.camera.getParameters();
				switch (mode) {
					case auto:
						params.setFocusMode("auto");
						break;
					case infinity:
						params.setFocusMode("infinity");
						break;
				}

				container.applyParameters(params);
				if (mode == CameraContainer.FocusMode.auto) {
					handler.camera.cancelAutoFocus();
					handler.globalData.handler.post(handler.focusRunnable);
				}

			}
		} catch (Exception err) {
			String msg = err.getMessage();
			if (msg == null || !msg.contains("release()")) {
				Log.error(handler.logTag, "resetFocus error", err);
			}
			error = err;
		}
		if (callback != null) {
			// True only means nothing threw; an unsupported mode leaves the camera unchanged and
			// still reports true.
			callback.onResult(error == null, error);
		}

	}
}
