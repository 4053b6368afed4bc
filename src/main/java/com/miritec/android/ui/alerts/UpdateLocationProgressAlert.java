/*
 * Shows a BaseAlert with a fixed location-update message; its button only closes the alert, and no
 * location work happens in this class.
 */
package com.miritec.android.ui.alerts;

import android.os.Bundle;
import android.view.View;

import com.miritec.android.ui.BaseAlert;

public class UpdateLocationProgressAlert extends BaseAlert {
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setMessage("Updating your location");
		getButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
}
