/*
 * Contract for animators that slide an ImageView in for an AnimationSource and back out again,
 * with a settable duration and a running-state check.
 */
package com.calranor.crosspromotion;

import android.graphics.Point;
import android.widget.ImageView;

public interface CustomAnimator
{
	void startAnimationForSource(AnimationSource source, ImageView view, Point margin, int imageWidth, int imageHeight);
	
	void startReverseAnimationForSource(AnimationSource source, ImageView view, Point margin, int imageWidth, int imageHeight);
	
	void setDuration(long duration);
	
	long getDuration();
	
	boolean isAnimationRunning();
}
