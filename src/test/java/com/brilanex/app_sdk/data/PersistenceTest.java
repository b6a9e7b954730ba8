/*
 * Checks that recent scans and color matrices written by one instance are read back by a fresh
 * one. Recent scans are saved explicitly and the singleton dropped; the color matrices are written
 * through add and setActiveColorMatrix with no save call, yet a new container's load() sees both.
 */
package com.brilanex.app_sdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilanex.app_sdk.data.cms_objects.AppPlugMarker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {

    @Test
    public void recentScansAndColorMatricesSurviveANewInstance() throws Exception {
        TestEnv.initApp();
        AppPlugMarker marker = new AppPlugMarker();
        marker.AppPlugMarkerID = "a1";
        RecentScansContainer.getInstance().add(new RecentScansContainer.RecentScansAppPlugMarker(marker));
        RecentScansContainer.getInstance().save();
        RecentScansContainer.mInstance = null;
        // The lookup uses A1 in upper case and still finds the marker stored as a1.
        assertEquals("a1", RecentScansContainer.getInstance().getByID("A1").AppPlugMarkerID);

        ColorMatrixContainer.ColorMatrix warm = new ColorMatrixContainer.ColorMatrix("warm", new float[][]{
                {1, 0, 0, 0}, {0, 1, 0, 0}, {0, 0, 2, 0}, {0, 0, 0, 1}});
        ColorMatrixContainer matrices = new ColorMatrixContainer();
        matrices.add(warm);
        matrices.setActiveColorMatrix(warm);
        ColorMatrixContainer restored = new ColorMatrixContainer();
        restored.load();
        // The restored container holds two matrices, warm first, and keeps warm as the active one.
        assertEquals(2, restored.size());
        assertTrue(restored.get(0).equals(warm));
        assertEquals("warm", restored.getActiveColorMatrix().getName());
    }
}
