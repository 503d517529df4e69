/*
 * Builds the looping two-frame tap animation for the help view from tap1.svg and tap2.svg. The
 * frames are parsed once and kept in a static field, and each animation gets fresh drawables made
 * from those shared pictures.
 */
package io.triangle.reader;

import android.graphics.drawable.AnimationDrawable;

import io.triangle.picture.PictureWrapper;

/**
 * The help view's animation of a card tapped on the phone, from two frames parsed once.
 */
public final class TapAnimations {
	private static final int FRAME_DURATION = 500;
	private static PictureWrapper[] frames;

	private TapAnimations() {
	}

	public static synchronized void start() {
		// Synchronized, so concurrent first calls parse the frames only once. Session.initialize
		// calls this early, and createTapAnimation calls it too in case it has not yet run.
		if(frames == null) {
			frames = new PictureWrapper[]{ScanImages.parse("tap1.svg"), ScanImages.parse("tap2.svg")};
		}
	}

	public static AnimationDrawable createTapAnimation() {
		start();
		AnimationDrawable animation = new AnimationDrawable();
		for(PictureWrapper frame : frames) {
			animation.addFrame(frame.createDrawable(), FRAME_DURATION);
		}
		// Plays the two frames in a loop, 500 ms each, until stopped.
		animation.setOneShot(false);
		return animation;
	}
}
