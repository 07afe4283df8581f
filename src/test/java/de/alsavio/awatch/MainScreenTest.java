/*
 * Tests the map screen through MainActivity's map object. Positions go in through AppHarness.fix,
 * user actions go through the listeners stored on the map, and each dialog is taken as the latest
 * one Robolectric saw. Every step idles the main looper so that posted updates land before the
 * assertions.
 */
package de.alsavio.awatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.GnssStatus;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 6, 7, 8 and 11: the map, the map point dialog, the kept markers and the debug text. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private static final LatLng ANCHOR = new LatLng(54.5, 10.25); // a float holds it exactly

	/**
	 * Counts markers whose icon resource and position both match, so a marker in the right place
	 * with the wrong icon does not count.
	 */
	private static int markersWith(AppHarness h, int icon, LatLng at) {
		int n = 0;
		for (Marker m : h.map().markers) {
			n += (m.icon.resourceId == icon && m.getPosition().equals(at)) ? 1 : 0;
		}
		return n;
	}

	/**
	 * A long press on the map opens the map point dialog; the newest dialog is returned after the
	 * looper has run.
	 */
	private static Dialog longClick(AppHarness h, LatLng at) {
		h.map().onMapLongClickListener.onMapLongClick(at);
		AppHarness.idle();
		return ShadowDialog.getLatestDialog();
	}

	private static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		AppHarness.idle();
	}

	@Test
	public void mapShowsRingsMarkersAndFramesTheAlarmArea() {
		AppHarness h = new AppHarness();
		h.fix(ANCHOR.latitude, ANCHOR.longitude, 5);
		// 0.0001° north is about 11 m, inside the 20 m alarm ring, so the anchor keeps its ok
		// icon.
		h.fix(54.5001, 10.25, 5);
		GoogleMap map = h.map();
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mapType);
		assertEquals(2, map.circles.size());
		for (CircleOptions ring : map.circles) {
			assertEquals(ANCHOR, ring.center);
		}
		assertEquals(10.0, map.circles.get(0).radius, 0);
		assertEquals(20.0, map.circles.get(1).radius, 0);
		assertEquals(0x80FF0000, map.circles.get(1).strokeColor); // the alarm ring, half-transparent red
		assertEquals(2, map.polylines.size()); // the cross
		assertEquals(1, markersWith(h, R.drawable.ic_anchorok, ANCHOR));
		assertEquals(1, markersWith(h, R.drawable.ic_curposition, new LatLng(54.5001, 10.25)));
		NauticLocation anchor = NauticLocation.newInstance(ANCHOR);
		// The camera frames a square whose corners lie 40 m from the anchor, to the northeast and
		// to the southwest.
		assertEquals(anchor.move(40, 45).toLatLng(), map.cameraBounds.northeast);
		assertEquals(anchor.move(40, 225).toLatLng(), map.cameraBounds.southwest);
		assertSame(h.service.mLastLocation, map.myLocation);

		// 0.0003° is about 33 m, beyond 20 m, so the anchor marker switches to the alarm icon.
		h.fix(54.5003, 10.25, 5);
		assertEquals(1, markersWith(h, R.drawable.ic_anchoralarm, ANCHOR));
		map.cameraBounds = null;
		// The my-location button is handled (it returns true) and reframes the camera so that its
		// north edge sits on the current latitude, 54.5003.
		assertTrue(map.onMyLocationButtonClickListener.onMyLocationButtonClick());
		assertEquals(54.5003, map.cameraBounds.northeast.latitude, 1e-9);
		AppHarness.prefs().edit().putBoolean(Prefs.maptypePreference, true).commit();
		assertEquals(GoogleMap.MAP_TYPE_NONE, map.mapType);
	}

	@Test
	public void mapPointDialogSetsAnchorDistanceAndMarkers() {
		AppHarness h = new AppHarness();
		h.fix(ANCHOR.latitude, ANCHOR.longitude, 5);
		LatLng point = new LatLng(54.5002, 10.25);
		Dialog dialog = longClick(h, point);
		// 0.5002° is 30.012 minutes, shown to two decimals as 30.01. The 0.0002° offset is about
		// 22 m from the anchor.
		assertEquals("Map 54°30.01 N,  10°15.00 E", shadowOf(dialog).getTitle());
		assertEquals("\nTo anchor:22m", ((TextView) dialog.findViewById(R.id.mapclicked_toref)).getText().toString());
		click(dialog, R.id.mapclicked_newmarker);
		assertEquals(1, markersWith(h, R.drawable.ic_mapmarker, point));

		Marker marker = h.map().markers.get(0);
		h.map().onMarkerClickListener.onMarkerClick(marker);
		AppHarness.idle();
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).getTitle().toString().startsWith("Marker"));
		// For an existing marker, the dialog title starts with Marker and adding a marker is
		// disabled. Setting the alarm distance here takes the 22 m from point to anchor.
		assertFalse(dialog.findViewById(R.id.mapclicked_newmarker).isEnabled());
		click(dialog, R.id.mapclicked_setalarmdistance);
		assertEquals(22, (int) h.service.mPrefs.mAlarmDistance);
		click(longClick(h, point), R.id.mapclicked_removemarker);
		assertEquals(0, markersWith(h, R.drawable.ic_mapmarker, point));
		click(longClick(h, point), R.id.mapclicked_setasrefpos);
		assertEquals(54.5002, h.service.mPrefs.getRefLocation().getLatitude(), 1e-5);
	}

	@Test
	public void typedAlarmDistanceTakesPositiveWholeNumbersOnly() {
		AppHarness h = new AppHarness();
		// Each pair holds the typed text and the expected stored distance. Rejected input leaves
		// the previous value, so the list is cumulative: 0x1F is read as hex 31 and 010 as octal
		// 8. Then 0, -5, empty and 12m all keep 8, until 25 replaces it.
		String[][] typed = {{"0x1F", "31"}, {"010", "8"}, {"0", "8"}, {"-5", "8"}, {"", "8"}, {"12m", "8"}, {"25", "25"}};
		for (String[] t : typed) {
			AlertDialog dialog = (AlertDialog) longClick(h, ANCHOR);
			((EditText) dialog.findViewById(R.id.alarmdistance)).setText(t[0]);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppHarness.idle();
			assertEquals(t[0], Integer.parseInt(t[1]), (int) h.service.mPrefs.mAlarmDistance);
		}
	}

	@Test
	public void markersAreKeptForTheNextStart() {
		AppHarness h = new AppHarness();
		h.fix(ANCHOR.latitude, ANCHOR.longitude, 5);
		LatLng point = new LatLng(54.6, 10.3);
		click(longClick(h, point), R.id.mapclicked_newmarker);
		// Destroys the activity before a new harness starts; the marker must come back from
		// storage once the anchor position is given again.
		h.controller.pause().stop().destroy();

		AppHarness next = new AppHarness();
		next.fix(ANCHOR.latitude, ANCHOR.longitude, 5);
		assertEquals(1, markersWith(next, R.drawable.ic_mapmarker, point));
	}

	@Test
	public void debugTextShowsRunTimeTrackAndSatellites() {
		AppHarness h = new AppHarness();
		View debug = h.activity.findViewById(R.id.debugText);
		assertEquals(View.GONE, debug.getVisibility());
		AppHarness.prefs().edit().putBoolean(Prefs.debugtextPreference, true).commit();
		assertEquals(View.VISIBLE, debug.getVisibility());
		GnssStatus.Builder sats = new GnssStatus.Builder();
		for (int svid = 1; svid <= 3; svid++) {
			// Three GPS satellites, of which only svid 1 and 2 are used in the position, giving
			// the 2/3 in the debug text.
			sats.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30, 45, 90, true, true, svid < 3, false, 0, false, 0);
		}
		shadowOf(h.locationManager()).simulateGnssStatus(sats.build());
		h.fix(ANCHOR.latitude, ANCHOR.longitude, 5);
		h.fix(54.5001, 10.25, 5);
		String text = h.text(R.id.debugText);
		// Two positions make a track of 2 out of the maximum 500, and the 5 m accuracy ends the
		// last line.
		assertTrue(text, text.matches("On .*, Upd: .*, TDiff= 0\nTrack: 2/500 covers  2\nGPS:2/3Sats 5m"));
	}
}
