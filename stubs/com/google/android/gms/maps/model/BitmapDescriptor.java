// Stand-in for the Google map's model (not the real library): an icon, kept as its resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    /**
     * Public here; real descriptors are opaque.
     */
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
