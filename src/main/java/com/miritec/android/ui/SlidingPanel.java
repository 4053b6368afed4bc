package com.miritec.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

/**
 * A panel that slides vertically by its own layout height. It shows itself as it slides in and hides
 * itself when the slide out ends.
 */
public class SlidingPanel extends LinearLayout {
	private int duration=100;
	public boolean expanded=false;
	public SlidingPanel(Context context) {
		super(context);
	}
	public SlidingPanel(Context ctx, AttributeSet attrs){
    	super(ctx,attrs);
    	
    }
	@Override
	public boolean onTouchEvent(MotionEvent event){
    	// Consumes every touch so it does not reach the views under the panel.
    	return true;    	
    }
	
	public void toggle(){
		// Each call flips the state. Expanding slides up from one panel height below into place;
		// collapsing slides back down.
		expanded=!expanded;
		TranslateAnimation animation;
		if (expanded){
			// A GONE panel is not drawn and its slide would never end, so it is shown first.
			setVisibility(View.VISIBLE);
			animation = new TranslateAnimation(0,0,getLayoutParams().height,0);
			animation.setAnimationListener(expandListener);
		}		
		else {
			animation = new TranslateAnimation(0,0,0,getLayoutParams().height);
			animation.setAnimationListener(collapseListener);
		}
		// The slide lasts 100 ms.
		animation.setDuration(duration);
		animation.setInterpolator(new AccelerateInterpolator(0.2f));		
		startAnimation(animation);		
	}	
    Animation.AnimationListener collapseListener=new Animation.AnimationListener() {
		public void onAnimationStart(Animation animation) {			
		}		
		public void onAnimationRepeat(Animation animation) {						
		}		
		public void onAnimationEnd(Animation animation) {
			// GONE is set only after the slide finishes, so the panel stays visible while it moves
			// out.
			SlidingPanel.this.setVisibility(View.GONE);
		}
	};
	Animation.AnimationListener expandListener=new Animation.AnimationListener() {
		public void onAnimationStart(Animation animation) {			
		}		
		public void onAnimationRepeat(Animation animation) {						
		}		
		public void onAnimationEnd(Animation animation) {
			SlidingPanel.this.setVisibility(View.VISIBLE);
		}
	};
}
