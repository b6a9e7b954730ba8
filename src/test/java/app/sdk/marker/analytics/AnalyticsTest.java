/*
 * Checks that an event logged through the Analytics singleton reaches the test server's event log
 * with its parameters, and that a later marker event sent after the event_logging_enabled
 * preference is turned off never reaches that log.
 */
package app.sdk.marker.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilanex.app_sdk.data.SettingsHelper;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void eventsReachTheServerOnlyWhileLoggingIsOn() throws Exception {
        TestEnv.initApp();
        HashMap<String, Object> params = new HashMap<>();
        params.put("MarkerValue", "33123");
        Analytics.getInstance().logEvent("ViewContent", params);
        // Logging is asynchronous, so this polls the event log until the ViewContent entry
        // appears, and treats a failed read as not yet.
        TestEnv.waitFor(() -> {
            try {
                return TestEnv.events().contains("\"event\":\"ViewContent\"");
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(TestEnv.events().contains("\"MarkerValue\":\"33123\""));

        SettingsHelper.getInstance().getPreferences().edit().putBoolean("event_logging_enabled", false).commit();
        Analytics.getInstance().logMarkerEvent("33999", null, null, "DetectedMarker");
        // Waiting up to five seconds on an empty task from the same executor gives the marker
        // event queued before it time to run or be dropped before the log is counted.
        Analytics.getInstance().executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        // The log holds one entry per line, so one line means only the ViewContent event got
        // through.
        assertEquals(1, TestEnv.events().split("\n").length);
    }
}
