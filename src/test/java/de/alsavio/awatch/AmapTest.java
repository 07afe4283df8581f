/*
 * Robolectric tests of Amap on its own, with no activity: marker persistence through its JSON
 * string, and which setters report a change and raise the redraw flag that resetNeedRedraw clears.
 */
package de.alsavio.awatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Amap: the saved markers and the redraw flag that the map job rests on. */
@RunWith(RobolectricTestRunner.class)
public class AmapTest {

	/**
	 * Amap is iterable over its marker positions, so counting the loop's turns gives the number of
	 * markers.
	 */
	private static int count(Amap map) {
		int n = 0;
		for (LatLng ignored : map) {
			n++;
		}
		return n;
	}

	@Test
	public void markersSurviveJsonUpToABadEntry() throws JSONException {
		Amap map = new Amap();
		map.addMarker(new LatLng(54.5, -10.25));
		map.addMarker(new LatLng(-1.125, 2));
		Amap back = new Amap(map.toJSONString());
		assertEquals(2, count(back));
		assertTrue(back.isMarker(new LatLng(54.5, -10.25)));
		assertTrue(back.isMarker(new LatLng(-1.125, 2)));

		// The second entry lacks lon. The test expects reading to stop there, so the valid third
		// entry is dropped as well and only (1, 2) remains.
		Amap bad = new Amap("{\"ver\":1,\"markerpositions\":[{\"lat\":1,\"lon\":2},{\"lat\":3},{\"lat\":5,\"lon\":6}]}");
		assertEquals(1, count(bad));
		assertTrue(bad.isMarker(new LatLng(1, 2)));
		assertEquals(0, count(new Amap("not json")));
		assertEquals(0, count(new Amap((String) null)));
	}

	@Test
	public void redrawOnlyOnRealChanges() {
		Amap map = new Amap();
		assertTrue(map.needRedraw());
		map.resetNeedRedraw();
		// A new map starts with the flag set, so it is cleared first. Every call up to the redraw
		// check must then leave it clear.
		assertFalse(map.setAlarmDistance(0));
		map.removeMarker(new LatLng(1, 1));
		assertFalse(map.setRefLocation(NauticLocation.newInstance(54, 10))); // the first anchor
		assertFalse(map.setCurLocation(NauticLocation.newInstance(54, 10)));
		assertFalse(map.setRefLocation(NauticLocation.newInstance(54, 10)));
		assertFalse(map.setCurLocation(NauticLocation.newInstance(54.000005, 10))); // 0.6 m
		assertFalse(map.needRedraw());

		// 0.00002° of latitude is about 2.2 m, against the 0.6 m step before it, and this step
		// counts as a move.
		assertTrue(map.setCurLocation(NauticLocation.newInstance(54.00002, 10)));
		assertTrue(map.needRedraw());
		map.resetNeedRedraw();
		assertTrue(map.setRefLocation(NauticLocation.newInstance(54.1, 10)));
		assertTrue(map.needRedraw());
		map.resetNeedRedraw();
		assertTrue(map.setAlarmDistance(30));
		assertTrue(map.needRedraw());
		map.resetNeedRedraw();
		map.addMarker(new LatLng(1, 1));
		assertTrue(map.needRedraw());
	}
}
