/*
 * Welcome screen with three choices. Sign-in and account creation open under one request code, and
 * this screen closes when either answers 101. The tour opens without waiting for a result. A
 * screen event is logged each time the screen becomes visible.
 */
package com.miritec.android.ui.signin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.fsp.android.h.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.tour.TourActivity;

/**
 * Shown after the intro: sign in, create an account or take the tour. Sign-in and account
 * creation open the next screen themselves and answer 101, which closes this one.
 */
public class WellcomeActivity extends BaseActivity {

	/**
	 * One request code is shared by sign-in and account creation, so onActivityResult treats
	 * either the same way.
	 */
	private static final int SIGNIN = 0;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.wellcome_screen);
		findViewById(R.id.wellcome_signin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				open(SigninActivity.class);
			}
		});
		findViewById(R.id.wellcome_create).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				open(CreateAccountActivity.class);
			}
		});
		findViewById(R.id.wellcome_tour).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(WellcomeActivity.this, TourActivity.class);
				startActivity(i);
			}
		});
	}

	private void open(Class<?> screen) {
		Intent i = new Intent();
		i.setClass(this, screen);
		startActivityForResult(i, SIGNIN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as leaving with Back, keeps this screen open so the user can
		// choose again.
		if (requestCode == SIGNIN && resultCode == 101) {
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onEvent("screen-welcome");
	}

	@Override
	protected void unbindService() {
	}
}
