package app.data;

public class CameraProfile {

    public String vendorName;
    public String modelName;
    public String serialNumber;
    public int [] flags;


    public boolean isCalibrated = false;


    public long startMillis;
    public long endMillis;
    public long stepMillis;


    /**
     * True only when flags is non-null and flags[32] is 4; a non-null flags must hold at least 33
     * entries.
     */
    public boolean isEnabled() {
        return (this.flags != null) && (this.flags[32] == 4);
    }
}
