/*
 * Plain stand-in for Google Maps' BitmapDescriptorFactory (see com.google.android.gms.maps.SupportMapFragment).
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
    public static final float HUE_GREEN = 120.0f;

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
