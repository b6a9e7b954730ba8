/*
 * Fetches one application's data from the server on a worker thread and passes the result to a
 * callback through the global handler. run builds the markers URL from the app id, adding an
 * AppToken query parameter taken from the app preferences. DataManager.parseApplicationData turns
 * the response into ApplicationData, and a DeliverDataTask is then posted. Any exception,
 * including a missing app id or the invalid-token reply, posts a DeliverErrorTask instead. Both
 * delivery tasks read the callback and fallbackError back from this task.
 */
package com.brilanex.app_sdk.data;

import app.marker.ad.ResultCallback;
import app.marker.ad.net.ContentUrls;

import android.content.SharedPreferences;

import com.brilanex.app_sdk.data.cms_objects.ApplicationData;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.model.WebHelper;

public class AppDataFetchTask implements Runnable {
    public final DataManager manager;
    public final String appId;
    public final ResultCallback callback;
    /**
     * Not final, so the error reported on failure can be replaced before the task runs; the caught
     * exception is only logged, and DeliverErrorTask reports this value.
     */
    public Error fallbackError;

    @Override
    public void run() {
        try {
            WebHelper.WebResponse responseContainer = new WebHelper.WebResponse();
            if (appId == null || appId.length() == 0) {
                throw new Exception("Fetching data skipped.  AppID =  " + appId);
            }

            StringBuilder extraParams = new StringBuilder(64);
            SharedPreferences prefs = manager.mSettingsHelper.getAppPreferences();

            String token = prefs.getString("Application_Token", "");
            // An absent or empty token adds no query string, so the URL is just the base plus the
            // app id.
            if (token != null && token.length() > 0) {
                extraParams.append("?");
                extraParams.append("AppToken=");
                extraParams.append(token);
            }

            // the application token is sent as a query parameter
            String urlStr = ContentUrls.appMarkersUrl() + appId + extraParams.toString();

            WebHelper.instance.fetch(responseContainer, urlStr);
            if (responseContainer.result != null && responseContainer.result.equalsIgnoreCase("{\"error\":\"Invalid Application Token\"}")) {
                // the token itself is kept out of the message since it ends up in the log
                throw new Exception("Invalid Application Token: " + (token == null || token.length() == 0 ? "null" : "***"));
            } else {
                // A null result from parsing is still posted as data, not as an error.
                ApplicationData app_data = manager.parseApplicationData(responseContainer);
                manager.mGlobalData.handler.post(new DeliverDataTask(this,app_data));
            }
        } catch (Exception e) {
            Log.debug("DataManager", "getAppDataOnline error: ", e);
            manager.mGlobalData.handler.post(new DeliverErrorTask(this));
        }
    }

    public AppDataFetchTask(DataManager manager, String appId,ResultCallback callback) {
        this.manager = manager;
        this.appId = appId;
        this.callback = callback;
        this.fallbackError = new Error("Error: Data not found - please check your internet connection");
    }
}
