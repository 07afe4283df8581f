package de.alsavio.awatch;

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
 * Host fix, not app code: Robolectric refuses the GpsStatus listener calls on every SDK above 30,
 * while Android refuses them only to apps that target above 30. For this app (target 22) they work
 * as on a device; the listeners land where getGpsStatusListeners() lists them.
 */
@Implements(LocationManager.class)
public class ShadowLegacyLocationManager extends ShadowLocationManager {

	private static boolean blocked() {
		return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R;
	}

	private Set<GpsStatus.Listener> listeners() {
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
}
