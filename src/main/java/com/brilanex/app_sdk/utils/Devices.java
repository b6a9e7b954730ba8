package com.brilanex.app_sdk.utils;

import android.os.Build;

/**
 * Names of this device, used as the prefix of the files the app writes for it.
 */
public class Devices {

    /**
     * Manufacturer and model, for example "Google Pixel 7".
     */
    public static String getName() {
        String model = Build.MODEL == null ? "" : Build.MODEL;
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        return model.toLowerCase().startsWith(manufacturer.toLowerCase()) ? model : manufacturer + " " + model;
    }

    /**
     * The name with everything but letters and digits left out, safe in a file name.
     */
    public static String getSimpleName() {
        return getName().replaceAll("[^A-Za-z0-9]", "");
    }
}
