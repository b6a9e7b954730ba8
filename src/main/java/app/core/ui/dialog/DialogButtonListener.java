package app.core.ui.dialog;

import android.content.DialogInterface;

import app.marker.ad.ResultCallback;

/**
 * A dialog button that closes the dialog, then calls back when a callback is given.
 */
public class DialogButtonListener implements DialogInterface.OnClickListener {
    public final DialogHelper dialogHelper;
    public final ResultCallback callback;

    public DialogButtonListener(DialogHelper dialogHelper, ResultCallback callback) {
        this.dialogHelper = dialogHelper;
        this.callback = callback;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (callback != null) {
            callback.onResult(null, null);
        }
    }
}
