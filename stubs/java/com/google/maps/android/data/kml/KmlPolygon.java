// Stand-in for android-maps-utils' KmlPolygon: a KML Polygon's outer boundary.
package com.google.maps.android.data.kml;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.data.Geometry;

import java.util.List;

public class KmlPolygon implements Geometry {
    private final List<LatLng> outerBoundary;

    /**
     * Outer boundary only; the public android-maps-utils constructor also takes inner boundaries.
     */
    KmlPolygon(List<LatLng> outerBoundary) {
        this.outerBoundary = outerBoundary;
    }

    @Override
    public String getGeometryType() {
        return "Polygon";
    }

    public List<LatLng> getOuterBoundaryCoordinates() {
        return outerBoundary;
    }
}
