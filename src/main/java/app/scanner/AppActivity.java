/*
 * Base activity that gives subclasses and their fragments keyboard hiding, recursive view
 * enabling, and one lazily built progress dialog that all callers share.
 */
package app.scanner;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

/**
 * The base of the app's activities, with a shared progress dialog.
 */
public class AppActivity extends Activity {
    /**
     * Takes the runtime subclass's simple name, so each activity logs under its own tag.
     */
    public final String TAG = getClass().getSimpleName();
    public ProgressDialog progressDialog;

    public Activity getActivity() {
        return this;
    }

    public Context getContext() {
        return this;
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (view != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Sets both flags on every view below the group.
     */
    public void setClickableAndFocusable(ViewGroup group, boolean enabled) {
        // Depth-first over all descendants; the group passed in keeps its own flags.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            child.setClickable(enabled);
            child.setFocusable(enabled);
            if (child instanceof ViewGroup) {
                setClickableAndFocusable((ViewGroup) child, enabled);
            }
        }
    }

    public ProgressDialog getProgressDialog() {
        // Built once per activity and reused. Because it is not cancelable, only code such as
        // MarkersLoadCallback that dismisses it can close it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
        }
        return progressDialog;
    }
}
