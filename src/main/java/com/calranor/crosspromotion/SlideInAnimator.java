/*
 * Slides a badge image in or out along the edge named by the source's alignment, moving it by the
 * image's width or height with a TranslateAnimation.
 */
package com.calranor.crosspromotion;

import android.graphics.Point;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class SlideInAnimator implements CustomAnimator {
	
	AnimationSource animationSource;
	/**
	 * Stays 0 until setDuration is called. InfoBadge also uses it as the delay before dismissing
	 * the popup.
	 */
	long duration;
	
	/**
	 * Starts one image size away and ends at the laid-out spot: alignment 1 starts above, 2 to the
	 * left, 3 below and 4 to the right. For 0 or any other value every offset is zero, so the
	 * image does not move. Example: alignment 3 with a 400 pixel tall image moves from y 400 to 0.
	 */
	public void startAnimationForSource(AnimationSource source, ImageView view, Point margin, int imageWidth, int imageHeight) {
		
		float startX=0;
		float endX=0;
		float startY=0;
		float endY=0;
		
		animationSource = source;
			
		switch(animationSource.getAlignment()) {
		case 1:
			startY=-imageHeight;
			break;
		case 2:
			startX=-imageWidth;
			break;	
		case 3:
			startY=imageHeight;
			break;
		case 4: 
			startX=imageWidth;	
			break;
		} 
		
		TranslateAnimation animation = new TranslateAnimation(startX, endX, startY, endY);
		animation.setDuration(duration);
		animation.setFillAfter(true);
		view.setAnimation(animation);
	}
	
	/**
	 * Mirrors the slide-in. It starts at the laid-out spot and ends one image size away, and
	 * setFillAfter keeps the image there until the popup is removed.
	 */
	public void startReverseAnimationForSource(AnimationSource source, ImageView view, Point margin,int imageWidth, int imageHeight) {		
		float startX=0;
		float endX=0;
		float startY=0;
		float endY=0;
		
		animationSource = source;
		
		switch(animationSource.getAlignment()) {
		case 1:
			endY=-imageHeight;
			break;
		case 2:
			endX=-imageWidth;
			break;	
		case 3:
			endY=imageHeight;
			break;
		case 4: 
			endX=imageWidth;	
			break;
		} 
		
		TranslateAnimation animation = new TranslateAnimation(startX, endX, startY, endY);
		animation.setDuration(duration);
		animation.setFillAfter(true);
		view.setAnimation(animation);
	}
	
	public void setDuration(long duration) {
		this.duration = duration;
	}
	
	public long getDuration() {
		return duration;
	}
	
	public boolean isAnimationRunning() {
		return false;
	}
}
