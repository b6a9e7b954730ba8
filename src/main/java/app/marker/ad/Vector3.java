/*
 * Mutable holder of three float coordinates, each starting at zero.
 */
package app.marker.ad;

public class Vector3 {
    public float x;
    public float y;
    public float z;
}
