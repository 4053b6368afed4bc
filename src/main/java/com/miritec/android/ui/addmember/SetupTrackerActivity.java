/*
 * Lets the user pick one of three phone types with radio-style buttons and continue. onCreate
 * calls initUI first, so a subclass can load its own layout before the shared buttons are looked
 * up. onContinue and the selected and unselected looks can also be overridden. A child result
 * under request code 102 other than 105 is passed up and this screen closes.
 */
package com.miritec.android.ui.addmember;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fsp.android.h.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;

public class SetupTrackerActivity extends BaseFamilyMemberActivity {

	/**
	 * These are instance fields, not constants, and their values 0 to 2 identify the selected
	 * button.
	 */
	protected int TYPE_ANDROID_IPHONE = 0;
	protected int TYPE_OTHER_PHONE = 1;
	protected int TYPE_NO_PHONE = 2;
	
	private int _selectedType = TYPE_ANDROID_IPHONE;
	private View _selectedBtn = null;
	
	@Override
	protected void onCreate(Bundle icicle) {
		// Must come before any findViewById call, because it is where the layout is set.
		initUI(icicle);
		
		setResult(105);

		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(105);
				finish();
			}
		});

		View android_iphone_btn = findViewById(R.id.android_iphone_btn);
		android_iphone_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setSelection(v, TYPE_ANDROID_IPHONE);	
			}
		});
		// Selects the Android/iPhone button from the start, so the field and the visible button
		// agree.
		setSelection(android_iphone_btn, TYPE_ANDROID_IPHONE);
		
		findViewById(R.id.other_phone_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setSelection(v, TYPE_OTHER_PHONE);	
			}
		});

		findViewById(R.id.no_phone_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setSelection(v, TYPE_NO_PHONE);
			}
		});

		findViewById(R.id.continue_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onContinue(_selectedType);
			}
		});
	}
	
	protected void setItemNotSelected(View v) {
		v.setBackgroundResource(R.drawable.radio_button2);	
	}
	
	protected void setItemSelected(View v) {
		v.setBackgroundResource(R.drawable.radio_button2_selected);	
	}
	
	protected void initUI(Bundle icicle) {
		super.onCreate(icicle, R.layout.setup_tracking);
	}
	
	protected void onContinue(int type) {
		// Only the Android/iPhone choice goes to the action screen; both other types go to the
		// note screen.
		Intent i = createIntent((type == TYPE_ANDROID_IPHONE) ? AddMemberActionActivity.class : AddMemberNoteActivity.class);
		startActivityForResult(i, 102);
	}
	
	/**
	 * Only one button is highlighted at a time: the previous one is reset before the new one is
	 * marked and its type stored.
	 */
	private void setSelection(View v, int type) {
		if (_selectedBtn != null) {
			setItemNotSelected(_selectedBtn);
		}
		
		setItemSelected(v);
		_selectedBtn = v;
		_selectedType = type;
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
