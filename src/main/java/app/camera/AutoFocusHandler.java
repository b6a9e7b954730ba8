/*
 * Runs a repeating autofocus loop on the shared GlobalData handler. Posting focusRunnable starts a
 * focus pass on the camera. The callback then schedules the next pass, 5 s after a successful
 * focus or 1 s after a failed one. The loop stops when camera is null or when focusRunnable is
 * removed from the handler.
 */
package app.camera;

import android.hardware.Camera;

import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.loggers.Log;

public class AutoFocusHandler {

	public final String logTag = AutoFocusHandler.class.getName();
    public GlobalData globalData = GlobalData.getInstance();
	public Camera camera;
	


	
	public final Runnable focusRunnable = new Runnable() {
		
		public final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
			
			
			@Override
			public void onAutoFocus(final boolean success, Camera camera) {
				try {
					Camera.Parameters params = camera.getParameters();
			    	if (params.isAutoExposureLockSupported()) {
			    		params.setAutoExposureLock(true);
						camera.setParameters(params);
						params = camera.getParameters();
						params.setAutoExposureLock(false);
						camera.setParameters(params);
					}
					globalData.handler.postDelayed(focusRunnable, success ? 5000 : 1000);
				} catch (Exception err) {Log.error(logTag, "onAutoFocus error", err);}
			}
		};
		
		
		@Override
		public void run() {
			if (camera != null) {
				// Drops any queued run, so posting focusRunnable directly never leaves two loops
				// scheduled.
				globalData.handler.removeCallbacks(focusRunnable);
				try {
					camera.autoFocus(autoFocusCallback);
				} catch (Exception err) {
					String msg = err.getMessage();
			    	if (msg == null || !msg.contains("release()")) {
			    		Log.error(logTag, "Camera1AutoFocusHandler.run", err);
			    	}
				}
			}
		}
	};

}
