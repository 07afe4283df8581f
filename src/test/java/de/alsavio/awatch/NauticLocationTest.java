/*
 * Checks how NauticLocation handles coordinate text. fromString takes a latitude and a longitude
 * separated by a semicolon. parseCoord reads one coordinate in several sign forms. The string
 * writers print degrees with decimal minutes.
 */
package de.alsavio.awatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 12: typed coordinates in, degrees and minutes out. */
@RunWith(RobolectricTestRunner.class)
public class NauticLocationTest {

	@Test
	public void parsesTypedCoordinatesAndWritesDegreesAndMinutes() {
		NauticLocation loc = NauticLocation.newInstance(0, 0);
		assertTrue(loc.fromString("N54 30.5; 10°15'36W"));
		// 54 + 30.5/60 = 54.508333, and 10 + 15/60 + 36/3600 = 10.26, made negative by the W.
		assertEquals(54.508333, loc.getLatitude(), 1e-6);
		assertEquals(-10.26, loc.getLongitude(), 1e-9);
		// 0.508333 × 60 gives 30.50 and 0.26 × 60 gives 15.60 at two decimals.
		assertEquals(" 54°30.50 N,  10°15.60 W", loc.getNauticString(2, "NSEW"));
		assertEquals(" 12°30.000 S", NauticLocation.getCoordinateString(-12.5, true, 3, null));
		// Zero longitude takes the third letter of the given set, the positive side.
		assertEquals("  0°0.0 E", NauticLocation.getCoordinateString(0, false, 1, "NSEO"));
	}

	@Test
	public void eachSignFormOfParseCoord() {
		assertEquals(52.508333, NauticLocation.parseCoord("N52 30.5"), 1e-6);
		assertEquals(-52.508333, NauticLocation.parseCoord("52 30.5S"), 1e-6);
		assertEquals(-7.25, NauticLocation.parseCoord(" -7.25 "), 0);
		assertEquals(7.25, NauticLocation.parseCoord("+7.25"), 0);
		assertEquals(7.25, NauticLocation.parseCoord("7 15o"), 0);
		assertEquals(-7.25, NauticLocation.parseCoord("w7°15'"), 0);
		// Three fields are degrees, minutes and seconds: 7 + 30/60 + 9/3600 = 7.5025.
		assertEquals(7.5025, NauticLocation.parseCoord("7 30 9"), 1e-9);
		// a separator before the letter, or after the degree sign, leaves no empty field behind
		assertEquals(-10.26, NauticLocation.parseCoord("10°15'36\"W"), 1e-9);
		assertEquals(-52.508333, NauticLocation.parseCoord("52° 30.5' S"), 1e-6);
		assertEquals(52.508333, NauticLocation.parseCoord("N 52 30.5"), 1e-6);
	}

	@Test
	public void badInputIsNaNAndLeavesTheLocationAlone() {
		// A comma as decimal separator, a leading x, a lone letter and a fourth field are all
		// rejected with NaN.
		for (String bad : new String[] {null, "", "N", "7,5", "x7", "7 30 9 1"}) {
			assertTrue(bad, Double.isNaN(NauticLocation.parseCoord(bad)));
		}
		NauticLocation loc = NauticLocation.newInstance(1, 2);
		// A failed parse returns false and leaves both coordinates unchanged, whether the
		// longitude is missing or unreadable.
		assertFalse(loc.fromString("54.5"));
		assertFalse(loc.fromString("54.5;abc"));
		assertFalse(loc.fromString(null));
		assertEquals(1, loc.getLatitude(), 0);
		assertEquals(2, loc.getLongitude(), 0);
	}
}
