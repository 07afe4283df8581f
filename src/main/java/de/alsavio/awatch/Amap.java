/*
 * Keeps the state behind an anchor-watch map: a list of marker positions, an alarm distance, a
 * reference location and a current location, plus a flag telling a drawer whether anything visible
 * changed. Mutators set the flag only when their input differs from what is held. The consumer
 * polls needRedraw() and clears the flag with resetNeedRedraw() after drawing. Only the marker
 * list survives a round trip through toJSONString() and the JSON constructor; the distance and
 * both locations start out empty again.
 */
package de.alsavio.awatch;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//--------------------------------------------------------------------------------------
public class Amap implements Iterable<LatLng> {

    final String TAG = "Amap";

    private ArrayList<LatLng> mMarkerPositions;
    private boolean mRedrawNecessary;
    private int mAlarmDistance;
    private NauticLocation mRefLocation;
    private NauticLocation mCurLocation;
    
    /**
     * Format version written by toJSONString(); the JSON constructor reads the stored value into a
     * local of the same name and only logs it.
     */
    final int ver = 1;

    //--------------------------------------------------------------------------------------
    public Amap() {
        super();
        init();
    }

    //--------------------------------------------------------------------------------------
    public Amap(String JSONString) { // init from a JSON String
        super();
        init();
        try {
            if (JSONString != null) {
                JSONObject o = new JSONObject(JSONString);
                int ver = o.getInt("ver");
                JSONArray a = o.getJSONArray("markerpositions");
                Log.d(TAG, "Amap from JSON with ver:"+ver+" and "+a.length()+"positions");
                // Each entry needs both lat and lon; a missing key or malformed entry throws, and
                // the catch below keeps the markers parsed up to that point.
                for (int i=0;i<a.length();i++) 
                {
                    JSONObject ll = a.getJSONObject(i);
                    mMarkerPositions.add(new LatLng(ll.getDouble("lat"),ll.getDouble("lon")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
    }

    //--------------------------------------------------------------------------------------
    private void init() {
        mAlarmDistance = 0;
        mRefLocation = null;
        mCurLocation = null;
        mMarkerPositions = new ArrayList<LatLng>();
        // Starts true so that the first poll after construction triggers a full draw.
        mRedrawNecessary = true;
    }

    //--------------------------------------------------------------------------------------
    public boolean needRedraw() {
        return mRedrawNecessary;
    }

    //--------------------------------------------------------------------------------------
    public void resetNeedRedraw() {
        mRedrawNecessary = false;
    }

    //--------------------------------------------------------------------------------------
    public void addMarker(LatLng pos) {
        // ArrayList.add always returns true, so adding always requests a redraw, even for a
        // position already in the list.
        mRedrawNecessary |= mMarkerPositions.add(pos);
    }

    //--------------------------------------------------------------------------------------
    public void removeMarker(LatLng pos) {
        // remove drops only the first equal LatLng and returns false when none matches, which
        // leaves the flag as it was.
        mRedrawNecessary |= mMarkerPositions.remove(pos);
    }

    //--------------------------------------------------------------------------------------
    public boolean isMarker(LatLng pos) {
        return mMarkerPositions.contains(pos);
    }

    //--------------------------------------------------------------------------------------
    public boolean setAlarmDistance(int alarmDistance) {
        // Returns whether the value changed; setting 50 twice in a row gives true and then false.
        boolean ret = false;
        if (mAlarmDistance != alarmDistance) {
            mAlarmDistance = alarmDistance;
            mRedrawNecessary = true;
            ret = true;
        }
        return ret;
    }

    //--------------------------------------------------------------------------------------
    public boolean setRefLocation(NauticLocation loc) {
        // Only latitude and longitude are compared. A first non-null location after null returns
        // false and leaves the flag as it was.
        boolean ret = false;
        //if loc == null then both must be null
        if (loc == null) {
            if (mRefLocation != null) {
                ret = true;
            }
        } else if ((mRefLocation != null)
                && ((loc.getLatitude() != mRefLocation.getLatitude()) || (loc
                        .getLongitude() != mRefLocation.getLongitude()))) {
            mRedrawNecessary = true;
            ret = true;
        }
        mRefLocation = new NauticLocation(loc);
        return ret;
    }

    //--------------------------------------------------------------------------------------
    public boolean setCurLocation(NauticLocation loc) {
        // A change counts when distanceTo gives at least 1.0, the bearings differ by 5 or more, or
        // the speeds differ by 0.1 or more. The bearing difference is a plain subtraction, so 359
        // against 1 differs by 358 and counts.
        boolean ret = false;
        //if loc == null then both must be null
        if (loc == null) {
            if (mCurLocation != null) {
                mRedrawNecessary = true;
                ret = true;
            }
        } else if ((mCurLocation != null)
                && ((loc.distanceTo(mCurLocation) >= 1.0)
                        || (Math.abs(loc.getBearing() - mCurLocation.getBearing()) >= 5.0f) || (Math
                            .abs(loc.getSpeed() - mCurLocation.getSpeed())) >= .1)) {
            mRedrawNecessary = true;
            ret = true;
        }
        // Stored on every call, so the next comparison is against this location, not against the
        // last drawn one: four steps of 4 degrees each never reach the 5-degree threshold. The
        // passed object itself is kept, unlike setRefLocation, which builds a new NauticLocation.
        mCurLocation = loc;
        return ret;
    }

    //--------------------------------------------------------------------------------------
    public int getAlarmDistance() {
        return mAlarmDistance;
    }

    //--------------------------------------------------------------------------------------
    public NauticLocation getRefLocation() {
        return mRefLocation;
    }

    //--------------------------------------------------------------------------------------
    public NauticLocation getCurLocation() {
        return mCurLocation;
    }

    //--------------------------------------------------------------------------------------
    @Override
    public String toString() {
        return new StringBuilder().append(getClass().getName()).append("@").append(",mAlarmDistance:")
                .append(mAlarmDistance).append(",mRefLocation: ").append(mRefLocation)
                .append(",mCurLocation: ").append(mCurLocation).append(",mMarkerPositions#:")
                .append(mMarkerPositions.size()).toString();
    }
    
    //--------------------------------------------------------------------------------------
    public String toJSONString() throws JSONException {
        // Output has the shape {"ver":1,"markerpositions":[{"lat":..,"lon":..}]}, which uses the
        // same keys the JSON constructor reads.
        JSONObject o = new JSONObject();
        o.put("ver", ver);
        JSONArray a = new JSONArray();
        for(LatLng pos: mMarkerPositions)
        {
            JSONObject ll = new JSONObject();
            ll.put("lat", pos.latitude);
            ll.put("lon", pos.longitude);
            a.put(ll);
        }
        o.put("markerpositions", a);

        return o.toString();
    }

    //--------------------------------------------------------------------------------------
    @Override
    public Iterator<LatLng> iterator() {
        // Removing through this iterator changes the list without setting the redraw flag.
        return mMarkerPositions.iterator();
    }

}
