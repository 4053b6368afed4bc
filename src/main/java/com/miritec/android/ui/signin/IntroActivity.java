/*
 * Shows two intro images in turn on the shared base layout. Each tap on the background advances
 * currentScreen: the first tap swaps in the second image, and the next tap opens WellcomeActivity
 * and closes this screen.
 */
package com.miritec.android.ui.signin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.fsp.android.h.R;
import com.miritec.android.ui.BaseActivity;

public class IntroActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.base_screen);
		
		View bkg_view = findViewById(R.id.base_screen_background);
		ImageView view = (ImageView)findViewById(R.id.base_screen_img);
		view.setBackgroundResource(R.drawable.intro1);
		 
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.bottomMargin = 0;
		view.setLayoutParams(params);
		
		bkg_view.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				// Example: 0 becomes 1 and shows intro2; 1 becomes 2, which takes the else branch
				// and opens the welcome screen.
				currentScreen++;
				
				if (currentScreen == 1) {
					((ImageView)findViewById(R.id.base_screen_img)).setBackgroundResource(R.drawable.intro2);
				}
				else {
					Intent i = new Intent();
					i.setClass(IntroActivity.this, WellcomeActivity.class);
					startActivity(i);
					finish();
				}
			}
		});
	}
	
	/**
	 * Tap counter, starting at 0 while the first image is shown.
	 */
	int currentScreen = 0;
	
	@Override
	protected void onStart() {
		super.onStart();
		
		FlurryAgent.onEvent("screen-intro");
	}

	@Override
	protected void unbindService() {
		
	}
}
