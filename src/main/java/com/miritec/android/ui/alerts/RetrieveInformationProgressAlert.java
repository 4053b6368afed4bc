/*
 * Shows the base alert with the fixed message "Retrieving Family Information", and its single
 * button closes the alert.
 */
package com.miritec.android.ui.alerts;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.miritec.android.ui.BaseAlert;

public class RetrieveInformationProgressAlert extends BaseAlert
{	
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
	
		setMessage("Retrieving Family Information");

		Button button = getButton();
		button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					finish();
				}
			});
	}
}
