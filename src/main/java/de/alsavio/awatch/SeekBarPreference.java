package de.alsavio.awatch;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Dialog preference that edits one int within [mMinValue, mMaxValue] through a seek bar and one
 * digit picker per digit of the maximum.
 */
public class SeekBarPreference extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener {

	// Namespaces to read attributes
	private static final String PREFERENCE_NS = "http://schemas.android.com/apk/res/de.alsavio.awatch";
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	// Attribute names
	private static final String ATTR_SUBTITLE_VALUE = "subtitle";
	private static final String ATTR_DEFAULT_VALUE = "defaultValue";
	private static final String ATTR_MIN_VALUE = "minValue";
	private static final String ATTR_MAX_VALUE = "maxValue";
	private static final String ATTR_CUR_VALUE_FORMAT = "curValueFormat";
	
	// Default values for defaults
	private static final int DEFAULT_CURRENT_VALUE = 1;
	private static final int DEFAULT_MIN_VALUE = 0;
	private static final int DEFAULT_MAX_VALUE = 100;
	private static final CharSequence DEFAULT_SUMMARY_FORMAT = "%d";
	private static final String DEFAULT_CUR_VALUE_FORMAT = "%d";

	/////////////////////
	// Member variables

	// Minimal value allowed
	private final int mMinValue;
	
	// Maximal value allowed
	private final int mMaxValue;
	
	// Initially set value, but only applied, if no value was set before
	private final int mDefaultValue;
	
	
	
	// Numberpickers, one per digit of the maximal value
	NumberPicker[] mNumberPickers;
	
	// Component
	private SeekBar mSeekBar;

	// Value ID of the subtitle text
	private final int mSubtitleValue;

	// Format of the current Value shown in the seekbar
	private final String mCurValueFormat;

	// Text-Container to show the current Value
	private TextView mValueText;
	
	// Current value (set by the user, taken from the persistent storage at the beginning
	private int mCurrentValue;

	// Context of the activity
	Context mContext;
	
	
	
	
	
	
	
	
	// Scale-format (linear), whole implementation, if necessary 	
	private class ScaleForm {
		  boolean mLog = false; // switch between linear and logarithmic view 
		  double xm; // minimum of domain (x)
		  double xp; // maximum of domain (x)
		  double dx; // width of image (x) = xp-xm
	      
	  
	  public ScaleForm(boolean form, int min, int max){
		  xm = min;
		  xp = max;
		  dx = xp - xm;
	  }
	  
	  public int y(int x) {
		  int y;
		  if ( mLog ) {
			  // Maps progress 0 to xm and dx to xp, e.g. x = dx gives xm + dx*(e-1)/(e-1) = xp.
			  y = (int) Math.round( xm + dx*(Math.exp(x/dx)-1)/(Math.E-1) );
		  } else {
			  // Progress 0 maps to the minimum, e.g. min 5: progress 0 gives 5, progress 3 gives
			  // 8.
			  y = (int) ( x + xm ); }
		return y; }  
		  
	  public int x(int y) {
		  int x;
		  if ( mLog ) {	
			  // Inverse of the logarithmic branch of y(), so x(y(p)) returns p up to rounding.
			  x = (int) Math.round( dx*Math.log(1 + (y-xm)*(Math.E-1)/dx) );
	  	  } else {
	  		  x = (int) (y - xm); }
		return x; }
	}
	
	ScaleForm mScale;
	
	
	 
	
	
	
	
	
	
	
    ////////////
   // interface
	   
	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index) {
		return ta.getInteger(index, DEFAULT_CURRENT_VALUE);
	}
	
    // Set Preference value here
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
        	// Falls back to 1 when nothing is stored.
        	mCurrentValue = this.getPersistedInt(DEFAULT_CURRENT_VALUE);
        } else {
        	mCurrentValue = (Integer) defaultValue;
            persistInt(mCurrentValue);
        }
    } 
	
    /**
     * Reads the limits, default, subtitle and value format from the
     * attributes and uses dialog_numinput as the dialog layout.
     */
    public SeekBarPreference(Context context, AttributeSet attrs) {
    	super(context, attrs);
 
    	// Read parameters from attributes
    	mMinValue = attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_MIN_VALUE, DEFAULT_MIN_VALUE);
    	mMaxValue = attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_MAX_VALUE, DEFAULT_MAX_VALUE);
    	mDefaultValue = attrs.getAttributeIntValue(ANDROID_NS, ATTR_DEFAULT_VALUE, DEFAULT_CURRENT_VALUE);
    	mSubtitleValue = attrs.getAttributeResourceValue(PREFERENCE_NS, ATTR_SUBTITLE_VALUE, R.string.empty);
    	
    	// Define format of the cur value
    	String temp =  attrs.getAttributeValue(PREFERENCE_NS, ATTR_CUR_VALUE_FORMAT);
    	if (temp == null) temp = DEFAULT_CUR_VALUE_FORMAT;
    	mCurValueFormat = temp; 	

    	mContext = context;

    	setDialogLayoutResource(R.layout.dialog_numinput);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        // do not use icon
        setDialogIcon(null);
    }
    
    /**
     * Needs mSeekBar and mScale, which exist only once onCreateDialogView has run. Values outside
     * the range are clamped before any widget is updated.
     */
    private void setCurrentValue(int val) {
        // check data
    	if ( val < mMinValue ) val = mMinValue; else
    	if ( val > mMaxValue ) val = mMaxValue;
    	
        // set data  		
    	mCurrentValue = val;
    	
    	// set to seekbar, text and numberpicker
		if (mValueText != null) mValueText.setText(String.format(mCurValueFormat, mCurrentValue));
		// With the linear scale, progress is value minus minimum, matching the bar's max of
		// mMaxValue - mMinValue.
		mSeekBar.setProgress( mScale.x(mCurrentValue) );
		if (mNumberPickers != null) {
			int cv = mCurrentValue;
			for (int i = mNumberPickers.length-1; i >=0; --i) {
				// Takes the last decimal digit and fills pickers from the right, e.g. 47 with
				// three pickers gives 0, 4, 7.
				int d = cv - ( cv / 10 * 10);
				mNumberPickers[i].setValue(d);
				cv /= 10;
			}
		}
        
    }

    @Override
    protected View onCreateDialogView() {
 	
    	// Reloads the stored value on every opening, so edits from a cancelled dialog are dropped.
    	mCurrentValue = this.getPersistedInt(mDefaultValue);

    	
    	// Inflates the dialog_numinput layout
    	View view = super.onCreateDialogView();
        	
        // set texts and initialize pre-state
        ((TextView)view.findViewById(R.id.min_value)).setText(Integer.toString(mMinValue));
        ((TextView)view.findViewById(R.id.max_value)).setText(Integer.toString(mMaxValue));
        ((TextView)view.findViewById(R.id.subtitle_id)).setText(mSubtitleValue);

        // get and initialize Seekbar
        // ==========================
        mScale = new ScaleForm(false, mMinValue, mMaxValue);
        
        mSeekBar = (SeekBar) view.findViewById(R.id.seek_bar);       
        mSeekBar.setMax(mMaxValue - mMinValue);
        mSeekBar.setOnSeekBarChangeListener(this);

        // determine, howmany numberpickers are in list
        // ============================================
        LinearLayout PickerContainer = (LinearLayout)view.findViewById(R.id.PickerContainer);
        
        int digits;
        // Digit count of the maximum, e.g. 100 gives 2 + 1 = 3 pickers and 99 gives 1 + 1 = 2.
        digits = (int)Math.log10( mMaxValue );
        digits += 1;
        
        // inflate Numberpickers, add to LinearLayout, and define their functionality
        mNumberPickers = new NumberPicker[digits];
        for (int i = 0; i < digits; ++i) {
        	mNumberPickers[i] = new NumberPicker(mContext);
        	mNumberPickers[i].setMinValue(0);
        	mNumberPickers[i].setMaxValue(9);
        	mNumberPickers[i].setWrapSelectorWheel(false);
        	class myOnValueChangedListener implements NumberPicker.OnValueChangeListener {
        		public int getValue() {
        			int value = 0;
        			// Reads the pickers most significant first, e.g. 0, 4, 7 gives 47.
        			for (int i = 0; i < mNumberPickers.length; ++i) {
        				value *= 10;
        				int pickerValue = mNumberPickers[i].getValue();
						value += pickerValue;
        			} 
            		return value;
            	}
        		@Override
        		public void onValueChange(NumberPicker nps, int oldVal, int newVal) {
        			int value = getValue();
        			// The result is clamped and written back to all pickers, e.g. 1, 9, 0 with
        			// maximum 100 becomes 1, 0, 0.
        			SeekBarPreference.this.setCurrentValue(value);
        		}
        	}
        	mNumberPickers[i].setOnValueChangedListener( new myOnValueChangedListener() );     	
        	PickerContainer.addView(mNumberPickers[i]);
        }

        // set exists values, it's separte here, because here all widgets are allocated
        setCurrentValue(mCurrentValue);
        
        return view;
      }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // return if dialog was canceled
        if(!positiveResult) return;
        // store preference
        if (shouldPersist()) persistInt(mCurrentValue);
        // Lets the list redraw its summary from the newly stored value.
        notifyChanged();
    }
    
    @Override
    public CharSequence getSummary() {
        // Shows the stored value, not the unsaved value in the open dialog.
        int value = getPersistedInt(mDefaultValue);
               
        // The summary text is used as the format string, so it needs exactly one integer
        // conversion such as %d.
        String summary = super.getSummary() != null ? super.getSummary().toString() : DEFAULT_SUMMARY_FORMAT.toString();
        return String.format(summary, value); 
    }

	// *** on Seekbar move ***
    @Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		 setCurrentValue( mScale.y(value) );
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seek) {
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seek) {
	}
}
