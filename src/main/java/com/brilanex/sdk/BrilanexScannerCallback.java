package com.brilanex.sdk;

/**
 * Told of every code the scanner reads: its serial, the CMS JSON or barcode text, and an error.
 */
public interface BrilanexScannerCallback {
    void onMarkerDetect(String serial, String cmsJson, String error);
}
