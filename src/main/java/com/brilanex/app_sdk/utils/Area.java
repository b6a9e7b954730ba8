package com.brilanex.app_sdk.utils;

import android.graphics.Rect;

/**
 * A focus or metering area in camera coordinates (-1000..1000) with its weight.
 */
public class Area {
    public Rect rect;
    public int weight;

    public Area(Rect rect, int weight) {
        this.rect = rect;
        this.weight = weight;
    }
}
