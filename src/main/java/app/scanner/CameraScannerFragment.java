/*
 * Drives a live camera scanning screen whose per-frame results arrive in onFrameProcessComplete,
 * gated by the shared mShouldProcessFrame flag and by device motion, with all view work posted to
 * mHandler. A detected marker goes to onScan, which may start a web ad load, and a barcode goes to
 * onBarcodeScan. Each of these paths first disables frame processing and later re-arms it through
 * enableFrameProcess, which posts mProcessFrameEnabler after a delay. Between detections the same
 * callback feeds exposure stepping, timing statistics and the engine log display, one queued
 * update at a time. onResume reloads settings, probes the native link and re-arms processing,
 * while onPause cancels the enabler, log-fade and marker-hide runnables and stops the motion
 * detector. Subclasses supply picture capture, the crop center and the camera settings refresh.
 */
package app.scanner;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.SensorEvent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilanex.analyzer.JniConnector;
import com.brilanex.analyzer.MarkerInfo;
import com.brilanex.analyzer.camera.CameraContainer;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.activities.SettingsActivity;
import com.brilanex.app_sdk.data.DataManager;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.model.MessageEvents;
import com.brilanex.app_sdk.model.WebHelper;
import com.brilanex.app_sdk.utils.MiscFunc;
import com.brilanex.app_sdk.utils.MotionDetector;
import com.brilanex.app_sdk.utils.SensorOrientationChecker;
import com.brilanex.app_sdk.views.CropMarkerView;
import com.brilanex.sdk.Brilanex;
import com.brilanex.sdk.BrilanexScannerCallback;

import app.sdk.marker.analytics.Analytics;
import app.data.CameraProfile;
import app.marker.ad.MarkerRequest;
import app.marker.ad.ResultCallback;
import app.marker.ad.TempFileCleaner;
import app.marker.ad.WebAdManager;
import app.ui.AnimationHelper;
import app.core.ui.dialog.DialogButtonListener;
import app.core.ui.dialog.DialogHelper;
import app.ui.MultipleMarkersView;
import app.ui.PulseListener;
import app.ui.SettingsViewer;
import app.ui.BrilanexControlsView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for the realtime camera scanner screen.
 */
public abstract class CameraScannerFragment extends BaseScannerFragment implements BrilanexScannerCallback {

    public static final long HIDE_MARKER_IMAGE_TIMEOUT = -1;
    public final static String IMMEDIATE_ACTION = "IMMEDIATE_ACTION";
    /**
     * Permissions passed to GlobalData.hasPermissions by permissionsGranted, whose result gates
     * the activity recreation in the settings listener.
     */
    public static final String[] mPermissions = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Set by onCreateView on each view creation, so a new view starts in Normal mode; onPause also
     * returns Troubleshoot to Normal.
     */
    public static final SettingsHelper.ScannerViewMode INITIAL_VIEW_MODE = SettingsHelper.ScannerViewMode.Normal;
    public SettingsViewer mViewSettingsViewer;
    public View mProgressBar;
    public View mBottomBar;
    public TextView mBottomBarText;
    public View mPoweredByBrilanexImage;
    /**
     * Kept so onDestroyView can remove the same listener instance that onCreateView registered.
     */
    public ResultCallback<String> mSettingsChangeListener;
    public ViewGroup mMarkerImage;
    public MultipleMarkersView mViewMultipleMarkers;
    public SettingsHelper mSettingsHelper = SettingsHelper.getInstance();
    public GlobalData mGlobalData = GlobalData.getInstance();
    public Snackbar mMarkerNotFoundSnackbar;
    public View mExposureCompensationWrapper;
    /**
     * Single-slot hand-off between onFrameProcessComplete and the runnable it posts. It is set
     * only while null and cleared at the end of that runnable, so at most one per-frame UI update
     * is queued and frames arriving meanwhile skip it.
     */
    public CameraProfile mProcessResult;
    public View mFpsWrapper;
    public int mReqWidth;
    public int mReqHeight;
    public int mMinExposure;
    public int mMaxExposure;
    /**
     * Time in ms of the last continuous exposure step; steps are spaced at least
     * mExposureFactorDelay ms apart.
     */
    public long mLastExposureChange;
    /**
     * Time in ms of the last motion or tap that paused continuous exposure; stepping waits
     * mExposureSmartDelay ms after it.
     */
    public long mLastExposureSmartHold;
    public long mExposureSmartDelay;
    public int mGpuEngineViewMode;
    /**
     * Level added per continuous exposure step; updateViewSettings caps it at 1.
     */
    public int mExposureFactor;
    public long mExposureFactorDelay;
    public View mShootBtn;
    public boolean isSmartMode;
    public TextView mEngineLogTextView;
    /**
     * Pending manual step set by the exposure buttons: +1, -1, or 0 for none. The next
     * updateCameraManualExposure call applies it and resets it to 0.
     */
    public int mNewExposure = 0;
    public Map<String, Object> troubleshootInfo = null;
    public TextView mExposureTxt;
    /**
     * Count of frames folded into mTotalProcessDuration and mTotalAnalyzeDuration; the averages
     * divide by it, and resetFPS zeroes all three.
     */
    public int mProcessesFramesCounter;
    public TextView mFpsTextView;
    public TextView mCurrFrameAnalyzeDurationTextView;
    public TextView mAvgAnalyzeTimeTextView;
    public TextView mAvgProcessTimeTextView;
    public long mTotalProcessDuration;
    public long mTotalAnalyzeDuration;
    public GLSurfaceView mSurfaceView;
    public SurfaceView mCroppedSurfaceView;
    public View mCroppedSurfaceViewWrapper;
    public View mDecreaseExposureBtn;
    public View mIncreaseExposureBtn;
    /**
     * Gate read by shouldProcessFrame. disableFrameProcess clears it at once, and only
     * mProcessFrameEnabler sets it, after the delay given to enableFrameProcess. It is volatile
     * because the enabler writes it while holding the runnable's own lock, not the fragment's.
     */
    public volatile boolean mShouldProcessFrame = false;
    /**
     * True until the first frame after onResume; that frame takes the settings-refresh path
     * instead of detection.
     */
    public boolean mIsFirstFrame = true;
    public BrilanexControlsView mViewBrilanexControls;
    public Handler mHandler = mGlobalData.getHandler();
    /**
     * When true, shouldProcessFrame rejects frames while MotionDetector reports movement.
     */
    public boolean skipOnMotion;
    public MotionDetector.Listener mMotionDetectorListener;
    public TextView mMotionDetectionTextView;
    public CropMarkerView mCropMarkerView;
    /**
     * Touch handler on mSurfaceView. Its runnables are also run directly after the first frame to
     * hide the focus box and recenter the crop area.
     */
    public FocusTouchListener mFocusUpdater = new FocusTouchListener();
    /**
     * Hides the marker image and the multi-marker container, skipping the work once the screen is
     * finishing or destroyed; onPause removes any pending post of it.
     */
    public final Runnable mHideMarkerImage = new Runnable() {
        @Override
        public void run() {
            if (!CameraScannerFragment.this.isFinishing() && !CameraScannerFragment.this.isDestroyed()) {
                mMarkerImage.setVisibility(View.GONE);
                mViewMultipleMarkers.container.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Completion callback for ad loads started by onScan and onMarkerDetect. It hides the progress
     * bar and re-arms frame processing 2000 ms later; once the screen is finishing or destroyed it
     * does nothing, so processing stays off.
     */
    public final ResultCallback<Void> onHandleMarkerComplete = new ResultCallback<Void>() {
        @Override
        public void onResult(Void value, Throwable e) {
            if (!CameraScannerFragment.this.isFinishing() && !CameraScannerFragment.this.isDestroyed()) {
                mProgressBar.setVisibility(View.GONE);
                enableFrameProcess(2000);
            }
        }
    };
    /**
     * Posted with a delay by enableFrameProcess; it is the only code here that sets
     * mShouldProcessFrame to true.
     */
    public Runnable mProcessFrameEnabler = new Runnable() {
        @Override
        public synchronized void run() {
            mShouldProcessFrame = true;
        }
    };
    public TextView mCmsUpdaterLogTextView;
    /**
     * Fades out the CMS status line over 300 ms. The visibility check makes a run on an already
     * hidden view do nothing, so onResume can call it directly.
     */
    public Runnable mCmsUpdaterLogCancelRunnable = new Runnable() {
        @Override
        public void run() {
            if (isDead()) return;

            if (mCmsUpdaterLogTextView.getVisibility() != View.INVISIBLE) {
                mCmsUpdaterLogTextView.setVisibility(View.INVISIBLE);

                Animation animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(300);
                mCmsUpdaterLogTextView.startAnimation(animation);
            }
        }
    };

    /**
     * Probes the native link and returns true when JniConnector.isAvailable returns without
     * throwing. Any Throwable from the probe is logged and rethrown wrapped in an Exception, so
     * the outer catch handles native and Java failures alike. That catch shows a cancelable dialog
     * whose OK button finishes a still-alive screen, and the method returns false.
     */
    private boolean checkJniConnection() {
        boolean inited = false;
        try {
            JniConnector connector = JniConnector.getInstance();
            try {
                connector.isAvailable();
                Log.debug("JniConnector", "JniLink OK, CompilationType:" + JniConnector.getInstance().getCompilationType());
                inited = true;
            } catch (Throwable t) {
                Log.error("JniConnector", "isJniLinkOK JNI error", t);
                throw new Exception(t);
            }
        } catch (Exception e) {
            DialogHelper dialogHelper = DialogHelper.getInstance();
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.ok, new DialogButtonListener(dialogHelper, new ResultCallback() {
                @Override
                public void onResult(Object value, Throwable error) {
                    if (!CameraScannerFragment.this.isFinishing() && !CameraScannerFragment.this.isDestroyed()) {
                        finish();
                    }
                }
            }));
            builder.setTitle(R.string.attention);
            builder.setMessage(R.string.camera_buffer_init_failed);
            builder.create().show();
        }
        return inited;
    }

    /**
     * Runs on the handler after onFrameProcessComplete has disabled processing. Every exit re-arms
     * processing: directly after 2000 ms when no web ad page is set or web ads are off, or through
     * onHandleMarkerComplete when an ad load is started.
     */
    private void onScan(final CameraProfile frameProcessResults) {
        beepAndVibrate();

        // Builds the marker description from the raw engine values using the Full4CVPs32bytes
        // input layout.
        MarkerInfo markerInfo = MarkerInfo.fromArray(frameProcessResults.engineValues, MarkerInfo.InputArrayType.Full4CVPs32bytes);

        // Mode 1 colors the single marker image. Mode 2 shows every marker listed in the engine
        // log, but only with auto-hide off, because with auto-hide on onFrameProcessComplete
        // redraws them on each updated frame. Other modes show nothing here.
        switch (mSettingsHelper.markerMode) {
            case 1:
                markerInfo.applyColors(mMarkerImage);
                mMarkerImage.setVisibility(View.VISIBLE);
                break;
            case 2:
                if (!mSettingsHelper.autoHideMarkers) {
                    if (frameProcessResults.engineLog != null && frameProcessResults.engineLog.length() > 0) {
                        mViewMultipleMarkers.showMarkers(frameProcessResults.engineLog);
                        mViewMultipleMarkers.container.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }

        markerInfo.toCodeString();

        // Test mode stays on only while the stored test marker contains a comma; a value with no
        // comma gives indexOf -1, so the switch is turned off and saved with apply.
        if (mSettingsHelper.getPreferences().getBoolean("Test_Mode_On_Off", false)) {
            String testMarker = mSettingsHelper.getPreferences().getString("test_mode_marker", "");
            int commaPos = testMarker.indexOf(",");
            if (commaPos < 0 || commaPos >= testMarker.length()) {
                Log.warn(TAG, "Illegal getTestModeMarker:" + testMarker + ", disabling test mode");
                mSettingsHelper.getPreferences().edit().putBoolean("Test_Mode_On_Off", false).apply();
            }
        }

        // Null, empty or the string 0 all count as no web ad page, and processing simply resumes
        // after 2000 ms.
        String webAdPage = mSettingsHelper.getWebAdPage();
        if (webAdPage == null || webAdPage.length() == 0 || webAdPage.equals("0")) {
            enableFrameProcess(2000);
        } else {
            if (SettingsHelper.getInstance().isWebAdsEnabled()) {
                // The request carries the frame result as loadTiming plus the decoded marker. The
                // progress bar is shown unless LoadingIndicator is false, and
                // onHandleMarkerComplete hides it again.
                MarkerRequest request = new MarkerRequest();
                request.loadTiming = frameProcessResults;
                request.markerInfo = markerInfo;
                if (mSettingsHelper.getBoolean("LoadingIndicator", true)) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                WebAdManager.getInstance().loadAd(request, getActivity(), onHandleMarkerComplete);
            } else {
                enableFrameProcess(2000);
            }
        }
    }

    /**
     * Sets up all fields, for example: on-click listeners, text fields, etc.
     */
    private void setupFields() {
        // Runs once per view creation from onCreateView, before the first updateViewSettings,
        // which reads many of the views found here.
        mViewSettingsViewer = new SettingsViewer(getRootView());

        mBottomBar = findViewById(R.id.bottom_bar);
        mBottomBar.setVisibility(View.GONE);

        mProgressBar = findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.GONE);
        mPoweredByBrilanexImage = findViewById(R.id.powered_by_logo);
        boolean showPoweredText = mSettingsHelper.getBoolean("showPoweredByBrilanex", true);
        findViewById(R.id.powered_by).setVisibility(!mGlobalData.isBrilanexApp() && showPoweredText ? View.VISIBLE : View.GONE);

        findViewById(R.id.powered_by).setVisibility(View.INVISIBLE);
        // Opens SettingsActivity with request code 20; changes reach this screen through the
        // listener added in onCreateView and through updateViewSettings on resume.
        findViewById(R.id.settings_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivityForResult(intent, 20);
            }
        });

        mBottomBarText = (TextView) findViewById(R.id.aim_to_marker_txt);

        mShootBtn = findViewById(R.id.shoot_btn);
        mShootBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast only describes the configured capture condition: both flags give the
                // combined message, and neither gives no toast. The capture starts in every case.
                boolean waitForFalse = mSettingsHelper.waitForFalse;
                boolean waitForDetections = mSettingsHelper.requiredDetections > 0;
                if (waitForFalse && waitForDetections) {
                    Toast.makeText(getContext(), "Waiting for false detection OR at least " + mSettingsHelper.requiredDetections + " detections", Toast.LENGTH_LONG).show();
                } else if (waitForFalse) {
                    Toast.makeText(getContext(), "Waiting for false detection", Toast.LENGTH_LONG).show();
                } else if (waitForDetections) {
                    Toast.makeText(getContext(), "Waiting for at least " + mSettingsHelper.requiredDetections + " detections", Toast.LENGTH_LONG).show();
                }

                // The callback may arrive off the UI thread, so it switches to the UI thread
                // before uploading the files or logging the error.
                takePicture(new ResultCallback<ArrayList<File>>() {
                    @Override
                    public void onResult(final ArrayList<File> value, final Throwable error) {
                        CameraScannerFragment.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (value != null) {
                                    processTroubleshootInfo(value);
                                }
                                if (error != null) {
                                    Log.error(TAG, "DebugInfoCallback", error);
                                }
                            }
                        });
                    }
                });
            }
        });

        mViewMultipleMarkers = new MultipleMarkersView((ViewGroup) findViewById(R.id.multiple_markers_wrapper));
        mMarkerImage = (ViewGroup) findViewById(R.id.marker_wrapper);
        mIncreaseExposureBtn = findViewById(R.id.increase_exposure);
        // The exposure buttons only record a one-step request, which updateCameraManualExposure
        // applies on the next frame update. Several taps before that update collapse into one
        // step, because each tap assigns the value rather than adding to it.
        mIncreaseExposureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNewExposure = 1;
            }
        });
        mDecreaseExposureBtn = findViewById(R.id.decrease_exposure);
        mDecreaseExposureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNewExposure = -1;
            }
        });

        mExposureTxt = (TextView) findViewById(R.id.exposure_text);
        mFpsTextView = (TextView) findViewById(R.id.text_fps);
        mAvgProcessTimeTextView = (TextView) findViewById(R.id.avg_proc_time);
        mAvgAnalyzeTimeTextView = (TextView) findViewById(R.id.avg_analyze_time);
        mCurrFrameAnalyzeDurationTextView = (TextView) findViewById(R.id.curr_frame_process_time);
        mExposureCompensationWrapper = findViewById(R.id.expusure_compensation_buttons_wrapper);
        mFpsWrapper = findViewById(R.id.fps_wrapper);
        mEngineLogTextView = (TextView) findViewById(R.id.engine_log);

        mSurfaceView = (GLSurfaceView) findViewById(R.id.surfaceView);
        mSurfaceView.setOnTouchListener(mFocusUpdater);

        mCroppedSurfaceViewWrapper = findViewById(R.id.croppedSurfaceViewWrapper);
        mCroppedSurfaceView = (SurfaceView) findViewById(R.id.croppedSurfaceView);
        // Z-ordered on top so the cropped preview draws above the GL surface view.
        mCroppedSurfaceView.setZOrderOnTop(true);

        // Registered with MotionDetector by updateViewSettings in smart mode. motionDebug is read
        // once when this listener is built in onCreateView, so toggling motion debug takes effect
        // only on the next view creation.
        mMotionDetectorListener = new MotionDetector.Listener() {
            public boolean motionDebug = mSettingsHelper.isMotionDebugEnabled();

            @Override
            public void onMotionDetected(SensorEvent sensorEvent, float acceleration, boolean isAccelerating) {
                if (!motionDebug) {
                    return;
                }

                // Shows the three sensor axes and the acceleration with three decimals; the text
                // turns red while the detector reports accelerating.
                mMotionDetectionTextView.setText("Acceleration: [" + String.format("%.3f", sensorEvent.values[0]) + "," + String.format("%.3f", sensorEvent.values[1])+ ","
                        + String.format("%.3f", sensorEvent.values[2]) + "] "
                        + String.format("%.3f", acceleration));

                mMotionDetectionTextView.setTextColor(isAccelerating ? Color.RED : Color.WHITE);
            }
        };

        mMotionDetectionTextView = (TextView) findViewById(R.id.motion_detection_tv);

        mCmsUpdaterLogTextView = (TextView) findViewById(R.id.CmsUpdaterLogTextView);
        mCmsUpdaterLogTextView.setVisibility(View.INVISIBLE);
    }

    /**
     * Reloads the scanner settings and updates the views accordingly.
     */
    private void updateViewSettings() {
        // Called from onResume and again after the first processed frame. Copies the requested
        // crop size and the exposure bounds into fields read by updateCroppedSurfaceView,
        // updateCropMarker and the continuous exposure step.
        mReqWidth = mSettingsHelper.getReqWidth();
        mReqHeight = mSettingsHelper.getReqHeight();
        mMinExposure = mSettingsHelper.getMinExposure();
        mMaxExposure = mSettingsHelper.getMaxExposure();

        // The view mode is stored as a string. An unparsable value is replaced in preferences by
        // 0, so the failure does not repeat on later reads.
        int gpuEngineViewMode;
        try {
            gpuEngineViewMode = Integer.parseInt(mSettingsHelper.getPreferences().getString("gpu_engine_view_mode", "0"));
        } catch (Exception e) {
            e.printStackTrace();
            mSettingsHelper.getPreferences().edit().putString("gpu_engine_view_mode", "0").apply();
            gpuEngineViewMode = 0;
        }
        mGpuEngineViewMode = gpuEngineViewMode;

        // Smart mode needs continuous exposure plus the smart-mode flag, read from the c2_ key
        // when isCamera2 is true and from the other key otherwise. The same key split applies to
        // the factor and delay settings below.
        isSmartMode = (mSettingsHelper.exposureMode == R.string.continues_capital && mSettingsHelper.getBoolean(mSettingsHelper.isCamera2() ? "c2_continues_exposure_compensation_smart_mode" : "Continues_Exposure_Compensation_smart_mode", false));
        skipOnMotion = mSettingsHelper.getBoolean("skip_on_motion", true);

        String factorKey = mSettingsHelper.isCamera2() ? "c2_exposure_compensation_factor" : "Exposure_Compensation_Factor";
        // Any factor above 1 is written back as 1, so continuous stepping moves one level at a
        // time; zero or negative values are kept as read.
        mExposureFactor = mSettingsHelper.getInt(factorKey, 1);
        if (mExposureFactor > 1) {
            mSettingsHelper.getPreferences().edit().putString(factorKey, "1").apply();
            mExposureFactor = 1;
        }

        // A bad delay value keeps 500 ms without rewriting the preference, unlike the smart delay
        // below, which rewrites its key to 1000.
        long factorDelay = 500;
        try {
            String factorDelayKey = mSettingsHelper.isCamera2() ? "c2_delay_exposure_compensation_factor" : "Delay_Exposure_Compensation_Factor";
            factorDelay = Long.parseLong(mSettingsHelper.getPreferences().getString(factorDelayKey, "500"));
        } catch (Exception e) {
            // keep the default delay
        }
        mExposureFactorDelay = factorDelay;

        long smartDelay = 1000;
        String smartDelayKey = mSettingsHelper.isCamera2() ? "c2_delay_before_continues_mode_resumes" : "Delay_before_contunues_mode_resumes";
        try {
            smartDelay = Long.parseLong(mSettingsHelper.getPreferences().getString(smartDelayKey, "1000"));
        } catch (Exception e) {
            mSettingsHelper.getPreferences().edit().putString(smartDelayKey, "1000").apply();
        }
        mExposureSmartDelay = smartDelay;

        SensorOrientationChecker.getInstance().onResume();

        mViewSettingsViewer.refresh();
        mShootBtn.setVisibility(mSettingsHelper.getPreferences().getBoolean("Show_shoot_button", false) ? View.VISIBLE : View.GONE);
        mFpsWrapper.setVisibility(mSettingsHelper.isFpsEnabled() ? View.VISIBLE : View.INVISIBLE);
        mEngineLogTextView.setVisibility(mSettingsHelper.isEngineLogEnabled() ? View.VISIBLE : View.INVISIBLE);
        mExposureCompensationWrapper.setVisibility(mSettingsHelper.exposureMode == R.string.manual_capital ? View.VISIBLE : View.INVISIBLE);
        mMotionDetectionTextView.setText("");

        // The motion detector is started only in smart mode, and the listener is added only when
        // the movement state display or skip_on_motion is on. onPause stops the detector and
        // removes the listener.
        if (isSmartMode) {
            MotionDetector.getInstance().start();

            if (mSettingsHelper.getBoolean(mSettingsHelper.isCamera2() ? "c2_show_movement_state" : "show_movement_state", false)
                    || mSettingsHelper.getBoolean("skip_on_motion", true)) {
                MotionDetector.getInstance().addListener(mMotionDetectorListener);
            }
        }

        // Applies the stored GPU view mode. onResume calls updateCroppedSurfaceView(0) right after
        // this call, so on resume the cropped view stays hidden until the first frame runs
        // updateViewSettings again.
        updateCroppedSurfaceView(mGpuEngineViewMode);

        // Clears the crop rectangle and hides the inner marker, so nothing is drawn until
        // updateCropMarker supplies a new rectangle.
        if (mCropMarkerView != null) {
            mCropMarkerView.setVisibility(mSettingsHelper.cropMarkerEnabled ? View.VISIBLE : View.INVISIBLE);
            mCropMarkerView.cropRect = null;
            mCropMarkerView.markerView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        // The settings listener added with this view goes with it.
        mSettingsHelper.changeListeners.remove(mSettingsChangeListener);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Temp file cleanup runs on its own thread so destruction does not wait for it.
        new Thread(new TempFileCleaner(mGlobalData)).start();

        try {
            // Removes the shared overlay view from this screen's container so a later onCreateView
            // can attach it again; failures are only logged.
            Brilanex brilanex = Brilanex.getInstance();
            if (brilanex.overlayView != null) {
                ((ViewGroup) findViewById(R.id.custom_views_container)).removeView(brilanex.overlayView);
            }
        } catch (Exception e) {
            Log.error(TAG, "Failed detaching overlay: " + e.getMessage());
        }

        super.onDestroy();
    }

    /**
     * Entry point for each analyzed frame, synchronized on the fragment like disableFrameProcess
     * and enableFrameProcess. It returns at once while processing is off or the device moves.
     * Otherwise the first frame after resume, or every frame when processFrames is false, triggers
     * a settings refresh, and later frames feed detection and the per-frame UI update.
     */
    public synchronized void onFrameProcessComplete(final CameraProfile frameProcessResults, Throwable error) {

        if (!shouldProcessFrame()) return;

        // Processing is turned off before the refresh is posted and turned back on with no delay
        // at the end of it, so frames arriving while the refresh is pending are ignored.
        if (mIsFirstFrame || !mSettingsHelper.processFrames) {
            // Captured before the field is cleared, so only the first frame after resume logs
            // loadScanner.
            final boolean isFirstFrame = mIsFirstFrame;
            mIsFirstFrame = false;
            disableFrameProcess();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateViewSettings();
                    refreshCameraSettings();

                    // Hides any focus box and recenters the crop area right away instead of
                    // waiting for their delayed posts.
                    mFocusUpdater.hideFocusRunnable.run();
                    mFocusUpdater.cropCenterRunnable.run();

                    CameraScannerFragment.this.enableFrameProcess(0);

                    if (isFirstFrame) {
                        Analytics analytics = Analytics.getInstance();
                        try {
                            analytics.logEvent("loadScanner", new HashMap<String, Object>());
                        } catch (Exception e) {
                            Log.error("LogEventsCollector", "Error in LogEventsCollector." + "loadScanner", e);
                        }
                    }
                }
            });
            return;
        }

        // Detections count only in the Normal view mode. A frame with a detected marker that also
        // has a barcodeText is handled as a marker, not as a barcode.
        final boolean foundDetection = frameProcessResults != null && (frameProcessResults.isMarkerDetected() || frameProcessResults.barcodeText != null) && (mSettingsHelper.getViewMode() == SettingsHelper.ScannerViewMode.Normal);

        // Processing stays off until onScan or onBarcodeScan re-arms it. This branch does not
        // return, so the same frame can still feed the exposure and statistics update below.
        if (foundDetection) {
            disableFrameProcess();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (frameProcessResults.isMarkerDetected()) {
                        onScan(frameProcessResults);
                    } else if (frameProcessResults.barcodeText != null) {
                        onBarcodeScan(frameProcessResults);
                    }
                }
            });
        }

        // Engine log text is needed when the log is shown or when mode 2 draws markers from it.
        boolean needToUpdateFrameResults = mSettingsHelper.isEngineLogEnabled() || mSettingsHelper.markerMode == 2;
        needToUpdateFrameResults = needToUpdateFrameResults && frameProcessResults != null && frameProcessResults.engineLog != null;
        // The update is queued only when mProcessResult is free and at least one consumer is on:
        // exposure control, the FPS display or the engine log.
        if (mProcessResult == null && frameProcessResults != null && (mSettingsHelper.exposureMode != R.string.disabled_capital || mSettingsHelper.isFpsEnabled() || needToUpdateFrameResults)) {
            mProcessResult = frameProcessResults;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mSettingsHelper.exposureMode != R.string.disabled_capital) {
                        updateCameraManualExposure(mProcessResult);
                    }
                    if (mSettingsHelper.isFpsEnabled()) {
                        updateAvgProcessTime(mProcessResult);
                    }

                    if (mSettingsHelper.isEngineLogEnabled()) {
                        if (mProcessResult.engineLog != null && mProcessResult.engineLog.length() > 0) {
                            String logString = mProcessResult.engineLog;
                            // Turns the pattern into comma-separated characters to search for:
                            // each non-comma character before the last gets a trailing comma, then
                            // the last character is appended. The default 123545326 becomes
                            // 1,2,3,5,4,5,3,2,6, and 1,2 stays 1,2 because the comma is skipped.
                            String pattern = mSettingsHelper.getPreferences().getString("green_log_marker", "123545326");
                            StringBuilder markerToCheck = new StringBuilder(pattern.length() * 2);
                            for (int i = 0; i < pattern.length() - 1; i++) {
                                if (pattern.charAt(i) != ',') {
                                    markerToCheck.append(pattern.charAt(i));
                                    markerToCheck.append(',');
                                }
                            }
                            markerToCheck.append(pattern.charAt(pattern.length() - 1));
                            // When found, the whole log line holding the match is colored green,
                            // from the newline before it (or the start) to the next newline (or
                            // the end). The start index includes that preceding newline.
                            int chosenMarkerPos = logString.indexOf(markerToCheck.toString());
                            if (chosenMarkerPos >= 0) {
                                int chosenMarkerStart = logString.substring(0, chosenMarkerPos).lastIndexOf("\n");
                                if (chosenMarkerStart < 0) chosenMarkerStart = 0;
                                int chosenMarkerEnd = logString.indexOf("\n", chosenMarkerPos);
                                if (chosenMarkerEnd < 0) chosenMarkerEnd = logString.length();
                                Spannable spannable = new SpannableString(mProcessResult.engineLog);
                                spannable.setSpan(new ForegroundColorSpan(Color.GREEN), chosenMarkerStart, chosenMarkerEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                mEngineLogTextView.setText(spannable, TextView.BufferType.SPANNABLE);
                            } else {
                                mEngineLogTextView.setText(mProcessResult.engineLog);
                            }
                        } else {
                            mEngineLogTextView.setText("");
                        }
                    }

                    // With auto-hide on, mode 2 redraws markers on every updated frame, and any
                    // other marker mode hides the container. Mode 2 without auto-hide leaves the
                    // drawing to onScan.
                    if (mSettingsHelper.markerMode == 2 && mSettingsHelper.autoHideMarkers) {
                        if (mProcessResult.engineLog != null && mProcessResult.engineLog.length() > 0) {
                            mViewMultipleMarkers.showMarkers(mProcessResult.engineLog);
                            mViewMultipleMarkers.container.setVisibility(View.VISIBLE);
                        }
                    } else if (mSettingsHelper.markerMode != 2) {
                        mViewMultipleMarkers.container.setVisibility(View.GONE);
                    }

                    // Frees the slot so the next frame can queue an update.
                    mProcessResult = null;
                }
            });
        }
    }

    /**
     * Checks if we should process a frame for a marker.
     *
     * @return Whether we should process a frame or not.
     */
    private synchronized boolean shouldProcessFrame() {
        // Frames are refused during movement only when skipOnMotion is set; otherwise the result
        // is the flag alone.
        if (skipOnMotion) {
            if (MotionDetector.getInstance().isMoving()) {
                return false;
            }
        }

        return mShouldProcessFrame;
    }

    @Override
    public void onMarkerDetect(String serial, String cmsJson, String error) {
        // The payload must hold a brilanexAppLaunch object. A missing key or invalid JSON throws
        // JSONException, which is only printed, so nothing is launched.
        Brilanex.getInstance().setBrilanexScannerCallback(null);
        try {
            JSONObject jsonObject = new JSONObject(cmsJson);
            int splashNumber = jsonObject.getJSONObject("brilanexAppLaunch").getInt("splashNumber");
            SharedPreferences preferences = getActivity().getSharedPreferences(getResources().getString(R.string.app_config_preferences), Context.MODE_PRIVATE);
            // Acts only on a splashNumber above the stored lastSplashNumber (0 when unset) and
            // stores it before acting, so each number is handled once. With 3 stored, receiving 4
            // proceeds and stores 4, while receiving 3 again returns.
            if (splashNumber > preferences.getInt("lastSplashNumber", 0)) {
                getActivity().getSharedPreferences(getResources().getString(R.string.app_config_preferences), Context.MODE_PRIVATE)
                        .edit().putInt("lastSplashNumber", splashNumber).apply();
            } else {
                return;
            }
            String type = jsonObject.getJSONObject("brilanexAppLaunch").getString("type");
            String url = jsonObject.getJSONObject("brilanexAppLaunch").getString("url");
            String marker = jsonObject.getJSONObject("brilanexAppLaunch").getString("marker");

            // Type url opens the link in a viewer activity, and type marker loads that marker's ad
            // with the next beep silenced. Empty values or other types do nothing, though the
            // splash number is already stored.
            if (type.equals("url") && url.length() > 0) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);

            } else if (type.equals("marker") && marker.length() > 0) {
                MarkerRequest request = new MarkerRequest();
                request.markerId = marker;
                MiscFunc.isNextBeepOff = true;
                WebAdManager.getInstance().loadAd(request, getActivity(), onHandleMarkerComplete);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        // This EventBus registration pairs with the unregister in onPause, so onCmsDataLoadStatus
        // only fires while the screen is resumed.
        hideKeyboard();
        EventBus.getDefault().register(this);
        // Hides any CMS status line left over from before the pause.
        mCmsUpdaterLogCancelRunnable.run();
        mBottomBarText.setText(R.string.aim_to_marker_capitals);
        updateScannerViewMode();

        DataManager.getInstance().checkServerForDataUpdate(false);
        // Settings are reloaded, and with processing disabled and mIsFirstFrame set, the first
        // frame after resume rebuilds settings before any detection.
        updateViewSettings();
        updateCroppedSurfaceView(0);
        disableFrameProcess();

        mIsFirstFrame = true;
        resetFPS();

        // Processing is re-armed after 1000 ms only when the native probe succeeds; on failure it
        // stays off and checkJniConnection's dialog is shown instead.
        boolean jniOK = checkJniConnection();
        if (jniOK) {
            try {
                JniConnector.getInstance().destroy();
            } catch (Throwable t) {
                Log.error("JniConnector", "destroy JNI error", t);
            }
            enableFrameProcess(1000);
        }

        super.onResume();

        // Image caches are cleared on each resume when the AllMedia cache type does not cache
        // images.
        if (!SettingsHelper.CacheType.AllMedia.cacheImages()) {
            ImageLoader.getInstance().clearDiskCache();
            ImageLoader.getInstance().clearMemoryCache();
        }

        DataManager.getInstance().setServerDataUpdateEnabled(true);
    }

    @Override
    public void onPause() {
        // Unregisters from EventBus and cancels the log fade, the processing enabler and the
        // marker-hide runnable, so none of them fire on a paused screen.
        EventBus.getDefault().unregister(this);

        mCmsUpdaterLogTextView.setVisibility(View.INVISIBLE);
        mHandler.removeCallbacks(mCmsUpdaterLogCancelRunnable);

        mHandler.removeCallbacks(mProcessFrameEnabler);
        disableFrameProcess();
        SensorOrientationChecker.getInstance().onPause();

        mViewSettingsViewer.refresh();

        mHandler.removeCallbacks(mHideMarkerImage);
        if (mBottomBarText != null) {
            mBottomBarText.clearAnimation();
        }

        // Stopping the detector and removing the listener undoes what updateViewSettings set up on
        // resume.
        MotionDetector.getInstance().stop();
        MotionDetector.getInstance().removeListener(mMotionDetectorListener);

        // Troubleshoot mode does not survive a pause; Normal and DeviceTester are kept.
        if (mSettingsHelper.getViewMode() == SettingsHelper.ScannerViewMode.Troubleshoot) {
            mSettingsHelper.setViewMode(SettingsHelper.ScannerViewMode.Normal);
        }

        super.onPause();

        mShootBtn.setEnabled(true);
    }

    /**
     * A status line of the CMS data load: shown, then faded out 3000 ms later.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCmsDataLoadStatus(MessageEvents.CmsDataLoadStatusListener event) {
        // Removing the pending fade before posting restarts the window on each message, so during
        // a burst the line stays visible until 3000 ms after the last one.
        mCmsUpdaterLogTextView.setText(event.message);
        mCmsUpdaterLogTextView.setVisibility(View.VISIBLE);
        mHandler.removeCallbacks(mCmsUpdaterLogCancelRunnable);
        mHandler.postDelayed(mCmsUpdaterLogCancelRunnable, 3000);
    }

    /**
     * Updates the average frame processing and analysis times.
     *
     * @param processResult Result of marker recognition.
     */
    public void updateAvgProcessTime(CameraProfile processResult) {
        // Frames with zero processing time are skipped before the counter is touched; the
        // increment comes before the division, so the divisor is at least 1.
        if (processResult != null) {
            long endMs = processResult.analysisEndMillis;
            // Processing time is analysisEndMillis minus startMillis. Analysis time is
            // analysisEndMillis minus analysisStartMillis. With start 100, analysis start 130 and
            // analysis end 160, processing is 60 ms and analysis is 30 ms.
            long currentFrameProcDuration = endMs - processResult.startMillis;
            if (currentFrameProcDuration == 0) return;
            long currentFrameAnalyzeDuration = endMs - processResult.analysisStartMillis;

            mProcessesFramesCounter++;
            mTotalProcessDuration += currentFrameProcDuration;
            mTotalAnalyzeDuration += currentFrameAnalyzeDuration;

            // Averages are integer divisions and truncate: processing times of 61 and 40 ms give
            // 101 / 2 = 50.
            long avgFrameProcDuration = mTotalProcessDuration / mProcessesFramesCounter;
            long avgFrameAnalyzeTimeDuration = mTotalAnalyzeDuration / mProcessesFramesCounter;

            mAvgProcessTimeTextView.setText(String.valueOf(avgFrameProcDuration));
            mAvgAnalyzeTimeTextView.setText(String.valueOf(avgFrameAnalyzeTimeDuration));
            mCurrFrameAnalyzeDurationTextView.setText(String.valueOf(currentFrameAnalyzeDuration));
        }
    }

    /**
     * Updates the camera manual exposure by value,
     * if it was set manually or if it's continues.
     *
     * @param processResult Result of marker recognition.
     */
    public void updateCameraManualExposure(CameraProfile processResult) {
        // Called from the per-frame UI runnable whenever exposure mode is not disabled. A pending
        // button step takes priority and switches the mode to manual; otherwise continuous mode
        // may step the level. The exposure text is refreshed in both cases.
        int exposureLevel = CameraContainer.getInstance().getExposureCompensation();
        if (mNewExposure != 0) {
            mSettingsHelper.setExposureMode(R.string.manual_capital);
            int maxExposure = CameraContainer.getInstance().getMaxExposure();
            int minExposure = CameraContainer.getInstance().getMinExposure();
            // Button states come from the unclamped level: current 1, max 2 and a +1 step give 2,
            // which disables increase because 2 is not below the max.
            int newExpLevel = mNewExposure + exposureLevel;
            mIncreaseExposureBtn.setEnabled(newExpLevel < maxExposure);
            mDecreaseExposureBtn.setEnabled(newExpLevel > minExposure);
            // Clamps to the range reported by the camera, which is read separately from the
            // mMinExposure and mMaxExposure settings used by continuous mode.
            if (newExpLevel > maxExposure) {
                newExpLevel = maxExposure;
            } else if (newExpLevel < minExposure) {
                newExpLevel = minExposure;
            }
            CameraContainer.getInstance().setExposureCompensation(newExpLevel);
            mNewExposure = 0;
        } else if (mSettingsHelper.exposureMode == R.string.continues_capital) {
            long currentTime = Calendar.getInstance().getTimeInMillis();

            mIncreaseExposureBtn.setEnabled(true);
            mDecreaseExposureBtn.setEnabled(true);

            // In smart mode, movement resets the exposure to 0 and restarts the hold timer.
            // Stepping resumes only after mExposureSmartDelay ms without motion.
            if (isSmartMode && MotionDetector.getInstance().isMoving()) {
                mLastExposureSmartHold = currentTime;

                if (exposureLevel != 0) {
                    CameraContainer.getInstance().setExposureCompensation(0);
                }

                if (mSettingsHelper.getViewMode() != SettingsHelper.ScannerViewMode.DeviceTester) {
                    mBottomBarText.setText(R.string.aim_to_marker_capitals);
                    mBottomBarText.clearAnimation();
                }
            } else if (currentTime - mLastExposureSmartHold > mExposureSmartDelay) {
                // Continuous stepping runs only on frames reported as not calibrated, and at most
                // once per mExposureFactorDelay ms.
                if (processResult != null && !processResult.isCalibrated) {
                    if (currentTime - mLastExposureChange > mExposureFactorDelay) {
                        mLastExposureChange = currentTime;

                        // Past mMaxExposure the level wraps to mMinExposure. With min -2, max 2
                        // and factor 1, level 2 becomes 3 and wraps to -2, so the range is swept
                        // repeatedly.
                        int newExpLevel = exposureLevel + mExposureFactor;

                        if (newExpLevel > mMaxExposure) {
                            newExpLevel = mMinExposure;
                        }

                        CameraContainer.getInstance().setExposureCompensation(newExpLevel);

                        // The hint changes, and a pulse starts only if the text is visible and not
                        // already animating, so repeated steps do not restart it.
                        if (mSettingsHelper.getViewMode() != SettingsHelper.ScannerViewMode.DeviceTester) {
                            mBottomBarText.setText(R.string.click_on_the_marker);
                            if (mBottomBarText.getVisibility() == View.VISIBLE &&
                                    mBottomBarText.getAnimation() == null) {
                                if (AnimationHelper.instance == null) {
                                    AnimationHelper.instance = new AnimationHelper();
                                }
                                AnimationHelper animationHelper = AnimationHelper.instance;

                                // fade out, fade in, hold, then repeat
                                AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                                fadeOut.setDuration(750);
                                AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                                fadeIn.setDuration(500);
                                AlphaAnimation hold = new AlphaAnimation(1.0f, 1.0f);
                                hold.setDuration(1000);
                                // Each PulseListener is given the next animation, chaining the 750
                                // ms fade out, 500 ms fade in and 1000 ms hold into a loop that
                                // starts with the hold.
                                fadeOut.setAnimationListener(new PulseListener(animationHelper, mBottomBarText, fadeIn));
                                fadeIn.setAnimationListener(new PulseListener(animationHelper, mBottomBarText, hold));
                                hold.setAnimationListener(new PulseListener(animationHelper, mBottomBarText, fadeOut));
                                mBottomBarText.startAnimation(hold);
                            }
                        }
                    }
                }
            }
        }

        // Shows the level read back from the camera after any change.
        mExposureTxt.setText(String.valueOf(CameraContainer.getInstance().getExposureCompensation()));
    }

    /**
     * Update the scanner view based on the current mode (normal / troubleshoot / device tester).
     */
    public void updateScannerViewMode() {
        // Normal hides the bar and hint and shows the controls. Troubleshoot shows a red bar with
        // the controls, and DeviceTester a purple bar without them. Any other mode changes
        // nothing.
        boolean showPoweredText = mSettingsHelper.getBoolean("showPoweredByBrilanex", true);

        switch (mSettingsHelper.getViewMode()) {
            case Normal:
                mBottomBar.setVisibility(View.GONE);
                mBottomBar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.turquoise));
                mBottomBarText.clearAnimation();
                mViewBrilanexControls.setControlsVisibility(View.VISIBLE);
                mBottomBarText.setVisibility(View.GONE);
                mPoweredByBrilanexImage.setVisibility(showPoweredText ? View.VISIBLE : View.GONE);
                hideKeyboard();
                break;
            case Troubleshoot:
                mBottomBar.setVisibility(View.VISIBLE);
                mBottomBar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.troubleshoot_red));
                mViewBrilanexControls.setControlsVisibility(View.VISIBLE);
                mBottomBarText.setVisibility(View.VISIBLE);
                mPoweredByBrilanexImage.setVisibility(View.INVISIBLE);
                break;
            case DeviceTester:
                mBottomBar.setVisibility(View.VISIBLE);
                mBottomBar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.device_tester_purple));
                mViewBrilanexControls.setControlsVisibility(View.GONE);
                mBottomBarText.setVisibility(View.VISIBLE);
                mPoweredByBrilanexImage.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Removes the shared overlay from whatever parent holds it, because a view that still has a
     * parent cannot be added to another ViewGroup; onCreateView calls this before adding it.
     */
    private void detachOverlay() {
        if (Brilanex.getInstance().overlayView != null) {
            ViewParent oldParent = Brilanex.getInstance().overlayView.getParent();
            if (oldParent != null) {
                ((ViewGroup) oldParent).removeView(Brilanex.getInstance().overlayView);
            }
        }
    }

    @Override
    public View onCreateView(@NotNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // On any settings change, a Brilanex app with an invalid license shows the expiry dialog and
        // stops. Otherwise the activity is recreated when permissions are granted and the selected
        // camera API is not the one in use.
        mSettingsHelper.addChangeListener(mSettingsChangeListener = new ResultCallback<String>() {
            @Override
            public void onResult(String value, Throwable error) {
                if (!isDead()) {
                    if (mGlobalData.isBrilanexApp()) {
                        if (!mSettingsHelper.isLicenseValid()) {
                            DialogHelper.getInstance().show(getAppActivity(), getAppActivity().getString(R.string.version_expired), new VersionExpiredCallback(CameraScannerFragment.this));
                            return;
                        } else if (!mSettingsHelper.isCurrentVersion()) {
                            DialogHelper.getInstance().show(getAppActivity(), getAppActivity().getString(R.string.not_current_version), null);
                        }
                    }

                    if (permissionsGranted() && !CameraContainer.getInstance().isUsingSelectedApi()) {
                        getActivity().recreate();
                    }
                }
            }
        });

        // Keeps the screen awake while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The scan layout is added to the custom view container before the shared overlay, so the
        // overlay, as a later child, draws above it.
        mRootView = (ViewGroup) inflater.inflate(R.layout.activity_main_camera, null);
        ViewGroup customViewContainer = (ViewGroup) findViewById(R.id.custom_views_container);
        ViewGroup scanView = (ViewGroup) inflater.inflate(R.layout.view_camera_scan, null);
        customViewContainer.addView(scanView);
        mViewBrilanexControls = new BrilanexControlsView(customViewContainer);
        detachOverlay();
        if (Brilanex.getInstance().overlayView != null) {
            customViewContainer.addView(Brilanex.getInstance().overlayView);
        }
        // The view mode is reset before setupFields, which looks up the controls in the layout
        // just inflated.
        mSettingsHelper.setViewMode(INITIAL_VIEW_MODE);
        setupFields();

        final FrameLayout focusRect = (FrameLayout) customViewContainer.findViewById(R.id.focusRect);
        // The focus box is a square one fifth of the display width, for example 216 px on a 1080
        // px display, and is brought to the front so it stays above the scan views.
        focusRect.getLayoutParams().width = GlobalData.getInstance().getDisplayWidth() / 5;
        focusRect.getLayoutParams().height = GlobalData.getInstance().getDisplayWidth() / 5;
        focusRect.bringToFront();

        return mRootView;
    }

    /**
     * Subclasses must supply the photo, settings and engine log files at indexes 0 to 2, as
     * processTroubleshootInfo reads them.
     */
    public abstract void takePicture(ResultCallback<ArrayList<File>> callback);

    /**
     * Sets the crop center in surface view coordinates; called on tap and by the recenter
     * runnable.
     */
    public abstract void setCropCenter(int x, int y);

    /**
     * Updates the CroppedSurfaceView parameters.
     *
     * @param mode GPU view mode.
     */
    private void updateCroppedSurfaceView(int mode) {
        // Only modes 1 and 2 show the cropped surface, sized to mReqWidth by mReqHeight. Any
        // failure, such as layout params of another type, is logged and the view is left as it
        // was.
        try {
            if (mode != 1 && mode != 2) {
                mCroppedSurfaceViewWrapper.setVisibility(View.GONE);
            } else {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCroppedSurfaceView.getLayoutParams();
                mSurfaceView.getWidth();
                mSurfaceView.getHeight();
                CameraContainer.getInstance().getOrientation();
                CameraContainer.getInstance().getPreviewHeight();

                layoutParams.width = mReqWidth;
                layoutParams.height = mReqHeight;
                mCroppedSurfaceView.setLayoutParams(layoutParams);
                if (mCroppedSurfaceViewWrapper.getVisibility() != View.VISIBLE) {
                    mCroppedSurfaceViewWrapper.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            Log.error(TAG, "Error updating mCroppedSurfaceViewWrapper", e);
        }
    }

    /**
     * Also cancels a pending enable, so a delayed enable queued earlier cannot reopen processing
     * after this call.
     */
    public synchronized void disableFrameProcess() {
        mHandler.removeCallbacks(mProcessFrameEnabler);
        mShouldProcessFrame = false;
    }

    /**
     * Enables frame processing after the given delay.
     */
    public synchronized void enableFrameProcess(long delay) {
        mHandler.removeCallbacks(mProcessFrameEnabler);
        mHandler.postDelayed(mProcessFrameEnabler, delay);
    }

    /**
     * Runs on the handler after processing was disabled. The scanner callback receives the format
     * and text, and the detection is logged as DetectedCodeMarker with the text under
     * CodeMarkerValue.
     */
    private void onBarcodeScan(CameraProfile processResult) {
        beepAndVibrate();
        Log.info(TAG, "onBarcodeScan");

        Brilanex.getInstance().getBrilanexScannerCallback().onMarkerDetect(processResult.barcodeFormat, processResult.barcodeText, null);

        Map<String, Object> params = new HashMap<>();
        params.put("MarkerValue", "Code");
        JSONObject obj = new JSONObject();
        try {
            obj.put("CodeMarkerValue", processResult.barcodeText);
        } catch (JSONException e) {
        }
        params.put("Parameters", obj);
        Analytics.getInstance().logEvent("DetectedCodeMarker", params);

        if (Brilanex.getInstance().isDefaultScannerCallback) {
            try {
                String codeValue = processResult.barcodeText;
                codeValue = codeValue.trim();
                if (!Patterns.WEB_URL.matcher(codeValue.toLowerCase()).matches()) {
                    throw new Exception(codeValue + " is not a valid url");
                } else {
                    if (!codeValue.contains("://")) {
                        codeValue = "http://" + codeValue;
                    }
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(codeValue));
                getActivity().startActivity(intent);
            } catch (Exception err) {
                // A value that is not a URL, or any failure opening it, shows the text in a short
                // toast and resumes processing after 2000 ms; with no text there is no toast and
                // processing resumes after 500 ms.
                final String barcodeStr = processResult.barcodeText;
                int delay = 500;
                if (barcodeStr != null) {
                    Toast.makeText(getContext(), "Barcode: " + barcodeStr, Toast.LENGTH_SHORT).show();
                    delay = 2000;
                }
                enableFrameProcess(delay);
            }
        }
    }

    /**
     * Reads files at indexes 0 to 2 as photo, settings and engine log. The uploads run on a new
     * thread, and the three returned strings are logged together as one REPORT_A_PROBLEM event.
     */
    final void processTroubleshootInfo(final ArrayList<File> results) {
        troubleshootInfo = new HashMap<String, Object>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String image = WebHelper.instance.uploadFile("Photo.png", results.get(0));
                String settings = WebHelper.instance.uploadFile("Settings.xml", results.get(1));
                String engineLog = WebHelper.instance.uploadFile("Engine.log", results.get(2));

                Map<String, Object> params = new HashMap<>();
                JSONObject obj = new JSONObject();
                try {
                    obj.put("image", image);
                    obj.put("settings", settings);
                    obj.put("engineLog", engineLog);
                } catch (JSONException e) {
                }
                params.put("Parameters", obj);
                Analytics.getInstance().logEvent("REPORT_A_PROBLEM", params);
            }
        }).start();
    }

    /**
     * Resets the FPS counter timer.
     */
    private void resetFPS() {
        // Called on every resume so the timing averages start fresh instead of mixing in frames
        // from before the pause.
        mProcessesFramesCounter = 0;
        mTotalProcessDuration = 0;
        mTotalAnalyzeDuration = 0;
        mAvgProcessTimeTextView.setText("");
        mAvgAnalyzeTimeTextView.setText("");
        mCurrFrameAnalyzeDurationTextView.setText("");
        mFpsTextView.setText("");
    }

    public boolean permissionsGranted() {
        return mGlobalData.hasPermissions(mPermissions);
    }

    public abstract void refreshCameraSettings();

    /**
     * Handles taps on the camera surface: it may move the crop center and request tap focus, then
     * draws the focus box and pauses continuous exposure. It returns false in every case, so the
     * event is not consumed.
     */
    public class FocusTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            if (view == null || motionEvent == null) {
                return false;
            }

            // Only ACTION_DOWN is handled; moves and ups fall through.
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // When touch-to-crop is on, the crop center follows the tap, and
                    // cropCenterRunnable moves it back to the surface center 6000 ms after the
                    // latest tap.
                    String keySetCrop = mSettingsHelper.isCamera2() ? "c2_touch_marker_to_change_crop_area" : "touch_marker_to_change_crop_area";
                    boolean setCrop = mSettingsHelper.getPreferences().getBoolean(keySetCrop, false);
                    if (setCrop) {
                        double x = motionEvent.getX();
                        double y = motionEvent.getY();
                        Log.info(TAG, "Setting crop center: x=" + x + "  y=" + y);
                        setCropCenter((int) x, (int) y);
                        updateCropMarker(x, y);
                        mHandler.removeCallbacks(cropCenterRunnable);
                        mHandler.postDelayed(cropCenterRunnable, 6000);
                    }

                    // Tap focus defaults to on and is used only when the camera supports focus.
                    // Cancelling hideFocusRunnable first keeps an older timer from resetting the
                    // new focus.
                    if (CameraContainer.getInstance().isFocusSupported()) {
                        String keyFocus = mSettingsHelper.isCamera2() ? "c2_touch_marker_to_focus" : "touch_marker_to_focus";
                        boolean focus = mSettingsHelper.getPreferences().getBoolean(keyFocus, true);
                        if (focus) {
                            mHandler.removeCallbacks(hideFocusRunnable);
                            CameraContainer.getInstance().onTouchFocus(view, motionEvent);
                        }
                    }

                    double x = motionEvent.getX();
                    double y = motionEvent.getY();
                    int displayWidth = mSurfaceView.getWidth();
                    int displayHeight = mSurfaceView.getHeight();
                    FrameLayout focusRect = (FrameLayout) mRootView.findViewById(R.id.focusRect);

                    int focusRectWidth = focusRect.getLayoutParams().width;
                    int focusRectHeight = focusRect.getLayoutParams().height;

                    // The box is centered on the tap and clamped inside the surface: surface width
                    // 1080, box 216 and tap x 1000 give 892, whose right edge 1108 exceeds 1080,
                    // so x becomes 864.
                    int focusRectX = (int) (x - focusRectWidth / 2);
                    if (focusRectX < 0) {
                        focusRectX = 0;
                    } else if (focusRectX + focusRectWidth > displayWidth) {
                        focusRectX = displayWidth - focusRectWidth;
                    }

                    int focusRectY = (int) (y - focusRectHeight / 2);
                    if (focusRectY < 0) {
                        focusRectY = 0;
                    }

                    if (focusRectY + focusRectHeight > displayHeight) {
                        focusRectY = displayHeight - focusRectHeight;
                    }

                    focusRect.setTranslationX(focusRectX);
                    focusRect.setTranslationY(focusRectY);
                    // The box shows fully, turns transparent after 1000 ms, and is hidden with
                    // focus reset by hideFocusRunnable after 6000 ms.
                    focusRect.setAlpha(1.0f);
                    focusRect.setVisibility(View.VISIBLE);

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!CameraScannerFragment.this.isFinishing() && !CameraScannerFragment.this.isDestroyed()) {
                                mRootView.findViewById(R.id.focusRect).setAlpha(0.0f);
                            }
                        }
                    }, 1000);

                    mHandler.postDelayed(hideFocusRunnable, 6000);

                    // A tap counts as a smart hold and resets the exposure to 0. This pauses
                    // continuous exposure stepping for mExposureSmartDelay ms.
                    mLastExposureSmartHold = Calendar.getInstance().getTimeInMillis();
                    if (CameraContainer.getInstance().getExposureCompensation() != 0) {
                        CameraContainer.getInstance().setExposureCompensation(0);
                    }
            }
            return false;
        }

        /**
         * Returns the crop center to the middle of the surface using integer halves: a 1080 by
         * 1920 surface gives 540, 960.
         */
        public Runnable cropCenterRunnable = new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                if (mSurfaceView != null) {
                    int dw = mSurfaceView.getWidth();
                    int dh = mSurfaceView.getHeight();
                    double x = dw / 2;
                    double y = dh / 2;
                    setCropCenter((int) x, (int) y);
                    updateCropMarker(x, y);
                }
            }
        };

        /**
         * Hides the focus box and passes a null view and event to onTouchFocus.
         */
        public Runnable hideFocusRunnable = new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;

                mRootView.findViewById(R.id.focusRect).setVisibility(View.GONE);
                CameraContainer.getInstance().onTouchFocus(null, null);
            }
        };

        /**
         * Places the crop marker as an mReqWidth by mReqHeight rectangle centered on the point and
         * clamped to the surface: a 320 px width with x 100 gives left -60, clamped to 0. With
         * crop marker display off, the view is hidden instead.
         */
        public final void updateCropMarker(double x, double y) {
            if (mCropMarkerView != null) {
                if (mSettingsHelper.cropMarkerEnabled) {
                    CropMarkerView cropMarkerView = mCropMarkerView;
                    int reqWidth = mReqWidth;
                    int reqHeight = mReqHeight;
                    int surfaceWidth = mSurfaceView.getWidth();
                    int surfaceHeight = mSurfaceView.getHeight();
                    cropMarkerView.setVisibility(View.VISIBLE);

                    // keep the crop area inside the surface
                    int left = (int) (x - reqWidth / 2);
                    if (left < 0) {
                        left = 0;
                    } else if (left + reqWidth > surfaceWidth) {
                        left = surfaceWidth - reqWidth;
                    }
                    int top = (int) (y - reqHeight / 2);
                    if (top < 0) {
                        top = 0;
                    }
                    if (top + reqHeight > surfaceHeight) {
                        top = surfaceHeight - reqHeight;
                    }

                    // The rectangle is stored for drawing, and the inner marker view is moved to
                    // the same spot through its margins.
                    cropMarkerView.cropRect = new Rect(left, top, left + reqWidth, top + reqHeight);
                    cropMarkerView.invalidate();
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(reqWidth, reqHeight);
                    params.setMargins(left, top, 0, 0);
                    cropMarkerView.markerView.setLayoutParams(params);
                    cropMarkerView.markerView.setVisibility(View.VISIBLE);
                } else {
                    mCropMarkerView.setVisibility(View.INVISIBLE);
                }
            }

            mSettingsHelper.getViewMode();
        }
    }
}
