/*
 * Sets up a member by email, with the header text chosen by the "type" extra. The continue button
 * checks the address, shows a ProgressAlert and sends the invite on a worker thread. The worker
 * posts 103 on success, which opens the success screen under request code 102, or 104 on failure,
 * which sets result 104 and closes. As in the other screens, 105 means back and any other child
 * result is passed up.
 */
package com.miritec.android.ui.addmember;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fsp.android.h.R;
import com.miritec.android.ui.alerts.ProgressAlert;
import com.miritec.android.utils.Utils;

public class AddMemberSetupActivity extends BaseInviteMemberActivity {

	final int PROGRESS = 0;

	/**
	 * Values of the "type" intent extra; AddMemberActionActivity sends TYPE_WITH_DEVICE.
	 */
	public static final int TYPE_WITH_DEVICE = 0;
	public static final int TYPE_WITHOUT_DEVICE = 1;
	
	Handler handler = new Handler() {	
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 103:
				finishActivity(PROGRESS);
				
				Intent i = new Intent();
				i.setClass(AddMemberSetupActivity.this, AddMemberSuccessActivity.class);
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
	
	int type = TYPE_WITH_DEVICE;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.add_member_setup_screen);
		
		setResult(105);

		// A missing extra falls back to TYPE_WITH_DEVICE, which leaves the layout's text
		// unchanged.
		type = getIntent().getIntExtra("type", TYPE_WITH_DEVICE);

		if (type == TYPE_WITHOUT_DEVICE) {
			// Only TYPE_WITHOUT_DEVICE hides the description and replaces the header text.
			findViewById(R.id.add_member_description).setVisibility(View.GONE);
			((TextView)findViewById(R.id.add_member_header)).setText("Since you didn't purchase this person a tracker, they won't appear on the map.\n\nYou can still sign them up for other free safety services at life360.com");
		}
		
		_email = (EditText)findViewById(R.id.email);
		// Prefilled with the existing member's stored email, or an empty string for a new member.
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
				
				// An empty email is allowed here; only a non-empty invalid one is rejected
				if (email.length()>0 && !Utils.isValidEmailAddress(email)) {
					Toast toast = Toast.makeText(AddMemberSetupActivity.this, "Please, enter valid email", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					return;
				}
				
				// Shown before the thread starts; the handler closes it with
				// finishActivity(PROGRESS).
				Intent i = new Intent();
				i.setClass(AddMemberSetupActivity.this, ProgressAlert.class);
				startActivityForResult(i, PROGRESS);
				
				new Thread(new Runnable() {
					public void run() {
						
						// With an empty address, inviteByEmail still runs and passes the empty
						// string on.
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
