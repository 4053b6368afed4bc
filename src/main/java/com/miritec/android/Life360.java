/*
 * Activity that shows the base_screen layout with the title bar off, which must be requested
 * before setting content.
 */
package com.miritec.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.fsp.android.h.R;

public class Life360 extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.base_screen);
	}

}
