/*
 * Hosts the main screen, starting AppService and binding to it while the activity is visible. On
 * resume it starts and binds the service and registers for the service's local broadcast. Each
 * broadcast, a new connection and each closed dialog lead to update, which refreshes the sound
 * icon and passes the service to MainFragment. On pause it unregisters and unbinds, leaving the
 * started service running. Menu actions toggle the alarm-sound preference, open settings or info,
 * or show a close dialog that can also stop the service.
 */
package de.alsavio.awatch;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;

public class MainActivity extends Activity implements MapClickedDialogFragment.NoticeDialogListener {
    private static final String TAG = "MainActivity";

    static final String MAINFRAGMENT_TAG = "MAINFRAGMENT_TAG";
    Menu mMenu=null;
    // Service communication attributes
    Intent mServiceIntent;
    AppService mService;
    /**
     * True from a successful bindService call until unbindFromService; guards against unbinding
     * twice.
     */
    Boolean mBoundToService=false;
    SharedPreferences mSp = null;
    AppServiceReceiver mAppServiceReceiver = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // prepare preferences
        PreferenceManager.setDefaultValues(getBaseContext(), R.xml.preferences, false);
        mSp = PreferenceManager.getDefaultSharedPreferences(this);
        // Simulation is cleared on each activity creation.
        mSp.edit().putBoolean(Prefs.simulationPreference,false).apply();

        setContentView(R.layout.activity_main);
        Integer status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
        Log.d(TAG, "isGooglePlayServicesAvailable:"+status.toString());
        // If Play services are unavailable, an error dialog is shown and neither the fragment nor
        // the first-start info is set up.
        if (status!= ConnectionResult.SUCCESS) {
            Dialog dlg = GooglePlayServicesUtil.getErrorDialog(status, this, 10);
            dlg.show();
        } else {
            // On recreation the fragment manager restores the fragment, so it is added only on a
            // fresh start.
            if (savedInstanceState == null) {
                getFragmentManager().beginTransaction().add(R.id.container, new MainFragment(), MAINFRAGMENT_TAG).commit();
            }
            showInfoOnFirstStart();
        }
    }
    private ServiceConnection mServiceConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            AppService.LocalBinder binder=(AppService.LocalBinder)service;
            mService=binder.getService();
            mBoundToService=true;
            Log.d(TAG, "Service connection established");
            // Refreshes the UI at once instead of waiting for the service's next broadcast.
            update(mService);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBoundToService=false;
            mService=null;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        Integer status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
        Log.d(TAG, "isGooglePlayServicesAvailable:"+status.toString());
        if (status!= ConnectionResult.SUCCESS) {
            Dialog dlg = GooglePlayServicesUtil.getErrorDialog(status, this, 10);
            dlg.show();
        }
        // onPause nulls the receiver, so a new one is made on each resume.
        if (mAppServiceReceiver==null) {
            mAppServiceReceiver = new AppServiceReceiver();
        }

        IntentFilter intentFilter=new IntentFilter(AppService.AppServiceIntent);
        LocalBroadcastManager.getInstance(this).registerReceiver(mAppServiceReceiver, intentFilter);

        mServiceIntent=new Intent(this, AppService.class);
        // Starting before binding keeps the service running after onPause unbinds it.
        startService(mServiceIntent);
        Log.d(TAG,"Bind Service");
        // Set from the call, not the callback, so onPause() unbinds even before the connection
        // is established.
        mBoundToService=bindService(mServiceIntent,mServiceConnection,Context.BIND_AUTO_CREATE);
        if (!mBoundToService) {
            Log.e(TAG, "Error binding Service!");
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "OnPause()");
        super.onPause();
        if (mAppServiceReceiver!=null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mAppServiceReceiver);
            mAppServiceReceiver=null;
        }
        unbindFromService();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Kept so setAlarmSoundIcon can change the icon later.
        mMenu=menu;
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean handled = true;
        switch(item.getItemId()) {
            case R.id.action_alarmtoggle:
                toggleAlarmSound();
                break;
            case R.id.action_settings:
                // Writes the last fix to preferences before settings open; skipped while not
                // connected.
                if (mService!=null) {mService.saveLastLocation();}
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.action_info:
                showInfo();
                break;
            case R.id.action_close:
                showCloseDialog();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
    public void showInfo() {
        Intent infoIntent = new Intent(this, InfoActivity.class);
        startActivity(infoIntent);
    }
    public void showInfoOnFirstStart() {
        if (mSp!=null) {
            // A missing preference counts as a first start; it is cleared before showing info, so
            // info appears once.
            if (mSp.getBoolean(Prefs.firststartPreference, true)) {
                mSp.edit().putBoolean(Prefs.firststartPreference,false).apply();
                showInfo();
            }
        }
    }

    // UI Communication methods
    protected void setAlarmSoundIcon() {
        if (mMenu!=null) {
            MenuItem item = mMenu.findItem(R.id.action_alarmtoggle);
            if (item!=null) {
                // The icon follows the stored preference, defaulting to off.
                Boolean soundOn = mSp.getBoolean(Prefs.soundOnPreference, false);
                item.setIcon(soundOn?R.drawable.ic_alarmon:R.drawable.ic_alarmoff);
            }
        }
    }
    /**
     * Only the preference and the icon change here.
     */
    public void setAlarmSound(boolean soundOn) {
        mSp.edit().putBoolean(Prefs.soundOnPreference, soundOn).apply();
        setAlarmSoundIcon();
    }
    public void toggleAlarmSound() {
        Log.d(TAG, "toggleAlarmSound()");
        Boolean soundOn = mSp.getBoolean(Prefs.soundOnPreference, false);
        setAlarmSound(!soundOn);
    }
    public void setRefPosition(LatLng pos) {
        Prefs.setRefPosition(pos, getBaseContext());
    }
    public void setAlarmDistance(int distance) {
        mSp.edit().putInt(Prefs.alarmDistancePreference,distance).apply();
    }

    private void showCloseDialog() {
        // The dialog reports whether the alarm should also be disabled, which decides whether the
        // service is stopped.
        new CloseDialog(this) {
            @Override
            void closeAction(boolean disableAlarm) {
                MainActivity.this.finishApp(disableAlarm);
            }
        };
    }

    private void unbindFromService() {
        Log.d(TAG, "unbindFromService()");
        if (mBoundToService) {
            unbindService(mServiceConnection);
            mBoundToService = false;
        }
    }
    public void finishApp(boolean stopService) {
        // Unbinds first. Without stopService the started service keeps running after the activity
        // finishes.
        unbindFromService();
        if (stopService) {
            Boolean stopped = stopService(mServiceIntent);
            Log.d(TAG, "stopService:"+stopped);
        }
        this.finish();
    }

    /**
     * Update UI
     */
    private void update(AppService service) {
        Log.v(TAG, "update()");
        setAlarmSoundIcon();

        // Finds the fragment by tag; null if the Play services check failed and no fragment was
        // added.
        MainFragment fragment = (MainFragment)getFragmentManager().findFragmentByTag(MAINFRAGMENT_TAG);
        if (fragment != null) {
            // mService stays null until onServiceConnected runs, so this can pass null.
            fragment.update(service);
        }
    }

    @Override
    public void onDialogClosed(DialogFragment dialog) {
        Log.d(TAG, "onDialogClosed"+dialog.toString());
        update(mService);
    }

    private class AppServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each service broadcast refreshes the UI from the current service state.
            MainActivity.this.update(mService);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
    }
}
