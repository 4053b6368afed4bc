/*
 * Adds a member by first and last name on top of the phone-type chooser from SetupTrackerActivity.
 * For the Android/iPhone choice it passes the names to AddMemberActionActivity. For other choices
 * it registers the member on a worker thread and, on success, opens AddMemberNoteActivity with the
 * new uid. Results travel as in the other screens: 105 is back, 104 is failure and other child
 * results are passed up.
 */
package com.miritec.android.ui.addmember;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.fsp.android.h.R;
import com.miritec.android.communication.http.requests.SignUp;
import com.miritec.android.ui.alerts.ProgressAlert;

public class AddMemberWithDeviceActivity extends SetupTrackerActivity {
	
	protected static final int PROGRESS = 0;

	TextView _fname = null;
	TextView _lname = null;

	String fname = "";
	String lname = "";

	String uid = null;
	
	@Override
	protected void setItemNotSelected(View v) {
		v.setBackgroundResource(R.drawable.radio_button);	
	}
	
	@Override
	protected void setItemSelected(View v) {
		v.setBackgroundResource(R.drawable.radio_button_selected);	
	}
	
	@Override
	protected void initUI(Bundle icicle) {
		// Called from SetupTrackerActivity.onCreate before any view lookups, so this layout
		// replaces the base layout_setup_tracking.
		super.onCreate(icicle, R.layout.add_member_device_screen);

		// Also set later by the base onCreate; either way a back exit reports 105.
		setResult(105);
		
		_fname = (TextView)findViewById(R.id.fname);
		_lname = (TextView)findViewById(R.id.lname);
	}
	
	@Override
	protected void onContinue(int type) {
		fname = _fname.getText().toString();
		lname = _lname.getText().toString();

		// Both names are required; a blank field shows a toast and nothing is sent.
		if (fname.length()==0 || lname.length()==0) {
			Toast toast = Toast.makeText(this, "Please, enter valid first and last names", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
		
		// No network call here; the names travel as extras and the action screen's base class
		// reads them.
		if (type == TYPE_ANDROID_IPHONE) {
			Intent i = new Intent();
			i.putExtra("fname", fname);
			i.putExtra("lname", lname);
			
			i.setClass(AddMemberWithDeviceActivity.this, AddMemberActionActivity.class);
			startActivityForResult(i, 102);
			
		} else {
			Intent i = new Intent();
			i.setClass(AddMemberWithDeviceActivity.this, ProgressAlert.class);
			startActivityForResult(i, PROGRESS);
			
			new Thread(new Runnable() {
				public void run() {
					// Registered with an empty email; a null return means the request failed.
					uid = SignUp.sendAddMember(fname, lname, "");

					// A null uid maps to 104 (failure), and any returned uid maps to 103.
					handler.sendMessage(handler.obtainMessage(uid==null?104:103));
				}
			}).start();		
		}
	}
	
	Handler handler = new Handler() {	
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 103:
				finishActivity(PROGRESS);

				Intent i = new Intent();
				i.setClass(AddMemberWithDeviceActivity.this, AddMemberNoteActivity.class);
				// The note screen's base class loads the member from "uid" when it is present, and
				// otherwise uses the names.
				if (uid == null) {
					i.putExtra("fname", _fname.getText().toString());
					i.putExtra("lname", _lname.getText().toString());
				} else {
					i.putExtra("uid", uid);
				}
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
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onEvent("screen-add-member");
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
