/*
 * Receives app data for a marker lookup and hands the caller the MarkerSet stored under markerId,
 * together with the incoming error. If the data or the set is missing, it starts a MarkerFetchTask
 * with itself on a new thread, and the caller's callback is not run here.
 */
package com.brilanex.app_sdk.data;

import app.marker.ad.MarkerFetchTask;
import app.marker.ad.ResultCallback;

import com.brilanex.app_sdk.data.cms_objects.ApplicationData;
import com.brilanex.app_sdk.data.cms_objects.MarkerSet;

public class MarkerDataCallback implements ResultCallback<ApplicationData> {
    public final DataManager manager;
    public final String markerId;
    public final ResultCallback callback;

    @Override
    public void onResult(ApplicationData applicationData, Throwable error) {
        MarkerSet ms = null;
        if (applicationData != null) {
            ms = applicationData.AppMarkersSet.get(markerId);
        }

        if (ms == null) {
            (new Thread(new MarkerFetchTask(this))).start();
        } else {
            callback.onResult(ms, error);
        }

    }

    public MarkerDataCallback(DataManager manager, String markerId, ResultCallback callback) {
        this.manager = manager;
        this.markerId = markerId;
        this.callback = callback;
    }
}
