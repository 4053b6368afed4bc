/*
 * Runs a countdown before a panic or check-in is sent, then hands over to SendingAlert with the
 * same type. One AlphaAnimation fades the digit image over one-second cycles; each repeat
 * decrements _counter, vibrates and swaps the digit drawable, and the end of the animation opens
 * SendingAlert. Close, cancel and the emergency-contacts link reset the animation and finish, and
 * both listener callbacks check isFinishing so they do nothing once the screen is finishing.
 */
package com.miritec.android.ui.checkin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.fsp.android.h.R;
import com.miritec.android.data.Model;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.emergency.EmergencyActivity;

public class CountingAlert extends BaseActivity {
	/**
	 * PANIC or CHECKIN from PreCheckinAlert, read from the launching intent; -1 when the extra is
	 * missing, and forwarded unchanged to SendingAlert.
	 */
	int _type = -1;
	/**
	 * Starts one above the highest digit so the first repeat shows 5; initUI sets it to 6 again
	 * just before starting.
	 */
	int _counter = 6;
	ImageView _img = null;
	Vibrator _vib = null;
	/**
	 * Fades from full opacity to transparent within each cycle.
	 */
	AlphaAnimation anim = new AlphaAnimation(1, 0);

	/** {@inheritDoc} */
	@Override
	protected void unbindService() {
	}

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.counting_alert);

		// Any other value, including a missing extra, skips both branches and keeps the layout's
		// own backgrounds.
		_type = getIntent().getIntExtra("type", -1);

		if (_type==PreCheckinAlert.PANIC){
			getWindow().setBackgroundDrawableResource(R.drawable.translucent);
			findViewById(R.id.counting_background).setBackgroundResource(R.drawable.red_background);
		}
		else if (_type==PreCheckinAlert.CHECKIN){
			getWindow().setBackgroundDrawableResource(R.drawable.translucent);
			findViewById(R.id.counting_background).setBackgroundResource(R.drawable.blue_background);			
		}
		
		initUI();
	}

	
	/** Initialize UI */
	private void initUI() {
		
		findViewById(R.id.xclose_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				anim.reset();
				finish();
			}
		});
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				anim.reset();
				finish();
			}
		});
		findViewById(R.id.counting_contacts_link).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						anim.reset();
						Intent i=new Intent();
						i.setClass(CountingAlert.this,EmergencyActivity.class);
						i.putExtra("type", EmergencyActivity.EMERGENCY_CONTACTS);
						i.putExtra("uid", Model.getCurrentUser().uid);						
						startActivity(i);
						finish();
					}
				});
		

		_vib = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		_img = (ImageView) findViewById(R.id.checkin_progress);
		// Counting logic
		anim.setInterpolator(new AccelerateInterpolator());
		anim.setRepeatMode(Animation.RESTART);
		// The first run plus five repeats gives six one-second cycles, about six seconds in all,
		// with onAnimationRepeat firing five times.
		anim.setRepeatCount(5);
		anim.setDuration(1000);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation anim) {
				if (!isFinishing()) {
					// Across the five repeats _counter goes 6→5, 4, 3, 2, 1, so each maps to a
					// digit drawable; any value outside 1–5 leaves image_id at -1 and skips the
					// vibration and image change.
					--_counter;
					int image_id = -1;
					switch (_counter) {
					case 1:
						image_id = R.drawable.digit_one;
						break;
					case 2:
						image_id = R.drawable.digit_two;
						break;
					case 3:
						image_id = R.drawable.digit_three;
						break;
					case 4:
						image_id = R.drawable.digit_four;
						break;
					case 5:
						image_id = R.drawable.digit_five;
						break;
					}
					if (image_id > 0) {
						// Generate vibration
						_vib.vibrate(500);
						_img.setImageResource(image_id);
					}
				}
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				if (!isFinishing()){
					_img.setVisibility(View.INVISIBLE);
					Intent i = new Intent();
					i.setClass(CountingAlert.this, SendingAlert.class);
					// Passes the same type on so the next screen keeps the panic or check-in path.
					i.putExtra("type", _type);
					startActivity(i);
					finish();
				}
			}
		});
		_img.setAnimation(anim);
		_counter = 6;
		// Starts at once; the animation was attached to the image just above.
		anim.startNow();

	}
}
