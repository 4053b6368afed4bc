/*
 * Asks the user to rate the app and records in the saved rate settings that the prompt was shown.
 * No reports RESULT_CANCELED. Rate reports RESULT_FIRST_USER, saves rated = true and opens the
 * market link for this package. Leaving any other way reports 2.
 */
package com.miritec.android.ui.alerts;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.fsp.android.h.R;
import com.miritec.android.data.Constants;
import com.miritec.android.data.Model;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.settings.RateSettingsValues;

public class RateAlert extends BaseActivity
{
	@Override
	protected void unbindService()
	{
	}
	
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle, R.layout.rate_alert);

		// The shown flag is saved right away, so it is recorded even if the user leaves with the
		// back key.
		RateSettingsValues rate_settings = Model.loadRateSettings(this);
		rate_settings.shown = true;
		Model.saveRateSettings(this, rate_settings);
		
		setResult(2);
		
		findViewById(R.id.bt_no).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					setResult(RESULT_CANCELED);
					finish();
				}
			});
		
		findViewById(R.id.bt_rate).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setResult(RESULT_FIRST_USER);
					
					// Reloads the stored settings before setting rated, so the shown flag saved in
					// onCreate is kept.
					RateSettingsValues rate_settings = Model.loadRateSettings(RateAlert.this);
					rate_settings.rated = true;
					Model.saveRateSettings(RateAlert.this, rate_settings);
					
					Intent market_intent = new Intent();
					market_intent.setAction(Intent.ACTION_VIEW);
					// APP_MARKET_LINK is a format string, and the app's package name is
					// substituted into it to build the store URI.
					market_intent.setData((Uri.parse(String.format(Constants.APP_MARKET_LINK, getApplicationContext().getPackageName()))));
					startActivity(market_intent);

					finish();
				}
			});
	}


	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onEvent("alert-rate");
	}
}
