/*
 * Shows a dialog for a tapped map position with its distances to the reference position and to the
 * last fix. It offers these actions: make the position the reference, use the reference distance
 * as the alarm distance, add or remove a map marker, or type a new alarm distance. onCreateDialog
 * either computes the title and distances from the host's service or restores them from the bundle
 * written by onSaveInstanceState, so both must use the same keys. Every action works through the
 * host, which must be MainActivity and implement NoticeDialogListener. Marker actions go to the
 * map of the fragment found under MainActivity.MAINFRAGMENT_TAG, and each custom button cancels
 * the dialog before reporting onDialogClosed.
 */
package de.alsavio.awatch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

@SuppressLint("InflateParams")
public class MapClickedDialogFragment extends DialogFragment {
	private final String TAG = "MapClickedDialogFragment";
	/**
	 * Bundle keys for the saved state; onSaveInstanceState and the restore branch of
	 * onCreateDialog must agree on them.
	 */
	private final String PAR_MapLoc="MapClickedDialogFragment_MapLoc";
	private final String PAR_Title="MapClickedDialogFragment_Title";
	private final String PAR_DRef="MapClickedDialogFragment_DRef";
	private final String PAR_DCur="MapClickedDialogFragment_DCur";
	private NauticLocation mMapLoc;
	private String mTitle;
	/**
	 * Whole metres, truncated from the float distance; 0 hides the matching line and is also what
	 * is stored when no distance could be computed.
	 */
	private int mDistanceToCur;
	private int mDistanceToRef;

	/* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
	public interface NoticeDialogListener {
		/**
		 * Called after one of the four custom buttons has run its action and cancelled the dialog;
		 * the OK and cancel buttons do not call it.
		 */
		public void onDialogClosed(DialogFragment dialog);
	}	
	
	private NoticeDialogListener mListener;
	
	public MapClickedDialogFragment() {
      super(); 
      Log.d(TAG,"MapClickedDialogFragment()");
	}

	/**
	 * The framework recreates fragments through the no-argument constructor, so these values
	 * survive recreation only through onSaveInstanceState. title must really be a String, since it
	 * is cast, not converted.
	 */
	public MapClickedDialogFragment(CharSequence title, LatLng mapPos) {
		super();
		Log.d(TAG,"MapClickedDialogFragment(,,)");
		mMapLoc=NauticLocation.newInstance(mapPos);
		mTitle=(String) title;
	}
	
	@Override
	public void onAttach(Activity activity) {        
		// mListener is set here, before onCreateDialog runs, so the button handlers can call it
		// without a null check.
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            mListener = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
	}
    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(TAG,"OnCreateDialog"+(savedInstanceState!=null?savedInstanceState.toString():""));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// A restored dialog takes everything from the bundle; the saved title already holds the
		// coordinates, which is why they are appended only in the else branch.
		if (savedInstanceState!=null) {
			mTitle=savedInstanceState.getString(PAR_Title);
			mMapLoc=NauticLocation.newInstance((LatLng) savedInstanceState.getParcelable(PAR_MapLoc));
			mDistanceToCur=savedInstanceState.getInt(PAR_DCur);
			mDistanceToRef=savedInstanceState.getInt(PAR_DRef);
		} else {
			// The host must be MainActivity; when its mService is null both distances fall back to
			// 0.
			AppService service=((MainActivity)getActivity()).mService;
			mDistanceToRef=(service!=null)&&service.mPrefs.hasRefLocation()?
					(int)service.mPrefs.getRefLocation().distanceTo(mMapLoc):0;
			mDistanceToCur=(service!=null)&&(service.mLastLocation!=null)?
					(int)service.mLastLocation.distanceTo(mMapLoc):0;
           	// Appends the position with two decimals of minutes, e.g. latitude 52.5 with an NSEW
           	// string starting with N reads " 52°30.00 N".
           	mTitle+=mMapLoc.getNauticString(2,getText(R.string.NSEW));			
		}
		
		// inflate next value view
	    LayoutInflater inflater=getActivity().getLayoutInflater();
	    View rootView=inflater.inflate(R.layout.mapclickeddialog,null);
	    TextView toRefV=(TextView) rootView.findViewById(R.id.mapclicked_toref);
	    // A distance of 12 gives a new line and then the toref text with ":12m"; Locale.US keeps
	    // the digits ASCII.
	    toRefV.setText(String.format(Locale.US,"\n%s:%dm",getText(R.string.toref),mDistanceToRef));
	    toRefV.setVisibility(mDistanceToRef!=0?View.VISIBLE:View.GONE);
	    TextView toCurV=(TextView) rootView.findViewById(R.id.mapclicked_tocur);
	    toCurV.setText(String.format(Locale.US,"\n%s:%dm",getText(R.string.tocur),mDistanceToCur));
	    toCurV.setVisibility(mDistanceToCur!=0?View.VISIBLE:View.GONE);
	    Button setasrefpos=(Button)rootView.findViewById(R.id.mapclicked_setasrefpos);
	    setasrefpos.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		((MainActivity)getActivity()).setRefPosition(mMapLoc.toLatLng());
	    		getDialog().cancel();
	    		mListener.onDialogClosed(MapClickedDialogFragment.this);
	    	}
	    });
	    // Both reference actions need a positive distance to the reference, so they stay disabled
	    // when no service or reference exists or the tap is less than a metre from the reference.
	    setasrefpos.setEnabled(mDistanceToRef>0);
	    Button setalarmdistance=(Button)rootView.findViewById(R.id.mapclicked_setalarmdistance);
	    // Uses the truncated distance to the reference as the new alarm distance, e.g. 12 for 12.7
	    // m.
	    setalarmdistance.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		((MainActivity)getActivity()).setAlarmDistance(mDistanceToRef);
	    		getDialog().cancel();	    		
	    		mListener.onDialogClosed(MapClickedDialogFragment.this);
	    	}
	    });
	    setalarmdistance.setEnabled(mDistanceToRef>0);
	    Button newmarker=(Button)rootView.findViewById(R.id.mapclicked_newmarker);
	    newmarker.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		addMarker(mMapLoc.toLatLng());
	    		getDialog().cancel();
	    		mListener.onDialogClosed(MapClickedDialogFragment.this);
	    	}
	    });
	    // Exactly one of add and remove is enabled, depending on whether a marker sits at this
	    // position; without the main fragment isMarker is false, so only add is enabled.
	    newmarker.setEnabled(!isMarker(mMapLoc.toLatLng()));
		final EditText alarmDistanceView=(EditText) rootView.findViewById(R.id.alarmdistance);
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Prefills the field with the stored alarm distance, or 0 when none is stored.
		int alarmDistance=sp.getInt(Prefs.alarmDistancePreference,0);
		alarmDistanceView.setText(String.format(Locale.US,"%d",alarmDistance));
	    Button removemarker=(Button)rootView.findViewById(R.id.mapclicked_removemarker);
	    removemarker.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		removeMarker(mMapLoc.toLatLng());
	    		getDialog().cancel();
	    		mListener.onDialogClosed(MapClickedDialogFragment.this);
	    	}
	    });
	    removemarker.setEnabled(isMarker(mMapLoc.toLatLng()));

	    // The cancel button has a null listener and just dismisses without changing anything.
	    builder
	    	.setTitle(mTitle)
	    	.setView(rootView)
	    	.setNegativeButton(R.string.cancel,null)
	    	.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {
					String result=alarmDistanceView.getText().toString();
					try {
						// Integer.decode also reads hex such as 0x1F or #1F and leading-zero
						// octal, so "010" yields 8. Zero or negative values are ignored.
						int ires=Integer.decode(result);
						if (ires>0) {
				    		((MainActivity)getActivity()).setAlarmDistance(ires);
						}
					} catch (NumberFormatException e) {
						// invalid input, keep the current alarm distance
					}
	    		}
	    	});
	    return builder.create();
	}
	
	public boolean isMarker(LatLng pos) {
	  	// Looks the main fragment up on each call instead of holding it; the result is false when
	  	// it is not found.
	  	MainFragment fr=(MainFragment)getFragmentManager().findFragmentByTag(MainActivity.MAINFRAGMENT_TAG);
	  	return fr!=null && fr.mAmap.isMarker(pos);
	}
	
	public void addMarker(LatLng pos) {
	  	MainFragment fr=(MainFragment)getFragmentManager().findFragmentByTag(MainActivity.MAINFRAGMENT_TAG);
	  	// Does nothing when the main fragment is not found; removeMarker behaves the same way.
	  	if (fr!=null)
	  		fr.mAmap.addMarker(pos);
	}
	
	public void removeMarker(LatLng pos) {
	  	MainFragment fr=(MainFragment)getFragmentManager().findFragmentByTag(MainActivity.MAINFRAGMENT_TAG);
	  	if (fr!=null)
	  		fr.mAmap.removeMarker(pos);
	}

	@Override 
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved as LatLng, which is Parcelable, and rebuilt with NauticLocation.newInstance on
		// restore.
		outState.putParcelable(PAR_MapLoc,mMapLoc.toLatLng());
		outState.putString(PAR_Title,mTitle);
		outState.putInt(PAR_DCur,mDistanceToCur);
		outState.putInt(PAR_DRef,mDistanceToRef);
	}

}
