/*
 * Collects an email address and sends the invite on a worker thread while a ProgressAlert is
 * shown. The worker reports through the handler with 103 for success or 104 for failure. Success
 * opens the success screen under request code 102, whose non-105 result is then passed up. Failure
 * sets result 104 and closes.
 */
package com.miritec.android.ui.addmember;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fsp.android.h.R;
import com.miritec.android.ui.alerts.ProgressAlert;
import com.miritec.android.utils.Utils;

public class AddMemberSendInstructionsActivity extends BaseInviteMemberActivity {

	/**
	 * Request code for the ProgressAlert; finishActivity(PROGRESS) closes that alert once the
	 * worker reports.
	 */
	final int PROGRESS = 0;

	/**
	 * Runs on the main thread, so UI calls made after the worker finishes happen here and not on
	 * the worker.
	 */
	Handler handler = new Handler() {	
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 103:
				finishActivity(PROGRESS);
				
				Intent i = new Intent();
				i.setClass(AddMemberSendInstructionsActivity.this, AddMemberSuccessActivity.class);
				startActivityForResult(i, 102);
				break;

			case 104:
				finishActivity(PROGRESS);
				
				setResult(104);
				finish();
				break;

			default:
				super.handleMessage(msg);
				break;
			}
		}
	};
	
	String email = "";
	EditText _email = null;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.add_member_send_instructions);

		setResult(105);
		
		_email = (EditText)findViewById(R.id.email);
		_email.setText(getMemberEmail());
		
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(105);
				finish();
			}
		});

		findViewById(R.id.continue_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				email = _email.getText().toString();
				
				// Here an empty address is rejected as well, unlike in the setup screen.
				if (email.length() == 0 || !Utils.isValidEmailAddress(email)) {
					Toast toast = Toast.makeText(AddMemberSendInstructionsActivity.this, "Please, enter valid email", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					return;
				}
				
				Intent i = new Intent();
				i.setClass(AddMemberSendInstructionsActivity.this, ProgressAlert.class);
				startActivityForResult(i, PROGRESS);
				
				// The invite is a network call, so it runs off the main thread; the result comes
				// back only through handler messages.
				new Thread(new Runnable() {
					public void run() {
						
						if (inviteByEmail(email)) {

							handler.sendMessage(handler.obtainMessage(103));
							
						} else {
							handler.sendMessage(handler.obtainMessage(104));
						}
					}
				}).start();		
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if(requestCode==102 && resultCode!=105) {
			setResult(resultCode);
			finish();
		}
	}
}
