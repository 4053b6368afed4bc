/*
 * Shows a translucent details screen with two actions. Close simply finishes. Buy now opens
 * GpsCheckoutActivity with the data from passOn, then closes this alert.
 */
package com.miritec.android.ui.alerts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fsp.android.h.R;
import com.miritec.android.ui.addmember.BaseInviteMemberActivity;
import com.miritec.android.ui.gpscheckout.GpsCheckoutActivity;

public class GpsDetailsAlert extends BaseInviteMemberActivity
{
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle, R.layout.gps_details_alert);

		getWindow().setBackgroundDrawableResource(R.drawable.translucent);		
		
		findViewById(R.id.xclose_btn).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					finish();
				}
			});
		
		findViewById(R.id.buy_now_btn).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Intent i = new Intent();
					i.setClass(GpsDetailsAlert.this, GpsCheckoutActivity.class);
					// passOn runs before startActivity, so whatever it puts on the intent reaches
					// the checkout screen.
					passOn(i);
					
					startActivity(i);
					finish();
				}
			});
	}
}
