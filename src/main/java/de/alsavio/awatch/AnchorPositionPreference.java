/*
 * Lets the user edit the anchor reference position in a dialog as degrees, decimal minutes and
 * hemisphere toggles for latitude and longitude. The dialog is filled from the reference floats in
 * the default shared preferences, and a button copies in the current position stored there under
 * the current-position keys. On OK both coordinates are parsed and validated before either is
 * written, so invalid input leaves the stored position unchanged. The summary is rebuilt from the
 * stored reference on every request, and notifyChanged() after saving refreshes it.
 */
package de.alsavio.awatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.location.LocationManager;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Locale;

public class AnchorPositionPreference extends DialogPreference {
	private TextView mLatdeg;
	private TextView mLatmin;
	private ToggleButton mLatHemButton;
	private TextView mLondeg;
	private TextView mLonmin;
	private ToggleButton mLonHemButton;

	private NauticLocation mSuggestedValue;
	private NauticLocation mCurrentValue;

	public AnchorPositionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setDialogLayoutResource(R.layout.anchorposition_dialog);

		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);

		setDialogIcon(null);
	}
	
	private String getRefPosString() 
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Unset keys default to 0, so before any save the summary shows latitude 0 and longitude
		// 0.
		float lat = sp.getFloat(Prefs.refPosLatPreference, 0);
		float lon = sp.getFloat(Prefs.refPosLonPreference, 0);
		NauticLocation loc = new NauticLocation(LocationManager.GPS_PROVIDER);
		loc.setLongitude(lon);
		loc.setLatitude(lat);
		return loc.getNauticString(3, getContext().getResources().getText(R.string.NSEW));
	}
	
	private NauticLocation getCurPos() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
		NauticLocation loc = new NauticLocation(LocationManager.GPS_PROVIDER);
		loc.setLatitude(sp.getFloat(Prefs.curPosLatPreference, 0));
		loc.setLongitude(sp.getFloat(Prefs.curPosLonPreference, 0));
		return loc;
	}

	/**
	 * A null argument keeps the previous value and only refills the fields. The views must already
	 * be bound by onCreateDialogView before this runs.
	 */
	private void setCurrentValue(NauticLocation newLoc) {
		if (newLoc != null) {
			mCurrentValue = newLoc;
		}

		Double lat = mCurrentValue.getLatitude();
		Double lon = mCurrentValue.getLongitude();

		mLatHemButton.setChecked(mCurrentValue.isNorth());
		mLonHemButton.setChecked(mCurrentValue.isEast());

		mLatdeg.setText(NauticLocation.getDegrees(lat).toString());
		// Locale.US forces a dot as decimal separator, so the text parses back with
		// Float.parseFloat.
		mLatmin.setText(String.format(Locale.US,"%02.3f", NauticLocation.getMinutes(lat)));
		
		mLondeg.setText(NauticLocation.getDegrees(lon).toString());
		mLonmin.setText(String.format(Locale.US,"%02.3f", NauticLocation.getMinutes(lon)));		

	}

	@Override
	protected View onCreateDialogView() {
		View view = super.onCreateDialogView();
		
		mSuggestedValue = getCurPos();
		Button usePositionButton = (Button) view.findViewById(R.id.UsePositionButton);
		// getCurPos never returns null, so the button is always enabled.
		usePositionButton.setEnabled((mSuggestedValue != null));
		usePositionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentValue(mSuggestedValue);
			}
		});

		mLatdeg = (TextView) view.findViewById(R.id.latdeg);
		mLatdeg.setEms(2);
		mLatmin = (TextView) view.findViewById(R.id.latmin);
        mLatmin.setEms(6);
		mLatHemButton = (ToggleButton) view.findViewById(R.id.lathem);
		mLondeg = (TextView) view.findViewById(R.id.londeg);
		mLonmin = (TextView) view.findViewById(R.id.lonmin);
		mLonHemButton = (ToggleButton) view.findViewById(R.id.lonhembutton);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
		NauticLocation loc = new NauticLocation(LocationManager.GPS_PROVIDER);
		loc.setLatitude(sp.getFloat(Prefs.refPosLatPreference, 0));
		loc.setLongitude(sp.getFloat(Prefs.refPosLonPreference, 0));

		setCurrentValue(loc);
		return view;
	}
	
	private String reformatNumberString(String in) {
		// Accepts a comma typed as decimal separator: " 12,5 " becomes "12.5".
		return in.trim().replace(',', '.');
	}
	
	private float calcCoordFloatValue(String deg, String min, boolean sign) {
		int rdeg = Integer.parseInt(reformatNumberString(deg));
		float rmin = Float.parseFloat(reformatNumberString(min));
        // Degrees must lie in 0..179 and minutes in [0, 60). Out-of-range values, like an empty
        // field whose parse fails, raise NumberFormatException, and onDialogClosed then discards
        // the input.
        if (rmin < 0 || rmin >= 60 || rdeg < 0 || rdeg >= 180) throw new NumberFormatException();
		return NauticLocation.calcCoord(rdeg, rmin, sign);
	
	}

	@Override
	protected void onDialogClosed (boolean positiveResult)
	{
		if (positiveResult) // ok
		{
        	try
        	{
				float lat = calcCoordFloatValue(mLatdeg.getText().toString(), mLatmin.getText().toString(), mLatHemButton.isChecked());
				// Both values are computed before the editor is opened, so a bad longitude also
				// discards a good latitude.
				float lon = calcCoordFloatValue(mLondeg.getText().toString(), mLonmin.getText().toString(), mLonHemButton.isChecked());
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
		        sp.edit().putFloat(Prefs.refPosLatPreference, lat)
		                 .putFloat(Prefs.refPosLonPreference, lon)
		         		 .apply();
		        notifyChanged();
        	}
        	catch ( NumberFormatException e)
        	{
        		// invalid input is ignored
        	}
		}
	}
	
	@Override
	protected Object onGetDefaultValue
    (TypedArray a, int index)
	{
		// The XML default is returned as a string; nothing shown reads it back.
		return a.getString(index);
	}

	
	@Override
	public CharSequence getSummary() {
		
		return getRefPosString();
	}

}
