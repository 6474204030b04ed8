/*
 * Shows a SeekBar between two labels read from custom XML attributes and saves its progress as an
 * int preference. The value is set once by onSetInitialValue, pushed into the slider each time the
 * row is bound, and written back on every progress change that the change listener accepts.
 */
package com.belberex.foam.free;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A preference that stores the 0..100 value of a slider as an int under its key.
 */
public class SliderPreference extends Preference implements SeekBar.OnSeekBarChangeListener
{

	private String minText;
	private String maxText;
	private int value = 0;
	
	public SliderPreference(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		// Either label is null when its attribute is absent, and the array is recycled once both
		// are read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SliderPreference);
		minText = a.getString(R.styleable.SliderPreference_minText);
		maxText = a.getString(R.styleable.SliderPreference_maxText);
		a.recycle();
		setLayoutResource(R.layout.slider_preference);
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) 
	{
		return a.getInt(index, 0);
	}
	
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) 
	{
		// When restoring, getPersistedInt falls back to the current field, 0 at first; otherwise
		// the XML default is used and must be an Integer.
		value = restorePersistedValue ? getPersistedInt(value) : (Integer)defaultValue;
	}
	
	@Override
	protected void onBindView(View view) 
	{
		super.onBindView(view);
		((TextView)view.findViewById(R.id.min)).setText(minText);
		((TextView)view.findViewById(R.id.max)).setText(maxText);
		SeekBar slider = (SeekBar)view.findViewById(R.id.slider);
		// The listener is set after the stored value, so binding stores nothing.
		slider.setOnSeekBarChangeListener(null);
		slider.setProgress(value);
		slider.setOnSeekBarChangeListener(this);
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	{
		// A change listener that returns false leaves both the field and the stored value as they
		// were.
		if (callChangeListener(progress))
		{
			value = progress;
			// fromUser is not checked, so a setProgress call made in code outside binding is
			// stored too.
			persistInt(progress);
		}
	}
	
	/**
	 * Only progress changes matter, so touch start and stop need no action.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) 
	{
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) 
	{
	}
}
