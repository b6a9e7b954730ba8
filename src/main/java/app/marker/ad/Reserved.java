/*
 * Empty type with no members, taken as a parameter by MissingImagesLoader.load.
 */
package app.marker.ad;

public class Reserved {
}
