/*
 * Shows one PublicOffice read from the "office" extra: an icon chosen by its type, with its title,
 * address and phone. Two buttons both close the alert, and each start logs an "alert-office"
 * analytics event.
 */
package com.miritec.android.ui.alerts;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fsp.android.h.R;
import com.miritec.android.data.map.PublicOffice;
import com.miritec.android.ui.BaseActivity;

public class OfficeAlert extends BaseActivity
{	
	PublicOffice office = null;
	
	@Override
	protected void unbindService()
	{
	}	
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle, R.layout.office_alert);

		// The "office" extra must be present, because initUI reads its fields without a null
		// check.
		office = getIntent().getParcelableExtra("office");		
		getWindow().setBackgroundDrawableResource(R.drawable.translucent);

		initUI();
	}	
	
	
	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onEvent("alert-office");
	}
	
	
	private void initUI()
	{
		findViewById(R.id.xclose_btn).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});	
		
		findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});			
		
		ImageView icon = (ImageView)findViewById(R.id.title_img);
		// Type 0 shows the fire pin, 1 the police pin and 2 the hospital pin; any other value
		// keeps the layout's image.
		switch (office.type)
		{
			case 0:
				icon.setImageResource(R.drawable.pin_fire);
				break;
			case 1:
				icon.setImageResource(R.drawable.pin_police);
				break;
			case 2:
				icon.setImageResource(R.drawable.pin_hospital);
				break;
		}
		
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(office.title);
		
		TextView address = (TextView)findViewById(R.id.address);
		address.setText(office.address);
		
		TextView phone = (TextView)findViewById(R.id.phone);
		phone.setText(office.phone);
	}
}
