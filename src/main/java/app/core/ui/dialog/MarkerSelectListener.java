/*
 * Closes the dialog and reports the text of the tapped list row to a ResultCallback.
 */
package app.core.ui.dialog;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import app.marker.ad.ResultCallback;

/**
 * Calls back with the chosen list item's text ("name,value" for a marker).
 */
public class MarkerSelectListener implements DialogInterface.OnClickListener {
    public final DialogHelper dialogHelper;
    public final ArrayAdapter adapter;
    public final ResultCallback callback;

    public MarkerSelectListener(DialogHelper dialogHelper, ArrayAdapter adapter, ResultCallback callback) {
        this.dialogHelper = dialogHelper;
        this.adapter = adapter;
        this.callback = callback;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // which is the row position in the adapter; the item's toString is what gets reported, and
        // the callback must not be null.
        callback.onResult(adapter.getItem(which).toString(), null);
    }
}
