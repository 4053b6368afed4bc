/*
 * Screen for a member without a supported phone: back returns 105, "not interested" returns 106
 * and "learn more" opens the GPS purchase flow under request code 102. A non-105 result from that
 * flow is passed up and this screen closes.
 */
package com.miritec.android.ui.addmember;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.fsp.android.h.R;
import com.miritec.android.ui.gpscheckout.GpsBuyActivity;

public class AddMemberNoteActivity extends BaseInviteMemberActivity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.add_member_note_screen);
		
		setResult(105);
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(105);
				finish();
			}
		});

		findViewById(R.id.not_interested_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 106 differs from 105, so the parent's onActivityResult treats it as a final
				// outcome and closes too.
				setResult(106);
				finish();
			}
		});

		findViewById(R.id.learn_more_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				passOn(i);
				i.setClass(AddMemberNoteActivity.this, GpsBuyActivity.class);
				startActivityForResult(i, 102);	
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onEvent("screen-add-member-note");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A 105 from the purchase flow keeps the user here; anything else ends the chain.
		if(requestCode==102 && resultCode!=105) {
			setResult(resultCode);
			finish();
		}
	}
}
