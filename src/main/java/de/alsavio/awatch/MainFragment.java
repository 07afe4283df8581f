/*
 * Displays a Google Map around a reference location and alarm distance taken from the running
 * AppService, together with a text info panel, a colored status button and optional debug text.
 * The activity pushes state in through update(), which refreshes the texts and, through
 * updateMap(), copies distance, reference and current position into the Amap model and rebuilds
 * every overlay only when Amap reports that a redraw is needed. The fragment also serves as the
 * map's LocationSource, passing each new position to the listener the map hands it in activate().
 * onCreateView loads Amap from preferences, onResume attaches the map and the preference listener,
 * and onPause detaches the listener and saves Amap as JSON.
 */
package de.alsavio.awatch;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.location.GpsSatellite;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapLongClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.LocationSource.OnLocationChangedListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.LatLngBounds.Builder;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;

public class MainFragment extends Fragment implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		OnMapLongClickListener,
		OnMarkerClickListener,
		OnMyLocationButtonClickListener,
		LocationSource
{
	final String TAG="MainFragment";

	/**
	 * Static, so the run time shown in the debug text counts from class load and survives
	 * re-creation of the fragment.
	 */
	private static long mStartTime=System.currentTimeMillis();
	/**
	 * Time of the last getDebugText() call, which sets the "Upd" interval.
	 */
	private static long mLastSystemTime=mStartTime;

	private TextView mDebugText;

	//GoogleMap
	private MapFragment mMapFragment;
	private GoogleMap mMap=null; 			// might be null if Google Play services APK is not available.
	/**
	 * Set by the map through activate() and cleared by deactivate(); updateMap() sends new
	 * positions only while it is set.
	 */
	private OnLocationChangedListener mLocationChangedListener=null;
	/**
	 * Kept so initMap() can remove the listener of the previous resume before adding a new one.
	 */
	private View.OnLayoutChangeListener mLayoutChangeListener=null;
	/**
	 * Both markers are reassigned on every redraw and let mapClickedDialog() tell which marker was
	 * tapped.
	 */
	private Marker mRefMarker=null;
	private Marker mCurMarker=null;
	/**
	 * Built once and reused for every stored point by changing only its position before each
	 * addMarker call.
	 */
	private MarkerOptions mDefaultMarkerOptions=null;
	/**
	 * Read from preferences only while the field is null and written back in onPause, so an
	 * existing instance keeps its in-memory state.
	 */
	Amap mAmap;
	private Button mStatusButton;
	private TextView mBottomLeftView;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    Log.d(TAG,"onCreateView()");	 

	    View rootView = inflater.inflate(R.layout.fragment_main, container, false);
		initViews(rootView);
	    return rootView;
	}

    @Override
    public void onResume() 
    {
    	Log.d(TAG,"OnResume");
        super.onResume();

		// Registered here and unregistered in onPause, so preference changes only reach a resumed
		// fragment.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
		setDebugTextVisibility();
		// Runs on every resume; mMap stays null, and the map setup is skipped, while getMap()
		// returns null.
		initMap();
	}
    
	@Override
	public void onPause()
	{
		Log.d(TAG,"onPause()");
		
		super.onPause();
		
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getActivity());
        sp.unregisterOnSharedPreferenceChangeListener(this);
		try
		{
			// On a JSONException the stack trace is printed and nothing is stored, so the next
			// load sees the previously saved string.
			sp.edit().putString(Prefs.amapPreference, mAmap.toJSONString()).apply();
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	private void setDebugTextVisibility()
	{
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getActivity());
		if(mDebugText!=null)
		{
			// GONE also makes isShown() false, which lets update() skip building the debug string.
			mDebugText.setVisibility((sp.getBoolean(Prefs.debugtextPreference, false)) ? View.VISIBLE: View.GONE);
		}
	}
	
	private void initViews(View view)
	{
	    mStatusButton=(Button)view.findViewById(R.id.statusbutton);
	    mDebugText=(TextView)view.findViewById(R.id.debugText);
	    setDebugTextVisibility();
	    mBottomLeftView=(TextView)view.findViewById(R.id.bottomleft);
	    // Alpha byte 0x80 gives half-transparent black behind the info panel.
	    mBottomLeftView.setBackgroundColor(0x80000000); /*semi-transparent background*/
	    
	    // Initialized before BitmapDescriptorFactory is used below; a failure result is only
	    // logged.
	    int res=MapsInitializer.initialize(getActivity());
		if(res!=ConnectionResult.SUCCESS)
		{
			Log.e(TAG,"MapsInitializer.initialize:"+res);
		}

		mDefaultMarkerOptions=new MarkerOptions()
            	.anchor(0.5f, 0.5f)
        	    .alpha(0.7f)
        	    .flat(false)
        	    .draggable(false)
        	    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mapmarker));
		mMapFragment=(MapFragment)getFragmentManager().findFragmentById(R.id.amap);
		if(mAmap==null)
		{
			SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
			// A null string reaches the Amap constructor when nothing has been saved yet.
			mAmap=new Amap(sp.getString(Prefs.amapPreference, null));
		}
	}
	
	private void setMapType()
	{
		if(mMap!=null)
		{
			SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
			boolean maptype=sp.getBoolean(Prefs.maptypePreference, false);
			// A true preference selects MAP_TYPE_NONE (no base map), false selects hybrid.
			mMap.setMapType((maptype)?GoogleMap.MAP_TYPE_NONE:GoogleMap.MAP_TYPE_HYBRID);
		}
	}
	
	private void initMap()
	{
		mMap=mMapFragment.getMap();
	
		// Replaces the listener of the last resume, so that one listener re-fits the camera.
		mMapFragment.getView().removeOnLayoutChangeListener(mLayoutChangeListener);
		mLayoutChangeListener=new View.OnLayoutChangeListener() 		 
		{
		    @Override
		    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
		    {
		        // Only a real change of the view bounds re-fits the camera; layout passes with
		        // unchanged bounds are ignored.
		        if ((left != oldLeft) || (top != oldTop) || (right != oldRight) || (bottom != oldBottom)) {
		        	setDefaultCamera();
		        }
		    }
		};
		mMapFragment.getView().addOnLayoutChangeListener(mLayoutChangeListener);

		if(mMap!=null)
		{
			setMapType();
			mMap.setMyLocationEnabled(true);	        
	        UiSettings uis=mMap.getUiSettings();
	        uis.setMyLocationButtonEnabled(true);
	    	uis.setCompassEnabled(true);	    	
	    	uis.setRotateGesturesEnabled(true);
	    	uis.setTiltGesturesEnabled(false);
	    	uis.setScrollGesturesEnabled(true);
	    	uis.setZoomControlsEnabled(false);
	    	uis.setZoomGesturesEnabled(true);
	    	mMap.setPadding(20, 20, 20, 20);
			
	        // From here the map calls activate() and deactivate() on this fragment.
	        mMap.setLocationSource(this);
		    mMap.setOnMapLongClickListener(this);
		    mMap.setOnMarkerClickListener(this);
		    mMap.setOnMyLocationButtonClickListener(this);
		}
	}

    /**
     * Splits the absolute value into days, hours, minutes and seconds by subtracting each unit in
     * turn, and prefixes "-" for negative input. Example: 3725000 ms gives u=3725, d=0, h=1,
     * u=125, m=2, s=5, so the hour branch returns " 1:02:05"; -5000 returns "- 5".
     */
    private String msecToHumanString(final long msec)
    {
    	long u=Math.abs(msec)/1000;
    	long d=(u/60/60/24);
    	u-=(60*d*60*24);
    	long h=(u/60/60);
    	u-=(60*h*60);
    	long m=u/60;
    	u-=(60*m);
    	long s=u;

		String res="";
		if(msec<0)
		{
			res+="-";
		}
    	if (d>0)
    	{
    		res+=String.format("%dd %2d:%02d:%02ds", d,h, m, s);
    	}else if (h>0)
    	{
    		res+=String.format("%2d:%02d:%02d", h, m, s);
    	}else if (m>0)
    	{
    		res+=String.format("%2d:%02d", m, s);
    	}else
    	{
    		res+=String.format("%2d", s);
    	}
    	return(res);
    }
    
	private String getDebugText()
	{
		// mService may be null while the activity is not bound, which selects the "TDiff=-" form
		// below.
		AppService ptService=((MainActivity)getActivity()).mService;
		String s="";
		long now=System.currentTimeMillis();
		Long delta=now-mLastSystemTime;
	    Long runTime=now-mStartTime;
	    if(ptService!=null)
	    {
	    	s=String.format("On %s, Upd: %s, TDiff=%s",
	    		msecToHumanString(runTime),
	    		msecToHumanString(delta),
	    		msecToHumanString(ptService.mGPSSystemTimeDifference));
	    }else
	    {
	    	s=String.format("On %s, Upd: %s, TDiff=-",
	    		msecToHumanString(runTime),
	    		msecToHumanString(delta));
	    }
	    
	    if(ptService!=null)
	    {	    	
	    	int tracklen=ptService.mTrack.mTrack.size();
	    	String trackduration="";
	    	if(tracklen>0)
	    	{
	    		// Current time shifted by the GPS time difference, minus the time of the first
	    		// track point. Example: difference 2000, now 100000, first point 40000 gives 62000
	    		// ms, shown as " 1:02".
	    		trackduration=msecToHumanString(ptService.mGPSSystemTimeDifference+now - ptService.mTrack.get(0).getTime());
	    	}	    	
	    	s+=String.format("\nTrack: %d/%d covers %s",tracklen,ptService.mTrack.mMaxElements,trackduration);
			
			if(ptService.mGPSStatus!=null)
			{
				// Counts every satellite the status reports and how many of them are used in the
				// fix, shown as used/total.
				Iterator<GpsSatellite> iter = ptService.mGPSStatus.getSatellites().iterator();
				int cntSatsUsed=0;
				int cntSats=0;
				while (iter.hasNext())
				{
					GpsSatellite sat=iter.next();
					cntSats++;
					if(sat.usedInFix()) cntSatsUsed++;
				}
				s+=String.format("\nGPS:%d/%dSats", cntSatsUsed, cntSats);
				if(ptService.mLastLocation!=null
					&&ptService.mLastLocation.hasAccuracy())
				{
					s+=String.format(" %.0fm",ptService.mLastLocation.getAccuracy());
				}
			}
	    }
	    // Updated only when this method runs, so after the debug text has been hidden the next
	    // "Upd" value spans the hidden time.
	    mLastSystemTime=now;
	    return(s);
	}

	/**
	 * Returns three lines (alarm, distance, drift) with labels padded to five characters and
	 * Locale.US numbers; any value that cannot be computed becomes a dash line, so the panel
	 * always keeps three lines, even for a null service.
	 */
	private String getInfoPanelText(AppService ptService)
	{
		String strAlarm=null;
		String strDist=null;
		String strDrift=null;

		if(ptService!=null)
		{
			strAlarm=String.format(Locale.US,"%5s:%10dm",getText(R.string.Alarm),ptService.mPrefs.mAlarmDistance);

			if(ptService.mLastLocation!=null)
			{
				// Distance in meters and bearing in degrees from the current position to the
				// reference location; the line appears only when mStatus is set.
				float fDist=ptService.mLastLocation.distanceTo(ptService.mPrefs.getRefLocation());
				if(ptService.mStatus!=null)
				{
					float fBear=ptService.mLastLocation.bearingTo(ptService.mPrefs.getRefLocation());
					strDist=String.format(Locale.US,"\n%5s:%4.0f m %3.0f\u00b0",getText(R.string.Dist),fDist,fBear);
				}
			}

			// Drift needs at least 0.1 knots plus both a bearing and a speed on the last location.
			if(ptService.mLastLocation!=null
				&&ptService.mLastLocation.getKnots()>=0.1
				&&ptService.mLastLocation.hasBearing()
				&&ptService.mLastLocation.hasSpeed())
			{
				strDrift=String.format(Locale.US,"\n%5s:%4.1fkn %3.0f\u00b0",getText(R.string.Drift),ptService.mLastLocation.getKnots(),ptService.mLastLocation.getBearing());
			}
		}

		if(strAlarm==null)	 strAlarm=String.format(Locale.US,"%5s:          -",getText(R.string.Alarm));
		if(strDist==null)	 strDist=String.format(Locale.US,"\n%5s:          -",getText(R.string.Dist));
		if(strDrift==null)	 strDrift=String.format(Locale.US,"\n%5s:          -",getText(R.string.Drift));

		return(strAlarm+strDist+strDrift);
	}

	/**
	 * A null service refreshes only the info panel and debug text; a non-null one also needs
	 * mStatus to be set.
	 */
	public void update(AppService ptService)
	{
		Log.d(TAG,"update()");
		
		mBottomLeftView.setText(getInfoPanelText(ptService));

		if(ptService!=null)
		{
			// Opaque red while the status is an alarm, opaque green otherwise.
			mStatusButton.setBackgroundColor((ptService.mStatus.isAlarm())?0xFFFF0000:0xFF008000);
			mStatusButton.setText(ptService.mStatus.toString());

			updateMap(ptService);
		}
		
		if(mDebugText.isShown())
		{
			mDebugText.setText(getDebugText());
		}				
	}

	/**
	 * Fits the camera to a box whose corners lie twice the alarm distance from the reference at
	 * 45° and 225°, extended by the current position and every Amap point. Example: with 50 m
	 * alarm distance the corners are 100 m away diagonally. A bounds update before the map view
	 * has a layout throws; that is caught and logged, and the layout listener calls this again
	 * once the size changes.
	 */
	private void setDefaultCamera()
	{
		AppService ptService=((MainActivity)getActivity()).mService;		
		if(ptService!=null)
		{		
			NauticLocation RefMark=ptService.mPrefs.getRefLocation();
			NauticLocation CurPos=ptService.mLastLocation;
			int AlarmDist=ptService.mPrefs.mAlarmDistance;

			Builder bb=LatLngBounds.builder();
			bb=bb.include(RefMark.move(AlarmDist*2.0, 45).toLatLng());
			bb=bb.include(RefMark.move(AlarmDist*2.0, 225).toLatLng());
			LatLngBounds bound=bb.build();
			if(CurPos!=null) bound=bound.including(CurPos.toLatLng());
			Iterator<LatLng> it=mAmap.iterator();
			while(it.hasNext())
			{
				bound=bound.including(it.next());
			}
			try
			{
				mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bound,0));
			}catch (Exception e)
			{
				Log.e(TAG,e.toString());
			}
			Log.d(TAG,"updateCamera:"+bound.toString());
		}
	}
		
	private void updateMap(AppService ptService)
	{
		if(mMap!=null)
		{
			// Each setter reports whether its value changed; a new distance or reference re-fits
			// the camera.
			Boolean bGotNewDist=mAmap.setAlarmDistance(ptService.mPrefs.mAlarmDistance);
			Boolean bGotNewRef=mAmap.setRefLocation(ptService.mPrefs.getRefLocation());
			Boolean bGotNewCur=mAmap.setCurLocation(ptService.mLastLocation);
			Log.d(TAG,"updateMap:"+bGotNewDist.toString()+"-"+bGotNewRef.toString()+"-"+bGotNewCur.toString());

			if(bGotNewDist||bGotNewRef)
			{
				setDefaultCamera();
			}

			if(mLocationChangedListener!=null
				&&mAmap.getCurLocation()!=null
				&&bGotNewCur)
			{	
				// Forwards the position to the map's my-location layer only when it changed and a
				// listener is active.
				mLocationChangedListener.onLocationChanged(mAmap.getCurLocation());
			}
			
			if(mAmap.needRedraw())
			{
				// Removes all overlays, then rebuilds them: a green circle of half the alarm
				// distance, a green cross reaching the alarm distance north–south and east–west,
				// and a red circle at the full distance. Example: 40 m draws a 20 m circle, cross
				// arms 40 m long and a 40 m circle.
				mMap.clear();
				mMap.addCircle(new CircleOptions()
					.center(mAmap.getRefLocation().toLatLng())
					.radius(0.5*mAmap.getAlarmDistance())
					.strokeColor(0x80008000)
					.strokeWidth(5)
					.zIndex(10));
				mMap.addPolyline(new PolylineOptions()
					.width(5.0f)
					.color(0x80008000)
					.add(mAmap.getRefLocation().move(mAmap.getAlarmDistance(), 0).toLatLng())
					.add(mAmap.getRefLocation().move(mAmap.getAlarmDistance(), 180).toLatLng())
					.zIndex(10));
				mMap.addPolyline(new PolylineOptions()
					.width(5.0f)
					.color(0x80008000)
					.add(mAmap.getRefLocation().move(mAmap.getAlarmDistance(), 90).toLatLng())
					.add(mAmap.getRefLocation().move(mAmap.getAlarmDistance(), 270).toLatLng())
					.zIndex(10));
				mMap.addCircle(new CircleOptions()
					.center(mAmap.getRefLocation().toLatLng())
					.radius(1.0*mAmap.getAlarmDistance())
					.strokeColor(0x80FF0000)
					.zIndex(11));
				Iterator<LatLng> it=mAmap.iterator();
				while(it.hasNext())
				{
					// addMarker reads the options at call time, so the shared object can move on
					// to the next point.
					mDefaultMarkerOptions.position(it.next());
					mMap.addMarker(mDefaultMarkerOptions);
				}
				mRefMarker=mMap.addMarker(new MarkerOptions()
            	   .anchor(0.5f, 0.5f)
            	   .alpha(0.7f)
            	   .flat(false)
            	   .draggable(false)
            	   .position(mAmap.getRefLocation().toLatLng())
            	   .icon(BitmapDescriptorFactory.fromResource((ptService.mStatus.isAlarm())?R.drawable.ic_anchoralarm:R.drawable.ic_anchorok)));

				if(mAmap.getCurLocation()!=null)
				{
					mCurMarker=mMap.addMarker(new MarkerOptions()
        	    		.anchor(0.5f, 0.5f)
	        	    	.alpha(0.7f)
	        	    	.flat(false)
	           	    	.position(mAmap.getCurLocation().toLatLng())
	        	    	.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_curposition)));
					// Runs only inside this branch, so while no current location is known every
					// update rebuilds the whole map.
					mAmap.resetNeedRedraw();
				}
				
				AppService.Track t=ptService.mTrack;
				if(t!=null	&&t.mTrack.size()>=1
					&&ptService.mPrefs.mTrackDisplay)
				{
					PolylineOptions popt=new PolylineOptions()
						.width(5.0f)
						.color(0x80FFFF00)
						.zIndex(20);
					for(int i=0;i<t.mTrack.size();++i)
					{
						popt.add(t.get(i).toLatLng());
					}
					// Appending the last location makes the track line end at the current
					// position.
					popt.add(ptService.mLastLocation.toLatLng());
					mMap.addPolyline(popt);
				}

				if(mAmap.getCurLocation() !=null
						&&mAmap.getCurLocation().getKnots()>=0.1
						&&mAmap.getCurLocation().hasBearing())
				{
					// The vector's length is 10 times the speed in knots, handed to move() as a
					// distance; 2 knots gives 20 along the bearing.
					float l=10;//10s
					mMap.addPolyline(new PolylineOptions()
					.width(10.0f)
					.color(0xFF0080FF)
					.add(mAmap.getCurLocation().toLatLng())
					.add(mAmap.getCurLocation().move(l*mAmap.getCurLocation().getKnots(), mAmap.getCurLocation().getBearing()).toLatLng())
					.zIndex(27));
				}
			}
		}
	}
	
	public void onMapLongClick(LatLng mapPos)
	{
		Log.d(TAG,"onMapLongClick");		

		mapClickedDialog(mapPos, null);
	}

	private void mapClickedDialog(LatLng mapPos, Marker marker)
	{
		CharSequence title;

		// Taps on markers other than the current and reference markers are treated as stored
		// points.
		if(marker==null) title=getText(R.string.Map);
		else if(marker.equals(mCurMarker)) title=getText(R.string.Position);
		else if(marker.equals(mRefMarker)) title=getText(R.string.Anchor);
		else title=getText(R.string.Marker);
		
		MapClickedDialogFragment df=new MapClickedDialogFragment(title, mapPos);
		df.show(getFragmentManager(),"MapClickedDialogFragment");
	}
	
	@Override
	public boolean onMarkerClick(Marker marker)
	{
		mapClickedDialog(marker.getPosition(), marker);
		// Returning false keeps the map's default marker handling in addition to the dialog.
		return(false);
	}	

	@Override
	public void activate(OnLocationChangedListener listener)
	{
		mLocationChangedListener=listener;
	}

	@Override
	public void deactivate()
	{
		mLocationChangedListener=null;
	}

	@Override
	public boolean onMyLocationButtonClick()
	{
		setDefaultCamera();
		// Returning true consumes the click, so the map does not center on the position itself and
		// the fitted bounds are used.
		return true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp,
			String key)
	{
		// Only the map type and debug text keys are handled; changes to any other key are ignored
		// here.
		if(key.equals(Prefs.maptypePreference))
		{
			Log.d(TAG,"onSharedPreferenceChanged:"+key);
			setMapType();
		}
		if(key.equals(Prefs.debugtextPreference))
		{
			Log.d(TAG,"onSharedPreferenceChanged:"+key);
			setDebugTextVisibility();
		}
	}
}
