package com.brilanex.app_sdk.utils;

public class MiscFunc {
    /**
     * When true, the next beep and vibration is skipped, and the flag is cleared.
     */
    public static boolean isNextBeepOff = false;
}
