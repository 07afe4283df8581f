/*
 * Mirrors the app's shared preferences in public fields and tells a PrefsChanged listener what to
 * redo when values change. onCreate loads everything once through update with all=true and then
 * registers for changes. After that, each changed key runs only its own branch of update, and
 * onDestroy unregisters. Call setListener before onCreate if the initial load should already
 * notify. The reference position is stored as two float keys, written by the static setRefPosition
 * and read back into mRefLocation by update.
 */
package de.alsavio.awatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

public class Prefs implements SharedPreferences.OnSharedPreferenceChangeListener {
    // debug tag
    private static final String TAG="Prefs";

    //preference keys
    public static final String timeintMaxPreference="pref_timeintMax_key";
    public static final String timeintMinPreference="pref_timeintMin_key";
    public static final String alarmDistancePreference="pref_alarmDistance_key";
    public static final String soundOnPreference="pref_soundOnAlarm_key";
    public static final String maptypePreference="pref_viewtype_key";
    public static final String simulationPreference="pref_simulation_key";    
    public static final String soundToPlayPreference="pref_soundtoplay_key";    
    /**
     * The two halves of the reference position are stored as floats, so only about seven
     * significant digits survive.
     */
    public static final String refPosLatPreference="refPosLat";
    public static final String refPosLonPreference="refPosLon";
    public static final String trackDisplayPreference="pref_TrackDisplay_key";
    public static final String trackMinDistancePreference="pref_TrackMinDistance_key";
    public static final String firststartPreference="firststartPreference";
    public static final String trackMaxSizePreference="pref_TrackMaxSize_key";
    public static final String minAccuracyPreference="pref_minAccuracy_key";
    public static final String curPosLatPreference="curPosLat";
    public static final String curPosLonPreference="curPosLon";
    public static final String debugtextPreference="pref_debug_key";
    public static final String amapPreference="amap";

    // preferences values
    public int mTimeintMin=2;		                        // time int in sec for position measures
    /**
     * Milliseconds; the stored preference is in seconds and update multiplies it by 1000.
     */
    public int mTimeintMax=10000;
    public Integer mAlarmDistance=20;
    public Boolean mSoundOnAlarm=false;                     // sound will be played by an alarm
    public Uri mSoundURI=Settings.System.DEFAULT_ALARM_ALERT_URI;             // uri for the mSound to play
    /**
     * Only update assigns this, and only once both reference keys exist; it is not cleared when
     * they are removed.
     */
    private NauticLocation mRefLocation=null;
    public Boolean mTrackDisplay=false;
    public int mTrackMinDistance=2;                         // m between positions of track
    public Integer mTrackMaxSize=500;                       // max # of positions in track
    public int mMinAccuracy=10;                             // m
    public Boolean mSimulation=false;
	
	// listener class
    private PrefsChanged mNoticeListener=null;

    // inline getters
	public Boolean hasRefLocation() {
		return mRefLocation!=null;
	}
	
	public NauticLocation getRefLocation() {
		// Falls back to a fresh 0,0 location when unset, so callers check hasRefLocation first to
		// tell the two apart.
		return (mRefLocation==null)?NauticLocation.newInstance(0, 0):mRefLocation;
	}
	
	public static void setRefPosition(LatLng pos,Context context) {
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
		if (sp!=null) {
			// apply writes asynchronously; each registered instance then gets a change callback
			// per key and rebuilds mRefLocation in update.
			sp.edit()
			  .putFloat(refPosLatPreference, (float) pos.latitude)
			  .putFloat(refPosLonPreference, (float) pos.longitude)
			  .apply();
		}
	}

	// listener interface
    public static interface PrefsChanged {
    	/**
    	 * onCalcNecessary is sent at most once per update call, after all branches; the others are
    	 * sent as soon as their own value has been handled.
    	 */
    	void onCalcNecessary();
    	void onInitLocationNecessary();
    	void onWatchdogTriggerNecessary(int timeoutMs);
    	void onSimulationActivated();
    	void onTrackMaxElementsChanged(int maxElements);
    }    

    // interface functions    
	public void onCreate(SharedPreferences sp) {
    	// An empty key matches no branch by name, so all=true alone drives the full load.
    	update(sp,"",true);
    	sp.registerOnSharedPreferenceChangeListener(this);		
	}
	
	public void setListener(PrefsChanged listener) {
		mNoticeListener=listener;
	}
	
	public void onDestroy(SharedPreferences sp) {
		sp.unregisterOnSharedPreferenceChangeListener(this);
	}
	
    private void update(SharedPreferences sp,String key,boolean all) {
    	// update locals values from shared preferences and localactivity
    	// to be called once from onCreate and register as
    	// OnSharedPreferenceChangeListener
    	boolean calc=false;    	
    	// A value stored with another type makes sp.get* throw ClassCastException; the rest of
    	// this pass, including onCalcNecessary, is then skipped.
    	try {
    		// setup environment
    		if (key.equals(timeintMinPreference)||all) {
    			// Falls back to the current value, so a missing key keeps the default and notifies
    			// nothing.
    			Integer i=sp.getInt(timeintMinPreference,mTimeintMin);
    			Log.d(TAG,"updatePreferences: TimeintMin="+mTimeintMin+"/"+i);
    			if (i!=mTimeintMin) {
    				mTimeintMin=i;
    				if (mNoticeListener!=null) mNoticeListener.onInitLocationNecessary();
    			}
    		}
    		if (key.equals(timeintMaxPreference)||all) {
    			// Stored in seconds: a stored 15 becomes 15000 ms, and the watchdog is told only
    			// when that differs from the current value.
    			Integer i=sp.getInt(timeintMaxPreference,mTimeintMax/1000)*1000;
    			Log.d(TAG,"updatePreferences: TimeintMax="+i);
    			if (i!=mTimeintMax) {
    				mTimeintMax=i;
    				if (mNoticeListener!=null) mNoticeListener.onWatchdogTriggerNecessary(mTimeintMax);
    			}
    		}    		
    		if (key.equals(alarmDistancePreference)||all) {
    			mAlarmDistance=sp.getInt(alarmDistancePreference,mAlarmDistance);
    			Log.d(TAG,"updatePreferences: mAlarmDistance="+mAlarmDistance);
    			// calc gathers the branches that affect the alarm calculation, so the listener
    			// gets a single onCalcNecessary at the end.
    			calc=true;
    		}    		
    		if (key.equals(soundOnPreference)||all) {
    			mSoundOnAlarm=sp.getBoolean(soundOnPreference,mSoundOnAlarm);
    			Log.d(TAG,"updatePreferences: mSoundOnAlarm="+mSoundOnAlarm);
    			calc=true;
    		}
    		if (key.equals(simulationPreference)||all) {
    			mSimulation=sp.getBoolean(simulationPreference,mSimulation);
    			Log.d(TAG,"updatePreferences: mSimulation="+mSimulation);
    			// Only switching simulation on notifies; switching it off just triggers a
    			// recalculation.
    			if (mSimulation&&(mNoticeListener!=null)) mNoticeListener.onSimulationActivated();
    			calc=true;
    		}    		
    		if (key.equals(soundToPlayPreference)||all) {
    			mSoundURI=Uri.parse(sp.getString(soundToPlayPreference,mSoundURI.toString()));
    			Log.d(TAG,"updatePreferences: mSoundOnAlarm="+mSoundURI);
    		}
    		if (key.equals(minAccuracyPreference)||all) {
    			mMinAccuracy=sp.getInt(minAccuracyPreference,mMinAccuracy);
    			Log.d(TAG,"updatePreferences: mMinAccuracy="+mMinAccuracy);
    			calc=true;
    		}
    		if (key.equals(trackDisplayPreference)||all) {
    			mTrackDisplay=sp.getBoolean(trackDisplayPreference,mTrackDisplay);
    			Log.d(TAG,"mTrackDisplay:"+mTrackDisplay);
    		}
    		if (key.equals(trackMinDistancePreference)||all) {
    			mTrackMinDistance=sp.getInt(trackMinDistancePreference,mTrackMinDistance);
    			Log.d(TAG,"updatePreferences: mTrackMinDistance="+mTrackMinDistance);
    		}
    		if (key.equals(trackMaxSizePreference)||all) {
    			mTrackMaxSize=sp.getInt(trackMaxSizePreference,mTrackMaxSize);
    			Log.d(TAG,"updatePreferences: mTrackMaxSize="+mTrackMaxSize);
    			// The listener is notified whenever this branch runs, even when the size is
    			// unchanged, including on the initial load.
    			if (mNoticeListener!=null) mNoticeListener.onTrackMaxElementsChanged(mTrackMaxSize);
    		}
    		// Both keys are required; after a change to one key the other must already exist,
    		// otherwise the reference stays as it was.
    		if ((key.equals(refPosLatPreference)||key.equals(refPosLonPreference)||all)&&
    			sp.contains(refPosLatPreference)&&sp.contains(refPosLonPreference)) {
    				Log.d(TAG,"updatePreferences:"+key);
    				mRefLocation=NauticLocation.newInstance(sp.getFloat(refPosLatPreference,0),sp.getFloat(refPosLonPreference,0));
    			calc=true;
    		}
    		if (calc&&mNoticeListener!=null) mNoticeListener.onCalcNecessary();
    	} catch (ClassCastException e) {
    		Log.w(TAG,"updatePreferences"+e.toString());
    	} catch (NumberFormatException e) {
    		Log.w(TAG,"updatePreferences"+e.toString());
    	}    		 
    }

    /**
     * Each changed key gets its own call with all=false.
     */
    @Override
	public void onSharedPreferenceChanged(SharedPreferences sp,String key) {
		// listen to changes of preferences
    	update(sp,key,false);
    }
	
}
