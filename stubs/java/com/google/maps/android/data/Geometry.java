// Stand-in for android-maps-utils' Geometry: a shape read from a data layer, named by its type.
package com.google.maps.android.data;

public interface Geometry {
    String getGeometryType();
}
