package com.calranor.crosspromotion;

//The view owner that an animator slides in: its alignment (0 center, 1 top, 2 left, 3 bottom, 4 right).
public interface AnimationSource
{
	/**
	 * Returns one of the five alignment codes listed above; the animator reads it.
	 */
	int getAlignment();
	
	void animationDidFinishReversed(boolean reversed);
}
