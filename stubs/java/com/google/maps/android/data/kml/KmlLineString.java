// Stand-in for android-maps-utils' KmlLineString: a KML LineString's points.
package com.google.maps.android.data.kml;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.data.Geometry;

import java.util.List;

public class KmlLineString implements Geometry {
    private final List<LatLng> points;

    /**
     * Package-private here; android-maps-utils makes this constructor public.
     */
    KmlLineString(List<LatLng> points) {
        this.points = points;
    }

    @Override
    public String getGeometryType() {
        return "LineString";
    }

    public List<LatLng> getGeometryObject() {
        return points;
    }
}
