/*
 * Shows the text from the "message" intent extra with its progress indicator hidden, and one "Ok"
 * button that closes the alert.
 */
package com.miritec.android.ui.alerts;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.miritec.android.ui.BaseAlert;

public class AlertDialog extends BaseAlert
{
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		hideProgress();

		Bundle extras = getIntent().getExtras();
		String message = extras.getString("message");
		// The caller must pass a "message" extra; an empty string leaves the base alert's message
		// view with its existing text.
		if (message.length() > 0)
		{
			getMessage().setText(message);
		}

		Button button = getButton();
		button.setText("Ok");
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
