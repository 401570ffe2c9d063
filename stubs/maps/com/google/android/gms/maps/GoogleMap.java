/*
 * Plain stand-in for Google Maps' GoogleMap (see SupportMapFragment): keeps the markers and the
 * camera and writes them on the placeholder map area.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    private final TextView area;
    private final UiSettings uiSettings = new UiSettings();
    private final StringBuilder markers = new StringBuilder();
    private LatLng target;
    private float zoom;

    GoogleMap(TextView area) {
        this.area = area;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Returns nothing here, while Google Maps returns the added Marker.
     */
    public void addMarker(MarkerOptions options) {
        markers.append("\nMarker: ").append(options.title).append(" at ").append(options.position);
        show();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (update.zoom != null) {
            zoom = update.zoom;
        }
        show();
    }

    /**
     * Moves at once in this stub, with no animation, unlike Google Maps.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    private void show() {
        area.setText("Map centred on " + target + ", zoom " + zoom + markers);
    }
}
