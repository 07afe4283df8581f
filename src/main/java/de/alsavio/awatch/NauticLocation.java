/*
 * Extends Location with helpers for nautical use: bearings mapped to 0–360, parsing of degree,
 * minute and second text, formatting as degrees with decimal minutes and hemisphere letters,
 * knots, and a simple offset move. fromString splits a coordinate pair and hands each half to
 * parseCoord, which yields NaN on anything it cannot read. getNauticString formats both axes
 * through getCoordinateString, and newInstance builds plain GPS_PROVIDER locations.
 */
package de.alsavio.awatch;

import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class NauticLocation extends Location {
	
	public static NauticLocation newInstance(LatLng pos) {
		return newInstance(pos.latitude,pos.longitude);
	}
	
	public static NauticLocation newInstance(double lat, double lon) {
		NauticLocation loc=new NauticLocation(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		return loc;
	}
	
	public boolean isNorth() {
		return(this.getLatitude()>=0.0);
	}
	
	public boolean isEast() {
		return(this.getLongitude()>=0.0);
	}
	
	/**
	 * Whole degrees of the absolute value, e.g. -52.75 gives 52; getMinutes gives the remainder in
	 * minutes, here 45.0.
	 */
	public static Integer getDegrees(double coord) {
		return (int) Math.floor(Math.abs(coord));		
	}
	
	public static Double getMinutes(double coord) {
		double v=Math.abs(coord);
		return (v-Math.floor(v))*60;
	}
	
	/**
	 * Inverse of the two above: calcCoord(52, 45f, false) gives -52.75.
	 */
	public static float calcCoord(int deg,float min,boolean sign) {
		return (sign?1:-1)*(deg+min/60.0f); 
	}
	
	public NauticLocation(String provider) {
		super(provider);
	}

	public NauticLocation(NauticLocation l) {
		super(l);
	}

	public NauticLocation(Location l) {
		super(l);
	}
	
	/**
	 * Location returns bearings in -180..180; adding 360 and taking the remainder maps -90 to 270
	 * and leaves 90 as 90.
	 */
	private static float toNauticBearing(float br) {
		return (br+360)%360;
	}
	
	@Override
	public float bearingTo(Location loc) {
		return toNauticBearing(super.bearingTo(loc));
	}

	@Override
	public float getBearing() {
		return toNauticBearing(super.getBearing());
	}	

	public boolean fromString(String s) {
		boolean result=false;
		if (s!=null) {
			// Splits only at the first comma or semicolon, latitude first, so decimals must use
			// dots. The location changes only when both halves parse.
			String[] ll=s.split("[,;]",2);
			if (ll.length==2) {
				Double lat=parseCoord(ll[0]),lon=parseCoord(ll[1]);
				if (!lon.isNaN()&&!lat.isNaN()) {
					setLongitude(lon);
					setLatitude(lat);
					result=true;
				}
			}
		}
		return result;
	}
	
	private static boolean isSign(Character c) {
		Character lc=Character.toLowerCase(c);
		return (lc=='n')||(lc=='s')||(lc=='w')||(lc=='e')||(lc=='o')||(lc=='-')||(lc=='+');
	}
	
	private static boolean isNegativeSign(Character c) {
		Character lc=Character.toLowerCase(c);
		return (lc=='s')||(lc=='w')||(lc=='-');
	}
	
	public static double parseCoord(String s) {
		Double result=Double.NaN;
		if (s!=null) {
			// Degree marks, minute and second quotes and spaces all separate fields.
			String[] f=s.trim().split("[ '\"°]");
			for (int i=0;i<f.length;i++) {
				f[i]=f[i].trim();
			}
			boolean negative=false;
			double degrees=0,minutes=0,seconds=0;
			if (f.length>0&&f[0].length()>0) {
				Character c=f[0].charAt(0);
				// A sign letter or +/- is accepted in front or at the very end; 'o' counts as a
				// non-negative sign like 'n' and 'e'.
				if (isSign(c)) {
					negative=isNegativeSign(c);
					f[0]=f[0].substring(1);
				} else {
					c=f[f.length-1].charAt(f[f.length-1].length()-1);
					if (isSign(c)) {
						negative=isNegativeSign(c);
						String h=f[f.length-1];
						f[f.length-1]=h.substring(0,h.length()-1);
					}
				}
				// Fields left empty by a doubled separator or by the stripped sign letter are dropped,
				// so "52° 30.5' S" gives -52.50833 too.
				f=TextUtils.join(" ",f).trim().split(" +");
				// Unparsable numbers and more than three fields leave the result as NaN, as do null
				// and empty input.
				try {
					switch(f.length) {
						case 1:
							degrees=Double.valueOf(f[0]);
							break;
						case 2:
							degrees=Double.valueOf(f[0]);
							minutes=Double.valueOf(f[1]);														
							break;
						case 3:
							degrees=Double.valueOf(f[0]);
							minutes=Double.valueOf(f[1]);
							seconds=Double.valueOf(f[2]);
							break;
						default:
							degrees=Double.NaN;
					}
					// "N52 30 36" gives 52 + (30 + 36/60)/60 = 52 + 30.6/60 = 52.51.
					result=degrees+((minutes+(seconds/60.0))/60.0);
					if (negative) result*=-1.0;
				} catch (NumberFormatException e) {
					// do nothing
				}
			}
		}
		return result;
	}
	
	public static String getCoordinateString(double d,boolean isLatitude,int precision,CharSequence NSEW) {
		// NSEW supplies the letter by index: positive latitude 0, negative 1, positive longitude
		// 2, negative 3; null falls back to "NSEW", and zero counts as north or east.
		Character sign=(NSEW==null?"NSEW":NSEW.toString()).charAt(isLatitude?(d>=0?0:1):(d>=0?2:3));
		double abs=Math.abs(d);
		int deg=(int)Math.floor(abs);
		double min=60*(abs-deg);
		// Degrees are padded to width 3 and minutes get precision decimals, so 52.5 at precision 2
		// gives " 52°30.00 N".
		return String.format(Locale.US,"%3d°%02."+precision+"f %c",deg,min,sign);
	}

	public String getNauticString(int precision,CharSequence NSEW) {
		return getCoordinateString(this.getLatitude(),true,precision,NSEW)+", "+
			getCoordinateString(this.getLongitude(),false,precision,NSEW);
	}
	
	public double getKnots() {
		// getSpeed is in metres per second; 10 m/s gives about 19.43.
		return this.getSpeed()*1.9426057141747082;
	}
	
	public NauticLocation move(double distance,double bearing) {
		NauticLocation loc=new NauticLocation(this);
		// flat earth !!!
		double phi=Math.PI*bearing/180.0;
		// Converts metres to degrees, e.g. 111190.86 m becomes 1.0°, applied to both axes alike.
		// Bearing 90 moves longitude by the full amount and latitude by cos(90°), about 0.
		double d=(distance/1853.181)/60.0;
		loc.setLongitude(this.getLongitude()+(Math.sin(phi)*d));
		loc.setLatitude(this.getLatitude()+(Math.cos(phi)*d));
		return loc;
	}
	
	@Override
	public float distanceTo(Location loc) {
		// A null target gives 0 instead of being passed on to Location.
		return (loc!=null)?super.distanceTo(loc):0;
	}
	
	LatLng toLatLng() {
		return new LatLng(getLatitude(),getLongitude());
	}	
}
