/*
 * Base for marker plugins: each subclass handles an action set id for a scanner context and
 * reports back through a callback.
 */
package com.brilanex.app_sdk.data.plugins;

import app.marker.ad.ResultCallback;
import app.sdk.marker.scanner.ScannerContext;

public abstract class Plugin {
    /**
     * Taken from the runtime class, so each subclass logs under its own full class name.
     */
    public final String TAG = getClass().getName();

    public static enum PlugType {
        Unknown,
        InteractiveAd, Unknown2, Unknown3, Voucher;

        /**
         * Maps a number to the constant at that ordinal: 1 gives InteractiveAd and 4 gives
         * Voucher, while negative or too-large values give Unknown.
         */
        public static Plugin.PlugType get (int idx) {
            Plugin.PlugType[] vals = PlugType.values();
            if (idx >= 0 && idx < vals.length) {
                return vals[idx];
            }

            return Unknown;
        }
    }

    public abstract void handle(ScannerContext context, String actionSetId, ResultCallback<Void> callback);
}
