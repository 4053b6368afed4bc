/*
 * Dialog-style activity built on the base_alert layout, with the screen behind it blurred and
 * shown through a translucent window. Its helpers look up the progress bar, message text and
 * button by id so subclasses can hide them, fetch them or set the message. The hide and set
 * helpers do nothing when a view is missing or has another type, while the getters cast directly.
 * No service is bound, so unbindService does nothing.
 */
package com.miritec.android.ui;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fsp.android.h.R;

public class BaseAlert extends BaseActivity {
	

	/** 
	 * @see android.app.Activity#onCreate(android.os.Bundle) 
	 */
	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.base_alert);
		// Blurs whatever activity lies beneath this alert.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                 WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		//to set semi-transparent background
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.format = PixelFormat.TRANSLUCENT;
		// The changed format takes effect once the params are set back on the window.
		getWindow().setAttributes(lp);

    }

	
	protected void hideProgress(){
		try{
			// Fetched as a plain View, so only a missing view needs handling here.
			View progress = super.findViewById(R.id.base_alert_progress);
			if(progress != null){
				progress.setVisibility(View.GONE);
			}
		} catch(ClassCastException e){}
	}
	
	protected ProgressBar getProgress(){
		// Unlike hideProgress, this cast is not guarded: a view of another type throws
		// ClassCastException, and a missing id returns null.
		return (ProgressBar)findViewById(R.id.base_alert_progress);
	}

	protected void hideMessage(){
		try{
			TextView message_view = (TextView) super.findViewById(R.id.base_alert_message);
			if (message_view != null){
				message_view.setVisibility(View.GONE);
			}
		} catch(ClassCastException e){}
	}
	
	protected TextView getMessage(){
		return (TextView) findViewById(R.id.base_alert_message);
	}

	protected void hideButton(){
		try{
			Button button = (Button) super.findViewById(R.id.base_alert_btn);
			if (button != null){
				button.setVisibility(View.GONE);
			}
		} catch(ClassCastException e){}
	}
	
	protected Button getButton(){
		return (Button) findViewById(R.id.base_alert_btn);
	}

	protected void setMessage(String text){
		try {
			TextView message = (TextView) super.findViewById(R.id.base_alert_message);
			if(message != null){
				message.setText(text);
				// Requests a redraw so the new text shows at once.
				message.invalidate();
			}				
		} catch (ClassCastException e) {}
	}

		
	/**
	 * Should unbind service (if it was bound at onStart()).<br>
	 * Declared in BaseActivity because onStop() and onDestroy() too common (to reduce code)
	 */
	@Override
	protected void unbindService() {
	}

}
