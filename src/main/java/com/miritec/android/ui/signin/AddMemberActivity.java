/*
 * Adds a family member by first and last name, then signs in through the background service. The
 * continue button shows a progress screen and calls SignUp.sendAddMember on a worker thread, which
 * reports SUCCESS or FAILED to the handler. On SUCCESS the handler binds the service with
 * _serviceListener. That listener's onServiceConnected signs in with the current user's pins from
 * Model, and its onSignInResult opens the main screen or the member picker. The shouldUnbind flag,
 * shared by the handler, the listener and unbindService, keeps the binding while sign-in is
 * pending. Any failure shows a toast and closes the screen.
 */
package com.miritec.android.ui.signin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.fsp.android.h.R;
import com.miritec.android.communication.http.requests.SignUp;
import com.miritec.android.data.Model;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.safetymap.service.Life360ServiceConnection;
import com.miritec.android.safetymap.service.Life360ServiceConnection.Life360ServiceConnectionListener;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.alerts.ProgressAlert;

public class AddMemberActivity extends BaseActivity {
	
	final int PROGRESS = 0;
	boolean shouldUnbind = true;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.add_member_screen);

		// Result 2 stays if the screen closes without a connected sign-in; a connected sign-in
		// replaces it with 1.
		setResult(2);
		initUI();

		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case FAILED:
					finishActivity(PROGRESS);
					String message = (String)msg.obj;
					// The fallback also covers FAILED messages sent without obj, such as the
					// RemoteException path in onServiceConnected.
					if (message == null || message.length() == 0)
						message = getString(R.string.server_fail);
					Toast toast = Toast.makeText(AddMemberActivity.this, message, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					// Every failure, including a failed sign-in, closes this screen and drops the binding.
					shouldUnbind = true;
					finish();
					break;
					
				case SUCCESS:
					finishActivity(PROGRESS);
					// Stops unbindService from dropping the binding made below. It is turned back
					// on when sign-in reports connected or this screen fails.
					shouldUnbind = false;
					// The first progress screen was closed above, so a new one is opened for the
					// sign-in step.
					if (_serviceConnection == null) {
						_serviceConnection = new Life360ServiceConnection(_serviceListener);
						Intent service = new Intent();
						service.setAction(Life360Service.getServiceFullName(AddMemberActivity.this));
						bindService(service, _serviceConnection.serviceConnection,	Context.BIND_AUTO_CREATE);
						
						Intent i = new Intent();
						i.setClass(AddMemberActivity.this, ProgressAlert.class);
						startActivityForResult(i, PROGRESS);
					}
					break;
					
				default:
					super.handleMessage(msg);
				}
			}
		};

	}

	@Override
	protected void unbindService() {
		// The listener is removed before unbinding so no later callback reaches this screen.
		// Nulling the field lets a later SUCCESS bind again.
		if (shouldUnbind && _serviceConnection != null) {
			_serviceConnection.removeListener();
			unbindService(_serviceConnection.serviceConnection);
			_serviceConnection = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onEvent("screen-add-member-signup");
	}
	
	private void initUI() {
		v_fname = (EditText) findViewById(R.id.reg_fname);
		v_lname = (EditText) findViewById(R.id.reg_lname);

		View add_member = findViewById(R.id.reg_continue);
		if (add_member != null) {

			add_member.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.setClass(AddMemberActivity.this, ProgressAlert.class);
					startActivityForResult(i, PROGRESS);
					
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Passing null as the third argument means no email is sent. A
							// non-null return counts as success; otherwise SignUp.statusMessage
							// becomes the failure text.
							String fn = v_fname.getText().toString();
							String ln = v_lname.getText().toString();
							if (SignUp.sendAddMember(fn, ln, null) != null) {
								handler.sendMessage(handler.obtainMessage(SUCCESS));
							} else {
								handler.sendMessage(handler.obtainMessage(FAILED, SignUp.statusMessage)); 
							}
						};
					}).start();
					
				}
			});
		}
	}
	
	EditText v_fname = null;
	EditText v_lname = null;
	
	Life360ServiceConnection _serviceConnection = null;

	/**
	 * FAILED shares the value 0 with PROGRESS, but one is a message code and the other a request
	 * code, so they never mix.
	 */
	final int FAILED = 0;

	final int SUCCESS = 1;
	
	Life360ServiceConnectionListener _serviceListener = new Life360ServiceConnectionListener() {
		
		@Override
		public void onSignInResult(boolean connected, boolean isMember, String reason) {
			// The progress screen is closed on both outcomes; failures then go through the
			// handler's FAILED case.
			AddMemberActivity.this.finishActivity(PROGRESS);
			if (connected) {
				shouldUnbind = true;
				
				Intent i = new Intent();
				if (isMember)
					i.setClass(AddMemberActivity.this, MainActivity.class);
				else
					i.setClass(AddMemberActivity.this, SelectMemberActivity.class);
				startActivity(i);
				// Replaces the result 2 set in onCreate.
				setResult(1);
				finish();
			} else {
				handler.sendMessage(handler.obtainMessage(FAILED, reason));
			} 
			
		}
		
		@Override
		public void onServiceDisconnected() {}
		
		@Override
		public void onServiceConnected() {
			try {
				// With no current user in Model, no sign-in is attempted and the screen fails with
				// "Internal error".
				if (Model.getCurrentUser() != null)
					_serviceConnection.api.signin(Model.getCurrentUser().familyPin, Model.getCurrentUser().personalPin);
				else
					handler.sendMessage(handler.obtainMessage(FAILED, "Internal error"));
			} catch (RemoteException e) {
				handler.sendMessage(handler.obtainMessage(FAILED));
			}
		}
		
		@Override
		public void onLocationUpdated() {}
		
		@Override
		public void onInfoUpdated() {}

		@Override
		public void onError(int errorNum, String errorMessage) {}

	};
	/**
	 * Assigned in onCreate. The worker thread and the listener both post to it.
	 */
	Handler handler = null;


}
