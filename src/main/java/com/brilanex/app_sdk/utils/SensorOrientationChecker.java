/*
 * Keeps the most recent device orientation, snapped to the nearest quarter turn, in a shared
 * instance. `onResume` creates the `OrientationEventListener` once and enables it; `onPause`
 * disables it. Readers get the last value through `getOrientation`.
 */
package com.brilanex.app_sdk.utils;

import android.view.OrientationEventListener;

import com.brilanex.app_sdk.data.GlobalData;

/**
 * Follows the device orientation while resumed, rounded to 0, 90, 180 or 270 degrees.
 */
public class SensorOrientationChecker {
    public static SensorOrientationChecker instance;
    public OrientationEventListener listener;
    public int orientation = 0;

    public static SensorOrientationChecker getInstance() {
        if (instance == null) {
            instance = new SensorOrientationChecker();
        }
        return instance;
    }

    public void onResume() {
        if (listener == null) {
            listener = new OrientationEventListener(GlobalData.getInstance().getContext()) {
                @Override
                public void onOrientationChanged(int degrees) {
                    if (degrees != ORIENTATION_UNKNOWN) {
                        // Adding 45 rounds to the nearest quarter. For example, 44 gives 89 / 90 =
                        // 0 → 0, 46 gives 1 → 90, and 316 gives 361 / 90 = 4, wrapped by % 4 to 0.
                        orientation = ((degrees + 45) / 90 % 4) * 90;
                    }
                }
            };
        }
        // Where orientation can't be detected, the listener stays off and `orientation` keeps its
        // last value, which starts at 0.
        if (listener.canDetectOrientation()) {
            listener.enable();
        }
    }

    public void onPause() {
        if (listener != null) {
            listener.disable();
        }
    }

    public int getOrientation() {
        return orientation;
    }
}
