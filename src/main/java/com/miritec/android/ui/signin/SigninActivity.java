/*
 * Validates a login, which must be numeric or an email address, and a password. It then binds
 * Life360Service and, once connected, calls signin through the service API. onSignInResult posts
 * SIGNIN_SUCCESS or SIGNIN_FAILURE to a handler, so all UI work runs on the main thread; both
 * messages close the ProgressAlert and unbind. Success opens MainActivity when the user is already
 * signed in and SelectMemberActivity otherwise. The "type" extra chooses between plain login and
 * member setup for the header text and the analytics event.
 */
package com.miritec.android.ui.signin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.fsp.android.h.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.safetymap.service.Life360ServiceConnection;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.alerts.ProgressAlert;
import com.miritec.android.utils.Utils;
import com.miritec.android.utils.log.Log;

public class SigninActivity extends BaseActivity implements Life360ServiceConnection.Life360ServiceConnectionListener {
    
    /**
     * PROGRESS is the request code of the progress screen; the other two are handler message
     * codes.
     */
    final int PROGRESS = 0;
    final int SIGNIN_SUCCESS = 1;
    final int SIGNIN_FAILURE = 2;
    
    protected final static String LOG_TAG = "SigninActivity";
    
    /**
     * Held from the login tap until onServiceConnected sends them to the service.
     */
    String _login = "";
    String _pwd = "";
    Life360ServiceConnection _serviceConnection = null;
    Handler handler = null;
    
    public final static int SIGNIN_TYPE = 0;
    public final static int SETUP_TYPE = 1;
    
    /**
     * Set in initUI from the intent; onStart runs after onCreate, so it reads the final value.
     */
    int _type = SIGNIN_TYPE;
	    
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
        super.onActivityResult(requestCode, resultCode, intent);
    }  
    
    @Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.signin_screen);
		
		// The handler is created after initUI, but clicks are only delivered after onCreate
		// returns, so a click-triggered onSignInResult always finds it set.
		initUI();
		
		handler = new Handler() {			
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                	case SIGNIN_SUCCESS:
	                	finishActivity(PROGRESS);
	                	
	                	unbindService();
	                	
	                	Intent i = new Intent();
	    				
	                	// arg1 carries signedin from onSignInResult: 1 opens MainActivity, 0 opens
	                	// SelectMemberActivity.
	                	if (msg.arg1 == 1) {
	                		i.setClass(SigninActivity.this, MainActivity.class);
	                	}
	                	else
	                	if (msg.arg1 == 0) {
							i.setClass(SigninActivity.this, SelectMemberActivity.class);
						}
						
	    				startActivity(i);
	    				setResult(101);
	    				finish();
	                break;
                    case SIGNIN_FAILURE:
                    	finishActivity(PROGRESS);
                    	
                    	unbindService();
                    	// The failure reason travels in msg.obj.
                    	String reason = (String)msg.obj;
                    	Toast toast = Toast.makeText(SigninActivity.this, reason, Toast.LENGTH_LONG);
                    	toast.setGravity(Gravity.CENTER, 0, 0);
			    		toast.show();
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };
	}
    
    private void initUI() {
    	
    	// Missing extra means plain login; a value other than the two types leaves the header as
    	// laid out.
    	_type = getIntent().getIntExtra("type", SIGNIN_TYPE);
    	
    	if (_type == SIGNIN_TYPE) {
    		((TextView)findViewById(R.id.header_txt)).setText("Login");
			findViewById(R.id.header_description).setVisibility(View.GONE);
    	}
    	else
    	if (_type == SETUP_TYPE) {
    		((TextView)findViewById(R.id.header_txt)).setText("Setup a Family Member");
    		findViewById(R.id.header_description).setVisibility(View.VISIBLE);
    	}
    	    	
    	findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		finish();
            }
        });
    	
    	View login = findViewById(R.id.loginbtn);
    	
    	login.setOnClickListener(new View.OnClickListener() {
    	
			public void onClick(View v) {
				String login = ((EditText) findViewById(R.id.login)).getText().toString();
				String pwd = ((EditText) findViewById(R.id.password)).getText().toString();
				
				// Checks run in order: empty login, empty password, then format, where the login
				// must pass Utils.isNum or Utils.isValidEmailAddress. Only the first failing check
				// shows a toast.
				if (login.compareTo("") == 0) {
					Toast toast = Toast.makeText(SigninActivity.this, getResources().getString(R.string.login_invalid), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
		    		toast.show(); 
		    						
				}
				else
				if (pwd.compareTo("") == 0) {
					Toast toast = Toast.makeText(SigninActivity.this, getResources().getString(R.string.password_invalid), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
		    		toast.show();
				}
				else
				if (!Utils.isNum(login) && !Utils.isValidEmailAddress(login)) {
					Toast toast = Toast.makeText(SigninActivity.this, getResources().getString(R.string.login_invalid), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
		    		toast.show();
				}
				else {
					_login = login;
					_pwd = pwd;
					
					// Binds only when no connection is held; a failed bind is logged and reported as a
					// failed sign-in, which closes the progress screen again and drops the connection.
					if (_serviceConnection == null) {
						_serviceConnection = new Life360ServiceConnection(SigninActivity.this);
						
						Intent service = new Intent();
					    service.setAction(Life360Service.getServiceFullName(SigninActivity.this));
				    	
					    boolean bound = bindService(service, _serviceConnection.serviceConnection, BIND_AUTO_CREATE);
					    if (!bound) {
					    	Log.e(LOG_TAG, "Unable to bind the service");
					    	onSignInResult(false, false, getString(R.string.server_fail));
					    }
					}
					
					// Started before any queued failure message is handled, so the handler's
					// finishActivity(PROGRESS) still finds this screen and closes it.
					Intent i = new Intent();
		    		i.setClass(SigninActivity.this, ProgressAlert.class);
		        	startActivityForResult(i, PROGRESS);
				}
			}
		});
    	
    	// Drops an edit only when the inserted text is exactly one space; pasting "a b" passes
    	// unchanged.
    	InputFilter filter = new InputFilter() { 
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) { 
                if (source.subSequence(start, end).toString().equals(" ")) {
                    return "";
                }
                // Returning null keeps the input as typed.
                return null;
			} 
		};
		
		EditText pwd_v = (EditText) findViewById(R.id.password);
		EditText login_v = (EditText) findViewById(R.id.login);
		
		login_v.setFilters(new InputFilter[] {filter});
		pwd_v.setFilters(new InputFilter[] {filter});
		
		View forgot = findViewById(R.id.forgot_password);
		forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent i = new Intent();
				i.setClass(SigninActivity.this, ForgotPasswordActivity.class);
				startActivity(i);
            }
        });
    }
    

    
	@Override
	protected void unbindService() {
		// The null check makes repeated calls harmless; both result messages call this.
		if (_serviceConnection != null) {
			_serviceConnection.removeListener();
			unbindService(_serviceConnection.serviceConnection);
			_serviceConnection = null;
		}
	}

	@Override
	public void onError(int errorNum, String errorMessage) {
		
	}

	@Override
	public void onInfoUpdated() {
		Log.v(LOG_TAG, "onInfoUpdated");
	}

	@Override
	public void onLocationUpdated() {
		Log.v(LOG_TAG, "onLocationUpdated");
	}

	@Override
	public void onServiceDisconnected() {
		
	}

	/**
	 * May be called from the service connection or from the click handler; posting to the handler
	 * moves the handling onto the main thread.
	 */
	@Override
	public void onSignInResult(boolean success, boolean signedin, String reason) {
		if (success) {
			handler.sendMessage(handler.obtainMessage(SIGNIN_SUCCESS, 
					signedin ? 1 : 0, 0));
		}
		else {
			handler.sendMessage(handler.obtainMessage(SIGNIN_FAILURE, reason));
		}
	}

	@Override
	public void onServiceConnected() {
		try {
			// Uses the credentials stored by the last valid login tap.
			_serviceConnection.api.signin(_login, _pwd);
 		} catch (RemoteException e) {
			onSignInResult(false, false, getString(R.string.server_fail));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Logs a different screen event for login and setup; any other type logs nothing.
		if (_type == SIGNIN_TYPE)
			FlurryAgent.onEvent("screen-signin");
    	else
    	if (_type == SETUP_TYPE)
    		FlurryAgent.onEvent("screen-signin-setup");
		
		
	}
}
