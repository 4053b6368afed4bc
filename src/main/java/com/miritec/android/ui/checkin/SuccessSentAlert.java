/*
 * Shows the outcome after a status was sent. onCreate reads the "type" extra, marks the current
 * user's status locally, colours the background and sets up the buttons through initUI. onStart
 * then fills in the address and accuracy from the launching intent and the map image from a static
 * screenshot. The first button either sends a check-in again on a worker thread, with the result
 * reported back through the handler, or calls 911 for a panic alert. BaseActivity.instance is
 * pointed at this screen on create, resume and pause, and onStop refreshes the update period only
 * while it still points here.
 */
package com.miritec.android.ui.checkin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fsp.android.h.R;
import com.miritec.android.communication.http.requests.SendStatus;
import com.miritec.android.data.Model;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.map.SafetyMapView;
import com.miritec.android.utils.Utils;

/****************************************************************************
 * Shown when sending a status was successful.
 * 
 *****************************************************************************/
public class SuccessSentAlert extends BaseActivity {

	/**
	 * Read in onCreate before initUI, which branches on it. The default -1 matches neither PANIC
	 * nor CHECKIN, so the layout's own title and button text stay and the first button does
	 * nothing.
	 */
	int _type = -1;

	final static int NOTIFY_SENT = 0;

	/**
	 * Created in onCreate on the main thread, so a result from the worker thread can show a Toast
	 * and finish the activity there.
	 */
	Handler handler = null;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.success_checkin_alert);

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case NOTIFY_SENT: {
						// arg1 is the SendStatus result; after a failure the screen stays for another try.
						Toast toast = Toast.makeText(SuccessSentAlert.this, msg.arg1 == 1 ? "Family were notified." : "Family were not notified.", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
						toast.show();

						if (msg.arg1 == 1)
							SuccessSentAlert.this.finish();
					}
						break;
					default:
						super.handleMessage(msg);
				}
			}
		};

		final FamilyMember fm = Model.getCurrentUser();

		// Marks the local user as needing help (PANIC) or OK (CHECKIN) without waiting for a server
		// refresh. A null user is skipped.
		_type = getIntent().getIntExtra("type", -1);
		if (_type == PreCheckinAlert.PANIC) {
			if (fm != null) {
				fm.statusUpdatedTime = Utils.nowAsSDFString();
				fm.status = FamilyMember.Status.STATUS_HELP;
			}
			getWindow().setBackgroundDrawableResource(R.drawable.translucent);
			findViewById(R.id.background).setBackgroundResource(R.drawable.red_background);

		} else if (_type == PreCheckinAlert.CHECKIN) {
			if (fm != null) {
				fm.statusUpdatedTime = Utils.nowAsSDFString();
				fm.status = FamilyMember.Status.STATUS_OK;
			}
			getWindow().setBackgroundDrawableResource(R.drawable.translucent);
			findViewById(R.id.background).setBackgroundResource(R.drawable.blue_background);
		}

		// Must run after _type is read, because the title, the button text and the button action
		// all depend on it.
		initUI();

		
		BaseActivity.instance = SuccessSentAlert.this;

	}

	/**
	 * Has nothing to unbind, as this screen binds no service.
	 */
	@Override
	protected void unbindService() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		BaseActivity.instance = SuccessSentAlert.this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		BaseActivity.instance = SuccessSentAlert.this;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Refreshes only while BaseActivity.instance still refers to this screen; the field is set
		// to it in onCreate, onResume and onPause.
		if (BaseActivity.instance != null && BaseActivity.instance.equals(SuccessSentAlert.this)) {
			Utils.refreshUpdatesPeriod(SuccessSentAlert.this, true);
		}
	}

	private void initUI() {
		// Closing
		View closeBtn = findViewById(R.id.xclose_btn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SuccessSentAlert.this.finish();
			}
		});
		closeBtn = findViewById(R.id.btn2);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SuccessSentAlert.this.finish();
			}
		});

		TextView tv = (TextView) findViewById(R.id.title);
		if (_type == PreCheckinAlert.CHECKIN) {
			tv.setText(getString(R.string.success_checkin_title));
		} else if (_type == PreCheckinAlert.PANIC) {
			tv.setText(getString(R.string.success_panic_title));
		}

		Button btn = (Button) findViewById(R.id.btn1);
		// Notify family or call 911
		if (_type == PreCheckinAlert.CHECKIN) {
			btn.setText(getString(R.string.notify_family));
		} else if (_type == PreCheckinAlert.PANIC) {
			btn.setText(getString(R.string.call_911));
		}

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (_type == PreCheckinAlert.CHECKIN) {
					new Thread(new Runnable() {
						public void run() {
							// The toast appears once the call returns and tells its result.
							int res = SendStatus.send(1, false);
							handler.sendMessage(handler.obtainMessage(NOTIFY_SENT, res, 0));
						}
					}).start();

				} else if (_type == PreCheckinAlert.PANIC) {
					Intent i = new Intent();
					i.setAction(Intent.ACTION_CALL);
					// ACTION_CALL places the call directly instead of opening the dialer with the
					// number filled in.
					i.setData(Uri.parse(String.format("tel:%s", "911")));
					startActivity(i);
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		// SendingAlert puts both extras only on a successful send. It has already rounded accuracy
		// to whole feet (metres × 3.28, so 10.0 becomes "33"). A missing extra is formatted as
		// "null".
		String address = String.format("Sent from: %s", getIntent().getStringExtra("address"));

		String accuracy = String.format("Accuracy: %s feet", getIntent().getStringExtra("accuracy"));
		
		((TextView) findViewById(R.id.location)).setText(address);
		((TextView) findViewById(R.id.accuracy)).setText(accuracy);

		ImageView map = (ImageView) findViewById(R.id.mapview);
		// Shows whatever bitmap the static SafetyMapView.screenShot field holds when this screen
		// starts.
		map.setImageBitmap(SafetyMapView.screenShot);
	}

}
