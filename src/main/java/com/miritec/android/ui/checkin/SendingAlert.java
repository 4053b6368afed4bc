package com.miritec.android.ui.checkin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fsp.android.h.R;
import com.miritec.android.communication.http.requests.GetVersion;
import com.miritec.android.communication.http.requests.SendStatus;
import com.miritec.android.data.Model;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.safetymap.service.Life360ServiceConnection;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.utils.GeocoderHelper;
import com.miritec.android.utils.Utils;

/****************************************************************************
 * Is shown when the user wants to send a panic status. This screen will
 * be shown while connecting to a server. An alert will be sent after that,
 * while this screen is shown, and, finally, the screen goes onto showing
 * whether the alert was sent or not.
 * 
 *****************************************************************************/
public class SendingAlert extends BaseActivity {

	final protected static String LOG_TAG = "SendingAlert";

	final int LOCATION_OBTAINED = 0;

	final int SERVER_CONTACTED = 1;

	final int ALERT_SENT = 2;

	final int BIND = 3;

	/**
	 * Screen mode from the "type" extra: PreCheckinAlert.PANIC is a panic alert (red), CHECKIN a
	 * check-in (blue). Any other value leaves the layout defaults and sends nothing.
	 */
	int _type = -1;

	Handler handler = null;

	String address = Utils.notknown();

	/**
	 * Stays -1 unless a known point supplies it. The success screen then shows -3 feet, since -1 ×
	 * 3.28 rounds to -3.
	 */
	double accuracy = -1.0;

	/** Set by the first send, so a lookup from a later start does not send the alert again. */
	boolean contacted = false;

	// ==============================================================================
	// SERVICE MONITORING
	// ==============================================================================
	Life360ServiceConnection _serviceConnection = null;

	Life360ServiceConnection.Life360ServiceConnectionListener _serviceListener = null;

	/**
	 * Binds unless bound. unbindService clears the connection, so a start after a stop binds
	 * again.
	 */
	void bindService() {
		if (_serviceConnection == null) {
			Intent service = new Intent();

			// Get the intent from the Life360Service
			service.setAction(Life360Service.getServiceFullName(this));

			_serviceListener = new Life360ServiceConnection.Life360ServiceConnectionListener() {

				@Override
				public void onError(int type, String error) {
				}

				@Override
				public void onServiceConnected() {
				}

				@Override
				public void onServiceDisconnected() {
				}

				@Override
				public void onSignInResult(boolean success, boolean signedIn, String error) {
				}

				@Override
				public void onInfoUpdated() {
				}

				@Override
				public void onLocationUpdated() {
					// Resumes the send once the service reports a location. On this path address
					// and accuracy keep their initial values.
					handler.sendMessage(handler.obtainMessage(LOCATION_OBTAINED));
				}
			};

			_serviceConnection = new Life360ServiceConnection(_serviceListener);

			// Bind with connection
			bindService(service, _serviceConnection.serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void unbindService() {
		// The null checks let this run twice without error, from the close and cancel buttons and
		// again from onStop.
		if (_serviceConnection != null && _serviceConnection.serviceConnection != null) {
			_serviceConnection.removeListener();
			unbindService(_serviceConnection.serviceConnection);
			_serviceConnection.serviceConnection = null;
			_serviceConnection = null;
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.sending_alert);
		_type = getIntent().getIntExtra("type", -1);

		if (_type == PreCheckinAlert.PANIC) {
			getWindow().setBackgroundDrawableResource(R.drawable.translucent);
			findViewById(R.id.sending_background).setBackgroundResource(R.drawable.red_background);
		} else if (_type == PreCheckinAlert.CHECKIN) {
			getWindow().setBackgroundDrawableResource(R.drawable.translucent);
			findViewById(R.id.sending_background).setBackgroundResource(R.drawable.blue_background);
		}

		initUI();

		// Initialize the handler.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case BIND:
						bindService();
						break;
					case LOCATION_OBTAINED: {
								// Got LOCATION!
								((TextView)findViewById(R.id.sending_msg)).setText(R.string.sending_contacting_server_msg);
								new Thread(new Runnable() {
									public void run() {
										runContactingServer();
									}
								}).start();
							}
							break;
						case SERVER_CONTACTED: {
								// Got SERVER!
								((TextView)findViewById(R.id.sending_msg)).setText(R.string.sending_transmitting_status_msg);
							}
						break;

					// arg1 carries the SendStatus result: 1 opens the success screen and 0 the
					// failure screen. Any other value, such as -1 for an unknown type, only closes
					// this screen.
					case ALERT_SENT: {

							// Status sent
							if (msg.arg1 == 1) {
								if (_type == PreCheckinAlert.CHECKIN) {
									((TextView)findViewById(R.id.sending_msg)).setText(R.string.sending_checkin_successful_msg);
								} else if (_type == PreCheckinAlert.PANIC) {
									((TextView)findViewById(R.id.sending_msg)).setText(R.string.sending_alert_successful_msg);

								}

								// Switch to next activity.
								Intent i = new Intent();
								i.setClass(SendingAlert.this, SuccessSentAlert.class);
								i.putExtra("type", _type);

								i.putExtra("address", address);
								// 3.28 converts to the feet the next screen labels, e.g. 25
								// becomes 82.
								i.putExtra("accuracy", String.valueOf((int)Math.round(accuracy * 3.28f)));
								startActivity(i);
							}
							// Failure to send.
							else if (msg.arg1 == 0) {
								if (_type == PreCheckinAlert.PANIC) {
									((TextView)findViewById(R.id.sending_msg)).setText(R.string.sending_alert_failure_msg);
								} else if (_type == PreCheckinAlert.CHECKIN) {
									((TextView)findViewById(R.id.sending_msg)).setText(R.string.sending_checkin_failure_msg);
								}
								Intent i = new Intent();
								i.setClass(SendingAlert.this, FailedSentAlert.class);
								i.putExtra("type", _type);
								startActivity(i);
							}
							// Finishes after every result, so Back never returns to the spinner.
							SendingAlert.this.finish();
						}
						break;
					default:
						super.handleMessage(msg);
						break;
				}
			}
		};

	}

	private void initUI() {
		TextView title = (TextView)findViewById(R.id.sending_title);
		TextView msg = (TextView) findViewById(R.id.sending_msg);

		if (_type == PreCheckinAlert.PANIC) {						
			title.setText(R.string.sending_panic_title);
		} else if (_type == PreCheckinAlert.CHECKIN) {
			title.setText(R.string.sending_checkin_title);
		}
		msg.setText(R.string.sending_update_location_msg);

		View xcloseBtn = findViewById(R.id.xclose_btn);
		xcloseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				unbindService();
				finish();
			}
		});

		View cancelBtn = findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				unbindService();
				finish();
			}
		});

		// Start spinning
		ImageView img = (ImageView) findViewById(R.id.checkin_progress);

		// Turns around the image's own centre, one full turn every 2000 ms, forever.
		RotateAnimation anim = new RotateAnimation(
				0f, 360f,
				Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		img.setAnimation(anim);

		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(2000);
		anim.startNow();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Runs on every start, so coming back to this screen starts another lookup; the alert is
		// still sent once.
		runLocationLookup();

		if (_type == PreCheckinAlert.PANIC) {
			FlurryAgent.onEvent("alert-panic");
		} else if (_type == PreCheckinAlert.CHECKIN) {
			FlurryAgent.onEvent("alert-checkin");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		unbindService();
	}

	// Set the current location.
	void runLocationLookup() {

		// onStart follows onCreate, so handler exists before this thread posts to it.
		new Thread(new Runnable() {
			public void run() {

				final FamilyMember fm = Model.getCurrentUser();

				// With a known point, geocoding and the whole send run on this worker thread.
				// Otherwise the service is bound and the send waits for onLocationUpdated.
				if (fm != null && fm.getPoint() != null) {
					accuracy = fm.getAccuracy();
					// UPDATE THE CURRENT ADDRESS
					address = GeocoderHelper.getAddressWebServiceApi(fm.getPoint());
					runContactingServer();

				} else {
					// No location yet: bind to the service and wait for one
					handler.sendMessage(handler.obtainMessage(BIND));
				}
			}
		}).start();
	}

	// Contact the server, then send the status
	synchronized void runContactingServer() {
		if (contacted)
			return;
		contacted = true;
		// Runs on a worker thread: the one from runLocationLookup, or the one started on
		// LOCATION_OBTAINED.
		GetVersion.send();
		handler.sendMessage(handler.obtainMessage(SERVER_CONTACTED));

		runTransmitStatus();
	}

	void runTransmitStatus() {

		// Stays -1 for an unknown type, which ALERT_SENT treats as neither success nor failure.
		int res = -1;

		if (_type == PreCheckinAlert.PANIC) {
			res = SendStatus.send(2, false);

		} else if (_type == PreCheckinAlert.CHECKIN) {
			res = SendStatus.send(1, true);
		}
		// arg2 is not read.
		handler.sendMessage(handler.obtainMessage(ALERT_SENT, res, -1));
	}

}
