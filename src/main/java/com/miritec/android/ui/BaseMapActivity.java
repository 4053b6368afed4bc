package com.miritec.android.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;

import com.google.android.maps.MapActivity;
import com.miritec.android.data.Model;
import com.miritec.android.ui.alerts.OffenderAlert;
import com.miritec.android.ui.alerts.OfficeAlert;
import com.miritec.android.ui.alerts.RateAlert;
import com.miritec.android.ui.emergency.ProfileActivity;
import com.miritec.android.ui.settings.RateSettingsValues;
import com.miritec.android.utils.Utils;

/** Incapsulates usability methods used in MapActivity classes */
public class BaseMapActivity extends MapActivity {

	/**
	 * Exact foregroundCount value that opens the rate prompt.
	 */
	private static final int RATE_COUNTER_MAX = 4;	
	
	/**
	 * <b>Should be overridden in corresponding subclasses, default returns false</b>
	 */
	protected boolean isRouteDisplayed(){
		return false;
	}
	
	/**
	 * @see com.google.android.maps.MapActivity#onCreate(Bundle) 
	 **/
	protected void onCreate(Bundle icicle, int resId) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		BaseActivity.instance = this;
    }
	
	@Override
	protected void onStart(){
		super.onStart();
		BaseActivity.instance = this;
	}
	
	
	/**
	 * @see BaseActivity#onResume()
	 */
	@Override  
	protected void onResume(){ 
		
		super.onResume();
		RateSettingsValues rate_settings = Model.loadRateSettings(this);
		if(!rate_settings.rated && !rate_settings.shown){
			// The map is only paused beneath a see-through alert, so instance is still the alert
			// that has just closed.
			if((BaseActivity.instance.getClass().equals(OffenderAlert.class) || 
					BaseActivity.instance.getClass().equals(OfficeAlert.class) || 
					BaseActivity.instance.getClass().equals(ProfileActivity.class))	&& 
					BaseActivity.foregroundCount == RATE_COUNTER_MAX)
			{
				// Reset before launching so the prompt is not reopened on the next resume.
				BaseActivity.foregroundCount = 0;
				Intent intent = new Intent();
				intent.setClass(this, RateAlert.class);
				startActivity(intent);
			}
		}
		
		
		
		BaseActivity.instance = this;
	}
	
	@Override
	protected void onRestart(){
		super.onRestart();
		BaseActivity.instance = this;
	}

	@Override
	protected void onPause(){
		super.onPause();
		BaseActivity.instance = this;
	}

	/**
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop(){
		super.onStop();
		// Same rule as BaseActivity.onStop: only the last recorded activity refreshes updates on
		// stop.
		if(BaseActivity.instance != null && BaseActivity.instance.equals(this)){
			Utils.refreshUpdatesPeriod(this, true);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// do not allow screen rotation
		newConfig.orientation = Configuration.ORIENTATION_PORTRAIT;
	
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			Utils.refreshUpdatesPeriod(this, false);
		}
	}


	/**
	 * Should unbind service (if it was bound at onStart()).
	 */
	protected void unbindService() {	}
}
