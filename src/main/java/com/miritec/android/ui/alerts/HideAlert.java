/*
 * Offers three choices and reports the user's pick only through the result code. HIDE reports 0,
 * LOGOUT reports 1, and CANCEL reports 2.
 */
package com.miritec.android.ui.alerts;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fsp.android.h.R;
import com.miritec.android.ui.BaseAlert;

public class HideAlert extends BaseAlert
{
	@Override
	protected void unbindService()
	{
	}
	
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle, R.layout.hide_alert);

		// Sets 2, the same code as CANCEL, as the default, so leaving with the back key reads as a
		// cancel.
		setResult(2);
		
		TextView message = (TextView)findViewById(R.id.message);	
		message.setText(getString(R.string.hide_alert_message));
		
		Button bt_1 = (Button)findViewById(R.id.bt_1);
		bt_1.setText("HIDE");
		bt_1.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					setResult(0);
					finish();
				}
			});		

		Button bt_2 = (Button)findViewById(R.id.bt_2);
		bt_2.setText("LOGOUT");
		bt_2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// A disabled view gets no further clicks, so a repeat tap before the activity
				// closes is ignored.
				view.setEnabled(false);

				setResult(1);
				finish();
			}
		});

		Button bt_3 = (Button)findViewById(R.id.bt_3);
		bt_3.setText("CANCEL");
		bt_3.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					setResult(2);
					finish();
				}
			});		
	}
}
