/*
 * Checks the recorded track through AppHarness: which polyline on the stub map draws it, and which
 * fixes the service keeps.
 */
package de.alsavio.awatch;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: the track. */
@RunWith(RobolectricTestRunner.class)
public class TrackTest {

	/**
	 * The track is taken to be the polyline with z-index 20; if none is drawn this gives null and
	 * the caller fails with a NullPointerException.
	 */
	private static PolylineOptions trackLine(AppHarness h) {
		for (PolylineOptions line : h.map().polylines) {
			if (line.zIndex == 20) {
				return line;
			}
		}
		return null;
	}

	@Test
	public void drawsEveryRecordedFixThenThePosition() {
		AppHarness.prefs().edit().putBoolean(Prefs.trackDisplayPreference, true).commit();
		AppHarness h = new AppHarness();
		h.fix(54.3200, 10.14, 5);
		h.fix(54.3201, 10.14, 5);
		h.fix(54.3202, 10.14, 5);

		// The three recorded fixes come first, then the current position again as the line's end.
		assertEquals(Arrays.asList(new LatLng(54.3200, 10.14), new LatLng(54.3201, 10.14),
				new LatLng(54.3202, 10.14), new LatLng(54.3202, 10.14)), trackLine(h).points);
	}

	@Test
	public void keepsFixesTheTrackDistanceApartAndDropsTheOldest() {
		AppHarness h = new AppHarness();
		h.fix(54.3200, 10.14, 5);
		h.fix(54.32001, 10.14, 5); // 1.1 m: under the track distance of 2 m
		h.fix(54.3201, 10.14, 5);
		h.fix(54.3202, 10.14, 5);
		// The 1.1 m fix is not kept, so four fixes leave three.
		assertEquals(3, h.service.mTrack.mTrack.size());

		AppHarness.prefs().edit().putInt(Prefs.trackMaxSizePreference, 2).commit();
		// Lowering the max size trims at once, without a new fix, and drops the oldest fix, so
		// 54.3201 comes first.
		assertEquals(2, h.service.mTrack.mTrack.size());
		assertEquals(54.3201, h.service.mTrack.get(0).getLatitude(), 1e-9);
	}
}
