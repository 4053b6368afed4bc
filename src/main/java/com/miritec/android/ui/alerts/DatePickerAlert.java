package com.miritec.android.ui.alerts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import com.fsp.android.h.R;
import com.miritec.android.ui.BaseActivity;

/**
 * Picks a card's expiry date. Result 1 carries "exp_year" and the zero-based "exp_month" as
 * strings; leaving with Back keeps the caller's date.
 */
public class DatePickerAlert extends BaseActivity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.date_picker_alert);
		final DatePicker picker = (DatePicker) findViewById(R.id.date_picker);
		findViewById(R.id.date_picker_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("exp_year", String.valueOf(picker.getYear()));
				data.putExtra("exp_month", String.valueOf(picker.getMonth()));
				setResult(1, data);
				finish();
			}
		});
	}

	@Override
	protected void unbindService() {
	}
}
