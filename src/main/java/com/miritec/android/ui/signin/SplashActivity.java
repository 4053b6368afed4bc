/*
 * Startup screen: attaches crash reporting and initialises DBProvider, then loads the stored
 * current family member on a worker thread. If one exists, its contacts and the member itself go
 * into Model, its last values are refreshed, and MAIN opens MainActivity. Otherwise Model is reset
 * and INTRO opens IntroActivity. In both cases the worker then creates the user agent and sends
 * GetVersion, after the navigation message has already been posted.
 */
package com.miritec.android.ui.signin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fsp.android.h.R;
import com.miritec.android.communication.http.requests.GetVersion;
import com.miritec.android.data.Model;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.providers.DBProvider;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.report.UncaughtExceptionHelper;

public class SplashActivity extends BaseActivity {
    
	/**
	 * Handler message codes posted by the worker thread.
	 */
	protected final static int INTRO = 0;
	protected final static int MAIN = 1;
	
    Handler handler = null;
    
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle,  R.layout.base_screen);
		// A crash on any thread from here on opens the report screen, started from this activity.
		UncaughtExceptionHelper.attach(this);
		// Initialised with this context on the main thread before the worker calls DBProvider's
		// static methods.
		DBProvider.getInstance(this);
		
		handler = new Handler() {			
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                	case INTRO:
	                	Intent i = new Intent();
	    				i.setClass(SplashActivity.this, IntroActivity.class);
	    				startActivity(i);
	    				finish();
	                break;
                    case MAIN:
                    	Intent i1 = new Intent();
        				i1.setClass(SplashActivity.this, MainActivity.class);
        				startActivity(i1);
        				finish();
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };
        
        new Thread(new Runnable() {
			public void run() {
				FamilyMember fm = DBProvider.getCurrentFamilyMember();
				if (fm != null) {
					Model.addFamilyMembers(DBProvider.getUserContacts(fm));
					
					Model.addFamilyMember(fm, true);
					
					DBProvider.refreshLastValues(Model.getCurrentUser().uid);
					
					// Posted only after the Model is filled, so MainActivity starts with the
					// loaded members.
					handler.sendMessage(handler.obtainMessage(MAIN));
				}
				else {
					Model.resetInstance();
					handler.sendMessage(handler.obtainMessage(INTRO));
				}
				
				// Runs after navigation was posted, so this screen may already be finishing; it
				// still serves as the context.
				Model.createUserAgent(SplashActivity.this);
				GetVersion.send();
			}
		}).start();
	}
		
	@Override
	protected void unbindService() {
		
	}
}
