/*
 * Fetches one marker set by ID from the server on the calling thread and reports success or
 * failure as a status string, asking for a data update on success. The set, or null on failure, is
 * then posted to the global handler's thread, always with a null error.
 */
package app.marker.ad;

import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.MarkerDataCallback;
import com.brilanex.app_sdk.data.cms_objects.MarkerSet;

public class MarkerFetchTask implements Runnable {

    public final MarkerDataCallback request;

    public MarkerFetchTask(MarkerDataCallback request) {
        this.request = request;
    }

    @Override
    public void run() {
        final MarkerSet marker = request.manager.fetchMarkerFromServer(request.markerId);

        if (marker != null) {
            request.manager.sendDataUpdateStatus("Unknown marker success");
            request.manager.checkServerForDataUpdate(true);
        }
        else {
            request.manager.sendDataUpdateStatus("Unknown marker failed");
        }

        // Deliver the result on the handler's thread
        GlobalData.getInstance().handler.post(new Runnable() {
            @Override
            public void run() {
                request.callback.onResult(marker, null);
            }
        });
    }
}
