/*
 * Replaces Robolectric's LocationManager shadow for the GpsStatus calls. When the target SDK is 30
 * or lower, listeners go straight into the parent shadow's listener set, and getGpsStatus builds a
 * GpsStatus from the last simulated GnssStatus. Above that, each call takes the parent's refusing
 * path instead.
 */
package de.alsavio.awatch;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;

import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host fix, not app code: Robolectric refuses the GpsStatus calls on every SDK above 30, while
 * Android refuses them only to apps that target above 30. For this app (target 22) they work as on
 * a device: a simulated GNSS status reaches the GpsStatus listeners and getGpsStatus.
 */
@Implements(LocationManager.class)
public class ShadowLegacyLocationManager extends ShadowLocationManager {

	/**
	 * Starts as an empty status, so getGpsStatus works before any simulation.
	 */
	private GnssStatus mGnssStatus = new GnssStatus.Builder().build();

	private static boolean blocked() {
		return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R;
	}

	private Set<GpsStatus.Listener> listeners() {
		// Reads the parent shadow's private field gpsStatusListeners by name.
		return ReflectionHelpers.getField(this, "gpsStatusListeners");
	}

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return blocked() ? super.addGpsStatusListener(listener) : listeners().add(listener);
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		if (blocked()) {
			super.removeGpsStatusListener(listener);
		} else {
			listeners().remove(listener);
		}
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		if (blocked()) {
			throw new UnsupportedOperationException("GpsStatus APIs not supported");
		}
		return GpsStatus.create(mGnssStatus, 0);
	}

	@Override
	public void simulateGnssStatus(GnssStatus status) {
		// The status is stored before the parent's call and the notification loop, so a listener
		// that calls getGpsStatus during its callback already sees the new satellites.
		mGnssStatus = status;
		super.simulateGnssStatus(status);
		for (GpsStatus.Listener listener : getGpsStatusListeners()) {
			listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		}
	}
}
