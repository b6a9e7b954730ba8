/*
 * Receives a marker load result and first closes the owning activity's progress dialog in every
 * case. A failure is then shown as a long toast; otherwise the markers replace the adapter's rows.
 */
package app.core.ui.dialog;

import android.widget.ArrayAdapter;
import android.widget.Toast;

import app.marker.ad.ResultCallback;
import app.scanner.AppActivity;

import com.brilanex.app_sdk.data.cms_objects.Marker;

import java.util.ArrayList;

/**
 * Fills the list with the loaded markers and closes the activity's progress dialog; a failed load
 * is shown as a toast.
 */
public class MarkersLoadCallback implements ResultCallback<ArrayList<Marker>> {
    public final DialogHelper dialogHelper;
    public final ArrayAdapter adapter;
    public final AppActivity activity;

    public MarkersLoadCallback(DialogHelper dialogHelper, ArrayAdapter adapter, AppActivity activity) {
        this.dialogHelper = dialogHelper;
        this.adapter = adapter;
        this.activity = activity;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onResult(ArrayList<Marker> markers, Throwable error) {
        activity.getProgressDialog().dismiss();
        if (markers == null) {
            // A null list counts as a failure and shows the error's message, or the fixed text
            // when no error came with it; an empty list is not a failure and just empties the
            // adapter.
            Toast.makeText(activity, error != null ? error.getMessage() : "Markers not found", Toast.LENGTH_LONG).show();
            return;
        }
        adapter.clear();
        adapter.addAll(markers);
    }
}
