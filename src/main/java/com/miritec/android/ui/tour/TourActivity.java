/*
 * Runs a swipeable tour of slides held in a ViewFlipper. Flings seen by a GestureDetector and taps
 * on the left and right buttons both go through showNextSlide and showPreviousSlide. These share
 * currSlidePos, keep it between 0 and MAX_SLIDE_POS, and pick slide animations by direction.
 * Reaching the last position fades in a continue button, and stepping back hides it. Other touches
 * briefly show the top and bottom bars, which then fade out. onCreate builds the animations and
 * looks up the views that these handlers use.
 */
package com.miritec.android.ui.tour;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.flurry.android.FlurryAgent;
import com.fsp.android.h.R;
import com.miritec.android.ui.BaseActivity;

public class TourActivity extends BaseActivity
{
  ViewFlipper viewFlipper = null;
  GestureDetector gestureDetector = null;
  GestureDetectorListener gestureListener = null;
  LinearLayout topbar = null;
  FrameLayout bottombar = null;

  Animation inFromRight = null;
  Animation inFromLeft = null;
  Animation outToRight = null;
  Animation outToLeft = null;
  
  Animation appear = null;
  Animation disappear = null;
  
  /**
   * Current slide index, held between 0 and MAX_SLIDE_POS (10), so eleven positions are tracked.
   */
  int currSlidePos = 0;
  int MAX_SLIDE_POS = 10;
  
  void showNextSlide()
  {
    // Increments first and clamps afterwards: at 10 a further next goes to 11 and is set back to
    // 10, with no flip and no fade.
    currSlidePos++;
    if (currSlidePos > MAX_SLIDE_POS)
      currSlidePos = MAX_SLIDE_POS;
    else
    {
      viewFlipper.setInAnimation(inFromRight);
      viewFlipper.setOutAnimation(outToLeft);
      viewFlipper.showNext();
      // Only the step that lands on the last position fades the continue button in, over 1000 ms.
      // An alpha animation does not change visibility by itself, so the end listener makes the
      // button VISIBLE.
      if (currSlidePos == MAX_SLIDE_POS)
      {
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(1000);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener()
        {
          @Override
          public void onAnimationEnd(Animation animation)
          {
            findViewById(R.id.continue_btn).setVisibility(View.VISIBLE);  
          }
          @Override public void onAnimationRepeat(Animation animation) {}
          @Override public void onAnimationStart(Animation animation) {}
        });
        findViewById(R.id.continue_btn).setAnimation(anim);
        anim.start(); 
      }
    }
  }

  void showPreviousSlide()
  {
    // Checked before the decrement, because leaving the last position must hide the continue
    // button that showNextSlide revealed.
    if (currSlidePos == MAX_SLIDE_POS)
      findViewById(R.id.continue_btn).setVisibility(View.GONE);
    // At position 0 this goes to -1 and is clamped back to 0, and the flipper is not moved.
    currSlidePos--;
    if (currSlidePos < 0)
      currSlidePos = 0;
    else
    {
      viewFlipper.setInAnimation(inFromLeft);
      viewFlipper.setOutAnimation(outToRight);
      viewFlipper.showPrevious();
    }
  }
  
  /**
   * Both bars share one 100 ms fade-in. Its end listener starts the 3000 ms fade-out, so each
   * touch flashes the bars and lets them fade away.
   */
  void animateBars()
  {
    topbar.setAnimation(appear);
    bottombar.setAnimation(appear);
    appear.setAnimationListener(new Animation.AnimationListener()
    {
      @Override
      public void onAnimationEnd(Animation animation)
      {
        topbar.setAnimation(disappear);
        bottombar.setAnimation(disappear);
        disappear.start();
      }
      @Override public void onAnimationRepeat(Animation animation) {}
      @Override public void onAnimationStart(Animation animation) {}
    });
    appear.start();
  }
	
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // A touch that the detector handles as a fling is consumed and does not flash the bars. Any
    // other touch flashes them and is reported as unhandled.
    if (gestureDetector.onTouchEvent(event))
      return true;
    animateBars();
    return false;
  }
	
  class GestureDetectorListener extends GestureDetector.SimpleOnGestureListener
  {
    final int SWIPE_MIN_DISTANCE = 120;
    final int SWIPE_MAX_OFF_PATH = 250;
    final int SWIPE_THRESHOLD_VELOCITY = 200;
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
      // e1 is where the gesture began and e2 where it ended. A leftward drag moves forward when it
      // goes, say, from x 400 to x 250 (150 px, more than 120) faster than 200 px/s horizontally.
      // The mirror case moves back.
      if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
      {
        showNextSlide();
        return true;
      }
      else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
      {
        showPreviousSlide();
        return true;
      }
      return false;
    }
  }
  
  @Override
  protected void unbindService() {}
    
  @Override
  protected void onCreate(Bundle icicle)
  {
    super.onCreate(icicle, R.layout.tour_screen);
    
    disappear = new AlphaAnimation(1.0f, 0.0f);
    disappear.setDuration(3000);
    disappear.setInterpolator(new AccelerateInterpolator());
    appear = new AlphaAnimation(0.0f, 1.0f);
    appear.setDuration(100);
    appear.setInterpolator(new AccelerateInterpolator());

    // RELATIVE_TO_PARENT values are fractions of the parent's width. This slide enters from one
    // full width to the right while outToLeft carries the old slide one width left.
    inFromRight = new TranslateAnimation(
      Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
      Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
    );
    inFromRight.setInterpolator(new AccelerateInterpolator());
    inFromRight.setDuration(500);
    inFromLeft = new TranslateAnimation(
      Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
      Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
    );
    inFromLeft.setInterpolator(new AccelerateInterpolator());
    inFromLeft.setDuration(500);
    outToRight = new TranslateAnimation(
      Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
      Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
    );
    outToRight.setInterpolator(new AccelerateInterpolator());
    outToRight.setDuration(500);
    outToLeft = new TranslateAnimation(
      Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
      Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
    );
    outToLeft.setInterpolator(new AccelerateInterpolator());
    outToLeft.setDuration(500);
    
    viewFlipper = (ViewFlipper)findViewById(R.id.flipper);
    gestureListener = new GestureDetectorListener();
    gestureDetector = new GestureDetector(this, gestureListener);
    
    topbar = (LinearLayout)findViewById(R.id.exit_bar);
    bottombar = (FrameLayout)findViewById(R.id.bottom_bar);
    
    // Exit and continue both close the activity, but they log different analytics events so the
    // two outcomes can be told apart.
    findViewById(R.id.exit_tour_btn).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        FlurryAgent.onEvent("tour-exit");
        finish();
      }
    });
    findViewById(R.id.left).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v) { showPreviousSlide(); }
    });
    findViewById(R.id.right).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v) { showNextSlide(); }
    });
    findViewById(R.id.continue_btn).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        FlurryAgent.onEvent("tour-finished");
        finish();
      }
    });
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    FlurryAgent.onEvent("screen-tour");
  }
}
