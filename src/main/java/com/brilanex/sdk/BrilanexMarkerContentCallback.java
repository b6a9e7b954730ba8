package com.brilanex.sdk;

import org.json.JSONObject;

/**
 * Told of the content metadata of each loaded marker ad.
 */
public interface BrilanexMarkerContentCallback {
    void onMarkerContent(String markerId, JSONObject content);
}
