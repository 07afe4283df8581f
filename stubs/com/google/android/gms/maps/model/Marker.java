// Stand-in for the Google map's model (not the real library): a marker on the map, with the
// position and icon that it was added with.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng mPosition;
    public final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        mPosition = options.position;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
