/*
 * Shows a static translucent notice with an X button and a Close button, and both only finish the
 * activity.
 */
package com.miritec.android.ui.alerts;

import android.os.Bundle;
import android.view.View;

import com.fsp.android.h.R;
import com.miritec.android.ui.BaseActivity;

public class MultipleAccountsAlert extends BaseActivity
{
	@Override
	protected void unbindService()
	{
	}	
	
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle, R.layout.multiple_accounts_alert);

		getWindow().setBackgroundDrawableResource(R.drawable.translucent);
		
		findViewById(R.id.xclose_btn).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					finish();
				}
			});
		
		findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					finish();
				}
			});		
	}
}
