/*
 * Draws four circles in a row to show scan progress. While no light is on, a runnable that reposts
 * itself toggles the first circle every 500 ms; showTapDetected lights two circles, showSuccess
 * lights all four, and either one stops the flashing. The flash runs only while the view is
 * attached to a window. Sizes scale with display density: 20 dp circles with 16 dp gaps.
 */
package io.triangle.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A row of four round lights: the first flashes while waiting for a card, two stay on once
 * a tap is detected and all four once the card is read.
 */
public final class StatusLight extends View {
	private static final int LIGHT_COUNT = 4;
	private static final long FLASH_INTERVAL = 500;

	private final Paint offPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint onPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float diameter;
	private final float gap;
	private int lightsOn = 0;
	private boolean flashOn = false;

	private final Runnable flash = new Runnable() {
		@Override
		public void run() {
			flashOn = !flashOn;
			invalidate();
			// Reposts itself, so a single chain keeps running until removeCallbacks drops the
			// pending post.
			postDelayed(this, FLASH_INTERVAL);
		}
	};

	public StatusLight(Context context) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		diameter = 20 * density;
		gap = 16 * density;
		offPaint.setColor(0xFF555555);
		onPaint.setColor(0xFF2ECC40);
	}

	public void showTapDetected() {
		setLightsOn(2);
	}

	public void showSuccess() {
		setLightsOn(LIGHT_COUNT);
	}

	private void setLightsOn(int count) {
		lightsOn = count;
		// Stops the flash for good, because only onAttachedToWindow restarts it and only when no
		// light is on.
		removeCallbacks(flash);
		invalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Once a count has been set, reattaching does not restart the flash.
		if(lightsOn == 0) {
			postDelayed(flash, FLASH_INTERVAL);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(flash);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// At density 2 a circle is 40 px and a gap is 32 px, so the width is 4*40 + 3*32 = 256 px
		// plus padding and the height is 40 px plus padding. resolveSize then fits these to the
		// parent's limits.
		int width = (int) (LIGHT_COUNT * diameter + (LIGHT_COUNT - 1) * gap) + getPaddingLeft() + getPaddingRight();
		int height = (int) diameter + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = diameter / 2;
		for(int i = 0; i < LIGHT_COUNT; i++) {
			// Circle i is lit if it is below the count, or if it is the first circle while none
			// are on and the flash is in its on phase. At density 2 the fourth circle's centre is
			// at left padding plus 20 + 3*72 = 236.
			boolean on = i < lightsOn || (i == 0 && lightsOn == 0 && flashOn);
			canvas.drawCircle(getPaddingLeft() + radius + i * (diameter + gap), getPaddingTop() + radius, radius, on ? onPaint : offPaint);
		}
	}
}
