package app.marker.ad.net;

import app.sdk.marker.server.ServerConfig;

import com.brilanex.app_sdk.data.SettingsHelper;

/**
 * The content server's URLs for application and marker data.
 */
public class ContentUrls {

    /**
     * In the S3 environment a format of the token (%1$s) and the marker id (%2$s). Otherwise the
     * URL that the app id and the query are appended to.
     */
    public static String markerContentUrl() {
        if (SettingsHelper.getInstance().getEnvironment().isS3()) {
            return ServerConfig.getBaseUrl() + "/%1$s/marker%2$s/markerContent.json";
        }
        return ServerConfig.getBaseUrl() + "/markerContent/";
    }

    /**
     * The URL that the app id and the token query are appended to.
     */
    public static String appMarkersUrl() {
        return ServerConfig.getBaseUrl() + "/appMarkers/";
    }
}
