/*
 * Loads the native analyzer library once, when the class is first used, and logs a failed load
 * instead of throwing, so the class still loads without it. Callers get the shared instance from
 * getInstance and can probe with checkAvailable before calling the native methods.
 */
package com.brilanex.analyzer;

import com.brilanex.app_sdk.loggers.Log;

import java.nio.ByteBuffer;

public class JniConnector {
	
	static {
		try {		   
		    System.loadLibrary("BrilanexAnalyzer");
		} 
		catch (UnsatisfiedLinkError ulue) {
			Log.error("JniConnector", "Native code library failed to load.\n" + ulue);
		}
	}

	public static JniConnector instance;
	
	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static JniConnector getInstance() {
		if (instance == null) {
			instance = new JniConnector();	
		}		
		
		return instance;
	}
			
	public final native boolean isAvailable();	
	public final native void analyzeBuffer(ByteBuffer image, ByteBuffer resultBuffer, int[] results, int width, int height, boolean swapRB);
	public final native void analyzeProcessedBuffer(ByteBuffer processedBuffer, ByteBuffer resultBuffer, int[] results, int width, int height);
	public final native void setDetectParams(float[] params, int length);
	public native String getCompilationType();
				
	// For Logs
	public final native int getCoreLogBufferSize(ByteBuffer resultBuffer);
	public final native byte[] getCoreLogBuffer();
		
	// Native calls fail when the library could not be loaded, so any error means unavailable
	public boolean checkAvailable(){
		// Stays false when the native call throws, so callers get false instead of an error.
		boolean result = false;
		try {
			result = isAvailable();
		}
		catch (Throwable e) {
			Log.error("JniConnector", "analyzeBuffer JNI error", e);
		}
			
		return result;
	}
	
	public final native void destroy();
}
