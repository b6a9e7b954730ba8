package app.sdk.marker.scanner;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;

import app.marker.ad.ResultCallback;

/**
 * Where an ad or an action runs: the screen, its progress dialog and the view that buttons are
 * laid over.
 */
public interface ScannerContext {
    Activity getActivity();

    Dialog getProgressDialog();

    ViewGroup getRootView();

    /**
     * True once the screen is finishing or destroyed, so callbacks that arrive late skip it.
     */
    boolean isDead();

    void requestPermission(String permission, ResultCallback<Boolean> callback);
}
