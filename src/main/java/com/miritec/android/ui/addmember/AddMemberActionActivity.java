/*
 * Offers two ways to go on adding a member, emailing instructions or setting the member up now,
 * and hands the member's identity to either screen through passOn. Both children are started with
 * request code 102. Result 105 means the user went back; any other result is copied into this
 * screen's result and the screen closes, so an outcome unwinds through every screen in the chain.
 */
package com.miritec.android.ui.addmember;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.fsp.android.h.R;

public class AddMemberActionActivity extends BaseInviteMemberActivity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.add_member_action_screen);
		
		// Set before any button is pressed so that leaving with the system back key also reports
		// 105.
		setResult(105);
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(105);
				finish();
			}
		});
		
		findViewById(R.id.send_instructions_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				passOn(i);
				
				i.setClass(AddMemberActionActivity.this, AddMemberSendInstructionsActivity.class);
				startActivityForResult(i, 102);
			}
		});
		
		findViewById(R.id.setup_myself_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				passOn(i);
				// The setup screen reads this extra; TYPE_WITH_DEVICE keeps its default text.
				i.putExtra("type", AddMemberSetupActivity.TYPE_WITH_DEVICE);
				i.setClass(AddMemberActionActivity.this, AddMemberSetupActivity.class);
				startActivityForResult(i, 102);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onEvent("screen-add-member-android-iphone");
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
