/*
 * Invites a member by name and email address. Submit checks the email, opens a progress screen,
 * and calls SignUp.sendAddMember with the email on a worker thread. That thread sets result 1 on a
 * non-null reply and 0 otherwise, then closes the progress screen and this one. Result 2, set on
 * creation, stays if the user leaves first. No service is bound, so unbindService does nothing.
 */
package com.miritec.android.ui.signin;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.fsp.android.h.R;
import com.miritec.android.communication.http.requests.SignUp;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.alerts.ProgressAlert;
import com.miritec.android.utils.Utils;

/** Screen for inviting members to a family circle with email invitations */

public class AddMemberWithInviteActivity extends BaseActivity {
	EditText v_fname = null;
	EditText v_lname = null;
	EditText v_email = null;	

	protected static final int PROGRESS = 0;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.add_member_invite_screen);

		// Result 2 is what the caller gets if the user backs out before submitting.
		setResult(2);
		initUI();//set up all of the controls and listeners
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onEvent("screen-add-member-invite");
	}
	
	@Override
	protected void unbindService() {}
	
	private void initUI() {//set up all of the controls and listeners
		
		//back button
		findViewById(R.id.back_btn).setOnClickListener(
				new OnClickListener() {

					public void onClick(View view) {
						finish();
					}
					
				});
		
		//member contact information
		v_fname = (EditText) findViewById(R.id.fname);
		v_lname = (EditText) findViewById(R.id.lname);
		v_email = (EditText) findViewById(R.id.email);
		
		//submit button - triggers invite by email
		findViewById(R.id.submit).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Declared final so the worker thread below can capture it.
				final String email = v_email.getText().toString();
				// An empty email fails directly; anything else must pass
				// Utils.isValidEmailAddress.
				if (email.length() == 0 || !Utils.isValidEmailAddress(email)) {
					Toast toast = Toast.makeText(AddMemberWithInviteActivity.this, "Please, enter valid email", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					Intent i = new Intent();
					i.setClass(AddMemberWithInviteActivity.this, ProgressAlert.class);
					startActivityForResult(i, PROGRESS);
					
					new Thread(new Runnable() {
						@Override
						public void run() {
							String fn = v_fname.getText().toString();
							String ln = v_lname.getText().toString();
							if (SignUp.sendAddMember(fn, ln, email) != null) {
								setResult(1);
							} else {
								setResult(0);
							}
							// Runs in both outcomes, and a failure shows no message; only the
							// result code tells the caller.
							finishActivity(PROGRESS);
							finish();
						}
					}).start();
				}
				
			}
		});

		
		
	}

}
