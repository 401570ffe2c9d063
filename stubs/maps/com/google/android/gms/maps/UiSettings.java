/*
 * Plain stand-in for Google Maps' UiSettings (see SupportMapFragment): the placeholder has no
 * controls or gestures, so the settings are only kept.
 */
package com.google.android.gms.maps;

public class UiSettings {
    boolean zoomControls, myLocationButton, compass, rotateGestures, zoomGestures;

    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }

    public void setCompassEnabled(boolean enabled) { compass = enabled; }

    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }

    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
}
