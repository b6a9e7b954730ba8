package app.scanner;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import app.marker.ad.ResultCallback;
import app.sdk.marker.scanner.ScannerContext;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.utils.MiscFunc;

/**
 * The base of the scanner screen: a fragment of an AppActivity that ads and actions run in.
 */
public class BaseScannerFragment extends Fragment implements ScannerContext {
    public final String TAG = getClass().getSimpleName();
    public ViewGroup mRootView;
    public ToneGenerator toneGenerator;
    /**
     * The callback of the permission request in progress.
     */
    public ResultCallback<Boolean> permissionCallback;

    public View findViewById(int id) {
        return mRootView.findViewById(id);
    }

    @Override
    public ViewGroup getRootView() {
        return mRootView;
    }

    /**
     * The image behind the scanner's views that an interactive ad shows its picture on.
     */
    public ImageView getBackgroundView() {
        return (ImageView) findViewById(R.id.background_view);
    }

    public boolean isFinishing() {
        return getActivity() == null || getActivity().isFinishing();
    }

    public boolean isDestroyed() {
        return getActivity() == null || getActivity().isDestroyed();
    }

    @Override
    public boolean isDead() {
        return isFinishing() || isDestroyed();
    }

    public void finish() {
        getActivity().finish();
    }

    public void runOnUiThread(Runnable runnable) {
        getActivity().runOnUiThread(runnable);
    }

    public void hideKeyboard() {
        getAppActivity().hideKeyboard();
    }

    public Window getWindow() {
        return getActivity().getWindow();
    }

    public AppActivity getAppActivity() {
        return (AppActivity) getActivity();
    }

    @Override
    public ProgressDialog getProgressDialog() {
        return getAppActivity().getProgressDialog();
    }

    /**
     * Calls back with true at once when the permission is held, else asks the user and calls
     * back with the answer.
     */
    @Override
    public void requestPermission(String permission, ResultCallback<Boolean> callback) {
        if (getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(true, null);
        } else {
            permissionCallback = callback;
            requestPermissions(new String[]{permission}, 30);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 30 && permissionCallback != null) {
            ResultCallback<Boolean> callback = permissionCallback;
            permissionCallback = null;
            callback.onResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED, null);
        }
    }

    /**
     * Beeps and vibrates on a scan, unless MiscFunc.isNextBeepOff asks to skip this once.
     */
    public void beepAndVibrate() {
        if (MiscFunc.isNextBeepOff) {
            MiscFunc.isNextBeepOff = false;
            return;
        }
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
    }
}
