/*
 * Settings screen that shows the current user's name and photo, loads settings through Model, and
 * lets the user change background updates and update frequency. Edits change the loaded
 * SettingsValues in memory, and only the done button saves them through Model.saveSettings. The
 * result code is BACK, LOGOUT or DONE, set to BACK first so a system back press also reports BACK.
 * Seek-bar positions 0 to 3 map to fifteen minutes, half an hour, an hour and half a day through
 * three switch methods that must stay in step.
 */
package com.miritec.android.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.fsp.android.h.R;
import com.miritec.android.data.Model;
import com.miritec.android.ui.BaseActivity;

public class SettingsActivity extends BaseActivity {
	
	/**
	 * Result codes for setResult; BACK is 0, the same value as Activity.RESULT_CANCELED, so a
	 * plain cancel and the back button read alike.
	 */
	public static int BACK = 0;
	public static int LOGOUT = 1;
	public static int DONE = 2;
	
	/**
	 * Null until initUI loads it; the toggle and seek-bar listeners write into this object and the
	 * done button saves it.
	 */
	SettingsValues settings = null;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.settings_screen);
		initUI();
		setResult(BACK);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onEvent("screen-settings");
	}

	private void initUI() {
		findViewById(R.id.back_btn).setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(BACK);
				finish();
			}
		});
		
		// Without a current user the name and photo views keep their layout defaults.
		if(Model.getCurrentUser() != null){
			((TextView)findViewById(R.id.first_name)).setText(Model.getCurrentUser().firstName);
			((TextView)findViewById(R.id.last_name)).setText(Model.getCurrentUser().lastName);
			((ImageView)findViewById(R.id.member_photo)).setImageBitmap( Model.getCurrentUser().getPhotoBmp(this) );
		}
		
		findViewById(R.id.logout).setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Disabling the button blocks a second tap before finish takes effect.
				v.setEnabled(false);
				setResult(LOGOUT);
				finish();
			}
		});
		
		findViewById(R.id.done).setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(DONE);
				// Saving happens only here, so leaving by back or logout discards any edits.
				Model.saveSettings(SettingsActivity.this, settings);
				finish();
			}
		});
		
		// Must run before the toggle and seek-bar setup below, which both read settings.
		settings = Model.loadSettings(this);
		
		ToggleButton background_toggle = (ToggleButton) findViewById(R.id.background_update);
		if(background_toggle != null){			
			background_toggle.setChecked(settings.background_enable);		
			background_toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					settings.background_enable = isChecked;
				}
			});	
		}
		
		SeekBar frequency_seek_bar = (SeekBar) findViewById(R.id.frequency_seek_bar);
		// The listener is attached after this call, so setting the start position does not rewrite
		// settings.frequency; a stored value outside the four intervals shows position 0 but is
		// kept until the user moves the bar.
		frequency_seek_bar.setProgress( getProgressValueFromFrequency(settings.frequency) );
		frequency_seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				TextView progress_text = (TextView) findViewById(R.id.time_text);
				// Position 0 goes to DEFAULT_FREQUENCY, which equals the fifteen-minute value
				// getFrequencyFromProgress(0) would give; position 2, for example, stores
				// INTERVAL_HOUR (3,600,000 ms) and shows "One Hour".
				if(progress > 0 ){
					settings.frequency = getFrequencyFromProgress(progress) ;
					if(progress_text != null){
						progress_text.setText( getFrequencyStringFromProgress(progress) );
					}
				}
				else{
					settings.frequency = SettingsValues.DEFAULT_FREQUENCY;
					if(progress_text != null){
						progress_text.setText( getFrequencyStringFromProgress(0) );
					}
				}
			}
		});
		
		((TextView) findViewById(R.id.time_text)).setText( getFrequencyStringFromProgress(getProgressValueFromFrequency(settings.frequency)));
	}
	
	/**
	 * Turns a seek-bar position into milliseconds; any position outside 0 to 3 falls back to
	 * DEFAULT_FREQUENCY.
	 */
	private int getFrequencyFromProgress(int value){
		int ret = SettingsValues.DEFAULT_FREQUENCY;
		switch( value ){
			case 0:{
				ret = SettingsValues.INTERVAL_FIFTEEN_MINUTES;
			} break;
			
			case 1:{
				ret = SettingsValues.INTERVAL_HALF_HOUR;
			} break;
			
			case 2:{
				ret = SettingsValues.INTERVAL_HOUR;
			} break;
			
			case 3:{
				ret = SettingsValues.INTERVAL_HALF_DAY;
			} break;
			
			default:{
				ret = SettingsValues.DEFAULT_FREQUENCY;
			}break;
		}
		
		return ret;
	}
	
	/**
	 * Inverse of getFrequencyFromProgress; the case labels compile because the interval constants
	 * are static final ints, and an unknown interval maps to position 0.
	 */
	private int getProgressValueFromFrequency(int value){
		int ret = 0;
		switch(value) {
			case SettingsValues.INTERVAL_FIFTEEN_MINUTES:{
				ret = 0;
			} break;
		
			case SettingsValues.INTERVAL_HALF_HOUR:{
				ret = 1;
			}break;
			
			case SettingsValues.INTERVAL_HOUR: {
				ret = 2;
			} break;
			
			case SettingsValues.INTERVAL_HALF_DAY: {
				ret = 3;
			} break;
			
			default:{
				ret = 0;
			}break;
		}
		
		return ret;
	}

	/**
	 * Label for a seek-bar position; out-of-range positions show "15 Min", matching the default
	 * frequency.
	 */
	private String getFrequencyStringFromProgress(int value){
		String ret = "";
		switch( value ){
		
			case 0:{
				ret = "15 Min";
			} break;
			
			case 1:{
				ret = "30 Min";
			}break;
			
			case 2:{
				ret = "One Hour";
			}break;
			
			case 3:{
				ret = "Half a Day";
			}break;
			
			default:{
				ret = "15 Min";
			}break;
		
		}
		
		return ret;
	}

	@Override
	protected void unbindService() {
	}
	
}
