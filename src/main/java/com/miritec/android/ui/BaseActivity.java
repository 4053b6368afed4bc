/*
 * Base class for the app's plain activities. The static instance field tracks the activity that
 * last started, resumed or paused. Each activity runs a Flurry session from onStart to onStop and
 * calls its subclass's unbindService on stop and on destroy. The static foregroundCount counts
 * resumes of OfficeAlert, ProfileActivity and OffenderAlert while the rating prompt is neither
 * rated nor shown, and BaseMapActivity reads that count.
 */
package com.miritec.android.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;

import com.flurry.android.FlurryAgent;
import com.miritec.android.data.Constants;
import com.miritec.android.data.Model;
import com.miritec.android.ui.alerts.OffenderAlert;
import com.miritec.android.ui.alerts.OfficeAlert;
import com.miritec.android.ui.emergency.ProfileActivity;
import com.miritec.android.ui.settings.RateSettingsValues;
import com.miritec.android.utils.Utils;

public abstract class BaseActivity extends Activity {
	
	/**
	 * currently displayed activity	
	 */
	public static Activity instance = null;
	/**
	 * BaseMapActivity resets this to 0 and starts RateAlert once it reaches 4.
	 */
	public static int foregroundCount = 0; 


	/**
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop(){
		super.onStop();
		unbindService();
		FlurryAgent.onEndSession(this);
		// The true-flag refresh runs only if no other activity has replaced this one as instance.
		if(instance != null && instance.equals(this)){
			Utils.refreshUpdatesPeriod(this, true);
		}
	}
	
	
	
	/**
	 * Subclasses call this overload instead of onCreate(Bundle). requestWindowFeature must come
	 * before setContentView, because Android rejects window features once content is added.
	 */
	protected void onCreate(Bundle icicle, int resId) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(resId);
		instance = this;
	}


	/**
	 * Should unbind service (if it was bound at onStart()).<br>
	 * Declared in BaseActivity because onStop() and onDestroy() too common (to reduce code)
	 */
	protected abstract void unbindService();

	
	@Override
	protected void onResume(){
		super.onResume();
		instance = this;
		
		// Exact class match, so subclasses of these three screens are not counted.
		if(instance.getClass().equals(OfficeAlert.class) || 
				instance.getClass().equals(ProfileActivity.class) ||
				instance.getClass().equals(OffenderAlert.class))
		{
			RateSettingsValues rate_settings = Model.loadRateSettings(this);
			if(!rate_settings.rated && !rate_settings.shown){
				foregroundCount++;
			}
		}
	}
	
	@Override
	protected void onStart() {	
		super.onStart();
		FlurryAgent.onStartSession(this, Constants.FLURRY_API_KEY);
	}
	
	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
		unbindService();
	}
	
	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause(){
		super.onPause();
		instance = this;
		
	}
	
	/**
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// do not allow screen rotation
		newConfig.orientation = Configuration.ORIENTATION_PORTRAIT;
	
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		// Gaining focus refreshes with false, pairing with the true call in onStop.
		if(hasFocus){
			Utils.refreshUpdatesPeriod(this, false);
		}
	}

}
