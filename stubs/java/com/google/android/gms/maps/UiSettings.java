// Stand-in for Google Play services' UiSettings: keeps the map's UI flags; nothing is drawn.
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * Every flag starts false here, whereas a real map starts with its gestures enabled.
     */
    boolean allGestures, compass, mapToolbar, myLocationButton, zoomControls, zoomGestures, rotateGestures;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGestures = enabled;
        zoomGestures = enabled;
        rotateGestures = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }
}
