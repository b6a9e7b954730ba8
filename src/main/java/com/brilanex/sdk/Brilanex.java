package com.brilanex.sdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import app.marker.ad.ResultCallback;

import com.brilanex.analyzer.camera.CameraContainer;
import com.brilanex.app_sdk.data.DataManager;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.loggers.Log;
import com.galnelia.mimo.BuildConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The SDK's entry point: init sets up the process-wide state, then the scanner and the ad screens
 * can run.
 */
public class Brilanex {
    public static final String TAG = "Brilanex";
    public static Brilanex instance;

    /**
     * Sent with every ad request as customLabel.
     */
    public String customAdLabel = "";
    /**
     * A view of the app's, laid over the scanner.
     */
    public View overlayView;
    public boolean isDefaultScannerCallback = true;
    public BrilanexScannerCallback brilanexScannerCallback;
    public BrilanexMarkerContentCallback brilanexMarkerContentCallback;

    /**
     * Used when the app sets no scanner callback: it only logs what was read.
     */
    public final BrilanexScannerCallback defaultScannerCallback = new BrilanexScannerCallback() {
        @Override
        public void onMarkerDetect(String serial, String cmsJson, String error) {
            Log.info(TAG, "onMarkerDetect serial=" + serial + " value=" + cmsJson + " error=" + error);
        }
    };

    /**
     * Creates the process-wide state for the app: GlobalData, the settings with the app's id and
     * token, the image loader and the data manager, which starts loading the app's data. The
     * callback is posted to the main thread when this is done.
     */
    public static synchronized void init(Application application, int appId, String appToken, final ResultCallback<Void> callback) {
        GlobalData globalData = new GlobalData();
        globalData.context = application;
        globalData.handler = new Handler(Looper.getMainLooper());
        GlobalData.instance = globalData;
        instance = new Brilanex();

        SettingsHelper.instance = new SettingsHelper(application);
        SettingsHelper.instance.getAppPreferences().edit()
                .putString("Application_ID", String.valueOf(appId))
                .putString("Application_Token", appToken)
                .commit();
        // The camera API follows the saved choice of the settings screen.
        CameraContainer.apiType = SettingsHelper.instance.useCamera2() ? CameraContainer.ApiType.Camera2 : CameraContainer.ApiType.Camera1;
        // A fresh install, an update or a reset loads the server's settings; a failed load keeps
        // the local defaults and is tried again at the next start.
        final SharedPreferences savedPrefsInfo = application.getSharedPreferences("SavedPrefsInfo", Context.MODE_PRIVATE);
        if (savedPrefsInfo.getLong("VERSION_CODE", 0) != BuildConfig.VERSION_CODE) {
            SettingsHelper.instance.loadFromServer(new ResultCallback<String>() {
                @Override
                public void onResult(String savedName, Throwable error) {
                    if (savedName != null) {
                        savedPrefsInfo.edit().putLong("VERSION_CODE", BuildConfig.VERSION_CODE).apply();
                    }
                }
            });
        }

        ImageLoader imageLoader = ImageLoader.getInstance();
        if (imageLoader.isInited()) {
            imageLoader.destroy();
        }
        imageLoader.init(new ImageLoaderConfiguration.Builder(application)
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true).build())
                .build());

        DataManager.mInstance = null;
        DataManager.getInstance();

        if (callback != null) {
            globalData.handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(null, null);
                }
            });
        }
    }

    public static Brilanex getInstance() {
        // Throws with the init message until init has run.
        GlobalData.getInstance();
        return instance;
    }

    public BrilanexScannerCallback getBrilanexScannerCallback() {
        return brilanexScannerCallback == null ? defaultScannerCallback : brilanexScannerCallback;
    }

    /**
     * A null callback brings back the default one.
     */
    public void setBrilanexScannerCallback(BrilanexScannerCallback callback) {
        brilanexScannerCallback = callback;
        isDefaultScannerCallback = callback == null;
    }

    public BrilanexMarkerContentCallback getBrilanexMarkerContentCallback() {
        return brilanexMarkerContentCallback;
    }

    /**
     * Shows the error's text to the user on the main thread; a fatal one stays longer.
     */
    public void raiseError(final int messageId, final boolean fatal) {
        final GlobalData globalData = GlobalData.getInstance();
        Log.error(TAG, globalData.context.getString(messageId));
        globalData.handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(globalData.context, messageId, fatal ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }
}
