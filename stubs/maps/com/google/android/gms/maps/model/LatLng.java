/*
 * Plain stand-in for Google Maps' LatLng (see com.google.android.gms.maps.SupportMapFragment).
 */
package com.google.android.gms.maps.model;

/**
 * Stores latitude and longitude unchanged, unlike Google Maps' LatLng, which clamps latitude and
 * wraps longitude.
 */
public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}
