/*
 * Reports an AppDataFetchTask failure to its callback with null data and that task's
 * fallbackError.
 */
package com.brilanex.app_sdk.data;

public class DeliverErrorTask implements Runnable {
    public final AppDataFetchTask appTask;

    @Override
    public void run() {
        this.appTask.callback.onResult(null, this.appTask.fallbackError);
    }

    public DeliverErrorTask(AppDataFetchTask appTask) {
        this.appTask = appTask;
    }
}
