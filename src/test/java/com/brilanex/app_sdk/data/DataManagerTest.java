package com.brilanex.app_sdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.marker.ad.ResultCallback;

import com.brilanex.app_sdk.data.cms_objects.MarkerSet;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    @Test
    public void getMarkerOnlineFetchesFromTheServer() throws Exception {
        TestEnv.initApp();
        TestEnv.put("apps/1001/markers/12.json", "{\"AppPlugMarkerID\":\"a1\",\"MarkerID\":\"12\",\"MarkerName\":\"Beta\"}");
        AtomicReference<MarkerSet> result = new AtomicReference<>();
        DataManager.getInstance().getMarker("12", (ms, error) -> result.set(ms));
        TestEnv.waitFor(() -> result.get() != null);
        assertEquals("Beta", result.get().AppPlugMarkers[0].MarkerName);
    }
}
