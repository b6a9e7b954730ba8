package app.marker.ad;

import com.brilanex.app_sdk.data.DataManager;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.cms_objects.MarkerSet;

public class MarkerFetchTask implements Runnable {

    public final DataManager.MarkerDataCallback request;

    public MarkerFetchTask(DataManager.MarkerDataCallback request) {
        this.request = request;
    }

    @Override
    public void run() {
        // A blocking server call, so this task must run off the UI thread.
        final MarkerSet marker = request.dataManager.fetchMarkerFromServer(request.markerId);

        if (marker != null) {
            request.dataManager.sendDataUpdateStatus("Unknown marker success");
            request.dataManager.checkServerForDataUpdate(true);
        }
        else {
            request.dataManager.sendDataUpdateStatus("Unknown marker failed");
        }

        // Deliver the result on the handler's thread
        GlobalData.getInstance().handler.post(new Runnable() {
            @Override
            public void run() {
                // A null marker signals failure, and the error argument is always null here.
                request.callback.onResult(marker, null);
            }
        });
    }
}
