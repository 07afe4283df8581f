/*
 * Wires a Robolectric run of the real app. The constructor must run first: it grants the
 * permission and registers the service binder before MainActivity is set up and binds. Tests then
 * feed positions with fix, flush posted work with idle, and read back views, the notification and
 * the map. prefs reaches the same default shared preferences the app reads.
 */
package de.alsavio.awatch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does Android's part and no more: grants the location permission, creates AppService and hands its
 * binder to bindService, launches MainActivity through its lifecycle and delivers GPS fixes.
 */
final class AppHarness {
	final Application app = RuntimeEnvironment.getApplication();
	final AppService service;
	final ActivityController<MainActivity> controller;
	final MainActivity activity;

	AppHarness() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Intent intent = new Intent(app, AppService.class);
		// Only create runs here; the service is never started through onStartCommand.
		service = Robolectric.buildService(AppService.class, intent).create().get();
		// This registration answers MainActivity's bindService for AppService with this service's
		// own binder, which AppStartTest checks through mService.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AppService.class), service.onBind(intent));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	LocationManager locationManager() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * One GPS fix through the location manager, one update interval after the last one (the
	 * provider drops faster fixes), then the main looper runs what it posted.
	 */
	void fix(double lat, double lon, float accuracy) {
		// Advancing the clock by mTimeintMin seconds first keeps consecutive positions one minimum
		// interval apart. For example, with mTimeintMin of 2, each call moves time on by 2 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(service.mPrefs.mTimeintMin));
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAccuracy(accuracy);
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager()).simulateLocation(loc);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	Notification notification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is read under id 1.
		return shadowOf(nm).getNotification(1);
	}

	String notificationText(String key) {
		// String.valueOf turns a missing extra into the text "null", so an absent field fails a
		// comparison instead of throwing.
		return String.valueOf(notification().extras.getCharSequence(key));
	}

	GoogleMap map() {
		// Returns the GoogleMap of the fragment with id amap, whose drawn circles, markers, camera
		// bounds and listeners the tests read.
		return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.amap)).getMap();
	}
}
