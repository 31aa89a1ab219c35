package com.calranor.crosspromotion;

import android.graphics.Point;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

public class AlphaAnimator implements CustomAnimator {
	long duration;
	float fromAlpha=0.0f;
	float toAlpha=1.0f;
	public AlphaAnimator()
	{
	}
	
	public AlphaAnimator(float fromAlpha_,float toAlpha_)
	{
		fromAlpha=fromAlpha_;
		toAlpha=toAlpha_;
	}
	@Override
	public void setDuration(long duration_) {
		duration=duration_;
	}

	@Override
	public long getDuration() {
		return duration;
	}

	/**
	 * The animation is only attached to the view. Fill-after keeps the final alpha once it ends.
	 */
	@Override
	public void startAnimationForSource(AnimationSource source,ImageView imgView,Point position,
			int imgWidth, int imgHeight) {
		AlphaAnimation alphaAnim=new AlphaAnimation(fromAlpha, toAlpha);
		alphaAnim.setDuration(duration);
		alphaAnim.setFillAfter(true);
		
		imgView.setAnimation(alphaAnim);
	  
	}

	
	/**
	 * Plays the same fade with the endpoints swapped, using the same duration.
	 */
	@Override
	public void startReverseAnimationForSource(AnimationSource source,ImageView imgView, Point position, int imgWidth,
			int imgHeight) {
		 AlphaAnimation alphaAnim=new AlphaAnimation(toAlpha,fromAlpha);
			alphaAnim.setDuration(duration);
			alphaAnim.setFillAfter(true);
			
			imgView.setAnimation(alphaAnim);
		
	}

	@Override
	public boolean isAnimationRunning() {

		return false;
	}


}
