/*
 * Shows a failure notice after a panic or check-in send and offers a retry or close. The type from
 * the intent colors the screen the same way the other check-in screens do. The retry button
 * reopens SendingAlert for a check-in but restarts the CountingAlert countdown for a panic,
 * passing the type on, while the close and second buttons just finish.
 */
package com.miritec.android.ui.checkin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.fsp.android.h.R;
import com.miritec.android.ui.BaseActivity;

public class FailedSentAlert extends BaseActivity {
	int _type = -1;

	/** {@inheritDoc} */
	@Override
	protected void unbindService() {
	}

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.failed_checkin_alert);

		_type = getIntent().getIntExtra("type", -1);

		if (_type == PreCheckinAlert.PANIC) {
			getWindow().setBackgroundDrawableResource(R.drawable.translucent);
			findViewById(R.id.background).setBackgroundResource(
					R.drawable.red_background);
		} else if (_type == PreCheckinAlert.CHECKIN) {
			getWindow().setBackgroundDrawableResource(R.drawable.translucent);
			findViewById(R.id.background).setBackgroundResource(
					R.drawable.blue_background);
		}

		initUI();
	}

	/** Initialize the UI */
	private void initUI() {
		findViewById(R.id.xclose_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		findViewById(R.id.btn2).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		Button btn1 = (Button) findViewById(R.id.btn1);
		btn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent i = new Intent();
				// A check-in retry goes straight back to sending, while a panic retry runs the
				// full countdown again.
				if (_type == PreCheckinAlert.CHECKIN)
					i.setClass(FailedSentAlert.this, SendingAlert.class);
				else if (_type == PreCheckinAlert.PANIC)
					i.setClass(FailedSentAlert.this, CountingAlert.class);
				// Forwards the type so the retried screen keeps the same color and path.
				i.putExtra("type", _type);
				startActivity(i);
				finish();
			}
		});
	}
}
