/*
 * Shows the confirmation screen that starts the panic or check-in flow and defines the PANIC and
 * CHECKIN codes the other check-in screens compare against. The type from the intent picks the
 * background color, the title and messages, and the analytics event logged on start. Continue
 * opens CountingAlert for a panic or SendingAlert for a check-in, passing the type along and
 * closing this screen. For a panic, part of the first message becomes a bold link to
 * EmergencyContactsActivity. The "don't show" checkbox writes the inverse of its state into the
 * show_checkin_alert setting on every change.
 */
package com.miritec.android.ui.checkin;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fsp.android.h.R;
import com.miritec.android.data.Model;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.settings.SettingsValues;

public class PreCheckinAlert extends BaseActivity {
	/**
	 * Values sent as the "type" intent extra; the screens use -1 when the extra is missing.
	 */
	public static final int PANIC=0;
	public static final int CHECKIN=1;
	
	int _type=-1;

	/** {@inheritDoc} */
	@Override
	protected void unbindService() {
	}

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.precheckin_alert);
		
		_type=getIntent().getIntExtra("type",-1);
		
		if (_type==PANIC){
			getWindow().setBackgroundDrawableResource(R.drawable.translucent);
			findViewById(R.id.prechekin_background).setBackgroundResource(R.drawable.red_background);
		}
		else if (_type==CHECKIN){
			getWindow().setBackgroundDrawableResource(R.drawable.translucent);
			findViewById(R.id.prechekin_background).setBackgroundResource(R.drawable.blue_background);			
		}
		
		initUI();
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		//Flurry event
		if (_type==PANIC){
			FlurryAgent.onEvent("alert-pre-panic");
		}
		else if (_type==CHECKIN){
			FlurryAgent.onEvent("alert-pre-checkin");
		}
	}

	/** Init UI */
	void initUI(){		
		View continue_btn=findViewById(R.id.continue_btn);
		continue_btn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent i=new Intent();
				if (_type==PANIC)
					i.setClass(PreCheckinAlert.this,CountingAlert.class);
				else if (_type==CHECKIN)
					i.setClass(PreCheckinAlert.this,SendingAlert.class);
				i.putExtra("type",_type);
				startActivity(i);
				// Finishing here keeps Back from returning to the confirmation after the flow has
				// started.
				finish();
			}});
		View xclose_btn=findViewById(R.id.xclose_btn);
		xclose_btn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				finish();
			}});		

		
		TextView title=(TextView)findViewById(R.id.prechekin_title);
		TextView msg1=(TextView)findViewById(R.id.prechekin_msg1);
		TextView msg2=(TextView)findViewById(R.id.prechekin_msg2);

		if (_type==PANIC){
			title.setText(R.string.panic_title);
			SpannableString text=new SpannableString(getString(R.string.panic_msg1));
			ClickableSpan clickableSpan = new ClickableSpan() {
		        @Override
		        public void onClick(View view) {
					Intent i=new Intent();
					i.setClass(PreCheckinAlert.this,EmergencyContactsActivity.class);
					startActivity(i);
		        }
		     };
			// Fixed character offsets of the link within panic_msg1
			text.setSpan(new StyleSpan(Typeface.BOLD),57, 75, 0);
		    // The same 57–75 range as the bold style, with the end exclusive, so 18 characters are
		    // bold and clickable; panic_msg1 must be at least 75 characters or setSpan throws
		    // IndexOutOfBoundsException, and rewording the string moves the link.
		    text.setSpan(clickableSpan,57, 75, 0);
		    // Without LinkMovementMethod the TextView would not send taps to the ClickableSpan.
		    msg1.setMovementMethod(LinkMovementMethod.getInstance());
		    msg1.setText(text, TextView.BufferType.SPANNABLE);
		    msg2.setText(R.string.panic_msg2);
		}
		else if (_type==CHECKIN){
			title.setText(R.string.checkin_title);
			msg1.setText(R.string.checkin_msg1);
			msg2.setText(R.string.checkin_msg2);
		}
		
		CheckBox dont_show=(CheckBox)findViewById(R.id.prechekin_dont_show);
		dont_show.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton view, boolean checked) {
				// Loads, changes and saves the settings on each toggle; checked means hide, so
				// show_checkin_alert becomes false, and the same flag is written from both the
				// panic and the check-in screen.
				SettingsValues settings=Model.loadSettings(PreCheckinAlert.this);
				settings.show_checkin_alert=!checked;
				Model.saveSettings(PreCheckinAlert.this, settings);
		}});
	}
}
