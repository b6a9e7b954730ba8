/*
 * Exercises the data manager against files served through TestEnv: marker lookups online and
 * offline, the marker list and app plug markers, forced and throttled CMS updates with their
 * EventBus status lines, the pruning of recent scans after an update, and image caching and
 * clearing. Asynchronous calls go through await, which passes in a callback, waits until it fires
 * and returns its value while the error lands in a caller-supplied reference. loaded() gives a
 * manager already filled from a served appMarkers.json, the start point of most tests.
 */
package com.brilanex.app_sdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brilanex.app_sdk.data.cms_objects.AppPlugMarker;
import com.brilanex.app_sdk.data.cms_objects.MarkerSet;
import com.brilanex.app_sdk.model.MessageEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    /** Collects the status lines that DataManager posts. */
    public static class StatusCollector {
        /**
         * Registered on the default EventBus only during the update test; it records each load
         * status message in arrival order.
         */
        public final List<String> messages = new ArrayList<>();

        @Subscribe
        public void onStatus(MessageEvents.CmsDataLoadStatusListener event) {
            messages.add(event.message);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static <T> T await(java.util.function.Consumer<app.marker.ad.ResultCallback> call, AtomicReference<Throwable> error) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        call.accept((value, e) -> { result.set(value); error.set(e); done.set(true); });
        TestEnv.waitFor(done::get);
        return (T) result.get();
    }

    static DataManager loaded() throws Exception {
        TestEnv.initApp();
        TestEnv.put("apps/1001/appMarkers.json", TestEnv.appMarkers());
        DataManager dm = DataManager.getInstance();
        // Passing true forces the update; the wait ends once the manager is Idle and holds data.
        dm.checkServerForDataUpdate(true);
        TestEnv.waitFor(() -> dm.getState() == DataManager.State.Idle && !dm.isEmpty());
        return dm;
    }

    @Test
    public void getMarkerOnlineFetchesFromTheServer() throws Exception {
        TestEnv.initApp();
        TestEnv.put("apps/1001/markers/12.json", "{\"AppPlugMarkerID\":\"a1\",\"MarkerID\":\"12\",\"MarkerName\":\"Beta\"}");
        // The marker JSON for id 12 comes back wrapped in a MarkerSet whose first app plug marker
        // carries the served name.
        MarkerSet ms = await(cb -> DataManager.getInstance().getMarker("12", cb), new AtomicReference<>());
        assertEquals("Beta", ms.AppPlugMarkers[0].MarkerName);
        // a reply without MarkerID is no marker
        TestEnv.put("apps/1001/markers/13.json", "{\"AppPlugMarkerID\":\"x\"}");
        assertNull(DataManagerTest.<Object>await(cb -> DataManager.getInstance().getMarker("13", cb), new AtomicReference<>()));
    }

    @Test
    public void getMarkerOfflineUsesTheLoadedDataAndFallsBackToTheServer() throws Exception {
        DataManager dm = loaded();
        // Offline, an id present in the loaded data yields the very object held in mData even
        // though the server has another reply; id 99 is not loaded, so it is fetched from the
        // server.
        dm.mSettingsHelper.getPreferences().edit().putString("environment", "Offline").commit();
        TestEnv.put("apps/1001/markers/12.json", "{\"AppPlugMarkerID\":\"server\",\"MarkerID\":\"12\"}");
        assertSame(dm.mData.get("1001").AppMarkersSet.get("12"), DataManagerTest.<MarkerSet>await(cb -> dm.getMarker("12", cb), new AtomicReference<>()));
        TestEnv.put("apps/1001/markers/99.json", "{\"AppPlugMarkerID\":\"z1\",\"MarkerID\":\"99\",\"MarkerName\":\"Zed\"}");
        MarkerSet fetched = await(cb -> dm.getMarker("99", cb), new AtomicReference<>());
        assertEquals("z1", fetched.AppPlugMarkers[0].AppPlugMarkerID);
    }

    @Test
    public void anEmptyAppIdIsAnError() throws Exception {
        TestEnv.initApp();
        DataManager dm = DataManager.getInstance();
        // An empty Application_ID makes both getMarker and getMarkersList call back with null and
        // an error whose message starts with "Illegal app id".
        dm.mSettingsHelper.getAppPreferences().edit().putString("Application_ID", "").commit();
        AtomicReference<Throwable> error = new AtomicReference<>();
        assertNull(DataManagerTest.<Object>await(cb -> dm.getMarker("12", cb), error));
        assertTrue(error.get().getMessage().startsWith("Illegal app id"));
        assertNull(DataManagerTest.<Object>await(cb -> dm.getMarkersList(cb), error));
        assertTrue(error.get().getMessage().startsWith("Illegal app id"));
    }

    @Test
    public void markersListAndAppPlugMarkers() throws Exception {
        DataManager dm = loaded();
        ArrayList<com.brilanex.app_sdk.data.cms_objects.Marker> markers = await(cb -> dm.getMarkersList(cb), new AtomicReference<>());
        assertEquals("[alpha,2222, Beta,1111]", markers.toString());

        ArrayList<MarkerSet> demos = await(cb -> dm.getiAdImageMarkers(cb), new AtomicReference<>());
        assertEquals(1, demos.size());
        assertEquals("a1", demos.get(0).AppPlugMarkers[0].AppPlugMarkerID);

        dm.mSettingsHelper.getPreferences().edit().putString("environment", "Offline").commit();
        // The query uses the id A1 in upper case; replaceAppPlugMarker then hands back the
        // replacement object itself, the next lookup sees its name, and an unknown id yields null.
        assertEquals("Beta", DataManagerTest.<AppPlugMarker>await(cb -> dm.getAppPlugMarker("12", "A1", cb), new AtomicReference<>()).MarkerName);
        AppPlugMarker replacement = new AppPlugMarker();
        replacement.AppPlugMarkerID = "a1";
        replacement.MarkerName = "Gamma";
        assertSame(replacement, DataManagerTest.<AppPlugMarker>await(cb -> dm.replaceAppPlugMarker("12", "a1", replacement, cb), new AtomicReference<>()));
        assertEquals("Gamma", DataManagerTest.<AppPlugMarker>await(cb -> dm.getAppPlugMarker("12", "a1", cb), new AtomicReference<>()).MarkerName);
        assertNull(DataManagerTest.<Object>await(cb -> dm.getAppPlugMarker("12", "nope", cb), new AtomicReference<>()));
    }

    @Test
    public void checkServerForDataUpdateLoadsDiskThenServerAndSaves() throws Exception {
        DataManager dm = loaded();
        // The forced update in loaded() stored a positive time for the last CMS version check.
        assertTrue(dm.mSettingsHelper.context.getSharedPreferences("SavedPrefsInfo", 0).getLong("CMS_VERSION_CHECK", 0) > 0);

        StatusCollector statuses = new StatusCollector();
        EventBus.getDefault().register(statuses);
        try {
            // Set before the forced update; from then on the collector receives one status line
            // per update.
            dm.mSettingsHelper.getPreferences().edit().putBoolean("CMS_Load_Status", true).commit();
            // The new payload holds only an empty marker5 array, so a successful update leaves the
            // single key 5.
            TestEnv.put("apps/1001/appMarkers.json", "{\"app\":{\"ApplicationID\":\"1001\"},\"marker5\":[]}");
            // within the interval nothing runs; forced, the new data replaces the old
            dm.checkServerForDataUpdate(false);
            assertEquals(DataManager.State.Idle, dm.getState());
            assertTrue(dm.mData.get("1001").AppMarkersSet.containsKey("12"));
            dm.checkServerForDataUpdate(true);
            TestEnv.waitFor(() -> dm.getState() == DataManager.State.Idle && !statuses.messages.isEmpty());
            assertEquals("[CMS data update success]", statuses.messages.toString());
            assertEquals("[5]", dm.mData.get("1001").AppMarkersSet.keySet().toString());

            // a bad token is a failed update that keeps the data
            TestEnv.put("apps/1001/token", "other-token");
            dm.checkServerForDataUpdate(true);
            TestEnv.waitFor(() -> dm.getState() == DataManager.State.Idle && statuses.messages.size() == 2);
            assertEquals("CMS data update failed", statuses.messages.get(1));
            assertEquals("[5]", dm.mData.get("1001").AppMarkersSet.keySet().toString());
        } finally {
            EventBus.getDefault().unregister(statuses);
        }

        // a new start without the server finds the saved data on disk
        TestEnv.initApp();
        // initApp builds a fresh instance without the earlier server files, so the marker data it
        // holds comes from the copy saved to disk.
        assertEquals("[5]", DataManager.getInstance().mData.get("1001").AppMarkersSet.keySet().toString());
    }

    @Test
    public void outdatedRecentScansAreUpdatedOrDropped() throws Exception {
        TestEnv.initApp();
        RecentScansContainer recent = RecentScansContainer.getInstance();
        // Two recent scans, a1 and b1, each with raw data "{}", are saved to disk before the
        // update.
        for (String id : new String[]{"a1", "b1"}) {
            AppPlugMarker old = new AppPlugMarker();
            old.AppPlugMarkerID = id;
            old.RawData = "{}";
            recent.add(new RecentScansContainer.RecentScansAppPlugMarker(old));
        }
        recent.save();
        // a1 is served in set 1 with action set type 1; b1 is served in set 2 with type 2 next to
        // the bare number 5.
        TestEnv.put("apps/1001/appMarkers.json", "{\"app\":{},"
                + "\"marker1\":[{\"AppPlugMarkerID\":\"a1\",\"ActionSets\":[{\"ActionSetType\":1}]}],"
                + "\"marker2\":[{\"AppPlugMarkerID\":\"b1\",\"ActionSets\":[{\"ActionSetType\":2}]}, 5]}");
        DataManager dm = DataManager.getInstance();
        dm.checkServerForDataUpdate(true);
        TestEnv.waitFor(() -> dm.getState() == DataManager.State.Idle && !dm.isEmpty());
        // Dropping the singleton forces getInstance to read the saved list again, so the asserts
        // see what the update wrote: only a1, with its updated marker.
        RecentScansContainer.mInstance = null;
        recent = RecentScansContainer.getInstance();
        assertEquals(1, recent.size());
        assertEquals("a1", recent.get(0).UpdatedMarker.AppPlugMarkerID);
        // one bad element empties its set, the others still parse
        assertEquals(0, dm.mData.get("1001").AppMarkersSet.get("2").AppPlugMarkers.length);
        assertEquals(1, dm.mData.get("1001").AppMarkersSet.get("1").AppPlugMarkers.length);
    }

    @Test
    public void missingImagesAreDownloadedAndClearEmptiesEverything() throws Exception {
        DataManager dm = loaded();
        String image = TestEnv.url() + "/img/beta.png";
        // The content need not be a valid PNG; the test only checks that the URL becomes cached.
        TestEnv.put("static/img/beta.png", "not really a png");
        assertFalse(dm.isCached(image));
        AtomicReference<Throwable> error = new AtomicReference<>();
        DataManagerTest.<Void>await(cb -> dm.loadMissingImages(new app.marker.ad.Reserved(), cb), error);
        assertTrue(dm.isCached(image));

        // clear empties both the loaded data and the image cache, and a new manager loading from
        // disk finds nothing either.
        dm.clear();
        assertTrue(dm.isEmpty());
        assertFalse(dm.isCached(image));
        DataManager reloaded = new DataManager();
        reloaded.load();
        assertTrue(reloaded.isEmpty());
    }
}
