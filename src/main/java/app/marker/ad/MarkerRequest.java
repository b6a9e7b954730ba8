package app.marker.ad;

import app.data.CameraProfile;

import com.brilanex.analyzer.MarkerInfo;
import com.brilanex.app_sdk.data.cms_objects.WebAdPage;

/**
 * A data model of a marker request.
 *
 * getMarkerId - get the markerId, built from markerInfo if it is not set
 */
public class MarkerRequest {
    public boolean replay = false;

    public WebAdPage webAdPage;
    public CameraProfile loadTiming;

    public MarkerInfo markerInfo;
    
    public String markerId;
    
    public String webAdJson;

    /**
     * Get the markerId, building it from markerInfo when it is not set yet.
     * 
     * @return The Marker ID, or null if there is neither a Marker ID nor markerInfo.
     */
    public String getMarkerId() {
        // Built once and cached, so later markerInfo changes do not alter the ID.
        if (markerId == null && markerInfo !=null) {
            String markerCodeString = markerInfo.toCodeString();
            // The ID is "33" followed by the code-string characters at each sample index, in
            // order. Indices {0,2} over "ABCD" give "33AC".
            StringBuilder markerIdSB = new StringBuilder(2 + MarkerInfo.sampleIndices.length);
            markerIdSB.append("33");
            for (int i : MarkerInfo.sampleIndices) {
                markerIdSB.append(markerCodeString.charAt(i));
            }
            markerId = markerIdSB.toString();
        }
        return markerId;
    }
}
