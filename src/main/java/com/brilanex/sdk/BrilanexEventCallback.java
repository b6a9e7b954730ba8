package com.brilanex.sdk;

/**
 * Told of the analytics events the SDK logs, with their params as JSON.
 */
public interface BrilanexEventCallback {
    void onBrilanexEvent(String eventName, String eventJson);
}
