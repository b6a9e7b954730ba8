package app.marker.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.brilanex.app_sdk.activities.BrilanexAdActivity;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.data.cms_objects.WebAdAction;
import com.brilanex.app_sdk.data.cms_objects.WebAdPage;
import com.brilanex.app_sdk.data.plugins.ActionSetActionHandler;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.model.WebHelper;
import com.brilanex.sdk.Brilanex;
import com.brilanex.sdk.BrilanexEventCallback;

import app.data.CameraProfile;
import app.sdk.marker.analytics.Analytics;
import app.sdk.marker.scanner.ScannerContext;
import app.sdk.marker.server.ServerConfig;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads and displays the web page ad of a scanned marker.
 */
public class WebAdManager {

    /**
     * Lazily created by getInstance. It holds no per-ad state, since each load runs in its own
     * WebAdTask.
     */
    @SuppressLint("StaticFieldLeak")
    public static WebAdManager instance;
    
    /**
     * Display the web page ad of scanned marker.
     * 
     * 1. call WebAdTask
     * 2. Send Analytics event - ViewContent , ErrorMarkerContent , ErrorMarkerNetworkConnection - based on markerRequest. 
     * 3. If the webAdPage.metadata.contentType exists - notify the marker content callback
     * 4. If the webAdPage.metadata.contentType=="IMMEDIATE_ACTION" - handle it
     * 5. Else show the web page ad activity
     * 
     * @param markerRequest the marker that was scanned and will trigger the ad.
     * @param activity the activity that shows the ad.
     * @param callback of that marker scan.
     */
    public void loadAd(MarkerRequest markerRequest, Activity activity, ResultCallback<Void> callback) {
        
        /* Send analytics event - DetectedMarker */
        if (!markerRequest.replay) {
            // Replayed requests skip DetectedMarker, so a replay is not counted as a new
            // detection.
            Analytics.getInstance().logMarkerEvent(markerRequest.getMarkerId(), null, null, "DetectedMarker");
        }
        
        // AsyncTask requires execute to be called on the UI thread. The activity is reached
        // through ScannerContext.
        new WebAdTask(markerRequest, new ActivityContext(activity), callback).execute();
    }

    public static WebAdManager getInstance() {
        if (instance == null) {
            instance = new WebAdManager();
        }

        return instance;
    }

    /**
     * A minimal context with no progress dialog or root view. It is never reported dead and grants
     * every permission request at once without asking.
     */
    public class ActivityContext implements ScannerContext {
        
        public Activity activity;

        public ActivityContext(Activity activity) {
            this.activity = activity;
        }

        @Override public Activity getActivity() {
            return activity;
        }

        @Override public Dialog getProgressDialog() {
            return null;
        }

        @Override public ViewGroup getRootView() {
            return null;
        }

        @Override public boolean isDead() {
            return false;
        }

        @Override public void requestPermission(String permission, ResultCallback<Boolean> callback) {
            if (callback != null) {
                callback.onResult(true, null);
            }
        }
    }

    /**
     * doInBackground fetches and parses on a worker thread. onPostExecute runs on the UI thread to
     * log, notify and show the ad.
     */
    public static class WebAdTask extends AsyncTask<Void, Void, Void> {
        
        // Data fields -----------------------------------------------------------------------------
        public ResultCallback<Void> callback;
        public MarkerRequest marker;
        public WebHelper.WebResponse webResponse;
        public ScannerContext activityContext;

        // Instance initializers -------------------------------------------------------------------
        
        /**
         * For each instance the callback is initialized to one that does nothing.
         */
        {
            // A fresh response per task, so concurrent tasks never share a body.
            webResponse = new WebHelper.WebResponse();
            callback = new ResultCallback<Void>() {
                @Override public void onResult(Void result, Throwable error) {
                    
                }
            };
        }
        
        // Constructors ----------------------------------------------------------------------------
        
        /**
         * The task:<br> 
         *
         * 1. Gets the web ad page, using a background task.<br> 
         * 2. Logs events. <br> 
         * 3. Shows the ad itself.<br> 
         * 
         * @param marker information about the marker recognized.
         * @param activityContext the {@link ScannerContext} in which the ad is requested to be
         * shown.
         * @param callback ({@link ResultCallback}<{@link Void}>) to send the result of this request
         * to - will be called after load is finished (in
         * {@link #onPostExecute(Void)}
         * successfully or not).
         */
        public WebAdTask(MarkerRequest marker, ScannerContext activityContext,
                                           ResultCallback<Void> callback) {
            this.marker = marker;
            this.activityContext = activityContext;
            // A null callback keeps the no-op one, so onPostExecute can always call it without a
            // null check.
            if (callback != null) {
                this.callback = callback;
            }
        }

        // Overridden methods ----------------------------------------------------------------------

        @Override
        public Void doInBackground(Void... params) {
            // Positional placeholders: %1$s is the marker ID, %2$s the app key and %3$s the custom
            // ad label.
            String getAdUrlFormat = ServerConfig.getBaseUrl() + "/rest/api/v1/content/marker/%1$s?appKey=%2$s&customLabel=%3$s";
            String urlMarkerContent = String.format(getAdUrlFormat, marker.getMarkerId(), SettingsHelper.getInstance().getAppKey(), Brilanex.getInstance().customAdLabel);
            try {
                WebHelper.instance.fetch(this.webResponse, urlMarkerContent);

                this.marker.webAdPage = WebHelper.instance.getGson().fromJson(this.webResponse.result, WebAdPage.class);
                // The raw body is kept so the ad activity can receive the page as a JSON string
                // extra.
                this.marker.webAdJson = this.webResponse.result;
            } catch (Throwable e) {
                Log.error("Brilanex", "WebAdTask doInBackground error", e);
            }
            return null;
        }

        /**
         * <p>Things that happen here:</p>
         * <p>
         * 1. Logs events.<br/>
         * 2. If the WebAd is valid, handles its immediate action or opens it in an activity.<br/>
         *
         * Overwritten from {@link AsyncTask#onPostExecute(Object)}.
         * </p>
         */
        @Override
        public void onPostExecute(Void v) {
            super.onPostExecute(v);

            WebAdPage webAdPage = this.marker.webAdPage;

            // The page fails in three cases: no page, no metadata, or campaign, content and group
            // names that are all "Error". Only the last case is logged as a content error. The
            // other two are logged as network connection errors.
            if (webAdPage == null ||
                    webAdPage.metadata == null ||
                    ("Error".equalsIgnoreCase(webAdPage.metadata.campaignName) &&
                            "Error".equalsIgnoreCase(webAdPage.metadata.contentName) &&
                            "Error".equalsIgnoreCase(webAdPage.metadata.campaignGroupName))) {
                Log.warn("Brilanex", "webAdPag Error or empty webAdPage.metadata");
                if (webAdPage != null && webAdPage.metadata != null) {
                    Analytics analytics = Analytics.getInstance();
                    String markerId = this.marker.getMarkerId();
                    try {
                        HashMap<String, Object> params = new HashMap<>();
                        if (markerId != null && !markerId.isEmpty()) {
                            params.put("MarkerValue", markerId);
                        }
                        analytics.logEvent("ErrorMarkerContent", params);
                    } catch (Exception e) {
                        Log.error("LogEventsCollector", "Error in LogEventsCollector." + "ErrorMarkerContent", e);
                    }
                } else {
                    Analytics analytics = Analytics.getInstance();
                    String markerId = this.marker.getMarkerId();
                    try {
                        HashMap<String, Object> params = new HashMap<>();
                        if (markerId != null && !markerId.isEmpty()) {
                            params.put("MarkerValue", markerId);
                        }
                        analytics.logEvent("ErrorMarkerNetworkConnection", params);
                    } catch (Exception e) {
                        Log.error("LogEventsCollector", "Error in LogEventsCollector." + "ErrorMarkerNetworkConnection", e);
                    }
                }

                // Failure ends here: the callback receives an Error and nothing is shown.
                this.callback.onResult(null, new Error("Error - data not found"));
                return;
            }

            /* Send analytics event - ViewContent */
            Analytics analytics = Analytics.getInstance();
            MarkerRequest markerRequest = this.marker;
            // With event logging off, neither the ViewContent event nor the event callback fires.
            if (analytics.settings.isEventLoggingEnabled()) {
                try {
                    Gson gson = new Gson();
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("MarkerValue", markerRequest.getMarkerId());
                    // The event callback only gets the marker value
                    String eventJson = gson.toJson(params);
                    // Keep this after eventJson is built; adding content params earlier would also
                    // send them to the app's event callback.
                    if (markerRequest.webAdPage != null && markerRequest.webAdPage.metadata != null) {
                        params.putAll(analytics.getContentParams(markerRequest));
                    }
                    if (markerRequest.loadTiming != null) {
                        CameraProfile loadTiming = markerRequest.loadTiming;
                        // Load time in milliseconds since startMillis, and 0 if startMillis was never
                        // set. For example, start 1000 and now 1750 give 750.
                        params.put("BrilanexAdLoadTime",
                                loadTiming.startMillis != 0L ? Calendar.getInstance().getTimeInMillis() - loadTiming.startMillis : 0L);
                    }
                    analytics.logEvent("ViewContent", params);
                    BrilanexEventCallback eventCallback = analytics.eventCallback;
                    if (eventCallback != null) {
                        eventCallback.onBrilanexEvent("ViewContent", eventJson);
                    }
                } catch (Exception e) {
                    Log.error("LogEventsCollector", "Error in LogEventsCollector." + "ViewContent", e);
                }
            }

            /*  If the webAdPage.metadata.contentType exists - notify the marker content callback */
            if ((webAdPage.metadata.contentType != null) &&
                    (Brilanex.getInstance().getBrilanexMarkerContentCallback() != null))
                // Create the JsonObject
            {
                // Built and handed to the app callback before any immediate action runs or the
                // activity starts.
                JSONObject object = new JSONObject();
                alignObjectData(this.marker, object);
                // Callback
                Brilanex.getInstance().getBrilanexMarkerContentCallback().onMarkerContent(this.marker.getMarkerId(), object);
            }

            if (webAdPage.metadata.contentType != null && webAdPage.metadata.contentType.equalsIgnoreCase("IMMEDIATE_ACTION")) {
                /* contentType == "IMMEDIATE_ACTION" - handle it */
                boolean handled = false;
                ActionSetActionHandler handler = new ActionSetActionHandler();
                try {
                    // Only the first action of the first page runs. A missing page or action
                    // throws and is caught below, which leaves it unhandled.
                    if (webAdPage.pages[0].actions.length > 0) {
                        WebAdAction webAdAction = webAdPage.pages[0].actions[0];
                        handled = handler.handleAction(this.activityContext, webAdAction, this.marker);
                    }
                } catch (Throwable e) {
                    Log.error("Brilanex", "Failed to handle IMMEDIATE_ACTION", e);
                }
            } else {
                // The page travels as the raw JSON string kept in doInBackground.
                Intent intent = new Intent(activityContext.getActivity(), BrilanexAdActivity.class);
                intent.putExtra("markerId", this.marker.getMarkerId());
                intent.putExtra("isReplay", this.marker.replay);
                intent.putExtra("webAdPage", this.marker.webAdJson);
                activityContext.getActivity().startActivity(intent);
            }
            // Reached after starting the activity or after an immediate action, handled or not,
            // and both report success with no error.
            this.callback.onResult(null, null);
        }

        /**
         * Help method - fills the object with the content metadata and, for an immediate action,
         * the action type and params.
         *
         * @param markerRequest the request that holds the loaded web ad page
         * @param object JSON that will contain the data for the BrilanexMarkerContentCallback
         */
        private void alignObjectData(MarkerRequest markerRequest, JSONObject object) {
            JSONObject metadata = new JSONObject();
            JSONObject immediateAction = new JSONObject();

            try {
                metadata.put("campaignName", markerRequest.webAdPage.metadata.campaignName);
                metadata.put("contentName", markerRequest.webAdPage.metadata.contentName);
                metadata.put("contentType", markerRequest.webAdPage.metadata.contentType);

                object.put("metadata", metadata);

                // Called only when contentType is non-null, so this check cannot throw. A page
                // without a first action adds no action. A JSONException leaves the object partly
                // filled.
                WebAdPage.Page[] pages = markerRequest.webAdPage.pages;
                if (markerRequest.webAdPage.metadata.contentType.equals("IMMEDIATE_ACTION")
                        && pages != null && pages.length > 0 && pages[0].actions != null && pages[0].actions.length > 0) {
                    immediateAction.put("actionType", markerRequest.webAdPage.pages[0].actions[0].actionType);
                    Map<String, Object> params = markerRequest.webAdPage.pages[0].actions[0].params;
                    // An action with only a destination has no params.
                    immediateAction.put("params", params == null ? null : new JSONObject(params));
                    object.put("action", immediateAction);
                }

            } catch (JSONException ignored) {
            }
        }
    }
}
