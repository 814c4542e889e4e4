/*
 * A RelativeLayout that fades itself in or out over 500 ms. The fade-in decelerates and the
 * fade-out accelerates. When each fade finishes, its listener sets the layout's visibility. show
 * and hide first cancel the opposite fade if it is mid-run, so the two never overlap. isShown
 * judges visibility from these running animations instead of from the view tree.
 */
package com.quanetia.ai.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

public class FadeAnimationLayout extends RelativeLayout {
    
    public FadeAnimationLayout(Context context) {
        super(context);
        init();
    }
    
    public FadeAnimationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public FadeAnimationLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    /**
     * Built once in init and reused by every show and hide call.
     */
    private Animation mFadeInAnimation;
    private Animation mFadeOutAnimation;

   
    
    private void init() {
        mFadeInAnimation   = new AlphaAnimation(0.0f, 1.0f);
        mFadeInAnimation.setInterpolator(new DecelerateInterpolator()); 
        mFadeInAnimation.setDuration(500);
        mFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(VISIBLE);                
            }
        });
        
        mFadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        mFadeOutAnimation.setInterpolator(new AccelerateInterpolator());  
        mFadeOutAnimation.setDuration(500);
        mFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE rather than GONE, so the layout keeps its space after fading out.
                setVisibility(View.INVISIBLE);              
            }
        });
    }
    
    private void fadeIn(){
        // The opposite fade is cancelled and reset so that its hasStarted flag clears and isShown
        // no longer treats it as running.
        if(mFadeOutAnimation.hasStarted() && !mFadeOutAnimation.hasEnded()){
            mFadeOutAnimation.cancel();
            mFadeOutAnimation.reset();
        }
        startAnimation(mFadeInAnimation);
    }
    
    
    private void fadeOut(){        
        if(mFadeInAnimation.hasStarted() && !mFadeInAnimation.hasEnded()){
            mFadeInAnimation.cancel();
            mFadeInAnimation.reset();
        }
        startAnimation(mFadeOutAnimation);
    }

    
    /**
     * Replaces the View check with one based only on this view's own state. It returns false
     * during a fade-out, or when the view is not VISIBLE and no fade-in is running.
     */
    @Override
    public final boolean isShown(){
        boolean shown = true;    
        
        // A running fade-in counts as shown
        if (!(mFadeInAnimation.hasStarted() && !mFadeInAnimation.hasEnded())){
            if ((mFadeOutAnimation.hasStarted() && !mFadeOutAnimation.hasEnded()) || getVisibility() != View.VISIBLE){
                shown = false;
            }
        }        
        return shown;
    }
    
    public final void hide(){
        fadeOut();
    }
    
    public final void show(){
        fadeIn();
    }
}
