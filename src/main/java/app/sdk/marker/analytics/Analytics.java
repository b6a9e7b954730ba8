/*
 * Builds one JSON body per event and queues its post to the server's analytics path. The shared
 * instance takes its settings from SettingsHelper when first made. logMarkerEvent folds the marker
 * values and caller params into a single map and passes it to logEvent. logEvent checks the
 * logging switch first, then fills the body on the caller's thread and leaves only the network
 * post to the executor. Failures while building or posting are logged, not thrown to the caller.
 */
package app.sdk.marker.analytics;

import app.marker.ad.MarkerRequest;
import app.sdk.marker.server.ServerConfig;

import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.model.WebHelper;
import com.brilanex.app_sdk.utils.Devices;
import com.brilanex.sdk.BrilanexEventCallback;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Sends the app's events to the content server's analytics endpoint, one at a time on a worker
 * thread, while event logging is on.
 */
public class Analytics {
    public static final String TAG = "Analytics";
    public static Analytics instance;

    public SettingsHelper settings;
    public BrilanexEventCallback eventCallback;
    /**
     * A single worker thread, so posts go out in the order logEvent queued them and never block
     * the caller.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Synchronized so that two first calls from different threads share one instance and one
     * executor.
     */
    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
            instance.settings = SettingsHelper.getInstance();
        }
        return instance;
    }

    /**
     * Logs an event with the marker's value, its app plug marker id when given, and params.
     */
    public void logMarkerEvent(String markerValue, String appPlugMarkerId, Map<String, Object> params, String eventName) {
        // The caller's params are added last, so a "MarkerValue" or "AppPlugMarkerID" key in
        // params replaces the value given as an argument.
        HashMap<String, Object> eventParams = new HashMap<>();
        if (markerValue != null) {
            eventParams.put("MarkerValue", markerValue);
        }
        if (appPlugMarkerId != null) {
            eventParams.put("AppPlugMarkerID", appPlugMarkerId);
        }
        if (params != null) {
            eventParams.putAll(params);
        }
        logEvent(eventName, eventParams);
    }

    public void logEvent(String eventName, Map<String, Object> params) {
        // Read from the preferences on every call, so switching logging off takes effect from the
        // next event.
        if (!settings.isEventLoggingEnabled()) {
            return;
        }
        try {
            JSONObject event = new JSONObject();
            event.put("event", eventName);
            event.put("appId", settings.getAppId());
            event.put("device", Devices.getName());
            event.put("time", System.currentTimeMillis());
            // A null params map becomes an empty object, so "params" is always present in the
            // body.
            event.put("params", new JSONObject(params == null ? new HashMap<String, Object>() : params));
            final byte[] body = event.toString().getBytes(StandardCharsets.UTF_8);
            // The base address is read when the event is logged, not when the worker sends it.
            final String url = ServerConfig.getBaseUrl() + "/analytics";
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A failed post is only logged; the event is dropped with no retry.
                        WebHelper.instance.post(url, "application/json", new ByteArrayInputStream(body));
                    } catch (Exception e) {
                        Log.error(TAG, "Failed sending event", e);
                    }
                }
            });
        } catch (Exception e) {
            Log.error(TAG, "Failed logging event " + eventName, e);
        }
    }

    /**
     * The metadata of the loaded page (campaign, content, organisation...) as event params.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getContentParams(MarkerRequest markerRequest) {
        WebHelper web = WebHelper.instance;
        // Round-trips the metadata through JSON to get a plain map: nested objects come back as
        // maps, and numbers as Doubles, as Gson does for untyped maps.
        return web.getGson().fromJson(web.getGson().toJson(markerRequest.webAdPage.metadata), HashMap.class);
    }
}
