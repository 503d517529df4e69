/*
 * Wraps the stored Picture in a new PictureDrawable on each createDrawable call; only same-package
 * code can construct it or set its clip bounds.
 */
package io.triangle.picture;

import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.drawable.PictureDrawable;

/*
 * Holds a Picture together with its bounds and clip bounds.
 */
public class PictureWrapper {
	private RectF bounds;
	private RectF clipBounds = null;
	private Picture picture;

	PictureWrapper(Picture sourcePicture, RectF bounds) { 
		this.picture = sourcePicture;
		this.bounds = bounds;
	}

	void setClipBounds(RectF clipBounds) { 
		this.clipBounds = clipBounds; 
	}
	
	public PictureDrawable createDrawable(){
		return new PictureDrawable(this.picture);
	}
}
