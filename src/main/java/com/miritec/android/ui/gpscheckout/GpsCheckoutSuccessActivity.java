package com.miritec.android.ui.gpscheckout;

import android.os.Bundle;
import android.view.View;

import com.miritec.android.ui.BaseAlert;

/**
 * Tells that the tracker was ordered. Its 103 closes the checkout screens, and the main screen
 * then refreshes the family gallery.
 */
public class GpsCheckoutSuccessActivity extends BaseAlert {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		hideProgress();
		setMessage("Thank you! Your GPS tracker order was placed");
		setResult(103);
		getButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
