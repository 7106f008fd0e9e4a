// Stand-in for Google Play services' Polygon: a polygon kept by a GoogleMap, with its visibility.
package com.google.android.gms.maps.model;

public final class Polygon {
    final PolygonOptions options;
    boolean visible = true;

    public Polygon(PolygonOptions options) {
        this.options = options;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
