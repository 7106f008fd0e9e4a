// Stand-in for Google Play services' Polyline: a polyline kept by a GoogleMap, with its visibility.
package com.google.android.gms.maps.model;

public final class Polyline {
    final PolylineOptions options;
    boolean visible = true;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
