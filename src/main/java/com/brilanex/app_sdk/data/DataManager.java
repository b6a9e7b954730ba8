/*
 * Holds each application's CMS data in memory, keyed by app id, as a persisted singleton, and
 * serves markers and marker lists to callers through callbacks. getInstance sets the global
 * handler and settings and calls init. On a worker thread, init loads saved data, fetches the
 * app's data from the server, and stores and saves it, while mState moves through LoadingFromDisk,
 * FetchingFromServer and Idle and mSyncObj is notified at each step. Lookups branch on the
 * environment: online they fetch on new threads, while offline they read mData and, if it is
 * empty, wait on mSyncObj for init. Server results are posted to the global handler; with data
 * already in memory or a missing app id, the callback runs on the calling thread.
 */
package com.brilanex.app_sdk.data;

import app.marker.ad.MarkerNameComparator;
import app.marker.ad.MissingImagesLoader;
import app.marker.ad.Reserved;
import app.marker.ad.ResultCallback;
import app.marker.ad.net.ContentUrls;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.cms_objects.ActionSet;
import com.brilanex.app_sdk.data.cms_objects.AppPlugMarker;
import com.brilanex.app_sdk.data.cms_objects.ApplicationData;
import com.brilanex.app_sdk.data.cms_objects.Enums;
import com.brilanex.app_sdk.data.cms_objects.Marker;
import com.brilanex.app_sdk.data.cms_objects.MarkerSet;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.model.MessageEvents;
import com.brilanex.app_sdk.model.WebHelper;
import com.brilanex.sdk.Brilanex;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class DataManager extends PersistentObject<DataManager> {

    public static final String TAG = "DataManager";
    public static final int GET_MARKER_RETRIES = 0;

    public static final int StandardScreenWidth = 320,
            StandardScreenHeight = 568;

    public static final long serialVersionUID = -4935048881733630714L;
    /**
     * Set by getInstance, which also fills the transient helpers that the constructor leaves null.
     */
    public static DataManager mInstance;

    public enum State {
        Idle,
        LoadingFromDisk,
        FetchingFromServer,
    }

    /**
     * Transient, so these are not persisted with the data; getInstance assigns them before init
     * runs.
     */
    public transient GlobalData mGlobalData;
    public transient SettingsHelper mSettingsHelper;
    public transient MissingImagesLoader mMissingImagesLoader;

    /**
     * Only checkServerForDataUpdate reads this; calling init directly does not consult it.
     */
    public boolean mServerDataUpdateEnabled = true;

    /**
     * Monitor for the waiters in getAppDataOffline; init notifies it after each state change so
     * they can recheck mData.
     */
    public final transient Object mSyncObj = new Object();

    /**
     * Accessed through the synchronized getState and setState; checkServerForDataUpdate only
     * starts a new init while this is Idle.
     */
    public State mState;

    // /////////////////////////////////////////////////////
    // //////////// ALL DATA START ///////////////
    // /////////////////////////////////////////////////////

    public HashMap<String, ApplicationData> mData;

    // /////////////////////////////////////////////////////
    // //////////// ALL DATA END ///////////////
    // /////////////////////////////////////////////////////

    public DataManager() {
        super();

        mState = State.Idle;

        mData = new HashMap<String, ApplicationData>();
    }

    /**
     * On a worker thread: loads the saved data from disk, then fetches the application data from
     * the server, keeps it under the app id and saves it. mSyncObj is notified after each state
     * change, and the state is Idle again at the end.
     */
    public void init() {
        // The state is set on the calling thread before the worker starts, so a check made right
        // after init already sees the work as busy.
        setState(State.LoadingFromDisk);
        notifySyncObj();
        (new Thread(new Runnable() {
            public void run() {
                // Waiters woken by the next notify recheck mData, so anything load puts there
                // reaches them without waiting for the network.
                load();
                setState(State.FetchingFromServer);
                notifySyncObj();
                String appId = mSettingsHelper.getAppId();
                try {
                    if (appId == null || appId.length() == 0) {
                        throw new Exception("Fetching data skipped.  AppID =  " + appId);
                    }
                    String token = mSettingsHelper.getAppPreferences().getString("Application_Token", "");
                    WebHelper.WebResponse responseContainer = new WebHelper.WebResponse();
                    // Same URL as AppDataFetchTask builds: base markers URL, then the app id, then
                    // ?AppToken= only when the token is non-empty.
                    WebHelper.instance.fetch(responseContainer, ContentUrls.appMarkersUrl() + appId + (token != null && token.length() > 0 ? "?AppToken=" + token : ""));
                    if (responseContainer.result != null && responseContainer.result.equalsIgnoreCase("{\"error\":\"Invalid Application Token\"}")) {
                        throw new Exception("Invalid Application Token");
                    }
                    ApplicationData applicationData = parseApplicationData(responseContainer);
                    if (applicationData == null) {
                        throw new Exception("No application data");
                    }
                    // Replaces only this app id's entry; data held under other ids is kept.
                    mData.put(appId, applicationData);
                    save();
                    // The success time is stored as CMS_VERSION_CHECK, which
                    // checkServerForDataUpdate compares against its interval. A failure leaves it
                    // unchanged, so the next check after a failed fetch is not throttled.
                    mSettingsHelper.context.getSharedPreferences("SavedPrefsInfo", Context.MODE_PRIVATE).edit()
                            .putLong("CMS_VERSION_CHECK", Calendar.getInstance().getTimeInMillis()).apply();
                    sendDataUpdateStatus("CMS data update success");
                } catch (Exception e) {
                    Log.debug(TAG, "CMS data update failed", e);
                    sendDataUpdateStatus("CMS data update failed");
                }
                // Runs after both success and failure, so waiters get a last notify with the state
                // back at Idle.
                setState(State.Idle);
                notifySyncObj();
            }
        })).start();
    }

    private void notifySyncObj() {
        // notifyAll requires the monitor to be held; every waiter in getAppDataOffline wakes and
        // rechecks mData.
        synchronized (mSyncObj) {
            mSyncObj.notifyAll();
        }
    }


    public void setServerDataUpdateEnabled(boolean enabled) {
        mServerDataUpdateEnabled = enabled;
    }

    public void checkServerForDataUpdate(boolean forceUpdate) {
        if (!mServerDataUpdateEnabled) {
            Log.debug(TAG, "checkServerForDataUpdate ignored since mServerDataUpdateEnabled == false");
            return;
        }

        State state = getState();
        // A load or fetch that is already running is not restarted.
        if (state != State.Idle) {
            Log.debug(TAG, "checkServerForDataUpdate ignored since it already running");
            return;
        }

        SettingsHelper settings = SettingsHelper.getInstance();

        // A missing CMS_VERSION_CHECK reads as 0, so the first check is never throttled.
        SharedPreferences savedPrefsInfo = settings.context.getSharedPreferences("SavedPrefsInfo", Context.MODE_PRIVATE);
        long lastCheck = savedPrefsInfo.getLong("CMS_VERSION_CHECK", 0L);
        long now = Calendar.getInstance().getTimeInMillis();   // 1 min = 60000

        int intervalMinutes;
        try {
            // The interval is stored as a string. A non-numeric value falls back to 5, and that
            // default is written back to the preferences.
            intervalMinutes = Integer.parseInt(settings.getDefaultPreferences().getString("CMS_version_check_interval", ""+5));
        } catch (Exception e) {
            e.printStackTrace();
            intervalMinutes = 5;
            settings.getDefaultPreferences().edit().putString("CMS_version_check_interval", ""+intervalMinutes).apply();

        }

        // the interval setting is in minutes
        long checkInterval  =  1000 * 60  * intervalMinutes;
        // forceUpdate skips only this time check; the disabled flag and the busy state above still
        // stop the update. Example: with the interval at 5, checkInterval is 300000 ms, so a check
        // made 2 minutes after the last success returns here.
        if (!forceUpdate && now - lastCheck < checkInterval) {
            Log.debug(TAG, "checkServerForDataUpdate ignored since it recently run");
            return;
        }

        Log.debug(TAG, "checkServerForDataUpdate started");

        init();
    }

    /**
     * Fetches one marker on the calling thread and wraps it in a single-entry MarkerSet. It
     * returns null when the app id is missing, when the reply has no MarkerID, or when any step
     * throws; a throw also raises a network error through Brilanex.
     */
    public MarkerSet fetchMarkerFromServer(String markerIdKey) {
        String tokenParam = "";
        WebHelper webHelper = WebHelper.instance;
        WebHelper.WebResponse responseContainer = new WebHelper.WebResponse();
        MarkerSet ms = null;
        try {
            String appId = mSettingsHelper.getAppId();
            if (appId == null || appId.length() == 0) {
                throw new Exception("Fetching data skipped.  AppID =  " + appId);
            }

            String token = mSettingsHelper.getAppPreferences().getString("Application_Token", "");
            String urlStr;
            // In the S3 layout the URL is a format string filled with the token and marker key,
            // with no app id; otherwise the key and the token go in as query parameters.
            if (mSettingsHelper.getEnvironment().isS3()) {
                urlStr = String.format(ContentUrls.markerContentUrl(), token, markerIdKey);
            } else {
                if (token != null && token.length() > 0) {
                    tokenParam = "&AppToken=" + token;
                }
                urlStr = ContentUrls.markerContentUrl() + appId + "?MarkerID=" + markerIdKey + tokenParam;
            }

            webHelper.fetch(responseContainer, urlStr);
            if (responseContainer.result != null && responseContainer.result.equalsIgnoreCase("{\"error\":\"Invalid Application Token\"}")) {
                // the token itself is kept out of the message since it ends up in the log
                throw new Exception("Invalid Application Token: " + (token == null || token.length() == 0 ? "null" : "***"));
            }

            // Building a JSONObject first makes a reply that is not an object throw, and its
            // re-serialized text becomes RawData in place of the raw response.
            String rawData = new JSONObject(responseContainer.result).toString();
            AppPlugMarker marker = getGson().fromJson(responseContainer.result, AppPlugMarker.class);
            marker.RawData = rawData;
            // A reply that parses but has no MarkerID still yields null.
            if (marker.MarkerID != null && marker.MarkerID.length() > 0) {
                ms = new MarkerSet();
                ms.AppPlugMarkers = new AppPlugMarker[1];
                ms.AppPlugMarkers[0] = marker;
            } else {
                ms = null;
            }

            // in offline mode the fetched marker is kept with the local application data
            if (mSettingsHelper.getEnvironment().isOffline() && !marker.isBrilanexMeMarker()) {
                ApplicationData applicationData = mData.get(appId);
                // The set is stored under the caller's key only when this app's data is already in
                // memory; a null set is not stored.
                if (applicationData != null && ms != null) {
                    applicationData.AppMarkersSet.put(markerIdKey, ms);
                }
            }
            return ms;
        } catch (Exception e) {
            Brilanex.getInstance().raiseError(R.string.network_communication_error, false);
            Log.debug(TAG, "Error fetchMarkerFromServer(" + markerIdKey + ") ", e);
        }
        return ms;
    }

    /**
     * Turns a server reply into ApplicationData. The "app" object supplies the base fields through
     * Gson, and each other top-level key starting with "marker" becomes a MarkerSet stored under
     * the key without that prefix. Example: key "marker42" holding a two-element array becomes
     * AppMarkersSet["42"] with two AppPlugMarkers. Recent scans whose stored JSON differs from the
     * new marker are updated or removed, and the recent-scans store is saved once if any changed.
     * Throws when the reply is not a JSON object holding an "app" object.
     */
    final ApplicationData parseApplicationData(WebHelper.WebResponse responseContainer) throws Exception {

        ApplicationData app_data = null;

        JSONObject jobj, apps_json;

        try {
            jobj = new JSONObject(responseContainer.result);

            apps_json = jobj.getJSONObject("app");

        } catch (Exception e) {
            throw new Exception("Error: Failed to create json from server result");
        }

        Gson gson = getGson();

        app_data = gson.fromJson(apps_json.toString(),
                ApplicationData.class);

        if (app_data != null) {

            app_data.RawData = responseContainer.result;

            JSONArray names = jobj.names();

            // The capacity assumes a single non-marker key; it is only a sizing hint.
            app_data.AppMarkersSet = new HashMap<String, MarkerSet>(names.length() - 1);

            boolean performRecentScansSave = false;

            RecentScansContainer recentScans = RecentScansContainer.getInstance();


            for (int i = 0; i < names.length(); i++) {
                try {
                    String markerIdKey = names.getString(i);
                    if (markerIdKey.startsWith("marker")) {
                        MarkerSet ms = new MarkerSet();
                        JSONArray jsonMarkersSet = (JSONArray) jobj
                                .get(markerIdKey);

                        ms.AppPlugMarkers = new AppPlugMarker[(jsonMarkersSet != null ? jsonMarkersSet
                                .length() : 0)];
                        for (int j = 0; j < ms.AppPlugMarkers.length; j++) {
                            try {
                                String rawData = jsonMarkersSet
                                        .getString(j);
                                ms.AppPlugMarkers[j] = gson.fromJson(
                                        rawData, AppPlugMarker.class);
                                ms.AppPlugMarkers[j].RawData = rawData;
                                String markerId = ms.AppPlugMarkers[j].AppPlugMarkerID ;
                                RecentScansContainer.RecentScansAppPlugMarker recent = recentScans.getByID(markerId);

                                // A recent scan counts as outdated only when the new JSON matches
                                // neither its RawData nor its pending UpdatedMarker, so the same
                                // change is not applied twice.
                                if (recent != null && (!rawData.equals(recent.RawData) && (recent.UpdatedMarker == null || !rawData.equals(recent.UpdatedMarker.RawData)))) {
                                    Log.debug(TAG, "Found outdated marker RecentScansContainer markerIdKey=" + recent.MarkerID);

                                    AppPlugMarker app_marker = ms.AppPlugMarkers[j];
                                    ActionSet actionSet = app_marker.getActionSetByOrder(0);
                                    if (actionSet != null) {

                                        Enums.ActionSetType type = Enums.ActionSetType.get(actionSet.ActionSetType);
                                        // For interactive ads the scan is kept and the new marker
                                        // is attached as UpdatedMarker; for any other type the
                                        // scan is dropped. A marker with no action set at order 0
                                        // changes nothing and triggers no save.
                                        if ( type == Enums.ActionSetType.InteractiveAd) {
                                            recent.UpdatedMarker = app_marker;
                                        } else {
                                            recentScans.remove(recent);
                                        }

                                        performRecentScansSave = true;
                                    }
                                }
                            } catch (Exception e) {
                                Log.debug(TAG, "Error parsing AppMarkersSet["
                                        + i + "]", e);
                                // One bad element empties the whole set. The inner loop then ends
                                // because the new array has length 0, and the empty set is still
                                // stored below.
                                ms.AppPlugMarkers = new AppPlugMarker[0];
                            }
                        }

                        // removing the "marker" word from the marker
                        // name
                        String markerId = markerIdKey.substring(6);

                        app_data.AppMarkersSet.put(markerId, ms);
                    }
                } catch (Exception e) {
                    // A value under a marker key that is not a JSON array fails its cast and lands
                    // here, so only that key is skipped.
                    Log.debug(TAG, "Error loading only new data (for loop)", e);
                }
            }

            if (performRecentScansSave) {
                recentScans.save();
            }
        }

        return app_data;
    }

    /**
     * Finds one AppPlugMarker by id, ignoring case, within the set for markerIdKey. The callback
     * receives null, with a null error, when the set or the id is missing.
     */
    public void getAppPlugMarker(final String markerIdKey, final String appPlugMarkerID, final ResultCallback<AppPlugMarker> callback) {

        DataManager dataManager = DataManager.getInstance();
        dataManager.getMarker(markerIdKey, new ResultCallback<MarkerSet>() {
            public void onResult(MarkerSet ms, Throwable error) {
                AppPlugMarker appPlugMarker = null;
                if (ms != null && ms.AppPlugMarkers != null) {
                    for (int i = 0; i < ms.AppPlugMarkers.length; i++) {
                        if (ms.AppPlugMarkers[i].AppPlugMarkerID != null && ms.AppPlugMarkers[i].AppPlugMarkerID.equalsIgnoreCase(appPlugMarkerID)) {
                            appPlugMarker = ms.AppPlugMarkers[i];
                            break;
                        }
                    }
                }

                if (appPlugMarker == null) {
                    Log.error(TAG, "getAppPlugMarker error: appPlugMarker == null");
                }

                callback.onResult(appPlugMarker, null);
            }
        });
    }

    /**
     * Works like getAppPlugMarker, but replaces the matching array entry with newAppPlugMarker in
     * place, so a set taken from mData changes there as well. The callback receives the new
     * marker, or null if no entry matched.
     */
    public void replaceAppPlugMarker(final String markerIdKey, final String appPlugMarkerID, final AppPlugMarker newAppPlugMarker, final ResultCallback<AppPlugMarker> callback) {

        DataManager dataManager = DataManager.getInstance();
        dataManager.getMarker(markerIdKey, new ResultCallback<MarkerSet>() {
            public void onResult(MarkerSet ms, Throwable error) {
                AppPlugMarker appPlugMarker = null;
                if (ms != null && ms.AppPlugMarkers != null) {
                    for (int i = 0; i < ms.AppPlugMarkers.length; i++) {
                        if (ms.AppPlugMarkers[i].AppPlugMarkerID != null && ms.AppPlugMarkers[i].AppPlugMarkerID.equalsIgnoreCase(appPlugMarkerID)) {
                            ms.AppPlugMarkers[i] = appPlugMarker = newAppPlugMarker;
                            break;
                        }
                    }
                }

                if (appPlugMarker == null) {
                    Log.error(TAG, "replaceAppPlugMarker error: appPlugMarker == null");
                }

                callback.onResult(appPlugMarker, null);
            }
        });
    }

    /**
     * Collects demo sets (IsDemoMarker "1") whose first marker has, as its first action set, an
     * interactive ad with an image string longer than 5 characters. Only the first marker of each
     * set is checked.
     */
    public void getiAdImageMarkers(final ResultCallback<ArrayList<MarkerSet>> callback) {
        String appId = mSettingsHelper.getAppId();
        if (appId != null && appId.length() != 0) {
            this.getAppData(appId, new ResultCallback<ApplicationData>() {
                public void onResult(ApplicationData applicationData, Throwable error) {
                    ArrayList results = new ArrayList();
                    if (applicationData == null) {
                        callback.onResult(results, new Throwable("applicationData == null"));
                    } else {
                        Iterator<MarkerSet> iterator = applicationData.AppMarkersSet.values().iterator();

                        MarkerSet ms;
                        while (iterator.hasNext()) {
                            ms = iterator.next();
                            if (ms.AppPlugMarkers != null && ms.AppPlugMarkers.length > 0 && "4323".equals(ms.AppPlugMarkers[0].AppPlugMarkerID)) {
                                Log.debug(DataManager.TAG, "");
                            }

                            if (ms.AppPlugMarkers != null && ms.AppPlugMarkers.length > 0 && "1".equals(ms.AppPlugMarkers[0].IsDemoMarker)) {
                                ActionSet actionSet = ms.AppPlugMarkers[0].getActionSetByOrder(0);
                                if (actionSet != null && Enums.ActionSetType.get(actionSet.ActionSetType) == Enums.ActionSetType.InteractiveAd && actionSet.ActionSetImage != null && actionSet.ActionSetImage.length() > 5) {
                                    results.add(ms);
                                }
                            }
                        }

                        callback.onResult(results, null);
                    }

                }
            });
        } else {
            // A missing app id gives a null list with an error, while missing data gives an empty
            // list with an error.
            callback.onResult(null, new Error("Illegal app id " + appId + ". Please check settings"));
        }
    }

    /**
     * Online, the marker itself is fetched from the server; offline, it is looked up in the app
     * data through MarkerDataCallback.
     */
    public void getMarker(final String markerIdKey, final ResultCallback<MarkerSet> callbackReciever) {
        if(!mSettingsHelper.getEnvironment().isOffline()) {
            getMarkerOnline(markerIdKey, callbackReciever);
        } else {
            getMarkerOffline(markerIdKey, callbackReciever);
        }
    }

    private void getAppData(String appId, final ResultCallback<ApplicationData> callbackReciever) {
        if(!mSettingsHelper.getEnvironment().isOffline()) {
            getAppDataOnline(appId, callbackReciever);
        } else {
            getAppDataOffline(appId, callbackReciever);
        }
    }

    /**
     * Flattens the marker of every AppPlugMarker in every set into one list sorted with
     * MarkerNameComparator. Without data, the list is null and the error is passed through.
     */
    public void getMarkersList(final ResultCallback<ArrayList<Marker>> callbackReciever) {
        String appId = mSettingsHelper.getAppId();
        if (appId != null && appId.length() != 0) {
            getAppData(appId, new ResultCallback<ApplicationData>() {
                public void onResult(ApplicationData applicationData, Throwable error) {
                    ArrayList markers = null;
                    if (applicationData != null) {
                        markers = new ArrayList(applicationData.AppMarkersSet.size());
                        Iterator<MarkerSet> iterator = applicationData.AppMarkersSet.values().iterator();

                        while (iterator.hasNext()) {
                            MarkerSet ms = iterator.next();
                            AppPlugMarker[] appPlugMarkers = ms.AppPlugMarkers;
                            int count = appPlugMarkers.length;

                            for (int j = 0; j < count; ++j) {
                                AppPlugMarker am = appPlugMarkers[j];
                                markers.add(am.marker);
                            }
                        }
                    }

                    if (markers != null) {
                        Collections.sort(markers, new MarkerNameComparator(this));
                    }

                    callbackReciever.onResult(markers, error);
                }
            });
        } else {
            callbackReciever.onResult(null, new Error("Illegal app id " + appId + ". Please check settings"));
        }
    }

    /**
     * Creates the singleton on the first call, sets its transient helpers and then starts init, so
     * the first caller also starts the disk load and the server fetch.
     */
    public static DataManager getInstance() {
        if(mInstance == null) {
            mInstance = new DataManager();
            mInstance.setState(State.Idle);
            mInstance.mGlobalData = GlobalData.getInstance();
            mInstance.mSettingsHelper = SettingsHelper.getInstance();
            mInstance.mMissingImagesLoader = new MissingImagesLoader();
            mInstance.init();
        }

        return mInstance;
    }

    private void getMarkerOnline(final String markerIdKey, final ResultCallback<MarkerSet> callbackReciever) {
        final String appId = mSettingsHelper.getAppId();
        if (appId != null && appId.length() != 0) {
            (new Thread(new Runnable() {
                public void run() {
                    final MarkerSet ms = fetchMarkerFromServer(markerIdKey);
                    // The status event is sent from the worker thread before the callback is
                    // posted.
                    sendDataUpdateStatus(ms != null ? "Get marker success" : "Get marker failed");
                    GlobalData.getInstance().handler.post(new Runnable() {
                        public void run() {
                            // The error passed here is null; a failed fetch shows only as a null
                            // set.
                            callbackReciever.onResult(ms, null);
                        }
                    });
                }
            })).start();
        } else {
            callbackReciever.onResult(null, new Error("Illegal app id " + appId + ". Please check settings"));
        }
    }

    private void getMarkerOffline(final String markerIdKey, final ResultCallback<MarkerSet> callback) {
        String appId = mSettingsHelper.getAppId();
        if (appId != null && appId.length() != 0) {
            getAppData(appId, new MarkerDataCallback(this, markerIdKey, callback));
        } else {
            callback.onResult(null, new Error("Illegal app id " + appId + ". Please check settings"));
        }
    }

    /**
     * Each call starts a new thread and a new server request, and AppDataFetchTask does not put
     * its result into mData.
     */
    private void getAppDataOnline(String appId, final ResultCallback<ApplicationData> callbackReciever) {
        (new Thread(new AppDataFetchTask(this, appId, callbackReciever))).start();
    }

    /**
     * Returns cached data at once; otherwise a thread waits on mSyncObj for init. Example: if the
     * state is LoadingFromDisk, the first wait ends at the FetchingFromServer notify. Data found
     * then is delivered; otherwise the thread waits once more for the Idle notify and delivers the
     * data or the error.
     */
    private void getAppDataOffline(final String appId, final ResultCallback<ApplicationData> callbackReciever) {
        ApplicationData applicationData = mData.get(appId);
        if (applicationData != null) {
            callbackReciever.onResult(applicationData, null);
        } else {
            (new Thread(new Runnable() {
                ApplicationData applicationData;
                Error error = new Error("Error: Data not found - please check your internet connection");

                public void run() {
                    final Runnable deliverData = new Runnable() {
                        public void run() {
                            try {
                                callbackReciever.onResult(mData.get(appId), null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    };
                    // Reads the error field when it runs, so the catch below can swap in the
                    // caught exception before posting.
                    final Runnable deliverError = new Runnable() {
                        public void run() {
                            try {
                                callbackReciever.onResult(null, error);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    };
                    applicationData = mData.get(appId);
                    if (this.applicationData != null) {
                        Log.debug("DataManager", "Got data from thread - data was ready in local storage");
                        mGlobalData.handler.post(deliverData);
                    } else {
                        try {
                            synchronized (mSyncObj) {
                                Log.debug("DataManager", "Get data from thread failed, waiting for data to be loaded/fetched");
                                // This is checked while holding mSyncObj, so a notify from init
                                // cannot fall between this check and the wait. Idle means no load
                                // or fetch is left to wait for.
                                if (DataManager.this.getState() == State.Idle) {
                                    Log.error("DataManager", "Get data failed. mState=" + DataManager.this.getState().name());
                                    mGlobalData.handler.post(deliverError);
                                } else {
                                    Log.debug("DataManager", "Wating for load/fetch to complete");
                                    mSyncObj.wait();
                                    this.applicationData = mData.get(appId);
                                    if (this.applicationData != null) {
                                        Log.debug("DataManager", "Got data after it was loaded/fetched. mState=" + DataManager.this.getState().name());
                                        mGlobalData.handler.post(deliverData);
                                    } else if (DataManager.this.getState() != State.FetchingFromServer) {
                                        Log.error("DataManager", "Get data failed. after load/fetch. mState=" + DataManager.this.getState().name());
                                        mGlobalData.handler.post(deliverError);
                                    } else {
                                        Log.debug("DataManager", "Waiting for fetch to complete");
                                        mSyncObj.wait();
                                        this.applicationData = mData.get(appId);
                                        if (this.applicationData == null) {
                                            Log.error("DataManager", "Get data failed after fetched from the server ");
                                            mGlobalData.handler.post(deliverError);
                                        } else {
                                            Log.debug("DataManager", "Got data after it was fetched from the server");
                                            mGlobalData.handler.post(deliverData);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // The caught exception replaces the default message that deliverError
                            // reports.
                            this.error = new Error(e);
                            e.printStackTrace();
                            Log.error("DataManager", "Get data failed. catch exception");
                            mGlobalData.handler.post(deliverError);
                        }
                    }

                }
            })).start();
        }

    }

    @Override
    public void copy(DataManager other) {
        // Only mData is taken over, and the map reference is shared rather than copied.
        if (other == null)
            return;

        this.mData = other.mData;
    }

    public void  sendDataUpdateStatus(String update_status) {
        // Events go out only while the CMS_Load_Status preference is on; otherwise the status
        // string is dropped.
        if(SettingsHelper.getInstance().getDefaultPreferences().getBoolean("CMS_Load_Status", false)) {
            EventBus.getDefault().post(new MessageEvents.CmsDataLoadStatusListener(update_status));
        }
    }

    public void loadMissingImages(final Reserved reserved, final ResultCallback<Void> callback) {
        (new Thread(new Runnable() {
            public void run() {
                DataManager.this.mMissingImagesLoader.load(DataManager.this, reserved, callback);
            }
        })).start();
    }

    /**
     * Synchronized on this, which is a different monitor from mSyncObj, so the worker and caller
     * threads read a consistent state.
     */
    private synchronized void setState(State state) {
        this.mState = state;
    }

    public synchronized State getState() {
        return this.mState;
    }

    public boolean isEmpty() {
        return this.mData.size() == 0;
    }

    /**
     * Stops the image loader's executor first, then empties mData and both image caches, and saves
     * the empty data.
     */
    public void clear() {
        this.mMissingImagesLoader.stopExecutorService();
        this.mData.clear();
        ImageLoader.getInstance().clearDiskCache();
        ImageLoader.getInstance().clearMemoryCache();
        this.save();
    }

    public boolean isCached(String url) {
        return this.findInCache(url) != null;
    }

    public File findInCache(String imageUri) {
        // Returns null when the URI is not in the image loader's disk cache, and isCached relies
        // on that.
        return DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache());
    }

    private Gson getGson() {
        return WebHelper.instance.getGson();
    }

}
