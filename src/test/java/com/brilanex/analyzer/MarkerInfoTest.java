/*
 * Feeds a synthetic engine array through MarkerInfo.fromArray and checks the nine cells, the
 * colours, the code string and, through MarkerRequest, the marker id derived from it. A second
 * case shows that the cells depend on the orientation read from the SensorOrientationChecker
 * singleton at parse time. The singleton is set before parsing and put back to 0 afterwards.
 */
package com.brilanex.analyzer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.marker.ad.MarkerRequest;

import com.brilanex.app_sdk.utils.SensorOrientationChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarkerInfoTest {

    /** The engine's 33 values: grid cell (r, c) holds colour (4r + c) % 6 + 1, and [32] = 4. */
    static int[] engineValues() {
        int[] values = new int[33];
        for (int r = 0; r < 4; r++)
            for (int c = 0; c < 4; c++)
                values[8 * r + c] = ((4 * r + c) % 6 + 1) * 32;
        values[32] = 4;
        return values;
    }

    @Test
    public void engineValuesBecomeCellsColoursCodeAndMarkerId() {
        // fromArray reads this singleton field, so it is pinned to 0 to get the unrotated cell
        // order below.
        SensorOrientationChecker.getInstance().orientation = 0;
        MarkerInfo info = MarkerInfo.fromArray(engineValues(), MarkerInfo.InputArrayType.Full4CVPs32bytes);
        assertArrayEquals(new int[]{3, 5, 3, 1, 3, 1, 2, 4, 2}, info.cells);
        assertEquals(0xFF00FF00, info.toColors()[6]);
        assertEquals("1234341231535331", info.toCodeString());

        MarkerRequest request = new MarkerRequest();
        request.markerInfo = info;
        assertEquals("33353131242", request.getMarkerId());
    }

    @Test
    public void cellsFollowTheDeviceOrientation() {
        SensorOrientationChecker.getInstance().orientation = 90;
        MarkerInfo info = MarkerInfo.fromArray(engineValues(), MarkerInfo.InputArrayType.Full4CVPs32bytes);
        // The orientation is reset right after parsing so that later tests sharing the singleton
        // start from 0.
        SensorOrientationChecker.getInstance().orientation = 0;
        assertArrayEquals(new int[]{2, 1, 3, 4, 3, 5, 2, 1, 3}, info.cells);
        assertEquals(90, info.orientation);
    }
}
