/*
 * Help screen: the back button closes it, and the how-to-track item opens its own screen. A screen
 * event is recorded each time the screen becomes visible.
 */
package com.miritec.android.ui.help;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.fsp.android.h.R;
import com.miritec.android.ui.BaseActivity;

/**
 * The FAQ: lists the help topics; "How to track" opens HowToTrackActivity.
 */
public class HelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.help_screen);
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.help_how_to_track).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(HelpActivity.this, HowToTrackActivity.class);
				startActivity(i);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Logged in onStart rather than onCreate, so coming back from HowToTrackActivity counts as
		// another view.
		FlurryAgent.onEvent("screen-help");
	}

	@Override
	protected void unbindService() {
	}
}
