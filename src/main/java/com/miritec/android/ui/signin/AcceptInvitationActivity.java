/*
 * Signs an existing user in through the bound background service. The login button checks the
 * typed login and password, keeps them in fields, binds the service and shows a progress screen.
 * Once the binding is up, onServiceConnected sends the kept credentials, and the service answers
 * through onSignInResult, which posts a message to the handler. On success the handler closes the
 * progress screen, unbinds, and opens either the main screen or the member picker, depending on
 * the member flag. On failure it shows the reason in a toast. The credentials must be stored
 * before binding, because they are only read once the connection is up.
 */
package com.miritec.android.ui.signin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.fsp.android.h.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.safetymap.service.Life360ServiceConnection;
import com.miritec.android.safetymap.service.Life360ServiceConnection.Life360ServiceConnectionListener;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.alerts.ProgressAlert;
import com.miritec.android.utils.Utils;

public class AcceptInvitationActivity extends BaseActivity implements Life360ServiceConnectionListener {
	Life360ServiceConnection _serviceConnection = null;

	/**
	 * Message codes for the handler. PROGRESS is instead the request code of the progress screen,
	 * and finishActivity(PROGRESS) closes that screen.
	 */
	final int PROGRESS = 0;
	final int SIGNIN_SUCCESS = 1;
	final int SIGNIN_FAILURE = 2;
	
	/**
	 * These hold the credentials between the button click and onServiceConnected, which reads them
	 * later.
	 */
	String _login = "";
	String _pwd = "";
	
	Handler handler = null;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.accept_invitation_screen);
		initUI();

		// Created before any click can start a sign-in, so onSignInResult always has a handler to
		// post to.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SIGNIN_SUCCESS:
					finishActivity(PROGRESS);
					unbindService();
					
					Intent i = new Intent();
					// arg1 comes from onSignInResult: 1 when isMember, 0 otherwise. For example, a
					// member gets arg1 = 1 and lands on MainActivity.
					if (msg.arg1 == 1)
						i.setClass(AcceptInvitationActivity.this,	MainActivity.class);
					else if (msg.arg1 == 0)
						i.setClass(AcceptInvitationActivity.this,	SelectMemberActivity.class);
					startActivity(i);
					// Result code 101 is handed back to the starting activity before this screen
					// closes.
					setResult(101);
					finish();
					break;
				case SIGNIN_FAILURE:
					finishActivity(PROGRESS);
					unbindService();
					
					// obj is the reason string from the service, or the server_fail text when the
					// remote call threw.
					Toast toast = Toast.makeText(AcceptInvitationActivity.this, (String)msg.obj, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					break;
				default:
					super.handleMessage(msg);
				}
			}
		};
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onEvent("screen-accept-invitation");
	}

	@Override
	protected void unbindService() {
		if (_serviceConnection != null) {
			_serviceConnection.removeListener();
			unbindService(_serviceConnection.serviceConnection);
			_serviceConnection = null;
		}
	}
	
	private void initUI() {
		findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		View login = findViewById(R.id.loginbtn);
		login.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				String login = ((EditText)findViewById(R.id.login)).getText().toString();
				String pwd = ((EditText)findViewById(R.id.password)).getText().toString();

				// compareTo("") is 0 only for the empty string.
				if (login.compareTo("") == 0) {
					Toast toast = Toast.makeText(AcceptInvitationActivity.this, AcceptInvitationActivity.this.getResources().getString(R.string.login_invalid), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();					
					return;
				}

				if (pwd.compareTo("") == 0) {
					Toast toast = Toast.makeText(AcceptInvitationActivity.this, AcceptInvitationActivity.this.getResources().getString(R.string.password_invalid), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();					
					return;
				}
				
				// The login must pass either Utils.isNum or Utils.isValidEmailAddress.
				if (!Utils.isNum(login) && !Utils.isValidEmailAddress(login)) {
					Toast toast = Toast.makeText(AcceptInvitationActivity.this, AcceptInvitationActivity.this.getResources().getString(R.string.login_invalid), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();					
					return;
				}
				
				_login = login;
				_pwd = pwd;
				// The connection is dropped after every result, so each new attempt after a result
				// binds afresh and gets its own onServiceConnected.
				if (_serviceConnection == null) {
					_serviceConnection = new Life360ServiceConnection(AcceptInvitationActivity.this);
					Intent service = new Intent();
					service.setAction(Life360Service.getServiceFullName(AcceptInvitationActivity.this));
					bindService(service, _serviceConnection.serviceConnection,	Context.BIND_AUTO_CREATE);
				}
				
				Intent i = new Intent();
				i.setClass(AcceptInvitationActivity.this, ProgressAlert.class);
				startActivityForResult(i, PROGRESS);
			}
		});
		
		EditText pwd_v = (EditText)findViewById(R.id.password);
		// Drops an insertion only when the inserted text is exactly one space; returning null
		// keeps the input. Pasting "a b" still gets through.
		InputFilter filter = new InputFilter() {
		    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		        return source.subSequence(start, end).toString().equals(" ") ? "" : null;
		    }
		};
		EditText login_v = (EditText)findViewById(R.id.login);
		login_v.setFilters(new InputFilter[] { filter });
		pwd_v.setFilters(new InputFilter[] { filter });
	}

	@Override
	public void onInfoUpdated() {}

	@Override
	public void onLocationUpdated() {}

	@Override
	public void onSignInResult(boolean connected, boolean isMember, String reason) {
		// Posts to the handler instead of touching the UI here, so the outcome is handled on the
		// thread that created the handler.
		if (connected)
			handler.sendMessage(handler.obtainMessage(SIGNIN_SUCCESS, isMember ? 1 : 0, 0));
		else
			handler.sendMessage(handler.obtainMessage(SIGNIN_FAILURE, reason));
	}

	@Override
	public void onServiceConnected() {
		try {
			// A RemoteException is turned into an ordinary failed result with the server_fail
			// message.
			_serviceConnection.api.signin(_login, _pwd);
		} catch (RemoteException e) {
			onSignInResult(false, false, getString(R.string.server_fail));
		}
	}

	@Override
	public void onServiceDisconnected() {}

	@Override
	public void onError(int errorNum, String errorMessage) {}
}
