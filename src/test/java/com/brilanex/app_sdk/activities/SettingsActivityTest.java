/*
 * Drives the settings screen under Robolectric: each test taps a preference row through the
 * fragment's list view, lets the main looper run, then checks the dialog, toast, started intent or
 * stored setting that results. setUp builds a fresh app with storage permissions granted, takes
 * the settings singleton and starts the activity, so every test begins on a live settings
 * fragment. Server-backed tests first place JSON or XML files with TestEnv.put and wait on
 * background work before asserting; dialog() skips the progress dialog so result dialogs are
 * found.
 */
package com.brilanex.app_sdk.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brilanex.analyzer.camera.CameraContainer;
import com.brilanex.app_sdk.data.RecentScansContainer;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.data.cms_objects.AppPlugMarker;
import com.brilanex.sdk.Brilanex;
import com.galnelia.mimo.BuildConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import testsupport.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    Application app;
    SettingsActivity activity;
    SettingsHelper settings;

    @Before
    public void setUp() throws Exception {
        app = TestEnv.initApp();
        // Granted before the activity is built, so the import and export tests already run with
        // storage access in place.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        settings = SettingsHelper.getInstance();
        // setup() takes the activity through create, start and resume, so the settings fragment
        // exists by the time a test calls fragment().
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    SettingsActivity.SettingsFragment fragment() {
        // Looked up on every call instead of cached, because toggling the camera preference
        // replaces the fragment and later taps must reach the new one.
        return (SettingsActivity.SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference's row in the settings list. */
    void tap(String key) {
        // The list is read from the current fragment each time, for the same reason fragment() is
        // not cached.
        ListView list = fragment().getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches by identity against the Preference object, so the row is found whatever its
            // position; fail(key) reports a key that has no row.
            if (adapter.getItem(i) == fragment().findPreference(key)) {
                list.performItemClick(null, i, 0);
                // Idling runs the click handler and any posted dialog or intent work before the
                // caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail(key);
    }

    static String message(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    /** The latest dialog that is not the progress dialog. */
    Dialog dialog() {
        Dialog last = null;
        // Walks every shown dialog in order and keeps the last one that is not the activity's
        // progress dialog, so a progress dialog shown later does not hide a result dialog; yields
        // null when no other dialog was shown.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d != activity.progressDialog) last = d;
        return last;
    }

    @Test
    public void cameraApiCheckboxSwitchesApiAndRefreshes() {
        // Kept so the test can prove the first tap rebuilt the screen with a new fragment.
        Object before = fragment();
        tap("use_camera2");
        // Each tap toggles the checkbox: the first turns Camera2 on, the second back to Camera1,
        // and the container's static api type follows both times.
        assertEquals(CameraContainer.ApiType.Camera2, CameraContainer.apiType);
        assertTrue(settings.useCamera2());
        assertNotSame(before, fragment());
        tap("use_camera2");
        assertEquals(CameraContainer.ApiType.Camera1, CameraContainer.apiType);
    }

    @Test
    public void toolsOpenTheirScreens() {
        tap("color_matrix");
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ColorMatrixSettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(40, started.requestCode);
        tap("file_scan");
        // getNextStartedActivityForResult consumes the recorded start, so this lookup sees only
        // the file-scan launch.
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FileScanActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(80, started.requestCode);
    }

    @Test
    public void deviceInfoShowsAndroidVersionAndCamera2Level() {
        // Registers one back-facing camera reporting hardware level 1 with the shadow camera
        // manager; the device info text is expected to print that level as the FULL constant name.
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(c).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, 1);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", c);
        tap("device_info");
        String text = message(dialog());
        // The full message is the assertion text, so a failure shows the whole device info.
        assertTrue(text, text.contains("Android Version:\n" + Build.VERSION.RELEASE + "  (API " + Build.VERSION.SDK_INT + ")"));
        assertTrue(text, text.contains("Camera2 API:\nINFO_SUPPORTED_HARDWARE_LEVEL_FULL"));
    }

    @Test
    public void exportCopiesSettingsAndOffersThemForSending() throws Exception {
        tap("export_settings");
        File exported = fragment().exportFile;
        // The exported name must be some prefix, a dollar-separated number, the version 1.2.0 and
        // the preferences file name; the length check then compares the copy with its source.
        assertTrue(exported.getName(), exported.getName().matches(".+\\$\\d+\\$1\\.2\\.0\\$Brilanex_preferences\\.xml"));
        assertEquals(new File(settings.getPrefsFolder(), "Brilanex_preferences.xml").length(), exported.length());
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(50, chooser.requestCode);
        // The chooser wraps the send intent in EXTRA_INTENT, and that intent's EXTRA_STREAM URI
        // must point at the exported file.
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(exported.getPath(), ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The progress dialog stays up while the chooser is open and closes only once the result
        // for request code 50 comes back.
        assertTrue(activity.getProgressDialog().isShowing());
        shadowOf(activity).receiveResult(chooser.intent, 0, null);
        assertFalse(activity.getProgressDialog().isShowing());

        // With the source preferences file deleted the next export fails, which must show the
        // error toast and leave no progress dialog.
        new File(settings.getPrefsFolder(), "Brilanex_preferences.xml").delete();
        tap("export_settings");
        assertEquals("Error exporting settings", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.getProgressDialog().isShowing());
    }

    @Test
    public void importTakesTheChosenXmlFile() throws Exception {
        File xml = new File(Environment.getExternalStorageDirectory(), "mine.xml");
        xml.getParentFile().mkdirs();
        // A small preferences map with one string and one boolean, placed in external storage so
        // the import file picker lists it.
        Files.write(xml.toPath(), "<map><string name=\"crop_width\">321</string><boolean name=\"show_fps\" value=\"true\" /></map>".getBytes());
        tap("import_settings");
        pick((AlertDialog) dialog(), "mine.xml");
        assertEquals(321, settings.getReqWidth());
        assertTrue(settings.isFpsEnabled());
        // A successful import finishes the activity.
        assertTrue(activity.isFinishing());

        // Pointing external storage at a folder that does not exist makes import fail with a toast
        // naming that folder in brackets.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(xml.getParent(), "gone"));
        tap("import_settings");
        assertEquals("[gone] folder can't be read!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Clicks the dialog list item whose toString equals name and idles the looper; fails with the
     * name when no item matches.
     */
    static void pick(AlertDialog dialog, String name) {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail(name);
    }

    @Test
    public void markersFromTheServerBecomeTheTestModeMarker() throws Exception {
        TestEnv.put("apps/1001/appMarkers.json", TestEnv.appMarkers());
        tap("test_mode_marker");
        AlertDialog markers = (AlertDialog) dialog();
        // The marker dialog fills asynchronously, so the test polls until both served markers are
        // listed; the progress dialog must be closed by then.
        TestEnv.waitFor(() -> markers.getListView().getAdapter().getCount() == 2);
        assertFalse(activity.getProgressDialog().isShowing());
        pick(markers, "Beta,1111");
        // The picked entry's label is stored verbatim as the test mode marker string.
        assertEquals("Beta,1111", settings.getString("test_mode_marker", null));
    }

    @Test
    public void forgetRecentScansEmptiesTheList() {
        // One entry is added first, so the emptiness checked afterwards comes from the forget
        // action.
        RecentScansContainer.getInstance().add(new RecentScansContainer.RecentScansAppPlugMarker(new AppPlugMarker()));
        tap("forget_recent_scans");
        assertTrue(RecentScansContainer.getInstance().mList.isEmpty());
        assertEquals("Recent Scans forgotten.", message(dialog()));
    }

    /**
     * Taps reset, presses the confirmation's positive button, advances the main looper 100 ms for
     * delayed work, then waits until the progress dialog closes; callers assert only after that.
     */
    void confirmReset() throws Exception {
        tap("reset_settings");
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        TestEnv.waitFor(() -> !activity.getProgressDialog().isShowing());
    }

    @Test
    public void resetRestoresDefaultsAndLoadsServerSettings() throws Exception {
        // The served config lists one settings file plus a license expiry far ahead; that file
        // sets crop height to 222.
        TestEnv.put("static/settings/1001/config.json", "{\"filesList\":[\"s1.xml\"],\"accountProperties\":{\"license_valid_until\":\"2999-01-01\"}}");
        TestEnv.put("static/settings/1001/s1.xml", "<map><string name=\"crop_height\">222</string></map>");
        // A zoom of 9 stored before reset lets the test see reset bring back the default of 0.
        settings.getPreferences().edit().putString("zoom", "9").commit();
        assertFalse(settings.isLicenseValid());
        confirmReset();
        assertEquals(0f, settings.getZoom(), 0);
        assertEquals(222, settings.getReqHeight());
        // After reset the base URL preference holds the URL TestEnv serves from.
        assertEquals(TestEnv.url(), settings.getString("server_base_url", null));
        assertTrue(settings.isLicenseValid());
        tap("settings_update_info");
        String info = message(dialog());
        // The update info dialog reports both the loaded file names and an OK result.
        assertTrue(info, info.contains("Files:\ns1.xml") && info.contains("Result:\nOK"));
    }

    @Test
    public void startLoadsServerSettingsUntilALoadSucceeds() throws Exception {
        // These preferences record which app version last loaded server settings; a starting value
        // of 0 means none has.
        SharedPreferences saved = app.getSharedPreferences("SavedPrefsInfo", 0);
        assertEquals(0, saved.getLong("VERSION_CODE", 0));
        TestEnv.put("static/settings/1001/config.json", "{\"filesList\":[\"s1.xml\"],\"accountProperties\":{\"license_valid_until\":\"2999-01-01\"}}");
        TestEnv.put("static/settings/1001/s1.xml", "<map><string name=\"crop_height\">222</string></map>");
        Brilanex.init(app, 1001, "mimo-token", null);
        // Init starts a server load in the background; the test waits until the stored version
        // code equals the build's.
        TestEnv.waitFor(() -> saved.getLong("VERSION_CODE", 0) == BuildConfig.VERSION_CODE);
        assertEquals(222, SettingsHelper.getInstance().getReqHeight());
        assertTrue(SettingsHelper.getInstance().isLicenseValid());
        // this version's settings are in: the next start keeps the local ones
        SettingsHelper.getInstance().getPreferences().edit().putString("crop_height", "9").commit();
        Brilanex.init(app, 1001, "mimo-token", null);
        // The sleep and idle give any second load time to run; crop height staying 9 shows this
        // init did not reload.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9, SettingsHelper.getInstance().getReqHeight());
    }

    @Test
    public void failedResetReloadKeepsDefaults() throws Exception {
        // With no server files placed, reset's reload fails: the toast reports it and crop height
        // falls back to the default 400, not the 9 stored here.
        settings.getPreferences().edit().putString("crop_height", "9").commit();
        confirmReset();
        assertEquals("Failed to load settings from server, using default local values", ShadowToast.getTextOfLatestToast());
        assertEquals(400, settings.getReqHeight());
        assertFalse(settings.isLicenseValid());
    }

    @Test
    public void showConstantsShowsTheAsset() throws Exception {
        tap("show_constants");
        // The dialog text must equal the asset file as read from the module's source assets.
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/BrilanexConstants.h"))), message(dialog()));
    }
}
