/*
 * Creates the app's AlertDialogs and wires their buttons and cancellation to ResultCallbacks.
 * Message dialogs report closing through DialogButtonListener on OK, or through the cancel
 * listener, always with null values. Confirm dialogs turn Yes, No and cancel into a Boolean. File
 * selection is handed to FileChooser, and show is the only method that also displays the dialog
 * instead of returning it.
 */
package app.core.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import app.marker.ad.ResultCallback;

import com.brilanex.app_sdk.R;

/**
 * Builds the app's dialogs. Message dialogs call back when they close, confirm dialogs with the
 * user's answer.
 */
public class DialogHelper {
    /**
     * Shared instance, created on the first getInstance call.
     */
    public static DialogHelper instance;

    public static DialogHelper getInstance() {
        if (instance == null) {
            instance = new DialogHelper();
        }
        return instance;
    }

    /**
     * The callback may be null, since both OK and cancel check it; a null title gives a dialog
     * without a title, which the two-argument overload uses.
     */
    public AlertDialog createMessageDialog(Activity activity, String title, String message, final ResultCallback<Void> callback) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogButtonListener(this, callback))
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (callback != null) {
                            callback.onResult(null, null);
                        }
                    }
                })
                .create();
    }

    public AlertDialog createMessageDialog(Activity activity, String message, ResultCallback<Void> callback) {
        return createMessageDialog(activity, null, message, callback);
    }

    /**
     * Yes calls back with true, No and cancel with false.
     */
    public AlertDialog createConfirmDialog(Context context, String message, final ResultCallback<Boolean> callback) {
        // The callback must not be null, because every path calls it. Each path reports once,
        // since dismissing through a button does not fire the cancel listener.
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.onResult(true, null);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.onResult(false, null);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.onResult(false, null);
                    }
                })
                .create();
    }

    /**
     * A list that browses the folders of the external storage and shows the files with the given
     * extension (all files when null).
     */
    public Dialog createFileSelectDialog(Context context, String extension, FileChooser.FileSelectCallback callback) {
        // The chooser has already listed the storage root when it is constructed; the caller must
        // show the returned dialog.
        return new FileChooser(context, extension, callback).dialog;
    }

    /**
     * Shows a message; the callback runs when it closes.
     */
    public void show(Activity activity, String message, ResultCallback<Void> callback) {
        // Builds an untitled message dialog and shows it at once; the callback runs on OK or
        // cancel.
        createMessageDialog(activity, message, callback).show();
    }
}
