/*
 * Tests of `WebAdManager.loadAd` against the test server that `TestEnv` runs. Ad pages are placed
 * under `ads/<id>.json` with `TestEnv.put`, and analytics events are read back from the server's
 * event log, one JSON object per line. Each test initialises the app, starts a plain activity to
 * load from, and records marker-content callbacks into `results`. The tests check the events
 * logged, the metadata given to the app, and which activity or intent is started, for web ads,
 * error pages, missing pages, an unreachable server and immediate actions.
 */
package app.marker.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.data.CameraProfile;
import app.sdk.marker.analytics.Analytics;

import com.brilanex.analyzer.MarkerInfo;
import com.brilanex.app_sdk.activities.BrilanexAdActivity;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.sdk.Brilanex;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class WebAdManagerTest {
    /**
     * Metadata shared by the pages, left open at `contentType`. `campaignGroupName` is included so
     * the asserts can show it isn't passed on to the app's callback.
     */
    static final String META = "\"metadata\":{\"campaignName\":\"Spring\",\"contentName\":\"Promo\",\"campaignGroupName\":\"G\",\"contentType\":";
    final List<String> results = new ArrayList<>();
    Activity activity;

    /** Loads the ad of the request from a plain screen and waits for its callback. */
    Throwable load(MarkerRequest request) throws Exception {
        List<Throwable> done = new ArrayList<>();
        // Returns the error handed to the callback, where null means the ad loaded. `waitFor`
        // blocks until the callback has run.
        WebAdManager.getInstance().loadAd(request, activity, (r, e) -> done.add(e));
        TestEnv.waitFor(() -> !done.isEmpty());
        return done.get(0);
    }

    static MarkerRequest marker(String id) {
        MarkerRequest request = new MarkerRequest();
        request.markerId = id;
        return request;
    }

    /** The params of the logged event, once it reaches the server. */
    static JSONObject event(String name) throws Exception {
        // Polls until the quoted name shows up in the log; a failed read counts as not yet. Then
        // it returns the params of the first line whose `event` matches, or null if none does.
        TestEnv.waitFor(() -> { try { return TestEnv.events().contains("\"" + name + "\""); } catch (Exception e) { return false; } });
        for (String line : TestEnv.events().split("\n")) {
            JSONObject event = new JSONObject(line);
            if (event.getString("event").equals(name)) return event.getJSONObject("params");
        }
        return null;
    }

    void start() throws Exception {
        TestEnv.initApp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each content callback adds one "id json" entry, after any analytics entries added before
        // it.
        Brilanex.getInstance().brilanexMarkerContentCallback = (id, json) -> results.add(id + " " + json);
    }

    @Test
    public void scannedMarkerLogsAndOpensItsAd() throws Exception {
        start();
        // Analytics events go into the same list, so `results` holds the `ViewContent` event first
        // and the content metadata second.
        Analytics.getInstance().eventCallback = (name, json) -> results.add(name + " " + json);
        int[] values = new int[33];
        // The 16 cells fill the first four of each 8-value row. For example, cell 5 goes to index
        // 8·1 + 1 = 9 with value (1 + 5) · 32 = 192. The test doesn't write the marker id; it
        // reads it back from the request.
        for (int cell = 0; cell < 16; cell++) values[8 * (cell / 4) + cell % 4] = (1 + cell % 6) * 32;
        values[32] = 4;
        MarkerRequest request = new MarkerRequest();
        request.markerInfo = new MarkerInfo(values, MarkerInfo.InputArrayType.Full4CVPs32bytes);
        request.loadTiming = new CameraProfile();
        // Starting the load one second in the past is what makes `BrilanexAdLoadTime` at least
        // 1000.
        request.loadTiming.startMillis = System.currentTimeMillis() - 1000;
        String id = request.getMarkerId();
        String page = "{" + META + "\"WEB_AD\"},\"pages\":[{\"id\":\"p1\"}]}";
        TestEnv.put("ads/" + id + ".json", page);

        assertNull(load(request));
        assertEquals("ViewContent {\"MarkerValue\":\"" + id + "\"}", results.get(0));
        assertEquals(id + " {\"metadata\":{\"campaignName\":\"Spring\",\"contentName\":\"Promo\",\"contentType\":\"WEB_AD\"}}", results.get(1));
        // A web ad opens `BrilanexAdActivity` with the whole page JSON and the marker id as
        // extras.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrilanexAdActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(page, intent.getStringExtra("webAdPage"));
        assertEquals(id, intent.getStringExtra("markerId"));
        JSONObject view = event("ViewContent");
        assertEquals("Promo", view.getString("contentName"));
        assertTrue(view.getLong("BrilanexAdLoadTime") >= 1000);
        assertEquals(id, event("DetectedMarker").getString("MarkerValue"));

        // a replay is not a new detection
        TestEnv.put("events.log", "");
        request.replay = true;
        assertNull(load(request));
        event("ViewContent");
        assertTrue(!TestEnv.events().contains("DetectedMarker"));
    }

    @Test
    public void errorPageMissingPageAndNoServerShowNothing() throws Exception {
        start();
        // A page whose metadata names the error campaign fails the load and logs
        // `ErrorMarkerContent`. E2 has no page at all and logs `ErrorMarkerNetworkConnection`
        // instead.
        TestEnv.put("ads/E1.json", "{\"metadata\":{\"campaignName\":\"Error\",\"contentName\":\"error\",\"campaignGroupName\":\"Error\"}}");
        assertNotNull(load(marker("E1")));
        assertEquals("E1", event("ErrorMarkerContent").getString("MarkerValue"));
        assertNotNull(load(marker("E2")));
        assertEquals("E2", event("ErrorMarkerNetworkConnection").getString("MarkerValue"));
        // Pointing at a server address where nothing listens fails the load as well.
        SettingsHelper.getInstance().getPreferences().edit().putString("server_base_url", "http://127.0.0.1:1").commit();
        assertNotNull(load(marker("E1")));
        // None of the three failed loads started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void immediateActionRunsInsteadOfTheAdScreen() throws Exception {
        start();
        // The page has two actions. Only the first, the URL, is expected to run, and the app gets
        // that action's type alone.
        TestEnv.put("ads/I1.json", "{" + META + "\"IMMEDIATE_ACTION\"},\"pages\":[{\"actions\":["
                + "{\"actionType\":\"URL\",\"destination\":\"http://x.org\"},{\"actionType\":\"PHONE\",\"params\":{\"phone\":\"5551234\"}}]}]}");
        assertNull(load(marker("I1")));
        assertEquals("I1 {\"metadata\":{\"campaignName\":\"Spring\",\"contentName\":\"Promo\",\"contentType\":\"IMMEDIATE_ACTION\"},"
                + "\"action\":{\"actionType\":\"URL\"}}", results.get(0));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://x.org", intent.getAction() + " " + intent.getData());
        // No second intent was started for the phone action.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // a page without actions: the app still gets the metadata
        TestEnv.put("ads/I2.json", "{" + META + "\"IMMEDIATE_ACTION\"},\"pages\":[{\"actions\":[]}]}");
        MarkerRequest replay = marker("I2");
        replay.replay = true;
        assertNull(load(replay));
        assertEquals("I2 {\"metadata\":{\"campaignName\":\"Spring\",\"contentName\":\"Promo\",\"contentType\":\"IMMEDIATE_ACTION\"}}", results.get(1));
        // The test ends only once an event naming I2 has reached the log.
        TestEnv.waitFor(() -> { try { return TestEnv.events().contains("\"I2\""); } catch (Exception e) { return false; } });
    }
}
