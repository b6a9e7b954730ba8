package com.brilanex.app_sdk.model;

/**
 * Events posted on the EventBus.
 */
public class MessageEvents {

    /**
     * A status line of the CMS data load, shown on the scanner screen.
     */
    public static class CmsDataLoadStatusListener {
        public final String message;

        public CmsDataLoadStatusListener(String message) {
            this.message = message;
        }
    }
}
