/*
 * Collects an email address, checks it with Utils.isValidEmailAddress, then shows a ProgressAlert
 * screen and runs ForgotPassword.send on a worker thread. When the request returns, the worker
 * posts PROGRESS to a Handler built on the main thread in onCreate. The Handler closes the
 * progress screen, shows ForgotPassword.statusMessage if it is not empty, and closes this screen.
 * The Handler is created before initUI wires the submit button, so it exists before any tap can
 * start the worker.
 */
package com.miritec.android.ui.signin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.fsp.android.h.R;
import com.miritec.android.communication.http.requests.ForgotPassword;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.alerts.ProgressAlert;
import com.miritec.android.utils.Utils;

public class ForgotPasswordActivity extends BaseActivity {
	
	/**
	 * Message code the worker thread posts once the request returns; also the request code of the
	 * progress screen.
	 */
	protected final static int PROGRESS = 0;
	
	/**
	 * Created in onCreate; the worker thread posts through it, so the result reaches the main
	 * thread.
	 */
	private Handler handler = null;
	private EditText email = null;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.forgot_password_screen);	
		
		handler = new Handler() {
			
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case PROGRESS:
                    	// Closes the ProgressAlert started with request code PROGRESS before the
                    	// result is shown.
                    	finishActivity(PROGRESS);
                    	// A blank status message shows no toast, but the screen still closes.
                    	if (ForgotPassword.statusMessage.length() != 0)
                    		Toast.makeText(ForgotPasswordActivity.this, ForgotPassword.statusMessage, Toast.LENGTH_SHORT).show();
                    	finish();
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };
		
		initUI();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onEvent("screen-forgot-password");
	}
	
	private void initUI() {
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		finish();
            }
        });
		
		email = (EditText)findViewById(R.id.email);
		
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (email != null) {
            		if (!Utils.isValidEmailAddress(email.getText().toString())) {
                		Toast.makeText(ForgotPasswordActivity.this, "Please enter valid email for password/PIN retrieve.", Toast.LENGTH_LONG).show();
                	}
                	else {
                		Intent i = new Intent();
        	    		i.setClass(ForgotPasswordActivity.this, ProgressAlert.class);
        	        	startActivityForResult(i, PROGRESS);
        	        	
                	    // The network call runs off the main thread; the UI is updated only from
                	    // the handler message posted after send returns.
                	    new Thread(new Runnable() {
                    		public void run() {
                    			ForgotPassword.send(email.getText().toString());
                    			handler.sendMessage(handler.obtainMessage(PROGRESS));
                    		}
                    	}).start();
                	}
            	}
            }
        });
	}
	
	/**
	 * This screen binds no service, so there is nothing to release.
	 */
	@Override
	protected void unbindService() {
		
	}
}
