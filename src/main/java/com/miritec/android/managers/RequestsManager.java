/*
 * Signs the user in on a new thread and reports the outcome to the worker handler as messages.
 * With no current user, signin first checks the family and password through SignIn.sendCheckLogin;
 * otherwise it reuses Model's current user. It then authorizes with the member's family and
 * personal PINs, which fetches an OAuth access token and saves the user with it. SignIn's static
 * isRequestFailed and statusMessage are shared state, read right after each call.
 */
package com.miritec.android.managers;

import android.os.Handler;
import android.os.Message;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.communication.http.requests.OAuth;
import com.miritec.android.communication.http.requests.SignIn;
import com.miritec.android.data.Model;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.providers.DBProvider;
import com.miritec.android.safetymap.service.Life360ServiceWorker;
import com.miritec.android.utils.Utils;

public class RequestsManager {

	
	/**
	 * One HttpRunner shared by every caller of getHttpClient.
	 */
	static HttpRunner _client = new HttpRunner();
	
	public static HttpRunner getHttpClient() {
		return _client;
	}

	
	/**
	 * Holds the token from the last successful authorize.
	 */
	OAuth.OAuthToken _accessToken = null;
	Handler _workerHandler = null;
	
	public RequestsManager(Handler workerHandler) {

		_workerHandler = workerHandler;
	}
	


	/**
	 * Results go to the worker handler. REQUEST_SIGNIN_FAILURE carries error text.
	 * REQUEST_SIGNIN_SUCCESS signals the end: it carries the FamilyMember after authorizing, and
	 * has no object when authorizing is skipped.
	 */
	public void signin (final String family, final String pwd) {		

		// Cleared so a status text from an earlier attempt is not reported.
		SignIn.statusMessage = "";
		
		new Thread(new Runnable() {
			public void run() {
				
				FamilyMember fm;
				boolean authorize = true;
				
				if (Model.getCurrentUser() == null)	// user has just logged in the app, let's login to the server
				{
					fm = authenticate (family, pwd);
					
					// authenticate has already sent the failure message.
					if (fm == null) return;
					
					// check if user has admin privilege
					if (!fm.isAdmin || Utils.isNum(family))
					{
						authorize = true;
					}
					else
					{
						authorize = false;
					}
				}
				else
				{
					// An existing user skips authentication and is always authorized.
					fm = Model.getCurrentUser();
				}
				

				
				if (authorize)
				{
					// Authorizes with the PINs stored on the member, not the password that was
					// typed.
					authorize(fm.familyPin, fm.personalPin);
				}
				else {
					Message msg = _workerHandler.obtainMessage(Life360ServiceWorker.REQUEST_SIGNIN_SUCCESS);
					_workerHandler.sendMessage(msg);
				}
				
			}
		}).start();
	}
	
	
	
	/**
	 * A failed request reports a fixed "Server Connection Error", and a missing member reports
	 * SignIn's status text; both cases return null.
	 */
	FamilyMember authenticate (String family, String pwd) {
		
		FamilyMember fm = SignIn.sendCheckLogin(family, pwd);
		Message msg;
		
		if (SignIn.isRequestFailed)
		{
			msg = _workerHandler.obtainMessage(Life360ServiceWorker.REQUEST_SIGNIN_FAILURE, "Server Connection Error" );
			_workerHandler.sendMessage(msg);		
			fm = null;
		}
		
		else
		{
			if (fm == null)
			{
				msg = _workerHandler.obtainMessage(Life360ServiceWorker.REQUEST_SIGNIN_FAILURE, SignIn.statusMessage);
				_workerHandler.sendMessage(msg);		
				fm = null;
			}
		}
		
		return fm;
	}

	
	
	void authorize (String family, String pwd) {

		FamilyMember fm = SignIn.send(family, pwd);
		Message msg;
		
		if (SignIn.isRequestFailed)
		{
			msg = _workerHandler.obtainMessage(Life360ServiceWorker.REQUEST_SIGNIN_FAILURE, "Server Connection Error" );
			_workerHandler.sendMessage(msg);		
		}
		
		else
		{
			if (fm == null)
			{
				msg = _workerHandler.obtainMessage(Life360ServiceWorker.REQUEST_SIGNIN_FAILURE, SignIn.statusMessage);
				_workerHandler.sendMessage(msg);		
			}
			
			else
			{
				// Read after SignIn.send; with no token the sign-in fails with "Authentication
				// error".
				_accessToken = OAuth.getAccessToken();
				
				if (_accessToken != null)
				{
					// The user is saved with the token before REQUEST_SIGNIN_SUCCESS goes out, so the
					// handler sees the stored token.
					DBProvider.saveUser(fm, _accessToken);
					
					msg = _workerHandler.obtainMessage(Life360ServiceWorker.REQUEST_SIGNIN_SUCCESS, fm);
					_workerHandler.sendMessage(msg);		
				}
				else
				{
					msg = _workerHandler.obtainMessage(Life360ServiceWorker.REQUEST_SIGNIN_FAILURE, "Authentication error");
					_workerHandler.sendMessage(msg);					
				}
			}
		}
		
	}
}
