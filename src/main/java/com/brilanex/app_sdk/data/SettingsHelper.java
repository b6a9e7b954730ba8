/*
 * Keeps three shared preference files: the user's settings, the app id and token, and the server
 * state (saved config versions and the last load's report). The constructor fills in missing
 * defaults from the resource, registers the change listener and reads the saved config versions.
 * On each change the listener reruns syncPreferences and then calls each callback added with
 * addChangeListener. Most getters read the preferences on every call and parse number settings
 * from text, with fallbacks. loadFromServer fetches config.json and each file it lists on a
 * background thread, imports them through temporary preference files, and posts the outcome to the
 * main thread.
 */
package com.brilanex.app_sdk.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.util.Pair;

import app.marker.ad.ResultCallback;
import app.marker.ad.Vector3;
import app.sdk.marker.server.ServerConfig;

import com.brilanex.analyzer.camera.CameraContainer;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.model.WebHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The SDK's settings. The user's settings live in the shared preferences Brilanex_preferences,
 * with their defaults from res/xml/preferences; the app's id and token, and what the server
 * said of the account, live in their own preferences. The fields below mirror settings that the
 * scanner reads on every frame; reload refreshes them.
 */
public class SettingsHelper {
    public static final String TAG = "SettingsHelper";
    public static final String PREFERENCES_NAME = "Brilanex_preferences";
    public static final String APP_PREFERENCES_NAME = "Brilanex_app_preferences";
    public static final String STATE_PREFERENCES_NAME = "Brilanex_state_preferences";
    public static SettingsHelper instance;

    public enum ScannerViewMode {Normal, Troubleshoot, DeviceTester}

    public enum Environment {
        Online, Offline, S3;

        public boolean isOffline() {
            return this == Offline;
        }

        public boolean isS3() {
            return this == S3;
        }
    }

    public enum CacheType {
        None, Images, AllMedia;

        /**
         * Whether the cache type set now keeps images.
         */
        public boolean cacheImages() {
            return getInstance().getCacheType() != None;
        }
    }

    public Context context;
    /**
     * Held only in memory: syncPreferences never touches it, so a new helper starts in Normal.
     */
    public ScannerViewMode viewMode = ScannerViewMode.Normal;
    public int markerMode;
    public boolean autoHideMarkers;
    public boolean cropMarkerEnabled;
    public boolean processFrames;
    public boolean waitForFalse;
    public int requiredDetections;
    /**
     * One of R.string.disabled_capital, manual_capital and continues_capital.
     */
    public int exposureMode;
    public ColorMatrixContainer colorMatrices;
    public ConfigVersionsData configVersionsData;
    /**
     * Each callback gets the changed key, after the fields have been synced.
     */
    public final ArrayList<ResultCallback<String>> changeListeners = new ArrayList<>();
    public final SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            // Synced before the callbacks run, so they read the new field values.
            syncPreferences();
            // Iterates a copy, so a callback that adds a listener during the loop does not break
            // the iteration.
            for (ResultCallback<String> listener : new ArrayList<>(changeListeners)) {
                listener.onResult(key, null);
            }
        }
    };

    public SettingsHelper(Context context) {
        this.context = context;
        // With readAgain false, the defaults are written only the first time; resetDefaults passes
        // true to write them again.
        PreferenceManager.setDefaultValues(context, PREFERENCES_NAME, Context.MODE_PRIVATE, R.xml.preferences, false);
        // SharedPreferences keeps change listeners only weakly, so holding the listener in a field
        // keeps it registered while the helper lives.
        getPreferences().registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        String saved = getStatePreferences().getString("config_versions", null);
        // Without saved versions, an empty ConfigVersionsData stands in until a load from the
        // server succeeds.
        configVersionsData = saved == null ? new ConfigVersionsData() : WebHelper.instance.getGson().fromJson(saved, ConfigVersionsData.class);
        reload();
    }

    public static SettingsHelper getInstance() {
        if (instance == null) {
            // Needs GlobalData to have its context before the first call.
            instance = new SettingsHelper(GlobalData.getInstance().getContext());
        }
        return instance;
    }

    public SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The preferences that hold the defaults of res/xml/preferences: the same as getPreferences.
     */
    public SharedPreferences getDefaultPreferences() {
        return getPreferences();
    }

    public SharedPreferences getAppPreferences() {
        return context.getSharedPreferences(APP_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public SharedPreferences getStatePreferences() {
        return context.getSharedPreferences(STATE_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    /**
     * Number settings are kept as text; text that does not parse gives the default.
     */
    public int getInt(String key, int defaultValue) {
        try {
            // Parses stored text: " 12 " gives 12, and "abc" gives the default. A value stored as
            // a non-string type makes getString throw, which is caught here and also gives the
            // default.
            return Integer.parseInt(getPreferences().getString(key, String.valueOf(defaultValue)).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public float getFloat(String key, float defaultValue) {
        try {
            // Parsed the same way as getInt: "1.5" gives 1.5, and text that does not parse gives
            // the default.
            return Float.parseFloat(getPreferences().getString(key, String.valueOf(defaultValue)).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Reads the fields again from the preferences.
     */
    public void syncPreferences() {
        markerMode = getInt("marker_mode", 1);
        autoHideMarkers = getBoolean("auto_hide_markers", false);
        cropMarkerEnabled = getBoolean("crop_marker_enabled", false);
        processFrames = getBoolean("process_frames", true);
        waitForFalse = getBoolean("wait_for_false", false);
        requiredDetections = getInt("required_detections", 0);
        String mode = getString("exposure_compensation_mode", "Continues");
        // Only the exact texts "Manual" and "Disabled" are recognised; any other text, including a
        // misspelt one, maps to continues_capital.
        exposureMode = "Manual".equals(mode) ? R.string.manual_capital
                : "Disabled".equals(mode) ? R.string.disabled_capital : R.string.continues_capital;
    }

    public void reload() {
        syncPreferences();
        // Colour matrices are reloaded only once getColorMatrices has created them.
        if (colorMatrices != null) {
            colorMatrices.load(context);
        }
    }

    public void setExposureMode(int mode) {
        exposureMode = mode;
        // The reverse of the mapping in syncPreferences. The write fires the change listener,
        // whose sync maps the saved name back to this same id.
        String name = mode == R.string.manual_capital ? "Manual" : mode == R.string.disabled_capital ? "Disabled" : "Continues";
        getPreferences().edit().putString("exposure_compensation_mode", name).apply();
    }

    public void addChangeListener(ResultCallback<String> listener) {
        changeListeners.add(listener);
    }

    public String getAppId() {
        // Empty when no id has been stored; loadFromServer then builds its folder address with an
        // empty id segment.
        return getAppPreferences().getString("Application_ID", "");
    }

    public String getAppKey() {
        return getAppPreferences().getString("Application_Token", "");
    }

    public Environment getEnvironment() {
        try {
            // valueOf is case-sensitive, so "online" or any unknown text falls back to Online.
            return Environment.valueOf(getString("environment", Environment.Online.name()));
        } catch (Exception e) {
            return Environment.Online;
        }
    }

    public CacheType getCacheType() {
        try {
            // A missing or unknown name falls back to AllMedia.
            return CacheType.valueOf(getString("cache_type", CacheType.AllMedia.name()));
        } catch (Exception e) {
            return CacheType.AllMedia;
        }
    }

    public ScannerViewMode getViewMode() {
        return viewMode;
    }

    public void setViewMode(ScannerViewMode mode) {
        viewMode = mode;
    }

    public boolean useCamera2() {
        return getBoolean("use_camera2", false);
    }

    public boolean isCamera2() {
        // Reports the API that CameraContainer is using now, while useCamera2 reports the user's
        // choice.
        return CameraContainer.apiType == CameraContainer.ApiType.Camera2;
    }

    public int getReqWidth() {
        return getInt("crop_width", 400);
    }

    public int getReqHeight() {
        return getInt("crop_height", 400);
    }

    public int getMinExposure() {
        return getInt("min_exposure_compensation", 0);
    }

    public int getMaxExposure() {
        return getInt("max_exposure_compensation", 3);
    }

    public int getPreferredWidth() {
        return getInt("preferred_width", 1280);
    }

    public int getPreferredHeight() {
        return getInt("preferred_height", 720);
    }

    public float getZoom() {
        return getFloat("zoom", 0);
    }

    public void setZoom(float zoom) {
        // Stored as whole-number text: 2.7 is saved as "2", and getZoom reads it back as 2.0.
        getPreferences().edit().putString("zoom", String.valueOf((int) zoom)).apply();
    }

    public CameraContainer.WhiteBalanceMode getWhiteBalanceMode() {
        try {
            // An unknown or wrongly cased name gives null rather than a default, so callers must
            // handle null.
            return CameraContainer.WhiteBalanceMode.valueOf(getString("white_balance", "auto"));
        } catch (Exception e) {
            return null;
        }
    }

    public Vector3 getPrimaryCvp() {
        return getCvp("primary_cvp", "0.25,0.25,0");
    }

    public Vector3 getSecondaryCvp() {
        return getCvp("secondary_cvp", "0.75,0.25,0");
    }

    public Vector3 getTertiaryCvp() {
        return getCvp("tertiary_cvp", "0.25,0.75,0");
    }

    public Vector3 getFourthCvp() {
        return getCvp("fourth_cvp", "0.75,0.75,0");
    }

    /**
     * A colour point kept as "x,y,z"; missing or bad values count as 0.
     */
    public Vector3 getCvp(String key, String defaultValue) {
        Vector3 v = new Vector3();
        // "0.5,abc" gives x 0.5, y 0 (it does not parse) and z 0 (it is missing); parts after the
        // third are ignored.
        String[] values = getString(key, defaultValue).split(",");
        float[] xyz = new float[3];
        for (int i = 0; i < 3 && i < values.length; i++) {
            try {
                xyz[i] = Float.parseFloat(values[i].trim());
            } catch (NumberFormatException ignored) {
            }
        }
        v.x = xyz[0];
        v.y = xyz[1];
        v.z = xyz[2];
        return v;
    }

    public boolean isFpsEnabled() {
        return getBoolean("show_fps", false);
    }

    public boolean isEngineLogEnabled() {
        return getBoolean("show_engine_log", false);
    }

    public boolean isMotionDebugEnabled() {
        return getBoolean("motion_debug", false);
    }

    public boolean isWebAdsEnabled() {
        return getBoolean("web_ads_enabled", true);
    }

    public boolean isEventLoggingEnabled() {
        return getBoolean("event_logging_enabled", true);
    }

    public String getWebAdPage() {
        return getString("web_ad_page", "1");
    }

    public ColorMatrixContainer getColorMatrices() {
        if (colorMatrices == null) {
            colorMatrices = new ColorMatrixContainer();
            colorMatrices.load(context);
        }
        return colorMatrices;
    }

    /**
     * Shows each setting's value as its summary, through the whole screen.
     */
    public void bindPreferences(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                // Recurses into categories and nested screens, so every leaf preference is
                // reached.
                bindPreferences((PreferenceGroup) preference);
            } else if (preference instanceof ListPreference) {
                // List preferences show their entry label, not the stored value.
                preference.setSummary(((ListPreference) preference).getEntry());
            } else if (preference instanceof EditTextPreference) {
                preference.setSummary(((EditTextPreference) preference).getText());
            } else if (!(preference instanceof TwoStatePreference) && preference.getKey() != null) {
                Object value = getPreferences().getAll().get(preference.getKey());
                if (value != null) {
                    preference.setSummary(value.toString());
                }
            }
        }
    }

    /**
     * Writes every value into the named preferences, by its type.
     */
    @SuppressWarnings("unchecked")
    public void importPreferences(Map<String, ?> values, String preferencesName) {
        SharedPreferences.Editor editor = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            Object value = entry.getValue();
            // The value's type picks the put method, so imported entries keep the types they had
            // in the source file.
            if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
            else if (value instanceof Integer) editor.putInt(entry.getKey(), (Integer) value);
            else if (value instanceof Long) editor.putLong(entry.getKey(), (Long) value);
            else if (value instanceof Float) editor.putFloat(entry.getKey(), (Float) value);
            else if (value instanceof Set) editor.putStringSet(entry.getKey(), (Set<String>) value);
            else if (value != null) editor.putString(entry.getKey(), value.toString());
        }
        // commit writes the values before reload reads them back; the change listener also fires
        // for the keys that changed.
        editor.commit();
        reload();
    }

    /**
     * The folder where the shared preferences are kept as xml files.
     */
    public File getPrefsFolder() {
        // Android's standard location for shared preference files; ScannerFragment copies
        // Brilanex_preferences.xml from here.
        return new File(context.getApplicationInfo().dataDir, "shared_prefs");
    }

    /**
     * Every setting back to its default. The server's address is kept, so that the settings can
     * be loaded from it again.
     */
    public void resetDefaults() {
        // Read before the clear, which would remove it.
        String server = getPreferences().getString("server_base_url", null);
        getPreferences().edit().clear().commit();
        // readAgain true writes the resource defaults even though they were applied before.
        PreferenceManager.setDefaultValues(context, PREFERENCES_NAME, Context.MODE_PRIVATE, R.xml.preferences, true);
        if (server != null) {
            getPreferences().edit().putString("server_base_url", server).commit();
        }
        // Dropping the matrices makes the next getColorMatrices create and load them again.
        colorMatrices = null;
        reload();
    }

    /**
     * Forgets what the server said: its settings files and account properties.
     */
    public void clearSettings() {
        // Clears both the in-memory versions and their saved copy, so isLicenseValid and
        // isCurrentVersion return false until the next load.
        configVersionsData = new ConfigVersionsData();
        getStatePreferences().edit().remove("config_versions").remove("settings_info").commit();
    }

    /**
     * Fetches the server's list of settings files for this app and imports each of them into the
     * settings, keeping the account properties. The callback gets, on the main thread, the name
     * of the last file imported, or null when the load failed.
     */
    public void loadFromServer(final ResultCallback<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String savedName = null;
                // The base address plus /settings/<app id>/; ServerConfig strips a trailing slash,
                // so the path has no double slash.
                String folderUrl = ServerConfig.getBaseUrl() + "/settings/" + getAppId() + "/";
                ArrayList<Pair<String, String>> info = new ArrayList<>();
                // The device's local time, formatted with the US locale so the digits stay ASCII.
                info.add(new Pair<>("Last_Update", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())));
                info.add(new Pair<>("Server", folderUrl));
                try {
                    // One response object serves every fetch; each fetch replaces its result.
                    WebHelper.WebResponse response = new WebHelper.WebResponse();
                    WebHelper.instance.fetch(response, folderUrl + "config.json");
                    ConfigVersionsData data = WebHelper.instance.getGson().fromJson(response.result, ConfigVersionsData.class);
                    // Files are imported in list order, so a key in a later file overrides the
                    // same key in an earlier one. A failure stops the loop, and files imported
                    // before it stay imported.
                    for (String fileName : data.filesList) {
                        WebHelper.instance.fetch(response, folderUrl + fileName);
                        importPreferencesFile(fileName, response.result);
                        savedName = fileName;
                    }
                    // Replaced only after every file has been imported; on failure the previous
                    // versions stay and are saved again below.
                    configVersionsData = data;
                    info.add(new Pair<>("Files", String.join(", ", data.filesList)));
                    info.add(new Pair<>("Result", "OK"));
                } catch (Exception e) {
                    Log.error(TAG, "loadFromServer failed", e);
                    // Null even when some files were imported before the failure.
                    savedName = null;
                    info.add(new Pair<>("Result", "Failed: " + e.getMessage()));
                }
                StringBuilder infoText = new StringBuilder();
                for (Pair<String, String> line : info) {
                    infoText.append(line.first).append('\t').append(line.second).append('\n');
                }
                // Runs after success and after failure, so the saved report always describes the
                // last attempt.
                getStatePreferences().edit()
                        .putString("config_versions", WebHelper.instance.getGson().toJson(configVersionsData))
                        .putString("settings_info", infoText.toString())
                        .commit();
                final String result = savedName;
                // The callback runs on GlobalData's handler, never on this worker thread.
                GlobalData.getInstance().handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result, null);
                    }
                });
            }
        }).start();
    }

    /**
     * A settings file in the shared preferences xml form: copied beside the preferences, read
     * back as preferences and imported, then removed.
     */
    public void importPreferencesFile(String fileName, String xml) throws Exception {
        // Named tmp<millis>_<base name without .xml>, so the file sits in the preferences folder
        // next to the real settings without overwriting them.
        String name = "tmp" + Calendar.getInstance().getTimeInMillis() + "_" + new File(fileName).getName().replace(".xml", "");
        File file = new File(getPrefsFolder(), name + ".xml");
        // Creates the preferences folder if no preferences have been saved yet.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        // Android reads the written file as the preferences with that name, which turns the xml
        // into typed values.
        Map<String, ?> values = context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll();
        // A file with no entries counts as a failed load, so loadFromServer reports it and stops.
        if (values.isEmpty()) {
            throw new Exception("No settings in " + fileName);
        }
        importPreferences(values, PREFERENCES_NAME);
        context.deleteSharedPreferences(name);
    }

    /**
     * What the last load from the server recorded, line by line.
     */
    public ArrayList<Pair<String, String>> getSettingsInfo() {
        ArrayList<Pair<String, String>> info = new ArrayList<>();
        // Splits each line written by loadFromServer at its first tab; a line with no tab, or a
        // tab as its first character, is skipped.
        for (String line : getStatePreferences().getString("settings_info", "").split("\n")) {
            int tab = line.indexOf('\t');
            if (tab > 0) {
                info.add(new Pair<>(line.substring(0, tab), line.substring(tab + 1)));
            }
        }
        return info;
    }

    /**
     * True until the date of the account property license_valid_until; false without it.
     */
    public boolean isLicenseValid() {
        // Depends on the loaded ConfigVersionsData having a non-null accountProperties map.
        String validUntil = configVersionsData.accountProperties.get("license_valid_until");
        if (validUntil == null) {
            return false;
        }
        try {
            Calendar end = Calendar.getInstance();
            end.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(validUntil));
            // One day is added so that the named day itself still counts, until the midnight after
            // it in local time.
            end.add(Calendar.DAY_OF_MONTH, 1);
            return Calendar.getInstance().before(end);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Whether this SDK version is at least the account property latest_version_code; false
     * without it.
     */
    public boolean isCurrentVersion() {
        String latest = configVersionsData.accountProperties.get("latest_version_code");
        try {
            // With latest_version_code "42", SDK version code 41 gives false and 42 gives true;
            // text that does not parse gives false.
            return latest != null && GlobalData.getInstance().getBrilanexSdkVersionCode() >= Integer.parseInt(latest.trim());
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
