package app.data;

public class CameraProfile {

    public String barcodeText;
    public String engineLog;
    public String barcodeFormat;
    public int [] engineValues;


    public boolean isCalibrated = false;


    public long startMillis;
    public long analysisStartMillis;
    public long analysisEndMillis;


    /**
     * True only when engineValues is non-null and engineValues[32] is 4; a non-null engineValues
     * must hold at least 33 entries.
     */
    public boolean isMarkerDetected() {
        return (this.engineValues != null) && (this.engineValues[32] == 4);
    }
}
