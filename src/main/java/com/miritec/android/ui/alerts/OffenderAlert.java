/*
 * Shows details of the offender passed as the "offender" parcelable extra. Each onStart runs a
 * DownloadInfoTask, which fetches the offender's details if the offence text is empty and
 * downloads a photo scaled to 70 dp. On the UI thread it then sets the photo, charges and text
 * fields and hides the progress view. The static isAlertShown flag is true from onCreate until a
 * close button is tapped or the activity is destroyed. Share passes the offender's coordinates to
 * ShareActivity through its static fields.
 */
package com.miritec.android.ui.alerts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fsp.android.h.R;
import com.miritec.android.communication.http.requests.LoadOffenders;
import com.miritec.android.data.providers.FileProvider;
import com.miritec.android.data.safety.Offender;
import com.miritec.android.data.safety.OffenderInfo;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.share.ShareActivity;
import com.miritec.android.utils.Utils;

public class OffenderAlert extends BaseActivity implements View.OnClickListener
{
	private static final String LOG_TAG = "OffenderAlert";

	public static boolean isAlertShown = false;

	
	@Override
	protected void unbindService()
	{
	}	
	
	
	Offender offender = null;
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle, R.layout.offender_alert);

		isAlertShown = true;
		getWindow().setBackgroundDrawableResource(R.drawable.translucent_blue);
	
		offender = getIntent().getParcelableExtra("offender");
		// finish() does not stop this method, so initUI still runs, and updateTextViews skips a
		// null offender.
		if (offender == null)
		{
			finish();
		}
		
		initUI();
	}
	
	
	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onEvent("alert-offender");
		
		// A new task is built on every start because an AsyncTask instance can be executed only
		// once.
		task = new DownloadInfoTask();
		task.execute();
	}
	
	
	void initUI()
	{
		View close = findViewById(R.id.close_btn);
		View xclose = findViewById(R.id.xclose_btn);
		close.setOnClickListener(this);
		xclose.setOnClickListener(this);

		findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Intent i = new Intent();
					
					// Converts microdegrees to degrees, for example 37774900 / 1E6 = 37.7749.
					ShareActivity.latitude = offender.getPoint().getLatitudeE6()/1E6; 
					ShareActivity.longitude = offender.getPoint().getLongitudeE6()/1E6; 
					
					i.setClass(OffenderAlert.this, ShareActivity.class);
					startActivity(i);
				}
			});
		
		updateTextViews();
	}
	
	
	void updateTextViews()
	{
		if (offender != null && offender.getPersonInfo() != null)
		{
			TextView dob = (TextView)findViewById(R.id.dob);
			dob.setText(offender.getPersonInfo().dob);
			
			TextView full_name = (TextView)findViewById(R.id.full_name);
			full_name.setText(offender.getPersonInfo().fullName);
			
			TextView city = (TextView)findViewById(R.id.address_str1);
			city.setText(offender.getPersonInfo().city);
			
			TextView address = (TextView)findViewById(R.id.address_str2);
			address.setText(offender.getPersonInfo().address);
				
			String description = String.format("%s, %s, %s", offender.getPersonInfo().gender, offender.getPersonInfo().race, offender.getPersonInfo().height);
			TextView desc = (TextView)findViewById(R.id.description);
			desc.setText(description);
		}
	}
	
	
	public class DownloadInfoTask extends AsyncTask<Void, Void, Bitmap>
	{
		@Override
		protected Bitmap doInBackground(Void... params)
		{
			Bitmap bmp = null;
			if (!isFinishing())
			{
				// The same pixel size is used for width and height, giving a 70 dp square photo.
				int scale = Utils.convertDipsToPixels(OffenderAlert.this, 70);
				
				// Download offender info if offences are missing
				if (offender.getPersonInfo().offence.length() == 0)
				{
					Log.v(LOG_TAG, "doInBackground offender._uid - " + offender._uid);
					OffenderInfo info = LoadOffenders.getOffenderInfo(offender._uid);
					if (info != null)
					{
						offender.setPersonInfo(info);
					}
				}
				
				// Builds the cache file name from the lowercased uid, so uid "AB12" becomes
				// "ab12.png".
				offender.getPersonInfo().photoFile = String.format("%s.png", offender._uid.toLowerCase());
				
				bmp = FileProvider.downloadFile(offender.getPersonInfo().photoLocation, false, getApplicationContext(), scale, scale, true, offender.getPersonInfo().photoFile);
			}
			
			return bmp;
		}
		
		@Override
		protected void onPostExecute(Bitmap result)
		{
			if (!isFinishing())
			{
				// If the download gives no bitmap, the default offender photo is shown instead.
				Bitmap bitmap = (result == null) ? Offender.getDefaultPhoto(OffenderAlert.this) : result;
				
				ImageView photo = (ImageView)findViewById(R.id.offender_photo);
				photo.setImageBitmap(bitmap);
				
				TextView charges = (TextView)findViewById(R.id.charges);
				charges.setText(offender.getPersonInfo().offence);
				
				Log.v(LOG_TAG, "onPostExecute - " + offender.getPersonInfo().offence);
				
				// Refreshes the text fields, since doInBackground may have replaced the person
				// info.
				updateTextViews();
				
				findViewById(R.id.progress).setVisibility(View.GONE);				
			}
		}
	};	
	DownloadInfoTask task = null;

	
	/**
	 * Handles both the close and X buttons registered in initUI, and clears the flag before
	 * closing.
	 */
	@Override
	public void onClick(View view)
	{
		isAlertShown = false;
		finish();
	}
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		isAlertShown = false;
	}
}
