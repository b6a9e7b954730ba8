/*
 * Sorts Marker objects by their toString text ignoring case, so "apple" comes before "Banana";
 * each argument is cast to Marker, so any other type throws ClassCastException.
 */
package app.marker.ad;

import com.brilanex.app_sdk.data.cms_objects.Marker;

import java.util.Comparator;

public class MarkerNameComparator implements Comparator {

        public MarkerNameComparator(ResultCallback sorter) {
        }

        @Override
        public int compare(Object other, Object another) {
            Marker m1 = (Marker) other;
            Marker m2 = (Marker) another;
            return m1.toString().compareToIgnoreCase(m2.toString());
        }
    }
