/*
 * Runs on the global handler to pass fetched ApplicationData, with a null error, to the callback
 * of the AppDataFetchTask that produced it.
 */
package com.brilanex.app_sdk.data;

import com.brilanex.app_sdk.data.cms_objects.ApplicationData;

public class DeliverDataTask implements Runnable {
    public final AppDataFetchTask appTask;
    public final ApplicationData data;

    @Override
    public void run() {
        this.appTask.callback.onResult(this.data, null);
    }

    public DeliverDataTask(AppDataFetchTask appTask, ApplicationData data) {
        this.appTask = appTask;
        this.data = data;
    }
}
