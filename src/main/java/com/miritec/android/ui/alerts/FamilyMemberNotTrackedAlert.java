/*
 * Tells the user that a family member is not tracked and offers three ways forward: set up
 * tracking, open the member's profile, or send an invite through the clickable lead-in of the
 * setup text. The default result is 105. Tracker setup is started with request code 102; if it
 * returns any code other than 105, this alert reports 107 to its own caller and closes.
 */
package com.miritec.android.ui.alerts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.fsp.android.h.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.addmember.SetupTrackerActivity;
import com.miritec.android.ui.emergency.ProfileActivity;

public class FamilyMemberNotTrackedAlert extends BaseFamilyMemberActivity
{
	/**
	 * Passes the member's uid as the "uid" extra and uses request code 102, so the caller can
	 * match the result in its onActivityResult.
	 */
	public static void show(Activity parent, String uid)
	{
		Intent i = new Intent();
		i.setClass(parent, FamilyMemberNotTrackedAlert.class);
		i.putExtra("uid", uid);

		parent.startActivityForResult(i, 102);
	}
	
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle, R.layout.familymember_nottracked_alert);

		getWindow().setBackgroundDrawableResource(R.drawable.translucent);
		// Set before any button is used, so closing with the X button or the back key reports 105.
		setResult(105);
	
		initUI();
	}


	private void initUI()
	{		
		findViewById(R.id.xclose_btn).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});		
		
		findViewById(R.id.setup_tracking).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent i = createIntent(SetupTrackerActivity.class);
					// Reuses request code 102 so that onActivityResult below receives the setup
					// screen's outcome.
					startActivityForResult(i, 102);
				}
			});		
		
		findViewById(R.id.go_to_profile).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
					
					Intent i = createIntent(ProfileActivity.class);
					startActivity(i);					
				}
			});		
				
		final TextView setup_tracker = (TextView)findViewById(R.id.setup_tracker);
		
		// Copies the layout's text into a SpannableString so parts of it can be styled and made
		// clickable.
		SpannableString string = new SpannableString(setup_tracker.getText().toString());
		ClickableSpan span = new ClickableSpan()
			{
				@Override
				public void onClick(View widget)
				{
					finish();
					
					Intent i = createIntent(SendInviteAlert.class);
					startActivity(i);
				}
			};		
		// Styles the first 10 characters as bold and clickable; the text must be at least 10
		// characters long, or setSpan throws.
		string.setSpan(new StyleSpan(Typeface.BOLD), 0, 10, 0);
		string.setSpan(span, 0, 10, 0);
		
		// A ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
		setup_tracker.setMovementMethod(LinkMovementMethod.getInstance());
		setup_tracker.setText(string, TextView.BufferType.SPANNABLE);		
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Only a 105 from request 102 keeps this alert open. For example, a result of 0 becomes
		// result 107 here, and the alert closes.
		if (requestCode == 102)
		{
			if (resultCode != 105)
			{
				intent = createIntent();
				setResult(107, intent);
				
				finish();
			}
		}
	}	
}
