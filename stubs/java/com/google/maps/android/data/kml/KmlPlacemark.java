// Stand-in for android-maps-utils' KmlPlacemark: a KML Placemark and its geometry.
package com.google.maps.android.data.kml;

import com.google.maps.android.data.Geometry;

public class KmlPlacemark {
    Geometry geometry;

    public Geometry getGeometry() {
        return geometry;
    }
}
