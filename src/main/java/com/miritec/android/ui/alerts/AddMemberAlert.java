/*
 * Collects a first and last name and, on OK, opens ProgressAlert for a result and runs
 * SignUp.sendAddMember on a worker thread. The worker sets this activity's result from the
 * response, then closes both the progress screen and this alert. Cancel closes the alert without
 * setting a result.
 */
package com.miritec.android.ui.alerts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.fsp.android.h.R;
import com.miritec.android.communication.http.requests.SignUp;
import com.miritec.android.ui.BaseActivity;

public class AddMemberAlert extends BaseActivity
{
	protected static final int PROGRESS = 0;
	
	EditText v_fname = null;
	EditText v_lname = null;	
	
	/**
	 * The base hook is overridden with an empty body, so nothing is released here when the base
	 * class calls it.
	 */
	@Override
	protected void unbindService()
	{
	}	
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle, R.layout.add_member_alert);

		getWindow().setBackgroundDrawableResource(R.drawable.translucent);
		initUI();
	}
	
	
	private void initUI()
	{
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					finish();
				}
			});
		
		v_fname = (EditText)findViewById(R.id.fname);
		v_lname = (EditText)findViewById(R.id.lname);
		
		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent i = new Intent();
					i.setClass(AddMemberAlert.this, ProgressAlert.class);
					// Starting the progress screen with request code PROGRESS lets the worker
					// close that exact screen later through finishActivity(PROGRESS).
					startActivityForResult(i, PROGRESS);

					// Make async request
					new Thread(new Runnable() {
			            public void run() {
							// The fields are read on the worker thread after the click, so they
							// hold the text entered at the moment OK was pressed.
							String fn = v_fname.getText().toString();
							String ln = v_lname.getText().toString();
							
							// Any non-null return counts as success and reports RESULT_FIRST_USER;
							// a null return reports RESULT_CANCELED.
							if (SignUp.sendAddMember(fn, ln, null) != null)
							{
								setResult(RESULT_FIRST_USER);
							}
							else
							{
								setResult(RESULT_CANCELED);
							}
							
							// Closes the ProgressAlert first, then finish() hands the result set
							// above back to whoever started this alert.
							finishActivity(PROGRESS);
							finish();
			            }
			        }).start();
				}
			});		
	}
	
	
	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onEvent("alert-add-member");		
	}
}
