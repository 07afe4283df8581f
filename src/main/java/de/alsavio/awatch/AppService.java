/*
 * Runs as a foreground service that receives GPS fixes and measures each fix's distance from a
 * reference position kept in Prefs. It turns that distance into an alarm status shown in an
 * ongoing notification. Fixes, provider changes, watchdog timeouts and preference callbacks all
 * end in Status.calc. That method picks a status, decides on sound, broadcasts a local intent to a
 * bound activity and reposts the notification when something visible changed. The Watchdog is
 * re-triggered on each fix, and a timeout turns the status into NO_GPS until the next fix. Fixes
 * that are far enough from the last kept one go into a bounded Track, and a simulation mode
 * replaces real fixes with small random steps.
 */
package de.alsavio.awatch;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class AppService extends Service implements LocationListener, GpsStatus.Listener, Prefs.PrefsChanged {

    private static final String TAG="AppService";

    public static final String AppServiceIntent = "AppServiceIntent";

    /**
     * Declaration order matters: ordinal() indexes both R.array.STATUS and R.array.STATUS_SUMMARY,
     * so each array must list its entries in this order.
     */
    public enum alarmStatus {
        WAIT_FOR_GPS,
        GPS_DISABLED,
        NO_GPS,
        ALARM,
        INACCURATE_GPS,
        ALL_GOOD
    }

    /**
     * Keeps the current and the previous status, distance and sound flag, so callers can tell what
     * the latest calc() changed. mChangeTime records when the status last differed and feeds
     * timeSinceStatusChange.
     */
    public class Status {
        private alarmStatus mStatus = alarmStatus.WAIT_FOR_GPS;
        private alarmStatus mOldStatus = alarmStatus.WAIT_FOR_GPS;
        private double mDistance = 0;
        private Boolean mSoundOn=false;
        private Boolean mOldSoundOn=false;
        private double mOldDistance=0;
        private long mChangeTime;

        /**
         * Start in ms of the current run of inaccurate fixes; 0 while fixes are accurate.
         */
        private long mGpsInaccurateTime=0; // time

        Status() {
            mChangeTime = System.currentTimeMillis();
        }

        alarmStatus getStatus() {
            return mStatus;
        }

        public double getDistance() {
            return mDistance;
        }

        public Boolean getSound() {
            return mSoundOn;
        }

        public boolean hasSoundChanged () {
            return (mSoundOn!=mOldSoundOn);
        }

        public boolean hasStatusChanged() {
            return(mStatus!=mOldStatus);
        }
        /**
         * Compares whole metres only: going from 4.9 to 5.1 counts as a change, going from 5.1 to
         * 5.9 does not, so small jitter does not repost the notification.
         */
        public boolean hasDistanceChanged() {
            return(Math.floor(mDistance)!=Math.floor(mOldDistance));
        }
        public Boolean hasChanged() {
            return (hasStatusChanged() || hasDistanceChanged() ||hasSoundChanged());
        }

        /**
         * Saves the previous status before overwriting it, so hasStatusChanged reflects only the
         * latest call. The change time moves only on a real change. Returns the previous status.
         */
        private alarmStatus set(alarmStatus newStatus) {
            mOldStatus=mStatus;
            mStatus=newStatus;
            if (mOldStatus!=mStatus) {
                mChangeTime = System.currentTimeMillis();
            }
            return mOldStatus;
        }
        /**
         * Same pattern as set: the previous flag is kept for hasSoundChanged and returned.
         */
        public boolean setSound(boolean soundOn) {
            mOldSoundOn=mSoundOn;
            mSoundOn=soundOn;
            return mOldSoundOn;
        }

        /**
         * Every status except WAIT_FOR_GPS and ALL_GOOD counts as an alarm. This selects the alarm
         * icon and is required for sound.
         */
        public Boolean isAlarm() {
            return ((mStatus==alarmStatus.ALARM) ||
                    (mStatus==alarmStatus.NO_GPS) ||
                    (mStatus==alarmStatus.GPS_DISABLED) ||
                    (mStatus==alarmStatus.INACCURATE_GPS));
        }

        public String getStatusString(alarmStatus status) {
            CharSequence[] text=getResources().getTextArray(R.array.STATUS);
            return (String)text[status.ordinal()];
        }

        /**
         * Splits the elapsed seconds into days, hours, minutes and seconds. Example: 90061 s gives
         * d=1, leaving 3661; then h=1, leaving 61; then m=1, s=1, formatted as "\n(1d  1h 01m
         * 01s)". Larger units are omitted while they are zero.
         */
        public String timeSinceStatusChange() {
            int s=(int)((System.currentTimeMillis()-mChangeTime)/1000);
            int d=s/60/60/24;
            s-=(d*60*60*24);
            int h=s/60/60;
            s-=(h*60*60);
            int m=s/60;
            s-=(m*60);
            String res;
            if (d>0) {
                res=String.format(Locale.US,"\n(%dd %2dh %02dm %02ds)",d,h,m,s);
            } else if (h>0) {
                res=String.format(Locale.US,"\n(%dh %02dm %02ds)",h,m,s);
            } else if (m>0) {
                res=String.format(Locale.US,"\n(%2dm %02ds)",m,s);
            } else {
                res=String.format(Locale.US,"\n(%2ds)",s);
            }
            return res;
        }
        /**
         * Each summary entry is a format string that receives, in order, distance, alarm distance,
         * fix accuracy, minimum accuracy and seconds since the last watchdog trigger; an entry may
         * use only some of them. Until a first fix exists the summary is empty.
         */
        public String getSummaryString() {
            CharSequence[] summaries=getResources().getTextArray(R.array.STATUS_SUMMARY);
            String formatString=(String)summaries[mStatus.ordinal()];
            if (mPrefs!=null && mPrefs.mAlarmDistance!=null && mLastLocation!=null && mWatchdog!=null) {
                return String.format(
                        formatString,
                        getDistance(),
                        mPrefs.mAlarmDistance,
                        mLastLocation.getAccuracy(),
                        mPrefs.mMinAccuracy,
                        mWatchdog.getTimeSinceLastTrigger()/1000
                );
            } else {
                return "";
            }
        }

        @Override
        public String toString() {
            return getStatusString(mStatus);
        }

        /**
         * Moves the current distance into mOldDistance before recomputing, which is what
         * hasDistanceChanged compares against.
         */
        public void calcDistanceAlarm() {
            mOldDistance=mDistance;
            mDistance=calcDistance(mLastLocation, mPrefs.getRefLocation());
            // Reaching the alarm distance exactly already counts as ALARM. With no fix or no
            // reference location, calcDistance yields 0, which stays ALL_GOOD for any positive
            // alarm distance.
            if (mDistance>=mPrefs.mAlarmDistance) {
                set(alarmStatus.ALARM);
            } else {
                set(alarmStatus.ALL_GOOD);
            }
        }

        /**
         * Precedence: a disabled provider wins, then a watchdog timeout, then the accuracy and
         * distance checks. Without a fix or a reference position the status is WAIT_FOR_GPS.
         */
        public void calc() {
            if (mGPSDisabled) {
                set(alarmStatus.GPS_DISABLED);
            } else if (mOldLocationAlarm) {
                set(alarmStatus.NO_GPS);
            } else if (mLastLocation != null && mPrefs != null && mPrefs.hasRefLocation()) {
                if (mLastLocation.getAccuracy()>mPrefs.mMinAccuracy) {
                    // mGpsInaccurateTime of 0 means the last fix was accurate. The first
                    // inaccurate fix only starts the clock and is still judged by distance.
                    // INACCURATE_GPS is raised once inaccuracy has lasted longer than
                    // mPrefs.mTimeintMax.
                    if (mGpsInaccurateTime==0) {
                        mGpsInaccurateTime = System.currentTimeMillis();
                        calcDistanceAlarm();
                    } else {
                        long timeSinceGpsInaccurate = System.currentTimeMillis()-mGpsInaccurateTime;
                        // Both values are in ms. With mTimeintMax 30000, a fix at t starts the
                        // clock and a fix at t+10 s is still judged by distance. A fix at t+40 s
                        // gives INACCURATE_GPS.
                        if (timeSinceGpsInaccurate> mPrefs.mTimeintMax) {
                            set(alarmStatus.INACCURATE_GPS);
                        } else {
                            calcDistanceAlarm();
                        }
                    }
                } else {
                    mGpsInaccurateTime=0;
                    calcDistanceAlarm();
                }
            } else {
                set(alarmStatus.WAIT_FOR_GPS);
            }

            // Sound needs both the preference and an alarm status.
            setSound(mPrefs.mSoundOnAlarm && isAlarm());

            // The bound activity is told on every calc, while the notification is reposted only on
            // a visible change.
            notifyActivity();
            // While sound is on, a change in distance alone does not repost the notification.
            if (hasStatusChanged() || hasSoundChanged() || (!getSound() && hasDistanceChanged())) {
                updateNotification();
            }
        }
    }

    /**
     * Keeps recent fixes, oldest first. The constructor's size only sets initial capacity; the
     * limit starts at 100 until setMaxElements changes it.
     */
    class Track {
        int mMaxElements=100; // max elements on track;
        LatLng mLatLng;
        ArrayList<NauticLocation> mTrack;

        Track(int maxSize) {
            mTrack = new ArrayList<NauticLocation>(maxSize);
        }
        private void trimSize() {
            // Drops from the front, so the oldest fixes go first.
            while(mMaxElements<mTrack.size()) {
                mTrack.remove(0);
            }
        }
        public int setMaxElements(int maxElements) {
            int oldMaxElements=mMaxElements;
            if (oldMaxElements!=maxElements) {
                mMaxElements = maxElements;
                mTrack.ensureCapacity(maxElements);
                trimSize();
            }
            return oldMaxElements;
        }

        public boolean add(NauticLocation loc) {
            int trackSize=mTrack.size();
            // The first fix is always stored. Later ones are stored only if at least
            // mPrefs.mTrackMinDistance from the last stored fix.
            boolean shouldAdd=trackSize==0;

            if (!shouldAdd) {
                NauticLocation oldLoc=mTrack.get(trackSize-1);
                if (loc.distanceTo(oldLoc)>= mPrefs.mTrackMinDistance) {
                    Log.d(TAG, "Track.add:"+mTrack.size());
                    shouldAdd=true;
                }
            }

            if (shouldAdd) {
                mTrack.add(loc);
                trimSize();
            }

            return shouldAdd;
        }
        public NauticLocation get(int index) {return mTrack.get(index);}
    }

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    private NotificationCompat.Builder mNotificationBuilder;

    boolean mBound=false;
    public Prefs mPrefs = new Prefs();

    /**
     * Declared after mPrefs because field initializers run in order and this one reads
     * mPrefs.mTrackMaxSize.
     */
    Track mTrack = new Track(mPrefs.mTrackMaxSize);

    NauticLocation mLastLocation=null;
    GpsStatus mGPSStatus=null;
    long mGPSSystemTimeDifference=0;  // time offset from GPS times to System times.
    Boolean mSimulationSwitchedOn=false;
    /**
     * Set by the watchdog timeout and cleared by its trigger on each fix; while set, calc reports
     * NO_GPS.
     */
    Boolean mOldLocationAlarm = false;

    Boolean mGPSDisabled = false;
    public Status mStatus = new Status();
    Watchdog mWatchdog = null;

    private Random mRnd= new Random();

    public AppService() {
        // Created in the constructor so it exists before onCreate's initLocationService triggers
        // it and before getSummaryString checks it.
        mWatchdog = new Watchdog() {
            @Override
            public void onTimeout() {
                if (BuildConfig.DEBUG) Log.d(TAG, "Timeout");
                mOldLocationAlarm = true;
                mStatus.calc();
            }
            @Override
            public void onTrigger() {
                mOldLocationAlarm = false;
            }
        };

    }

    @Override
    public void onCreate() {
        if (BuildConfig.DEBUG) Log.d(TAG, "onCreate");
        // The listener is set before Prefs reads the preferences so that change callbacks reach
        // this service. The builder must exist before startForeground uses it, and location
        // updates start last.
        mPrefs.setListener(this);
        mPrefs.onCreate(PreferenceManager.getDefaultSharedPreferences(this));

        initNotification();
        startForeground(1, mNotificationBuilder.build());
        initLocationService();
    }

    @Override
    public void onDestroy() {
        if (BuildConfig.DEBUG) Log.d(TAG, "onDestroy");
        // Unregisters both location listeners and cancels the watchdog so that no callback runs
        // calc after destruction.
        mPrefs.onDestroy(PreferenceManager.getDefaultSharedPreferences(this));
        ((LocationManager)getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        ((LocationManager)getSystemService(LOCATION_SERVICE)).removeGpsStatusListener(this);
        if (mWatchdog!=null) {
            mWatchdog.cancel();
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        if (BuildConfig.DEBUG) Log.d(TAG, "onBind");
        mBound = true;
        return mBinder;
    }
    @Override
    public void onRebind(Intent intent) {
        if (BuildConfig.DEBUG) Log.d(TAG, "onRebind");
        mBound = true;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        if (BuildConfig.DEBUG) Log.d(TAG, "onUnbind:");
        mBound = false;
        // Returning true makes the system call onRebind on a later bind, which sets mBound again.
        return true;
    }


    /**
     * Yields 0 when either location is null.
     */
    private double calcDistance(Location loc1, Location loc2) {
        double distance = 0;
        if (loc1 != null && loc2 != null) {
            distance = loc1.distanceTo(loc2);
        }
        return distance;
    }

    public class LocalBinder extends Binder {
        AppService getService() {
            // Return this instance of LocalService so clients can call public methods
            if (BuildConfig.DEBUG) Log.d(TAG, "getService:");
            return AppService.this;
        }
    }

    /**
     * Sends a local broadcast without extras, and only while a client is bound; the receiver reads
     * state back from the service.
     */
    private void notifyActivity () {
        if (mBound) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
            Intent intent = new Intent(AppServiceIntent);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Tapping the notification opens MainActivity with its parent back stack. The notification is
     * ongoing, and updateNotification fills in its content.
     */
    void initNotification() {
        Intent resultIntent = new Intent(getBaseContext(), MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // Adds the back stack for the Intent
        stackBuilder.addParentStack(MainActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent=stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);

        mNotificationBuilder = new NotificationCompat.Builder(this)
                .setOngoing(true)
                .setContentIntent(resultPendingIntent)
                .setDefaults(Notification.DEFAULT_LIGHTS);
        updateNotification();
    }

    void updateNotification() {
        if(mNotificationBuilder!=null) {
            String txt = mStatus.getSummaryString();
            Uri soundUri;
            if (mStatus.getSound()) {
                soundUri = mPrefs.mSoundURI;
            } else {
                soundUri = Uri.parse("");
            }
            mNotificationBuilder
                    .setSmallIcon(mStatus.isAlarm() ? R.drawable.anchoralarm : R.drawable.anchorok)
                    .setContentTitle(mStatus.toString())
                    .setContentText(txt)
                    .setSound(soundUri);
            // The timestamp marks the last status change, not the last distance update.
            if (mStatus.hasStatusChanged()) {
                mNotificationBuilder.setWhen(System.currentTimeMillis());
            }
            Notification notification = mNotificationBuilder.build();
            // FLAG_INSISTENT repeats the sound until the notification is cancelled or the
            // notification shade is opened.
            notification.flags |= Notification.FLAG_INSISTENT;
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, notification);
        }
    }

    void initLocationService() {
        // mTimeintMin is in seconds and is turned into ms for the request, with a minimum distance
        // of 0.
        Integer minTime = mPrefs.mTimeintMin;
        Log.d(TAG, "initLocationService:"+minTime);
        LocationManager locationManager=(LocationManager) getSystemService(LOCATION_SERVICE);
        // Removing earlier updates first lets onInitLocationNecessary call this again without
        // registering twice.
        locationManager.removeUpdates(this);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime*1000L, 0, this);
        locationManager.addGpsStatusListener(this);
        mWatchdog.trigger(mPrefs.mTimeintMax);
    }

    private NauticLocation createRandomLocation(Location loc) {
        // Picks a step of 0 to 3 m at a bearing between PI/4 and 5PI/4 radians. Dividing by DEG2M
        // turns metres into degrees, and the longitude offset is scaled by cos(latitude).
        Double distance = mRnd.nextDouble()*3;
        Double bearing = mRnd.nextDouble()*Math.PI+Math.PI/4;
        Double DEG2M = 111190.86;
        Double dx = distance / DEG2M * Math.sin(bearing) * Math.cos(loc.getLatitude() / 180 * Math.PI);
        Double dy = distance / DEG2M * Math.cos(bearing);
        NauticLocation newLoc = new NauticLocation(loc);
        newLoc.setLongitude(loc.getLongitude() + dx);
        newLoc.setLatitude(loc.getLatitude() + dy);
        newLoc.setBearing(loc.bearingTo(newLoc));
        newLoc.setAccuracy(10);
        newLoc.setTime(System.currentTimeMillis());
        long timeDiff = newLoc.getTime()-loc.getTime();
        // Speed from metres over an ms gap: a 2 m step over 1000 ms gives 2.
        newLoc.setSpeed((float) ((1000.0f * distance) / timeDiff));
        return newLoc;
    }

    public void onLocationChanged(Location loc) {
        NauticLocation nLoc = new NauticLocation(loc);
        // In simulation the real fix only supplies time and other fields; its position is replaced
        // by a random step.
        if (mPrefs.mSimulation) {
            if (mSimulationSwitchedOn) {
                mSimulationSwitchedOn = false;
                // The first fix after activation starts from the reference position.
                nLoc.setLatitude(mPrefs.getRefLocation().getLatitude());
                nLoc.setLongitude(mPrefs.getRefLocation().getLongitude());
            } else {
                // Later fixes step from the previous simulated location, giving a random walk.
                nLoc = mLastLocation;
            }
            nLoc = createRandomLocation(nLoc);
        }

        Log.v(TAG, "onLocationChanged()"+nLoc);

        // Triggered before calc so that onTrigger clears mOldLocationAlarm first.
        mWatchdog.trigger(mPrefs.mTimeintMax);
        mLastLocation = nLoc;
        // GPS fix time minus current system time.
        mGPSSystemTimeDifference=mLastLocation.getTime()-System.currentTimeMillis();
        if (mTrack!=null) {
            mTrack.add(mLastLocation);
        }
        mStatus.calc();

        // Without a reference position, the current fix becomes the reference.
        if (!mPrefs.hasRefLocation()) {
            Prefs.setRefPosition(mLastLocation.toLatLng(), getBaseContext());
        }
    }
    public void onProviderDisabled(String provider) {
        Log.d (TAG, "onProviderDisabled:");
        mGPSDisabled=true;
        mStatus.calc();
    }
    public void onProviderEnabled(String provider) {
        Log.d (TAG, "onProviderEnabled:");
        mGPSDisabled=false;
        mStatus.calc();
    }
    public void onStatusChanged(String provider, int status, Bundle extra) {
    }
    public void onGpsStatusChanged(int event) {
        LocationManager locationManager=(LocationManager) getSystemService(LOCATION_SERVICE);
        mGPSStatus=locationManager.getGpsStatus(mGPSStatus);


    }

    /**
     * save last location into sharepreferences
     */
    public void saveLastLocation() {
        // Stores latitude and longitude as floats; does nothing before the first fix.
        if (mLastLocation != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            sp.edit().putFloat(Prefs.curPosLatPreference, (float)mLastLocation.getLatitude()).putFloat(Prefs.curPosLonPreference,(float)mLastLocation.getLongitude()).apply();
        }
    }

    // Prefs.PrefsChanged interface
    @Override
    public void onWatchdogTriggerNecessary(int timeoutMs) {
        // The remaining methods are Prefs.PrefsChanged callbacks that forward preference changes
        // to the watchdog, status, location request, simulation and track.
        if (mWatchdog!=null) {
            mWatchdog.trigger(timeoutMs);
        }
    }
    @Override
    public void onCalcNecessary() {
        if (mStatus!=null) {
            mStatus.calc();
        }
    }
    @Override
    public void onInitLocationNecessary() {
        initLocationService();
    }
    @Override
    public void onSimulationActivated() {
        // Read and cleared by the next onLocationChanged.
        mSimulationSwitchedOn=true;
    }
    @Override
    public void onTrackMaxElementsChanged(int maxElements) {
        if (mTrack!=null) {
            mTrack.setMaxElements(maxElements);
        }
    }
}
