// Stand-in for the Google map (not the real library): it draws nothing and keeps what the app gives
// it in plain fields.
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public int mapType;
    public boolean myLocationEnabled;
    public final UiSettings uiSettings = new UiSettings();
    public int[] padding = new int[4];
    public final List<Marker> markers = new ArrayList<Marker>();
    public final List<CircleOptions> circles = new ArrayList<CircleOptions>();
    public final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
    public LatLngBounds cameraBounds;
    public LocationSource locationSource;
    public Location myLocation;
    public OnMapLongClickListener onMapLongClickListener;
    public OnMarkerClickListener onMarkerClickListener;
    public OnMyLocationButtonClickListener onMyLocationButtonClickListener;

    /**
     * Only records the fix; the real map draws the my-location dot.
     */
    private final LocationSource.OnLocationChangedListener mLocationListener =
            new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    myLocation = location;
                }
            };

    public void setMapType(int type) {
        mapType = type;
    }

    /**
     * No location-permission check here; the real map throws SecurityException without it.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        activateLocationSource();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding = new int[] {left, top, right, bottom};
    }

    public void setLocationSource(LocationSource source) {
        if (locationSource != null) {
            locationSource.deactivate();
        }
        locationSource = source;
        activateLocationSource();
    }

    /** As a real map does, the source is active while my-location is on. */
    private void activateLocationSource() {
        if (locationSource != null) {
            if (myLocationEnabled) {
                locationSource.activate(mLocationListener);
            } else {
                locationSource.deactivate();
            }
        }
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        // Keeps only the bounds and drops the padding; the real map also requires a laid-out map
        // for this update.
        cameraBounds = update.bounds;
    }

    public void clear() {
        markers.clear();
        circles.clear();
        polylines.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /**
     * Returns nothing and keeps the options object itself, unlike the real map, which returns a
     * Circle.
     */
    public void addCircle(CircleOptions options) {
        circles.add(options);
    }

    /**
     * Likewise returns no Polyline.
     */
    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }
}
